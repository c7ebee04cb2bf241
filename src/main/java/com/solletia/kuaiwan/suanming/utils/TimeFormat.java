/*
 * Formats timestamps given in seconds, multiplying by 1000 for the millisecond-based date APIs.
 * getInterval compares calendar fields in the device's default time zone to pick wording. Recent
 * times on the current day get a relative phrase, other days in the same month get a yesterday or
 * days-ago label, and anything older gets a dated string.
 */
package com.solletia.kuaiwan.suanming.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormat {

	/**
	 * Produces month/day, then 24-hour time, separated by a comma.
	 */
	public static String timeStr(long message_time){
		SimpleDateFormat format = new SimpleDateFormat("MM/dd,HH:mm");
		return format.format(message_time*1000);
	}
	
	
	/**
	 * 格式化时间
	 * @param message_time 秒数
	 * @param Sdf 格式
	 * @return
	 */
	public static String getFormatTime(long message_time,String Sdf) {
		  SimpleDateFormat format = new SimpleDateFormat(Sdf);
		return format.format(message_time*1000);
	}
	
	public static String getInterval(long message_time) {
		String interval = null;
		// Everything here is in seconds: dif is how long ago the message was, and a future
		// timestamp is clamped to 0.
		long timeMillis = System.currentTimeMillis() / 1000;
		long dif = timeMillis - message_time;
		if (dif <= 0) {
			dif = 0;
		}
		
		Calendar calendar = Calendar.getInstance();
		int year_now = calendar.get(Calendar.YEAR);
		int  month_now = calendar.get( Calendar.MONTH);
		int day_now = calendar.get( Calendar.DAY_OF_MONTH);
		
		calendar.setTime(new Date(message_time*1000));
		int year_server = calendar.get(Calendar.YEAR);
		int month_server = calendar.get(Calendar.MONTH);
		int day_server = calendar.get(Calendar.DAY_OF_MONTH);
		
		// Fields are compared from the largest unit down, so a different year or month returns a
		// dated string before any relative wording is tried.
		if(year_now != year_server){//返回yyyy-MM-dd HH:mm
			interval = getFormatTime(message_time,"yyyy-MM-dd HH:mm");
			return interval;
		}else if(month_now != month_server){//返回MM-dd HH:mm
			interval = getFormatTime(message_time,"MM-dd HH:mm");
			return interval;
		}else if(day_now != day_server){
			// For a day gap within the same month, 1 gives yesterday plus the time, and 2 to 7
			// gives whole elapsed days from dif, e.g. dif 259200 gives 3. Larger or negative gaps
			// show month, day and time.
			if(day_now - day_server == 1){
				interval =  "昨天"+getFormatTime(message_time,"HH:mm");
				return interval;
			}else if(day_now - day_server > 1 && day_now - day_server <= 7){
				interval = dif/60/60/24+"天前";
				return interval;
			}else{
				interval = getFormatTime(message_time,"MM-dd HH:mm");
				return interval;
			}
		}
		
		// Same calendar day: e.g. dif 45 gives half a minute ago, 130 gives 2 minutes, and 7200
		// gives 2 hours; from four hours on (dif 14400) it shows today plus the time.
		if (dif <= 30) {
			interval = "刚刚";
		} else if (dif >= 30 && dif < 60) {
			interval = "半分钟前";
		} else if (dif >= 60 && dif < 60 * 60) {
			
			long min = dif/60;
			interval = min + "分钟前";
		} else if (dif >= 60 * 60 && dif < 60 * 60 * 24) {
			long hour = dif / 60 / 60;
			if (hour <= 3) {
				interval = hour + "小时前";
			} else {
				interval = "今天"+getFormatTime(message_time,"HH:mm");
			}
		}

		return interval;
	}
}
