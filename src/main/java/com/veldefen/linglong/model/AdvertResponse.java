/*
 * Response holding a list of Advert objects under result.ads, beside the ResponseResult fields it
 * inherits.
 */
package com.veldefen.linglong.model;

import com.veldefen.linglong.api.protocal.ResponseResult;

import java.util.List;

public class AdvertResponse extends ResponseResult {
    public Data result;

    public class Data {
        public List<Advert> ads;
    }
}
