/*
 * Holds one record of string-valued attributes plus an optional nested Salon, with a getter and
 * setter for each field. Every attribute except phone is public, so callers can use the field
 * directly or its accessors, and both reach the same storage. phone is private and is reachable
 * only through setPhone and getPhone. toString renders every field as name='value', which reads
 * well in a log but is not meant to be parsed back.
 */
package com.veldefen.linglong.model;

public class Results {
	/**
	 * The only private field, so setPhone and getPhone are the only way to reach it from outside;
	 * until set it is null and toString prints phone='null'.
	 */
	private String phone;
	public String npc;
	public String gender;
	public String friend_type;
	public String tag_name;
	public String head_img;
	public String description;
	public String tag_img_url_big;
	/**
	 * Counts here are Strings, not numbers, so a caller must parse them before any arithmetic, and
	 * an unset count is null rather than 0; SalonCard keeps similar counts as ints.
	 */
	public String up_count;
	public String fav_count;
	public String personality;
	public String name;
	public String id;
	public String hot_count;
	public String delete_flag;
	
	public String create_at;
	public String tag_img_url_small;
	
	/**
	 * Null until assigned; toString calls Salon.toString on it, or prints the text null when it is
	 * unset.
	 */
	public Salon salon;
	
	
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getNpc() {
		return npc;
	}
	public void setNpc(String npc) {
		this.npc = npc;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getPersonality() {
		return personality;
	}
	public void setPersonality(String personality) {
		this.personality = personality;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Salon getSalon() {
		return salon;
	}
	public void setSalon(Salon salon) {
		this.salon = salon;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getPhone() {
		return phone;
	}
	public String getTag_img_url_big() {
		return tag_img_url_big;
	}
	public void setTag_img_url_big(String tag_img_url_big) {
		this.tag_img_url_big = tag_img_url_big;
	}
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
	public String getDelete_flag() {
		return delete_flag;
	}
	public void setDelete_flag(String delete_flag) {
		this.delete_flag = delete_flag;
	}
	public String getCreate_at() {
		return create_at;
	}
	public void setCreate_at(String create_at) {
		this.create_at = create_at;
	}
	public String getTag_img_url_small() {
		return tag_img_url_small;
	}
	public void setTag_img_url_small(String tag_img_url_small) {
		this.tag_img_url_small = tag_img_url_small;
	}
	public String getFriend_type() {
		return friend_type;
	}
	public void setFriend_type(String friend_type) {
		this.friend_type = friend_type;
	}
	public String getTag_name() {
		return tag_name;
	}
	public void setTag_name(String tag_name) {
		this.tag_name = tag_name;
	}
	public String getHead_img() {
		return head_img;
	}
	public void setHead_img(String head_img) {
		this.head_img = head_img;
	}
	@Override
	public String toString() {
		// String fields print inside single quotes, and a null one prints as the text null, e.g.
		// name='null'; salon prints without quotes because it is an object.
		return "Results{" +
				"phone='" + phone + '\'' +
				", npc='" + npc + '\'' +
				", gender='" + gender + '\'' +
				", friend_type='" + friend_type + '\'' +
				", tag_name='" + tag_name + '\'' +
				", head_img='" + head_img + '\'' +
				", description='" + description + '\'' +
				", tag_img_url_big='" + tag_img_url_big + '\'' +
				", up_count='" + up_count + '\'' +
				", fav_count='" + fav_count + '\'' +
				", personality='" + personality + '\'' +
				", name='" + name + '\'' +
				", id='" + id + '\'' +
				", hot_count='" + hot_count + '\'' +
				", delete_flag='" + delete_flag + '\'' +
				", create_at='" + create_at + '\'' +
				", tag_img_url_small='" + tag_img_url_small + '\'' +
				", salon=" + salon +
				'}';
	}
}
