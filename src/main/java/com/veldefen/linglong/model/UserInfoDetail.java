/*
 * Serializable bean with a user's full profile: identity, contact, images, tag, friend relation,
 * activity and salon counters, level and score, plus a nested Salon. Each private field has a
 * plain getter and setter with no checks or conversion, so a null or unparsed value passes
 * straight through. Most counters are held as Strings, while id and personality are ints.
 */
package com.veldefen.linglong.model;

import java.io.Serializable;

public class UserInfoDetail implements Serializable {
    /**
     * Counts and flags in this class, hasPassword included, are Strings, so callers parse them
     * before any arithmetic or boolean test.
     */
    private String post_activity_num;
    private String hasPassword;
    private String phone;
    private String create_at;
    public String getPost_activity_num() {
		return post_activity_num;
	}
	public void setPost_activity_num(String post_activity_num) {
		this.post_activity_num = post_activity_num;
	}
	public String getHasPassword() {
		return hasPassword;
	}
	public void setHasPassword(String hasPassword) {
		this.hasPassword = hasPassword;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getCreate_at() {
		return create_at;
	}
	public void setCreate_at(String create_at) {
		this.create_at = create_at;
	}
	public String getTag_name() {
		return tag_name;
	}
	public void setTag_name(String tag_name) {
		this.tag_name = tag_name;
	}
	public int getPersonality() {
		return personality;
	}
	public void setPersonality(int personality) {
		this.personality = personality;
	}
	public String getTag_img_url_big() {
		return tag_img_url_big;
	}
	public void setTag_img_url_big(String tag_img_url_big) {
		this.tag_img_url_big = tag_img_url_big;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTag_img_url_small() {
		return tag_img_url_small;
	}
	public void setTag_img_url_small(String tag_img_url_small) {
		this.tag_img_url_small = tag_img_url_small;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHead_img() {
		return head_img;
	}
	public void setHead_img(String head_img) {
		this.head_img = head_img;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getBg_img() {
		return bg_img;
	}
	public void setBg_img(String bg_img) {
		this.bg_img = bg_img;
	}
	public String getFriend_type() {
		return friend_type;
	}
	public void setFriend_type(String friend_type) {
		this.friend_type = friend_type;
	}
	public String getNpc() {
		return npc;
	}
	public void setNpc(String npc) {
		this.npc = npc;
	}
	/**
	 * Returns the stored object itself, so changes made through it affect this instance.
	 */
	public Salon getSalon() {
		return salon;
	}
	public void setSalon(Salon salon) {
		this.salon = salon;
	}
	/**
	 * Compared with UserMainHot, gender, friend_type and npc are Strings here, not ints, so values
	 * can't be copied between the two without conversion.
	 */
	private String tag_name;
    /**
     * personality is an int here but a String in UserMainHot.
     */
    private int personality;
    private String tag_img_url_big;
    /**
     * Numeric id; it stays 0 when never set.
     */
    private int id;
    private String tag_img_url_small;
    private String email;
    private String description;
    private String name;
    private String head_img;
    private String gender;
    private String bg_img;
    private String friend_type;
    private String npc;
    /**
     * The only non-scalar field; because the class is Serializable, a non-null Salon that is not
     * itself Serializable makes Java serialization of this object fail with
     * NotSerializableException.
     */
    private Salon salon;
    /**
     * The up, fav and hot counts and the salon counts below are Strings, so an unset one stays
     * null rather than "0".
     */
    private String up_count;
    private String fav_count;
    private String hot_count;
    private String pub_salon_num;
    private String fav_salon_num;
    private String inv_salon_num;
    /**
     * Level and score are Strings too and need parsing before any comparison.
     */
    private String user_level;
    private String user_score;
    private String wx_name;
    private String openid;
    
	public String getUp_count() {
		return up_count;
	}
	public void setUp_count(String up_count) {
		this.up_count = up_count;
	}
	public String getFav_count() {
		return fav_count;
	}
	public void setFav_count(String fav_count) {
		this.fav_count = fav_count;
	}
	public String getHot_count() {
		return hot_count;
	}
	public void setHot_count(String hot_count) {
		this.hot_count = hot_count;
	}
	public String getPub_salon_num() {
		return pub_salon_num;
	}
	public void setPub_salon_num(String pub_salon_num) {
		this.pub_salon_num = pub_salon_num;
	}
	public String getFav_salon_num() {
		return fav_salon_num;
	}
	public void setFav_salon_num(String fav_salon_num) {
		this.fav_salon_num = fav_salon_num;
	}
	public String getInv_salon_num() {
		return inv_salon_num;
	}
	public void setInv_salon_num(String inv_salon_num) {
		this.inv_salon_num = inv_salon_num;
	}
	public String getUser_level() {
		return user_level;
	}
	public void setUser_level(String user_level) {
		this.user_level = user_level;
	}
	public String getUser_score() {
		return user_score;
	}
	public void setUser_score(String user_score) {
		this.user_score = user_score;
	}
	public String getWx_name() {
		return wx_name;
	}
	public void setWx_name(String wx_name) {
		this.wx_name = wx_name;
	}
	public String getOpenid() {
		return openid;
	}
	public void setOpenid(String openid) {
		this.openid = openid;
	}
    
}
