/*
 * Defines the callbacks through which the chat clients report incoming message batches and each
 * outgoing message's success or failure; ChatActivity implements it.
 */
package com.solletia.kuaiwan.suanming.chat;

import com.solletia.kuaiwan.suanming.bean.MsgBean;

import java.util.List;

public interface MsgCallBack {
	// receive a msg bean from the server
	public void onReceiveMsg(List<MsgBean> msgs);

	// if a new msg send successfully
	public void onMsgSendSuccess(MsgBean msg);

	// if a MsgBean send failed, return the unsuccessful one when it called
	public void onMsgSendFail(MsgBean msg, String reason);

}
