/*
 * Checks the friends list. First, the signed-in account follows user 1004 through the API. The
 * main screen's friends menu then opens FriendsActivity with one row, whose count is hidden.
 * Tapping that row starts ProfileActivity for id 1004.
 */
package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.kuaiwan.suanming.personal.AESOperator;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's friends action: the users one follows, each opening their profile. */
public class FriendsTest extends AppTestBase {

	@Test
	public void followedUserIsListedAndOpensItsProfile() throws Exception {
		registerNotificationService();
		signIn("zhangsan", "123456");
		AjaxParams follow = new AjaxParams();
		follow.put("data", AESOperator.getInstance().encrypt("{\"user_id\":1001,\"follow_id\":1004}"));
		// postSync blocks until the reply comes back through the proxy, so the follow is stored
		// before the list is read.
		new FinalHttp().postSync("http://api2.app.example/user/follow/", follow);

		WelcomeActivity main = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_main_friends);
		FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) friends.findViewById(R.id.lv_friends);
		waitFor(() -> lv.getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("赵六", ((TextView) row.findViewById(R.id.tv_notification_item_title)).getText().toString());
		// INVISIBLE, not GONE, keeps the count's space in the row while showing nothing.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_notification_item_count).getVisibility());

		shadowOf(lv).performItemClick(0);
		Intent profile = shadowOf(friends).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(1004L, profile.getLongExtra("id", 0));
	}
}
