/*
 * Wraps two SharedPreferences files: one for feature settings, written here only as booleans, and
 * one for runtime data holding longs, ints and strings. Callers get the single instance through
 * getInstance and pass one of the public key constants. Each call looks its file up again from the
 * stored context in private mode. Writes use commit, so they reach disk before returning, and only
 * the boolean setter reports whether the write succeeded. Reads fall back to per-key defaults when
 * a key was never written.
 */
package com.solletia.kuaiwan.suanming.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 管理类 主要是关于附加功能的设置和软件周期性运行需要使用的数据
 * 
 */
public class PrefsUtil {

	// 设置相关的SharedPreferences 存放在 Data/Data/包名/shared_prefs/下分别存放的xml名字
	private final String SETTIINGS = "settings_prefs";

	// 关于软件运行需要的数据的SharedPreferences
	private final String DATA = "data_prefs";

	/** 功能设置里的键值 **/
	// 是否显示引导
	public final static String SETTING_SHOW_GUIDE = "setting_show_guide";

	// 闪光灯模式
	public final static String SETTING_FLASH_LIGHT = "setting_flash_light";
	/** 功能设置里的键值 end **/

	/** 数据存储相关的键值 **/
	// 性别
	public static final String DATA_SEX = "data_sex";

	// 地区选择中的省
	public static final String DATA_PROVINCE_SELECTION = "data_province_selection";

	// 地区选择中的市
	public static final String DATA_CITY_SELECTION = "data_city_selection";

	// 最后一次上传的日期
	public static final String DATA_LAST_UPLOAD_DATE = "data_last_upload_date";

	// 最后一次获取附近数据的日期
	public static final String DATA_LAST_GET_NEARBY_DATE = "data_last_get_nearby";

	// 上次获取附近数据剩下的数量
	public static final String DATA_NEARBY_REST_COUNT = "data_nearby_rest_count";

	/**
	 * 每日通知的小时值
	 */
	public static final String DATA_NTF_DAILY_HOUR = "notification_time_hour";

	/**
	 * 每日通知的分钟值
	 */
	public static final String DATA_NTF_DAILY_MIN = "notification_time_minute";

	/** 数据存储相关的键值 end **/

	private static PrefsUtil mInstance = null;

	/**
	 * Lock guarding the lazy creation of mInstance so two threads cannot each build their own
	 * instance.
	 */
	private static Object syncObject = new Object();

	private Context mContext = null;

	private PrefsUtil(Context ctx) {
		mContext = ctx;
	}

	/**
	 * The context given on the first call is kept for the rest of the process; contexts passed on
	 * later calls are ignored.
	 */
	public static PrefsUtil getInstance(Context ctx) {
		synchronized (syncObject) {
			if (mInstance != null)
				return mInstance;
			else {
				mInstance = new PrefsUtil(ctx);
			}
		}
		return mInstance;
	}

	/**
	 * 保存关于软件设置功能的Boolean值到SharedPreferences
	 */
	public boolean putBooleanValueForSetting(String key, boolean value) {
		SharedPreferences settingPrefs = mContext.getSharedPreferences(
				SETTIINGS, android.content.Context.MODE_PRIVATE);
		// commit writes synchronously and returns false if the write to disk fails; that result is
		// passed back to the caller.
		return settingPrefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * 获取关于软件设置功能的Boolean值
	 */
	public boolean getBooleanValueForSetting(String key) {
		SharedPreferences settingPrefs = mContext.getSharedPreferences(
				SETTIINGS, android.content.Context.MODE_PRIVATE);
		// The guide counts as shown (true) until a value is stored; every other setting reads as
		// false when unset.
		if (key.equals(SETTING_SHOW_GUIDE)) {
			return settingPrefs.getBoolean(key, true);
		} else {
			return settingPrefs.getBoolean(key, false);
		}
	}

	public long getDataLongValue(String key) {
		SharedPreferences settingPrefs = mContext.getSharedPreferences(DATA,
				android.content.Context.MODE_PRIVATE);
		// A key never written reads as 0.
		return settingPrefs.getLong(key, 0);
	}

	public void putDataLongValue(String key, long value) {
		SharedPreferences settingPrefs = mContext.getSharedPreferences(DATA,
				android.content.Context.MODE_PRIVATE);
		// Unlike the boolean setter, the data setters return nothing, so the commit result is not
		// reported.
		settingPrefs.edit().putLong(key, value).commit();
	}

	public int getDataIntValue(String key) {
		SharedPreferences settingPrefs = mContext.getSharedPreferences(DATA,
				android.content.Context.MODE_PRIVATE);
		int dft = 0;
		// Unset keys read as 0, except the daily notification hour, which reads as 9, so an unset
		// notification time comes out as 9:00.
		if (key.equals(DATA_NTF_DAILY_HOUR)) {
			dft = 9;
		} else if (key.equals(DATA_NTF_DAILY_MIN)) {
			dft = 0;
		}
		return settingPrefs.getInt(key, dft);
	}

	public void putDataIntValue(String key, int value) {
		SharedPreferences settingPrefs = mContext.getSharedPreferences(DATA,
				android.content.Context.MODE_PRIVATE);
		settingPrefs.edit().putInt(key, value).commit();
	}

	public void putDataStringValue(String key, String value) {
		SharedPreferences settingPrefs = mContext.getSharedPreferences(DATA,
				android.content.Context.MODE_PRIVATE);
		settingPrefs.edit().putString(key, value).commit();
	}

	public String getDataStringValue(String key) {
		SharedPreferences settingPrefs = mContext.getSharedPreferences(DATA,
				android.content.Context.MODE_PRIVATE);
		// Returns null for a key never written, which TimeUtils.isNewDay treats as a new day.
		return settingPrefs.getString(key, null);
	}

}
