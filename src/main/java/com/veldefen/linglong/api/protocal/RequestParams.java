package com.veldefen.linglong.api.protocal;

import java.util.HashMap;

/**
 * Form parameters of a {@link Request}. Values are kept as strings.
 */
public class RequestParams extends HashMap<String, String> {

    public String put(String key, int value) {
        return put(key, String.valueOf(value));
    }
}
