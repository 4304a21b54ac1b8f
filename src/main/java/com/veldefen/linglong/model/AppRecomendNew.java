/*
 * Response with an AppInfo list nested under result.apps, unlike AppRecommend, where apps sits at
 * the top level.
 */
package com.veldefen.linglong.model;

import com.veldefen.linglong.api.protocal.ResponseResult;

import java.util.List;

public class AppRecomendNew extends ResponseResult {

    public Data     result ;

    public class Data {
        public List<AppInfo>    apps ;
    }
}
