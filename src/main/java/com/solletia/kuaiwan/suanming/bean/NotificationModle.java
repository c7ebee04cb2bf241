/*
 * Holds a list of NotificationBean entries, each a plain record of ids, a ProfileOther, an unread
 * counter, a message type, message text and a send time. Both types only store and return values,
 * and nothing here validates, sorts or derives them.
 */
package com.solletia.kuaiwan.suanming.bean;

import java.io.Serializable;
import java.util.List;

public class NotificationModle implements Serializable {
	/**
	 * This field is public and is also exposed through getFriend/setFriend, so callers can reach
	 * the list either way. It stays null until something assigns it.
	 */
	public List<NotificationBean> friend;

	/**
	 * This is a non-static inner class, so each instance keeps a reference to an enclosing
	 * NotificationModle, and Java serialization writes that enclosing object too.
	 */
	public class NotificationBean implements Serializable{
		
		private int id;
		private ProfileOther profile;
		private int unreadcount;
		private String msg_type;
		private long friendid,to_id;
		private long send_time,from_id;
		private String msg;
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public ProfileOther getProfile() {
			return profile;
		}
		public void setProfile(ProfileOther profile) {
			this.profile = profile;
		}
		public int getUnreadcount() {
			return unreadcount;
		}
		public void setUnreadcount(int unreadcount) {
			this.unreadcount = unreadcount;
		}
		public String getMsg_type() {
			return msg_type;
		}
		public void setMsg_type(String msg_type) {
			this.msg_type = msg_type;
		}

		public long getFriendid() {
			return friendid;
		}
		public void setFriendid(long friendid) {
			this.friendid = friendid;
		}
		public long getTo_id() {
			return to_id;
		}
		public void setTo_id(long to_id) {
			this.to_id = to_id;
		}
		public long getSend_time() {
			return send_time;
		}

		public void setSend_time(long send_time) {
			this.send_time = send_time;
		}
		public String getMsg() {
			return msg;
		}
		public void setMsg(String msg) {
			this.msg = msg;
		}
		public long getFrom_id() {
			return from_id;
		}
		public void setFrom_id(long from_id) {
			this.from_id = from_id;
		}
	}


	
	public List<NotificationBean> getFriend() {
		return friend;
	}

	
	public void setFriend(List<NotificationBean> friend) {
		this.friend = friend;
	}

	
	
}
