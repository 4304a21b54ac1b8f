/*
 * Response with a Page and a MainLabelData list named specials, both nested under result.
 */
package com.veldefen.linglong.model;

import com.veldefen.linglong.api.protocal.ResponseResult;

import java.util.List;

public class MainLabelDataResponse extends ResponseResult {
    public Data   result ;

    public class Data {
        public  Page     page ;
        public  List<MainLabelData>   specials;
    }
}
