/*
 * Plain holder for one photo record: its id, the time it was taken, and the paths of the picture
 * and its thumbnail. The id can be set but has no getter here.
 */
package com.solletia.kuaiwan.suanming.bean;

/**
 * 拍照历史, a row of DBUtil's tb_face_history
 */
public class FaceBean {

	private int id;
	private long time;
	private String path, thumb;

	public void setId(int id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
}
