/*
 * Wraps the nearby-people answer as a data list that Gson reads. Each NearbyBean keeps distance
 * and similarity as the strings the server sent, so callers can show them without parsing.
 */
package com.solletia.kuaiwan.suanming.bean;

import java.util.List;

/**
 * 附近的人
 */
public class NearbyModel {

	private List<NearbyBean> data;

	public List<NearbyBean> getData() {
		return data;
	}

	public static class NearbyBean {
		private long user_id;
		private String img, distance, similar, tips;

		public long getUser_id() {
			return user_id;
		}

		public String getImg() {
			return img;
		}

		public String getDistance() {
			return distance;
		}

		public String getSimilar() {
			return similar;
		}

		public String getTips() {
			return tips;
		}
	}
}
