/*
 * One chat message as the chat code passes it around; being Serializable lets it travel as an
 * Intent or Bundle extra.
 */
package com.solletia.kuaiwan.suanming.bean;

import java.io.Serializable;

/**
 * 聊天消息; status 0 sending, 1 sent, 2 failed; objType 0 received (left), 1 sent (right)
 */
public class MsgBean implements Serializable {

	private long msgid, to_id, from_id;
	private String msg, msg_type, img;
	private long send_time;// 秒
	/**
	 * position is a free int set by callers, while status and objType follow the codes in the
	 * class comment.
	 */
	private int status, position, objType;

	/**
	 * Only the two user ids and the side are fixed at creation. Text, type, time, status and
	 * position are set afterwards, and img and both ids have no setter.
	 */
	public MsgBean(long to_id, long from_id, int objType) {
		this.to_id = to_id;
		this.from_id = from_id;
		this.objType = objType;
	}

	public long getMsgid() {
		return msgid;
	}

	public void setMsgid(long msgid) {
		this.msgid = msgid;
	}

	public long getTo_id() {
		return to_id;
	}

	public long getFrom_id() {
		return from_id;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(String msg_type) {
		this.msg_type = msg_type;
	}

	public long getSend_time() {
		return send_time;
	}

	public void setSend_time(long send_time) {
		this.send_time = send_time;
	}

	public String getImg() {
		return img;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getObjType() {
		return objType;
	}

	public void setObjType(int objType) {
		this.objType = objType;
	}
}
