/*
 * Follows one incoming message from the test server to the screen. The notification service's poll
 * fills the unread badge on the drawer's row 2. Tapping that row shows NotificationFragment's list
 * with the sender, the text and the count. Tapping the list row starts ChatActivity for the
 * sender's id. The service is registered before the main screen is built, and the message is sent
 * only after the service has its first list.
 */
package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.kuaiwan.suanming.chat.ChatActivity;
import com.solletia.kuaiwan.suanming.service.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Notifications: the service's poll of the recent list feeds the drawer's unread badge and NotificationFragment. */
public class NotificationTest extends AppTestBase {

	@Test
	public void unreadMessageShowsOnBadgeAndListAndOpensChat() throws Exception {
		signIn("zhangsan", "123456");
		NotificationService service = registerNotificationService();
		WelcomeActivity main = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(() -> service.list != null);
		// User 1002 sends to 1001, the signed-in zhangsan; the list row below titles that sender
		// 李四.
		server.sendMessage(1002, 1001, "你好，张三");
		ListView drawer = main.findViewById(R.id.left_listview_drawer);
		// Each check builds a fresh row 2 from the drawer's adapter, so the wait sees the
		// adapter's current unread count.
		waitFor(() -> drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.tv_drawer_unread_count).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.tv_drawer_unread_count)).getText().toString());

		shadowOf(drawer).performItemClick(2);
		// The notification list exists only after the fragment is shown, hence the null check
		// before its adapter is read.
		waitFor(() -> main.findViewById(R.id.lv_notification) != null
				&& ((ListView) main.findViewById(R.id.lv_notification)).getAdapter().getCount() == 1);
		ListView list = main.findViewById(R.id.lv_notification);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("李四", ((TextView) row.findViewById(R.id.tv_notification_item_title)).getText().toString());
		assertEquals("你好，张三", ((TextView) row.findViewById(R.id.tv_notification_item_content)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.tv_notification_item_count)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_notification_item_count).getVisibility());

		shadowOf(list).performItemClick(0);
		// The chat screen is identified by its class and by the long extra "id", which must be the
		// sender 1002 and not the signed-in user.
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(1002L, chat.getLongExtra("id", 0));
	}
}
