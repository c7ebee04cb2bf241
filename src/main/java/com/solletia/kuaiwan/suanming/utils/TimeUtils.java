/*
 * Decides whether the stored last-upload day differs from today by comparing yyyyMMdd strings
 * formatted in the default time zone.
 */
package com.solletia.kuaiwan.suanming.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	
	/**
	 * 判断当天日期是否与最后一次上传的日期不同
	 * 
	 * @param context 上下文对象
	 * @return true-隔天,false-当天
	 */
	public static boolean isNewDay(Context context) {
		String time = PrefsUtil.getInstance(context).getDataStringValue(
				PrefsUtil.DATA_LAST_UPLOAD_DATE);
		// Nothing stored yet counts as a new day.
		if (time == null) {
			return true;
		}
		String time_tag = getTimeTag(System.currentTimeMillis());
		if (time_tag.equals(time)) {
			return false;
		} else {
			return true;
		}
	}
    
	/**
	 * 获取yyyyMMdd格式的日期字符串
	 * 
	 * @param ms 毫秒数
	 */
	public static String getTimeTag(long ms) {
		// Formats in the default zone, so the tag changes at local midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date(ms));
	}
	
}
