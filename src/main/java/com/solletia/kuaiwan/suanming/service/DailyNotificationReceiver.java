/*
 * Schedules and delivers a once-a-day notification. A START broadcast reads the chosen hour and
 * minute from PrefsUtil and registers a repeating RTC_WAKEUP alarm whose PendingIntent targets
 * this same receiver with ACTION_ALARM. When that alarm fires and someone is signed in, the user
 * id is encrypted with AESOperator and posted to Config.URL_DAILY_PUSH. An ok answer's title and
 * content then become a notification that opens WelcomeActivity.
 */
package com.solletia.kuaiwan.suanming.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.WelcomeActivity;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.personal.AESOperator;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;

import java.util.Calendar;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * The daily notification: START_DAILY_NOTIFICATION sets a daily alarm at the stored hour and
 * minute; the alarm (ACTION_ALARM) shows the day's push of a signed-in user.
 */
public class DailyNotificationReceiver extends BroadcastReceiver {
	public static final String ACTION_START = "com.solletia.kuaiwan.suanming.START_DAILY_NOTIFICATION";
	public static final String ACTION_ALARM = "com.solletia.kuaiwan.suanming.DAILY_NOTIFICATION_ALARM";
	/**
	 * With request code 0 and FLAG_UPDATE_CURRENT, every setAlarm reuses the same PendingIntent,
	 * so a new START replaces the earlier alarm instead of adding a second one.
	 */
	private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_START.equals(intent.getAction())) {
			setAlarm(context);
		} else if (ACTION_ALARM.equals(intent.getAction()) && Account.isLogin(context)) {
			// The application context is passed on because the network answer arrives after
			// onReceive has returned.
			getDailyPush(context.getApplicationContext());
		}
	}

	private void setAlarm(Context context) {
		PrefsUtil prefs = PrefsUtil.getInstance(context.getApplicationContext());
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, prefs.getDataIntValue(PrefsUtil.DATA_NTF_DAILY_HOUR));
		calendar.set(Calendar.MINUTE, prefs.getDataIntValue(PrefsUtil.DATA_NTF_DAILY_MIN));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// If today's time has already passed, the first alarm moves to tomorrow. For example, with
		// a stored 20:00, at 21:30 the alarm is set for 20:00 the next day, and at 19:00 for 20:00
		// today.
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		Intent alarm = new Intent(context, DailyNotificationReceiver.class).setAction(ACTION_ALARM);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarm, FLAGS);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Repeats every INTERVAL_DAY counted from that first trigger.
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}

	private void getDailyPush(final Context context) {
		AjaxParams params = new AjaxParams();
		try {
			JSONObject jsonObject = new JSONObject();
			// The body is one form field, data, holding the encrypted JSON {"user_id":id}; if
			// building it throws, the post still goes out without that field.
			jsonObject.put("user_id", Account.getUserId(context));
			params.put("data", AESOperator.getInstance().encrypt(jsonObject.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtil.getHttp(context).post(Config.URL_DAILY_PUSH, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject obj = new JSONObject(t.toString());
					// Non-ok answers and parse errors show nothing.
					if (obj.getBoolean("ok")) {
						obj = obj.getJSONObject("data");
						showNotification(context, obj.getString("title"), obj.getString("content"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	private void showNotification(Context context, String title, String content) {
		PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, WelcomeActivity.class), FLAGS);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.drawer_icon_notifications).setContentTitle(title)
				.setContentText(content).setContentIntent(pi).setAutoCancel(true);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each daily notification replace the previous one if it is still
		// showing.
		nm.notify(1, builder.build());
	}
}
