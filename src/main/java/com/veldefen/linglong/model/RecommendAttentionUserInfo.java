/*
 * Pairs one UserInfoDetail user with a list of Salon objects.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class RecommendAttentionUserInfo {
    public UserInfoDetail user ;
    public List<Salon>   salons ;
}
