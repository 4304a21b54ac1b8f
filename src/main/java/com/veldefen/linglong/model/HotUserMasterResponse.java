/*
 * Response holding a UserInfoDetail list under result.users, next to the inherited ResponseResult
 * fields.
 */
package com.veldefen.linglong.model;

import com.veldefen.linglong.api.protocal.ResponseResult;

import java.util.List;

public class HotUserMasterResponse extends ResponseResult {

    public Data     result ;

    public class Data {
        public List<UserInfoDetail>    users ;
    }
}
