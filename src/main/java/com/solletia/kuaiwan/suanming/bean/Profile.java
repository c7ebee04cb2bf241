/*
 * The signed-in user's own profile, kept as the single row of FinalDb's Profile table.
 * LoginActivity saves it and Account reads the first row back into UserData.
 */
package com.solletia.kuaiwan.suanming.bean;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 自己的资料; province and city are ids of assets/region.json as strings
 */
@Table(name = "Profile")
public class Profile implements Serializable {

	/**
	 * FinalDb's primary key. The row is replaced at each login because LoginActivity clears the
	 * table before saving.
	 */
	@Id
	private int id;
	/**
	 * sex and birthday are kept as strings in whatever form the server sends them.
	 */
	private String username, nick, image, sex, birthday, province, city;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
