/*
 * Response listing JSDocuments under result.documents, beside the inherited ResponseResult fields.
 */
package com.veldefen.linglong.model;

import com.veldefen.linglong.api.protocal.ResponseResult;

import java.util.List;

public class JSVersionInfo extends ResponseResult {

    public Result result;

    public class Result {
        public List<JSDocuments> documents;
    }
}
