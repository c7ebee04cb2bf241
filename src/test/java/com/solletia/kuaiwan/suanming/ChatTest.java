package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
		View sent = talk.getAdapter().getView(1, null, talk);
		assertEquals("你好，李四", ((TextView) sent.findViewById(R.id.tv_msgitem_send_content)).getText().toString());
		assertEquals(View.GONE, sent.findViewById(R.id.iv_msgitem_send_ellipsis).getVisibility());
		assertEquals("", input.getText().toString());
		leave(zhangsan);

		Account.signOut(RuntimeEnvironment.getApplication());
		signIn("lisi", "123456");
		ActivityController<ChatActivity> lisi = open(1001);
		ListView received = lisi.get().findViewById(R.id.lv_msg_talk);
		waitFor(() -> received.getAdapter().getCount() == 2);
		View left = received.getAdapter().getView(1, null, received);
		assertEquals("你好，李四", ((TextView) left.findViewById(R.id.tv_msgitem_receive_content)).getText().toString());
		leave(lisi);
	}

	private static ActivityController<ChatActivity> open(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("id", id);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	/** Leaves the chat and waits until its polling threads have ended, so that none runs into the next test. */
	private static void leave(ActivityController<ChatActivity> chat) throws Exception {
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
