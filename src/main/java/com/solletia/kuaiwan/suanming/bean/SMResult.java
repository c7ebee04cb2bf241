/*
 * Carries one result: an ok flag, a reason string and a Data payload that groups text fields,
 * three int scores and eight lists of Point coordinates. Data and Point are non-static inner
 * classes, so a Point belongs to a Data, which belongs to an SMResult, and serializing any of them
 * also writes its enclosing objects. All members are plain stored values with no validation or
 * derivation.
 */
package com.solletia.kuaiwan.suanming.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 算命
 * 
 */
public class SMResult implements Serializable {


	/**
	 * This is false until setOk is called, and its getter uses the boolean isOk form.
	 */
	private boolean ok;
	private String reason;
	/**
	 * This is null until setData runs, so callers that read scores or points must check it first.
	 */
	private Data data;
	public Data getData() {
		return data;
	}
	public void setData(Data data) {
		this.data = data;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	/**
	 * As an inner class it can only be created through an existing SMResult, for example
	 * result.new Data().
	 */
	public class Data implements Serializable {
		private String zhili;
		private String yuwang;
		private String zhixingli;// 执行力
		private String jrys;// 今日运势
		/**
		 * The three scores are ints that default to 0, so an unset score cannot be told apart from
		 * a real 0. No range is enforced.
		 */
		private int caiyun;// 财运
		private int taohua;// 桃花
		private int shiye;// 事业
		private String mounth;
		private String eye;
		private String eyebrow;
		private String nosebridge;
		private String tips;
		private String bottomtips;
		/**
		 * Each coordinate list is stored as given, with no size, order or null check. A list that
		 * is never set stays null.
		 */
		private List<Point> leye_co;
		private List<Point> reye_co;
		private List<Point> nosebridge_co;
		private List<Point> reyebrow_co;
		private List<Point> leyebrow_co;
		private List<Point> imounth_co;
		private List<Point> omounth_co;
		private List<Point> nose_co;

		public List<Point> getLeye_co() {
			return leye_co;
		}

		public void setLeye_co(List<Point> leye_co) {
			this.leye_co = leye_co;
		}

		public List<Point> getReye_co() {
			return reye_co;
		}

		public void setReye_co(List<Point> reye_co) {
			this.reye_co = reye_co;
		}

		public List<Point> getNosebridge_co() {
			return nosebridge_co;
		}

		public void setNosebridge_co(List<Point> nosebridge_co) {
			this.nosebridge_co = nosebridge_co;
		}

		public List<Point> getReyebrow_co() {
			return reyebrow_co;
		}

		public void setReyebrow_co(List<Point> reyebrow_co) {
			this.reyebrow_co = reyebrow_co;
		}

		public List<Point> getLeyebrow_co() {
			return leyebrow_co;
		}

		public void setLeyebrow_co(List<Point> leyebrow_co) {
			this.leyebrow_co = leyebrow_co;
		}

		public List<Point> getImounth_co() {
			return imounth_co;
		}

		public void setImounth_co(List<Point> imounth_co) {
			this.imounth_co = imounth_co;
		}

		public List<Point> getOmounth_co() {
			return omounth_co;
		}

		public void setOmounth_co(List<Point> omounth_co) {
			this.omounth_co = omounth_co;
		}

		public List<Point> getNose_co() {
			return nose_co;
		}

		public void setNose_co(List<Point> nose_co) {
			this.nose_co = nose_co;
		}

		public String getJrys() {
			return jrys;
		}

		public void setJrys(String jrys) {
			this.jrys = jrys;
		}

		public String getZhixingli() {
			return zhixingli;
		}

		public void setZhixingli(String zhixingli) {
			this.zhixingli = zhixingli;
		}

		public String getYuwang() {
			return yuwang;
		}

		public void setYuwang(String yuwang) {
			this.yuwang = yuwang;
		}

		public String getZhili() {
			return zhili;
		}

		public void setZhili(String zhili) {
			this.zhili = zhili;
		}

		public int getCaiyun() {
			return caiyun;
		}

		public void setCaiyun(int caiyun) {
			this.caiyun = caiyun;
		}

		public int getTaohua() {
			return taohua;
		}

		public void setTaohua(int taohua) {
			this.taohua = taohua;
		}

		public int getShiye() {
			return shiye;
		}

		public void setShiye(int shiye) {
			this.shiye = shiye;
		}

		public String getMounth() {
			return mounth;
		}

		public void setMounth(String mounth) {
			this.mounth = mounth;
		}

		public String getEye() {
			return eye;
		}

		public void setEye(String eye) {
			this.eye = eye;
		}

		public String getEyebrow() {
			return eyebrow;
		}

		public void setEyebrow(String eyebrow) {
			this.eyebrow = eyebrow;
		}

		public String getNosebridge() {
			return nosebridge;
		}

		public void setNosebridge(String nosebridge) {
			this.nosebridge = nosebridge;
		}

		public String getTips() {
			return tips;
		}

		public void setTips(String tips) {
			this.tips = tips;
		}

		public String getBottomtips() {
			return bottomtips;
		}

		public void setBottomtips(String bottomtips) {
			this.bottomtips = bottomtips;
		}

		/**
		 * Holds one integer x/y pair and is created through a Data instance, for example data.new
		 * Point(). The fields are package-private, so code in this package can read them without
		 * the getters.
		 */
		public class Point implements Serializable {
			int x, y;

			public int getX() {
				return x;
			}

			public void setX(int x) {
				this.x = x;
			}

			public int getY() {
				return y;
			}

			public void setY(int y) {
				this.y = y;
			}

		}

	}

}
