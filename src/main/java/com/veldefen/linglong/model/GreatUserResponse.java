package com.veldefen.linglong.model;

import java.util.List;

public class GreatUserResponse {
    private Page page;
    private List<GreatUserInfo> users;

    public Page getPage() {
        return page;
    }

    public List<GreatUserInfo> getUsers() {
        return users;
    }
}
