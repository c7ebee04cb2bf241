/*
 * Maps this entity to a UserData table through the afinal annotations. id is marked @Id, and
 * session_id, user_id and expire_seconds are stored as columns, while profile and vip_info exist
 * only on the object.
 */
package com.solletia.kuaiwan.suanming.bean;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 用户资料实体
 * 
 */
@Table(name = "UserData")
public class UserData implements Serializable {

	@Id
	private int id;

	/**
	 * 用户会话主键
	 */
	private String session_id;
	/**
	 * 用户id
	 */
	private long user_id;

	@Transient
	private Profile profile;
	@Transient
	private VipInfo vip_info;

	private long expire_seconds;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public VipInfo getVip_info() {
		return vip_info;
	}

	public void setVip_info(VipInfo vip_info) {
		this.vip_info = vip_info;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public long getExpire_seconds() {
		return expire_seconds;
	}

	public void setExpire_seconds(long expire_seconds) {
		this.expire_seconds = expire_seconds;
	}

}
