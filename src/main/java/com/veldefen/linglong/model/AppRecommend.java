/*
 * Response whose AppInfo list sits directly in the apps field.
 */
package com.veldefen.linglong.model;

import com.veldefen.linglong.api.protocal.ResponseResult;

import java.util.List;

public class AppRecommend extends ResponseResult{
    public List<AppInfo> apps;
}
