/*
 * Another user's profile as read from the server, including the follower count and whether the
 * signed-in user follows them. Only img and is_followed have setters; the other fields stay as
 * deserialized.
 */
package com.solletia.kuaiwan.suanming.bean;

import java.io.Serializable;

/**
 * 其他用户的资料
 */
public class ProfileOther implements Serializable {

	private long id;
	private String nick, img, gender, birthday, province, city;
	private int follower_count;
	private boolean is_followed;

	public long getId() {
		return id;
	}

	public String getNick() {
		return nick;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getGender() {
		return gender;
	}

	public int getFollower_count() {
		return follower_count;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public boolean is_followed() {
		return is_followed;
	}

	public void setIs_followed(boolean is_followed) {
		this.is_followed = is_followed;
	}
}
