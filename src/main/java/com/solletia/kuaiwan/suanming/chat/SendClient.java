/*
 * Sends queued chat messages one at a time on a background thread. send() appends a message to a
 * shared list and wakes the thread, which waits on its own monitor while the list is empty. The
 * thread then takes the head of the list, encrypts the message fields with AESOperator and posts
 * them synchronously. Success, with the server's msg_id, or failure, with the server reason or a
 * network-error string, is reported to MsgCallBack. finish() clears isRun and wakes the thread so
 * it exits. The context must be an Activity.
 */
package com.solletia.kuaiwan.suanming.chat;

import android.app.Activity;
import android.content.Context;

import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.bean.MsgBean;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.personal.AESOperator;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SendClient extends Thread {

	private long from_id;
	private long to_id;
	private MsgCallBack callBack;
	private boolean isRun = true;
	private Context context;
	private FinalHttp http;
	/**
	 * FIFO queue shared by caller threads and the sender thread; adds happen under the SendClient
	 * monitor so they pair with the wait in run.
	 */
	private List<MsgBean> msgList = Collections.synchronizedList(new ArrayList<MsgBean>());

	public SendClient(long from_id, long to_id, MsgCallBack callBack, Context context) {
		super();
		this.from_id = from_id;
		this.to_id = to_id;
		this.callBack = callBack;
		this.context = context;
	}
	
	public void send(MsgBean msgBean) {
		if (msgList == null) {
			msgList = new ArrayList<MsgBean>();
		}
		// notify needs the monitor held, and taking the same lock as run's wait means a waiting
		// sender is woken.
		synchronized (SendClient.this) {
			msgList.add(msgBean);
			notify();
		}
	}

	@Override
	public void run() {
		while (isRun) {
			// Block until send() queues a message
			if (msgList != null && msgList.size() == 0) {
				synchronized (SendClient.this) {
					try {
						// checked again under the lock, so a send or finish in between is not missed
						if (isRun && msgList.size() == 0)
							wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				// Reached when finish() wakes the thread; it exits without sending messages still
				// queued.
				if (!isRun) {
					break;
				}
			}

			if (http == null) {
				http = HttpUtil.getHttp(context);
			}
			// Always the head, so messages go out in the order send() queued them.
			final MsgBean msgBean = msgList.get(0);
			msgList.remove(0);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("to_id", msgBean.getTo_id());
				jsonObject.put("from_id", msgBean.getFrom_id());
				jsonObject.put("msg_type", msgBean.getMsg_type());
				jsonObject.put("send_time", msgBean.getSend_time());
				jsonObject.put("msg", msgBean.getMsg());
				String data = jsonObject.toString();
				data = AESOperator.getInstance().encrypt(data);
				AjaxParams params = new AjaxParams();
				params.put("data", data);
				// Blocks until the reply arrives, so the next message is sent only after this one
				// is answered.
				final JSONObject obj = new JSONObject(http.postSync(Config.URL_SEND_MSG, params).toString());

				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							boolean ok = obj.getBoolean("ok");
							if (ok) {
								// The server id is set on the bean before the success callback;
								// optInt yields 0 if msg_id is absent.
								int msg_id = obj.getJSONObject("data").optInt("msg_id");
								msgBean.setMsgid(msg_id);
								callBack.onMsgSendSuccess(msgBean);
							} else {
								callBack.onMsgSendFail(msgBean, obj.getString("reason"));
							}
						} catch (JSONException e) {
							// A malformed reply is reported the same way as a network failure.
							callBack.onMsgSendFail(msgBean, context.getString(R.string.network_error));
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				// Failures before the UI task is posted call onMsgSendFail on this worker thread,
				// not on the UI thread.
				callBack.onMsgSendFail(msgBean, context.getString(R.string.network_error));
				e.printStackTrace();
			}
		}
	}

	public void finish() {
		isRun = false;
		synchronized (SendClient.this) {
			notify();
		}
	}
	
	public void setMsgCallback(MsgCallBack callback) {
		this.callBack = callback;
	}

}
