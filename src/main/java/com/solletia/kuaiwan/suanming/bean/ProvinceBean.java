/*
 * Loads the region.json asset as provinces with their cities and turns them into arrays of names.
 * Gson fills the fields directly, so the JSON keys must match id, name and citys.
 */
package com.solletia.kuaiwan.suanming.bean;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * 省份及其城市, read from assets/region.json
 */
public class ProvinceBean {

	private int id;
	private String name;
	private List<CityBean> citys;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<CityBean> getCitys() {
		return citys;
	}

	/**
	 * Returns the city names in list order, so index i of the array matches getCitys().get(i).
	 * citys must not be null.
	 */
	public String[] getCityArr() {
		String[] arr = new String[citys.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = citys.get(i).getName();
		}
		return arr;
	}

	/**
	 * @return {List&lt;ProvinceBean&gt;, String[] of the province names}
	 */
	public static Object[] getCityList(Context context) {
		// Starts as an empty list, so a read that throws IOException still returns an empty list
		// and an empty name array.
		List<ProvinceBean> list = new ArrayList<ProvinceBean>();
		try {
			Reader reader = new InputStreamReader(context.getAssets().open("region.json"), "UTF-8");
			list = new Gson().fromJson(reader, new TypeToken<List<ProvinceBean>>() {
			}.getType());
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = list.get(i).getName();
		}
		// Both results share one order: names[i] is list.get(i).getName(), so a chosen index finds
		// the province and then its cities.
		return new Object[] { list, names };
	}
}
