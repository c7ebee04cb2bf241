/*
 * Holds one city's id and name. Gson fills them through the fields because there are no setters.
 */
package com.solletia.kuaiwan.suanming.bean;

/**
 * 城市, read from assets/region.json
 */
public class CityBean {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
