/*
 * Keeps a local SQLite history of face entries and also creates a separate FinalDb database. The
 * helper opens data.db with the app's versionCode as its schema version, so every app update
 * raises the version and runs onUpgrade, which changes nothing. The table is created in onCreate.
 * saveFace reads the current history, puts the new entry first, then drops and recreates the table
 * and reinserts every row, so row ids are reassigned on each save. Every public method opens and
 * closes the database itself.
 */
package com.solletia.kuaiwan.suanming.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solletia.kuaiwan.suanming.bean.FaceBean;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class DBUtil extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "data.db";
	private static final String FDB_NAME = "fdb.db";
	private static final String TB_FACE_HISTORY = "tb_face_history";

	public DBUtil(Context context) throws PackageManager.NameNotFoundException {
		super(context, DB_NAME, null, getDBVersion(context));
	}
	
	/**
	 * Returns 0 when the package lookup fails, after logging the exception.
	 */
	public static int getDBVersion(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTB_FaceHistory(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	public static FinalDb getFinalDb(Context context) {
		// Uses fdb.db, separate from data.db but with the same versionCode; version changes go to
		// FDBUpdateListener.
		return FinalDb.create(context, FDB_NAME, true, getDBVersion(context), new FDBUpdateListener());
	}
	
	private void createTB_FaceHistory (SQLiteDatabase db) {
		String sqlString = "create table if not exists " + TB_FACE_HISTORY + " (id integer primary key autoincrement,time long,path varchar(50),thumb varchar(50),sex int)";
		db.execSQL(sqlString);
	}
	
	// Rebuilds the history table with the new face first
	public void saveFace(FaceBean faceBean) {
		SQLiteDatabase db = getWritableDatabase();
		List<FaceBean> faceList = getFaceHistory(db);
		if (faceList == null) {
			faceList = new ArrayList<FaceBean>();
		}
		// Removes only one entry, and only when there are more than 20; with 21 stored, the oldest
		// is dropped and the new one added, leaving 21 rows.
		if (faceList.size() > 20) {
			faceList.remove(faceList.size() - 1);
		}
		// The newest entry is inserted first, so after the rebuild it gets the lowest id.
		faceList.add(0, faceBean);
		Cursor cursor = null;
		try {
			
			String drop = "drop table " + TB_FACE_HISTORY;
			// The table is rebuilt rather than updated, so the rows written are exactly faceList
			// in its new order.
			db.execSQL(drop);
			createTB_FaceHistory(db);
			
			for (int i = 0; i < faceList.size(); i++) {
				FaceBean face = faceList.get(i);
				ContentValues cv = new ContentValues();
				cv.put("time", face.getTime());
				cv.put("path", face.getPath());
				cv.put("thumb", face.getThumb());
				db.insert(TB_FACE_HISTORY, null, cv);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// cursor is always null here, so only the database is closed.
			closeDB(db, cursor);
		}
	}
	
	public List<FaceBean> getFaceHistory() {
		SQLiteDatabase db = getWritableDatabase();
		List<FaceBean> list = getFaceHistory(db);
		closeDB(db, null);
		return list;
	}

	/**
	 * Rows come back in the order the select returns them, with no ORDER BY; on an exception the
	 * rows read so far are returned.
	 */
	public List<FaceBean> getFaceHistory(SQLiteDatabase db) {

		List<FaceBean> list = new ArrayList<FaceBean>();
		try {

			String sql = "select * from " + TB_FACE_HISTORY;

			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				FaceBean faceBean = new FaceBean();
				faceBean.setId(cursor.getInt(cursor.getColumnIndex("id")));
				faceBean.setPath(cursor.getString(cursor.getColumnIndex("path")));
				faceBean.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
				faceBean.setTime(cursor.getLong(cursor.getColumnIndex("time")));
				list.add(faceBean);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Either argument may be null, and already-closed objects are skipped.
	 */
	public void closeDB(SQLiteDatabase db, Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
