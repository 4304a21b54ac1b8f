/*
 * Holds the data for one card in flat form: salon attributes, post and reply attributes, creator
 * names and images, counters, and two nested lists. Every field is private with a plain getter and
 * setter, so the class does no checking or deriving, and a getter returns exactly what its setter
 * last stored. Several ideas are stored under more than one field, such as salon_id, salonId and
 * id, or fav_count and favCount, and each is independent, so setting one never updates its twin.
 * toString stops at live and leaves out the fields that come after it.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class SalonCard {
	private String create_at;
	/**
	 * One of three id-like fields along with salonId and id; a card built with only salon_id set
	 * still returns 0 from getSalonId and getId.
	 */
	private int salon_id;
	private int post_creater_id;
	private String post_content;
	private int salon_creater_id;
	private String salon_creater_name;
	private String post_creater_name;
	private int salon_tag;
	private int salon_type;
	private String salon_title;
	/**
	 * Kept apart from salon_type; each has its own accessors and neither is derived from the
	 * other.
	 */
	private int type;
	/**
	 * Separate from favCount further down; setFav_count(3) leaves getFavCount at 0, so callers
	 * must read the one that was actually filled.
	 */
	private int fav_count;
	private int friend_type;
	private int fav_state;
	private int involve_count;
	private String post_creater_head_img;
	private String salon_creater_head_img;
	/**
	 * up and down are stored as two independent ints; no method combines them, so a net figure
	 * such as 5 up and 2 down giving 3 must be computed by the caller.
	 */
	private int up;
	private int down;
	private String salon_bg_img;
	private String salon_tag_big_img;
	private String salon_tag_small_img;
	private int commentCount;
	private int post_id;
	private int reply_id;
	private int group_id;
	private int id;
	/**
	 * Independent of salon_id, and not included in toString, so a value set only here does not
	 * appear in logs.
	 */
	private int salonId;

	private String takepart_bg_img;
	private int fav_user_count;
	private int salon_label_id;
	private String salon_label;
	private int ama_type;
	private String img;
	/**
	 * Separate from salon_title; a card can carry both, and getTitle never falls back to
	 * salon_title when title is null.
	 */
	private String title;
	private String url;
	private int favCount;
	private String content;
	private String labels;
	/**
	 * Null until setUsers is called; the list is stored by reference, so later changes to the
	 * caller's list show through this card.
	 */
	private List<UserMainHot> users;
	private int ishot;
	private String fireflag;
	private String reply_content;
	private String live;
	/**
	 * A primitive boolean, so it is false until set; the accessor follows the bean form isOk
	 * rather than getOk.
	 */
	private boolean ok;
	/**
	 * A String here, while Salon stores commodity as an int.
	 */
	private String commodity;
	private int source_type;
	private String reply_post_creater_name;
	private String salon_label_img_big;
	/**
	 * Holds SalonCardSmail entries; null until set and not printed by toString.
	 */
	private List<SalonCardSmail> salons;
	private String remind;
	private int pv_count;
	private String show_img;
	
	
	
	
	

	public String getShow_img() {
		return show_img;
	}

	public void setShow_img(String show_img) {
		this.show_img = show_img;
	}

	public int getPv_count() {
		return pv_count;
	}

	public void setPv_count(int pv_count) {
		this.pv_count = pv_count;
	}

	public String getRemind() {
		return remind;
	}

	public void setRemind(String remind) {
		this.remind = remind;
	}

	/**
	 * Returns the stored list itself, so adding to or removing from it changes this card's
	 * contents.
	 */
	public List<SalonCardSmail> getSalons() {
		return salons;
	}

	public void setSalons(List<SalonCardSmail> salons) {
		this.salons = salons;
	}

	public String getSalon_label_img_big() {
		return salon_label_img_big;
	}

	public void setSalon_label_img_big(String salon_label_img_big) {
		this.salon_label_img_big = salon_label_img_big;
	}

	public String getReply_post_creater_name() {
		return reply_post_creater_name;
	}

	public void setReply_post_creater_name(String reply_post_creater_name) {
		this.reply_post_creater_name = reply_post_creater_name;
	}

	public int getSource_type() {
		return source_type;
	}

	public void setSource_type(int source_type) {
		this.source_type = source_type;
	}

	public String getCommodity() {
		return commodity;
	}

	public void setCommodity(String commodity) {
		this.commodity = commodity;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public String getLive() {
		return live;
	}

	public void setLive(String live) {
		this.live = live;
	}

	public String getReply_content() {
		return reply_content;
	}

	public void setReply_content(String reply_content) {
		this.reply_content = reply_content;
	}

	public String getFireflag() {
		return fireflag;
	}

	public void setFireflag(String fireflag) {
		this.fireflag = fireflag;
	}

	public int getIshot() {
		return ishot;
	}

	public void setIshot(int ishot) {
		this.ishot = ishot;
	}

	public int getPost_creater_id() {
		return post_creater_id;
	}

	public void setPost_creater_id(int post_creater_id) {
		this.post_creater_id = post_creater_id;
	}

	public String getSalon_bg_img() {
		return salon_bg_img;
	}

	public void setSalon_bg_img(String salon_bg_img) {
		this.salon_bg_img = salon_bg_img;
	}

	public String getSalon_creater_head_img() {
		return salon_creater_head_img;
	}

	public void setSalon_creater_head_img(String salon_creater_head_img) {
		this.salon_creater_head_img = salon_creater_head_img;
	}

	/**
	 * Reads salonId only; it does not consult salon_id or id, even when those are set and this is
	 * 0.
	 */
	public int getSalonId() {
		return salonId;
	}

	public void setSalonId(int salonId) {
		this.salonId = salonId;
	}

	public String getSalon_title() {
		return salon_title;
	}

	public void setSalon_title(String salon_title) {
		this.salon_title = salon_title;
	}

	public String getPost_creater_name() {
		return post_creater_name;
	}

	public void setPost_creater_name(String post_creater_name) {
		this.post_creater_name = post_creater_name;
	}

	public String getCreate_at() {
		return create_at;
	}

	public void setCreate_at(String create_at) {
		this.create_at = create_at;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSalon_type() {
		return salon_type;
	}

	public void setSalon_type(int salon_type) {
		this.salon_type = salon_type;
	}

	public int getUp() {
		return up;
	}

	public void setUp(int up) {
		this.up = up;
	}

	public String getPost_creater_head_img() {
		return post_creater_head_img;
	}

	public void setPost_creater_head_img(String post_creater_head_img) {
		this.post_creater_head_img = post_creater_head_img;
	}

	public String getPost_content() {
		return post_content;
	}

	public void setPost_content(String post_content) {
		this.post_content = post_content;
	}

	public int getSalon_tag() {
		return salon_tag;
	}

	public void setSalon_tag(int salon_tag) {
		this.salon_tag = salon_tag;
	}

	public String getSalon_tag_big_img() {
		return salon_tag_big_img;
	}

	public void setSalon_tag_big_img(String salon_tag_big_img) {
		this.salon_tag_big_img = salon_tag_big_img;
	}

	public int getSalon_creater_id() {
		return salon_creater_id;
	}

	public void setSalon_creater_id(int salon_creater_id) {
		this.salon_creater_id = salon_creater_id;
	}

	/**
	 * Reads salon_id only; the other two id-like fields are ignored here.
	 */
	public int getSalon_id() {
		return salon_id;
	}

	public void setSalon_id(int salon_id) {
		this.salon_id = salon_id;
	}

	public String getSalon_tag_small_img() {
		return salon_tag_small_img;
	}

	public void setSalon_tag_small_img(String salon_tag_small_img) {
		this.salon_tag_small_img = salon_tag_small_img;
	}

	public String getSalon_creater_name() {
		return salon_creater_name;
	}

	public void setSalon_creater_name(String salon_creater_name) {
		this.salon_creater_name = salon_creater_name;
	}

	public int getDown() {
		return down;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public int getFav_count() {
		return fav_count;
	}

	public void setFav_count(int fav_count) {
		this.fav_count = fav_count;
	}

	public int getFav_state() {
		return fav_state;
	}

	public void setFav_state(int fav_state) {
		this.fav_state = fav_state;
	}

	public int getInvolve_count() {
		return involve_count;
	}

	public void setInvolve_count(int involve_count) {
		this.involve_count = involve_count;
	}

	public int getFriend_type() {
		return friend_type;
	}

	public void setFriend_type(int friend_type) {
		this.friend_type = friend_type;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getPost_id() {
		return post_id;
	}

	public void setPost_id(int post_id) {
		this.post_id = post_id;
	}

	public int getReply_id() {
		return reply_id;
	}

	public void setReply_id(int reply_id) {
		this.reply_id = reply_id;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public String getTakepart_bg_img() {
		return takepart_bg_img;
	}

	public void setTakepart_bg_img(String takepart_bg_img) {
		this.takepart_bg_img = takepart_bg_img;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFav_user_count() {
		return fav_user_count;
	}

	public void setFav_user_count(int fav_user_count) {
		this.fav_user_count = fav_user_count;
	}

	public int getSalon_label_id() {
		return salon_label_id;
	}

	public void setSalon_label_id(int salon_label_id) {
		this.salon_label_id = salon_label_id;
	}

	public String getSalon_label() {
		return salon_label;
	}

	public void setSalon_label(String salon_label) {
		this.salon_label = salon_label;
	}

	public int getAma_type() {
		return ama_type;
	}

	public void setAma_type(int ama_type) {
		this.ama_type = ama_type;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getFavCount() {
		return favCount;
	}

	/**
	 * Writes favCount only; fav_count and fav_user_count keep their own values.
	 */
	public void setFavCount(int favCount) {
		this.favCount = favCount;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLabels() {
		return labels;
	}

	public void setLabels(String labels) {
		this.labels = labels;
	}

	/**
	 * Returns the stored list reference, or null if setUsers was never called.
	 */
	public List<UserMainHot> getUsers() {
		return users;
	}

	public void setUsers(List<UserMainHot> users) {
		this.users = users;
	}

	/**
	 * These accessors come before usaStamp is declared, which Java allows because field
	 * declaration order does not limit where methods use a field.
	 */
	public long getUsaStamp() {
		return usaStamp;
	}

	public void setUsaStamp(long usaStamp) {
		this.usaStamp = usaStamp;
	}
	/**
	 * A long that is 0 until set; it is not part of toString.
	 */
	private long usaStamp;

	@Override
    public String toString() {
        // Prints fields through live only; salonId, users, ok, commodity, source_type,
        // reply_post_creater_name, salon_label_img_big, salons, remind, pv_count, show_img and
        // usaStamp are left out of the output. A null String field prints as the text null inside
        // quotes.
        return "SalonCard{" +
                "create_at='" + create_at + '\'' +
                ", salon_id=" + salon_id +
                ", post_creater_id=" + post_creater_id +
                ", post_content='" + post_content + '\'' +
                ", salon_creater_id=" + salon_creater_id +
                ", salon_creater_name='" + salon_creater_name + '\'' +
                ", post_creater_name='" + post_creater_name + '\'' +
                ", salon_tag=" + salon_tag +
                ", salon_type=" + salon_type +
                ", salon_title='" + salon_title + '\'' +
                ", type=" + type +
                ", fav_count=" + fav_count +
                ", friend_type=" + friend_type +
                ", fav_state=" + fav_state +
                ", involve_count=" + involve_count +
                ", post_creater_head_img='" + post_creater_head_img + '\'' +
                ", salon_creater_head_img='" + salon_creater_head_img + '\'' +
                ", up=" + up +
                ", down=" + down +
                ", salon_bg_img='" + salon_bg_img + '\'' +
                ", salon_tag_big_img='" + salon_tag_big_img + '\'' +
                ", salon_tag_small_img='" + salon_tag_small_img + '\'' +
                ", commentCount=" + commentCount +
                ", post_id=" + post_id +
                ", reply_id=" + reply_id +
                ", group_id=" + group_id +
                ", id=" + id +
                ", takepart_bg_img='" + takepart_bg_img + '\'' +
                ", fav_user_count=" + fav_user_count +
                ", salon_label_id=" + salon_label_id +
                ", salon_label='" + salon_label + '\'' +
                ", ama_type=" + ama_type +
                ", img='" + img + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", favCount=" + favCount +
                ", content='" + content + '\'' +
                ", labels='" + labels + '\'' +
                ", ishot=" + ishot +
                ", fireflag='" + fireflag + '\'' +
                ", reply_content='" + reply_content + '\'' +
                ", live='" + live + '\'' +
                '}';
    }
}
