/*
 * Public-field record of one user entry with profile, counters and flags. Unlike UserInfoDetail,
 * gender, friend_type, npc and the up, fav and hot counts are ints here, while personality is a
 * String.
 */
package com.veldefen.linglong.model;

public class UserMainHot {
	
	public String head_img;
	public String tag_name;
	public String tag_img_url_big;
	public int id;
	public String tag_img_url_small;
	public String name;
	public String description;
	public int gender;
	public String email;
	public String phone;
	public int friend_type;
	public int up_count;
	public int fav_count;
	public int hot_count;
	public String recommend_reason;
	public String personality;
	public String create_at;
	public int npc;
	public int delete_flag;

}
