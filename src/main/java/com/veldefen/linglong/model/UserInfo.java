package com.veldefen.linglong.model;

import java.io.Serializable;
import java.util.List;

/**
 * user/getinfo. relation: 0 none, 1 following, 2 followed, 3 mutual, 4 blocked, 8 blocked by the user, 12 mutual block.
 */
public class UserInfo implements Serializable {
    private UserInfoDetail userInfo;
    private int follow;
    private int followed;
    private int block;
    private int blocked;
    private int relation;
    private List<Medals> medals;

    public UserInfoDetail getUserInfo() {
        return userInfo;
    }

    public int getFollow() {
        return follow;
    }

    public int getFollowed() {
        return followed;
    }

    public int getBlock() {
        return block;
    }

    public int getBlocked() {
        return blocked;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public List<Medals> getMedals() {
        return medals;
    }
}
