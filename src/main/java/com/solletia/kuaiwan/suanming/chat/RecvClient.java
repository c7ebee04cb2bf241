/*
 * Polls the server for new chat messages from one friend on a background thread and hands them to
 * a MsgCallBack on the UI thread. Each pass sleeps talkinteval seconds, then builds a JSON request
 * with the user id, friend id, last known server message id and get_new flag. It encrypts the
 * request with AESOperator and posts it synchronously. A task posted to the UI thread updates
 * get_new and talkinteval from the reply and turns the talk array into MsgBean objects. The
 * context must be a ChatActivity, because getMsgId reads its list fields and run casts it to
 * Activity.
 */
package com.solletia.kuaiwan.suanming.chat;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.solletia.kuaiwan.suanming.bean.MsgBean;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.personal.AESOperator;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecvClient extends Thread {

	private Context context;
	private long friend_id;
	private int currNo = -1;
	private MsgCallBack callBack;
	/**
	 * Cleared by finish(); it is checked once per pass, so the thread stops only after the current
	 * sleep and request.
	 */
	private boolean isRun = true;
	/**
	 * Created on the polling thread during the first pass, then reused for every later request.
	 */
	private FinalHttp http;
	/**
	 * Starts at 0 for the first request and is set to 1 after the first ok reply, so every later
	 * request sends 1.
	 */
	private int get_new = 0;
	/**
	 * Seconds to sleep before each poll; it starts at 1 and is replaced by the reply's talkinteval
	 * on every ok reply, which optInt turns into 0 when the field is missing.
	 */
	private int talkinteval = 1;

	public RecvClient(MsgCallBack callBack, Context context, long friend_id) {
		super();
		this.callBack = callBack;
		this.context = context;
		this.friend_id = friend_id;
		
	}
	
	// Id of the newest message that already has a server id; only used when no cached messages are pending
	private long getMsgId() {
		long msgid = 0;
		if (context == null) {
			return msgid;
		}
		ArrayList<MsgBean> list = ((ChatActivity) context).list;
		if (list != null && list.size() > 0 && (((ChatActivity) context).list_cache == null || ((ChatActivity) context).list_cache.size() == 0)) {
			// Scans from the end, so the newest entry with an id wins; ids [5, 8, -1] give 8, and
			// 0 is returned when no entry has an id.
			for (int i = list.size() - 1; i >= 0; i--) {
				MsgBean msg = list.get(i);
				if (msg.getMsgid() != -1) {
					msgid = msg.getMsgid();
					break;
				}
			}
		}
		return msgid;
	}

	@Override
	public void run() {
		while (isRun) {
			try {
				// Sleeping first delays the first poll by one second; an interrupt is only logged
				// and the request still goes out.
				Thread.sleep(talkinteval * 1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (http == null) {
				http = HttpUtil.getHttp(context);
			}
			final AjaxParams params = new AjaxParams();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("user_id", Account.getUserId(context));
				jsonObject.put("from_id", friend_id);
				jsonObject.put("msg_id", getMsgId());
				jsonObject.put("get_new", get_new);
				String data = jsonObject.toString();
				data = AESOperator.getInstance().encrypt(data);
				params.put("data", data);
				// postSync blocks this thread; any network, encryption or parse failure lands in
				// the outer catch and the loop simply polls again.
				final JSONObject obj = new JSONObject(http.postSync(Config.URL_RECV_MSG, params).toString());
				// Read on the worker thread, so a reply without ok throws here and nothing is
				// posted to the UI thread.
				final boolean ok = obj.getBoolean("ok");
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							if (ok) {
								// Written on the UI thread and read by the polling thread when it
								// builds its next request.
								get_new = 1;
								JSONArray jsonArray = obj.getJSONObject("data").optJSONArray("talk");
								talkinteval = obj.getJSONObject("data").optInt("talkinteval");
								if (jsonArray != null) {
									List<MsgBean> list = new ArrayList<MsgBean>();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject content = jsonArray.getJSONObject(i);
										MsgBean msg = new Gson().fromJson(content.toString(), MsgBean.class);
										// objType is 1 when the current user sent the message and
										// 0 when the friend did.
										msg.setObjType(msg.getFrom_id() == Account.getUserId(context) ? 1 : 0);
										msg.setStatus(1);
										list.add(msg);
									}
									// An empty talk array gives no callback, while a missing one
									// gives a callback with an empty list.
									if (list.size() > 0) {
										callBack.onReceiveMsg(list);
									}
								} else {
									callBack.onReceiveMsg(new ArrayList<MsgBean>());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public void finish() {
		isRun = false;
	}
	
	/**
	 * Replies handled after this call go to the new callback, including replies to a request
	 * already in flight.
	 */
	public void setMsgCallback(MsgCallBack callback) {
		this.callBack = callback;
	}

}
