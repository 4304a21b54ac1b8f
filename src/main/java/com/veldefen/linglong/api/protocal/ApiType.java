/*
 * Lists each server call as a pair: a path, which Request.executeNetworkApi appends to the API
 * base, and the class Gson fills from the reply. Calls typed plain ResponseResult return only
 * errorCode and description, while the others add their result data in a subclass. Because every
 * response class extends ResponseResult, Request can check errorCode the same way for any call.
 */
package com.veldefen.linglong.api.protocal;

import com.veldefen.linglong.model.AdvertResponse;
import com.veldefen.linglong.model.HotUserMasterResponse;
import com.veldefen.linglong.model.JSVersionInfo;
import com.veldefen.linglong.model.RecommendAttentionResponse;

/**
 * Server calls made through {@link Request}: the path under the API base and the class the reply is parsed into.
 */
public enum ApiType {
    GET_ADVERT("util/getAdvert", AdvertResponse.class),
    GET_JS("util/getJsVersion", JSVersionInfo.class),
    FIND_PASSWORD("user/findPassword", ResponseResult.class),
    SEND_VOICE_CODE("user/sendVoiceCode", ResponseResult.class),
    RESET_PSD("user/resetPwd", ResponseResult.class),
    SET_FIRST_PASSWORD("user/setPwd", ResponseResult.class),
    SET_PUSH_CONFIG("util/setPushConfig", ResponseResult.class),
    HOTUSER_LATELY("user/hotUserLately", HotUserMasterResponse.class),
    MAIN_PAGE_WITH_OUT_LOGIN("salon/queryMainPageWithoutLogin", RecommendAttentionResponse.class);

    private final String path;
    /**
     * Bounded to ResponseResult so Request can always read errorCode from the parsed reply.
     */
    private final Class<? extends ResponseResult> responseClass;

    ApiType(String path, Class<? extends ResponseResult> responseClass) {
        this.path = path;
        this.responseClass = responseClass;
    }

    public String getPath() {
        return path;
    }

    public Class<? extends ResponseResult> getResponseClass() {
        return responseClass;
    }
}
