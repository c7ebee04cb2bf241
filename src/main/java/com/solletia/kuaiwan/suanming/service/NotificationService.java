/*
 * A bound service that polls the server for the signed-in user's conversation list. A main-looper
 * Handler reruns poll every INTERVAL from onCreate until stopUpdate or onDestroy. Each ok answer
 * replaces the public list, is announced to the two optional Handlers, and is written to a
 * per-user cache file. Clients reach the service through NotificationBinder, set their Handlers
 * and read list.
 */
package com.solletia.kuaiwan.suanming.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.solletia.kuaiwan.suanming.bean.NotificationModle;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.constants.Constants;
import com.solletia.kuaiwan.suanming.personal.AESOperator;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * Polls the signed-in user's recent conversations every 10 seconds, keeps them in list, caches
 * the answer in FileUtil.DATA_NOTIFICATION + user id and tells the handlers of each new answer.
 */
public class NotificationService extends Service {
	/**
	 * The delay between poll ticks. Requests are not awaited, so a slow answer can arrive after
	 * the next request has started.
	 */
	private static final long INTERVAL = 10 * 1000;
	/**
	 * Null until the first ok answer and again after cleanCache. Each answer swaps in a new list
	 * rather than changing the old one, so a list already handed to a Handler is not altered.
	 */
	public List<NotificationModle.NotificationBean> list;
	/**
	 * handler receives the list itself; defaultHandler receives only the total unread count.
	 */
	private Handler handler, defaultHandler;
	private Handler timer = new Handler(Looper.getMainLooper());
	private NotificationBinder binder = new NotificationBinder();

	public class NotificationBinder extends Binder {
		public NotificationService getNotificationService() {
			return NotificationService.this;
		}
	}

	private Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (Account.isLogin(NotificationService.this)) {
				getMsgList();
			}
			// Rescheduled on every tick, signed in or not, so polling picks up a later login by
			// itself.
			timer.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		timer.post(poll);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		stopUpdate();
		super.onDestroy();
	}

	public void setDefaultHandler(Handler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Drops the kept list until the next answer. */
	public void cleanCache() {
		list = null;
	}

	public void stopUpdate() {
		timer.removeCallbacks(poll);
	}

	private void getMsgList() {
		// Captured before the request, so the cache file is named for the user who asked even if
		// the login changes meanwhile.
		final long userId = Account.getUserId(this);
		AjaxParams params = new AjaxParams();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			// The request body is the encrypted JSON {"user_id":id,"unread":0} in the form field
			// data.
			jsonObject.put("unread", 0);
			params.put("data", AESOperator.getInstance().encrypt(jsonObject.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtil.getHttp(this).post(Config.URL_MSG_LIST, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				String body = t.toString();
				try {
					JSONObject obj = new JSONObject(body);
					if (obj.getBoolean("ok")) {
						NotificationModle modle = new Gson().fromJson(obj.getJSONObject("data").toString(),
								NotificationModle.class);
						List<NotificationModle.NotificationBean> list_new = new ArrayList<NotificationModle.NotificationBean>();
						// A missing friend list becomes an empty list, so handlers get zero
						// entries rather than null.
						if (modle.getFriend() != null)
							list_new.addAll(modle.getFriend());
						list = list_new;
						sendUpdate();
						// Caches the raw answer rather than the parsed list, under a name ending
						// in the user id, e.g. notification_42. It is written after sendUpdate, so
						// a write failure still leaves the handlers notified.
						FileUtil.writeStringToFile(new File(FileUtil.DATA_NOTIFICATION + userId), body);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	private void sendUpdate() {
		if (handler != null) {
			handler.obtainMessage(Constants.MSG_WHAT_NOTIFICATION_LIST_UPDATE, list).sendToTarget();
		}
		if (defaultHandler != null) {
			int unread = 0;
			// Unread is the sum over all conversations; for example, counts 2, 0 and 3 give 5.
			for (NotificationModle.NotificationBean bean : list) {
				unread += bean.getUnreadcount();
			}
			Message msg = defaultHandler.obtainMessage(Constants.MSG_WHAT_NOTIFICATION_LIST_UPDATE);
			Bundle data = new Bundle();
			data.putInt("unread_count", unread);
			msg.setData(data);
			msg.sendToTarget();
		}
	}
}
