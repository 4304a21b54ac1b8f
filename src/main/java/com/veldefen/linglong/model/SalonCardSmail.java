/*
 * A small card entry holding a creator's id, name and image plus an item's id, title and image;
 * the fields are public and also have accessors.
 */
package com.veldefen.linglong.model;

public class SalonCardSmail {
	public int creater_id;
	public String creater_img;
	public String creater_name;
	public int id;
	public String img;
	public String title;
	
	/**
	 * creater_id has a setter but no getter, so it can only be read through the public field.
	 */
	public void setCreater_id(int creater_id) {
		this.creater_id = creater_id;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCreater_name() {
		return creater_name;
	}
	public void setCreater_name(String creater_name) {
		this.creater_name = creater_name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCreater_img() {
		return creater_img;
	}
	public void setCreater_img(String creater_img) {
		this.creater_img = creater_img;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
}
