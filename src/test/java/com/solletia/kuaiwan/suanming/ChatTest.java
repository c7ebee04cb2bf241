/*
 * Tests chat through the server replacement. In the first test, one account sends to another, and
 * the receiver, signed in afterwards, sees the message on its side. In the second, a send that
 * overlaps an older-history load must keep the first sixteen rows whole and in order. open builds
 * a ChatActivity for a peer id, and leave tears it down and joins its client threads so that no
 * poll outlives the test.
 */
package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.kuaiwan.suanming.bean.MsgBean;
import com.solletia.kuaiwan.suanming.chat.ChatActivity;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** Chat between two users of the server replacement: SendClient posts, the other side's RecvClient polls it in. */
public class ChatTest extends AppTestBase {

	@Test
	public void sentMessageTurnsSentAndArrivesOnTheLeft() throws Exception {
		signIn("zhangsan", "123456");
		FileUtil.CreateDirs(); // the main screen makes the app's folder, where leaving the chat keeps it
		ActivityController<ChatActivity> zhangsan = open(1002);
		EditText input = zhangsan.get().findViewById(R.id.et_msg_msg);
		input.setText("你好，李四");
		zhangsan.get().findViewById(R.id.fl_msg_send).performClick();
		ListView talk = zhangsan.get().findViewById(R.id.lv_msg_talk);
		// row 0 is the loading header, row 1 the message on the right
		waitFor(() -> talk.getAdapter().getView(1, null, talk).findViewById(R.id.tv_msgitem_send_time).getVisibility() == View.VISIBLE);
		// getView with a null convertView builds a fresh row from the adapter's current data, so
		// these checks read the state after the send was confirmed.
		View sent = talk.getAdapter().getView(1, null, talk);
		assertEquals("你好，李四", ((TextView) sent.findViewById(R.id.tv_msgitem_send_content)).getText().toString());
		// With the send time shown, the pending marker must be hidden as well.
		assertEquals(View.GONE, sent.findViewById(R.id.iv_msgitem_send_ellipsis).getVisibility());
		assertEquals("", input.getText().toString());
		leave(zhangsan);

		// Signing out first makes the second sign-in replace the sender's account state with the
		// receiver's.
		Account.signOut(RuntimeEnvironment.getApplication());
		signIn("lisi", "123456");
		ActivityController<ChatActivity> lisi = open(1001);
		ListView received = lisi.get().findViewById(R.id.lv_msg_talk);
		// Two rows means the loading header plus the one received message.
		waitFor(() -> received.getAdapter().getCount() == 2);
		View left = received.getAdapter().getView(1, null, received);
		assertEquals("你好，李四", ((TextView) left.findViewById(R.id.tv_msgitem_receive_content)).getText().toString());
		leave(lisi);
	}

	/** A message sent while older history comes in at the top turns sent in its own row, and no other row is lost. */
	@Test
	public void sentWhileOlderHistoryLoadsKeepsEveryRow() throws Exception {
		// Fifteen messages are stored before the screen opens; the first page then holds ten of
		// them.
		for (int i = 1; i <= 15; i++) {
			server.sendMessage(1003, 1001, "旧消息" + i);
		}
		signIn("zhangsan", "123456");
		FileUtil.CreateDirs();
		ActivityController<ChatActivity> chat = open(1003);
		waitFor(() -> chat.get().list.size() == 10);
		// Asks for the page older than the first row's id, which here brings the remaining five.
		chat.get().loadOldMsg(chat.get().list.get(0).getMsgid());
		Thread.sleep(500); // the older page is in and waits on the main thread, ahead of the send's answer
		((EditText) chat.get().findViewById(R.id.et_msg_msg)).setText("新消息");
		// server.messages grows when the send is stored, which shows the send reached the server
		// before the list is checked.
		int before = server.messages.size();
		chat.get().findViewById(R.id.fl_msg_send).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (server.messages.size() == before && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The extra half second lets the send's answer, and any poll, reach the main thread's
		// queue.
		Thread.sleep(500);
		waitFor(() -> chat.get().list.size() >= 16);
		StringBuilder texts = new StringBuilder();
		for (MsgBean msg : chat.get().list.subList(0, 16)) { // the receiving poll may add the sent one again after them
			// Only the new message gets its status appended, so the expected string needs all
			// fifteen old messages in order, then the new one with status 1.
			texts.append(msg.getMsg()).append(msg.getMsg().equals("新消息") ? msg.getStatus() : "").append(' ');
		}
		assertEquals("旧消息1 旧消息2 旧消息3 旧消息4 旧消息5 旧消息6 旧消息7 旧消息8 旧消息9 旧消息10 旧消息11 旧消息12 "
				+ "旧消息13 旧消息14 旧消息15 新消息1 ", texts.toString());
		leave(chat);
	}

	private static ActivityController<ChatActivity> open(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("id", id);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	/** Leaves the chat and waits until its polling threads have ended, so that none runs into the next test. */
	private static void leave(ActivityController<ChatActivity> chat) throws Exception {
		// destroy is what ends the two client threads; join then waits up to 10 s for each to end.
		chat.pause().stop().destroy();
		for (String name : new String[] { "sendClient", "recvClient" }) {
			Field f = ChatActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			Thread client = (Thread) f.get(chat.get());
			client.join(10000);
			assertEquals(name + " still running", false, client.isAlive());
		}
	}
}
