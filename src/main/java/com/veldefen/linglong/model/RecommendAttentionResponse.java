/*
 * Response nesting a Page and a list of RecommendAttentionUserInfo entries, named mainpage, under
 * result.
 */
package com.veldefen.linglong.model;

import com.veldefen.linglong.api.protocal.ResponseResult;

import java.util.List;

public class RecommendAttentionResponse extends ResponseResult {
    public Data     result ;

    public class Data {
        public Page     page ;
        public List<RecommendAttentionUserInfo>      mainpage ;
    }

}
