/*
 * Stores VIP status values mapped to a VipInfo table: a flag, start and end times, a level and
 * three int progress figures. The setters store values as given, with no range checks and no
 * derivation between fields.
 */
package com.solletia.kuaiwan.suanming.bean;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * vip信息
 * 
 */
@Table(name = "VipInfo")
public class VipInfo implements Serializable {

	private int id;
	/**
	 * The getter for this flag is named is_vip(), not isIs_vip(), so code that finds accessors by
	 * JavaBean naming must use that exact name.
	 */
	private boolean is_vip;

	private long start_time;
	private long end_time;
	private long vip_level;// vip等级
	private int level_upgrade;// 还需要多少积分升级
	/**
	 * Nothing here keeps this value between 0 and 100 or in step with vip_exp and level_upgrade,
	 * because each field is set independently.
	 */
	private int level_complete;// 等级进度百分比
	private int vip_exp;// 积分

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getStart_time() {
		return start_time;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public long getVip_level() {
		return vip_level;
	}

	public void setVip_level(long vip_level) {
		this.vip_level = vip_level;
	}

	public int getLevel_upgrade() {
		return level_upgrade;
	}

	public void setLevel_upgrade(int level_upgrade) {
		this.level_upgrade = level_upgrade;
	}

	public int getLevel_complete() {
		return level_complete;
	}

	public void setLevel_complete(int level_complete) {
		this.level_complete = level_complete;
	}

	public boolean is_vip() {
		return is_vip;
	}

	public void setIs_vip(boolean is_vip) {
		this.is_vip = is_vip;
	}

	public long getEnd_time() {
		return end_time;
	}

	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}

	public int getVip_exp() {
		return vip_exp;
	}

	public void setVip_exp(int vip_exp) {
		this.vip_exp = vip_exp;
	}
}
