/*
 * Opens another user's profile, id 1004, and checks the name, the title and the region names the
 * server returns. It then checks that the menu's add action makes that user a friend, with the
 * action's content description changing from 加为有缘人 to 有缘.
 */
package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Another user's profile: the nick and the region names, and becoming friends through the menu's action. */
public class ProfileTest extends AppTestBase {

	@Test
	public void showsUserAndAddsFriend() throws Exception {
		signIn("zhangsan", "123456");
		ProfileActivity profile;
		// The server waits until the screen is up, so its first frame, which makes the menu, comes before the
		// answer, as on a device.
		synchronized (server) {
			profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("id", 1004L)).setup().get();
		}
		TextView region = (TextView) profile.findViewById(R.id.tv_profile_location);
		// The region is empty until the answer has been applied, so waiting on it also lets the
		// name and the title be read.
		waitFor(() -> region.getText().length() > 0);
		assertEquals("赵六", ((TextView) profile.findViewById(R.id.tv_profile_name)).getText().toString());
		assertEquals("赵六", profile.getTitle().toString());
		assertEquals("地区：上海市 上海市", region.getText().toString());

		View add = profile.findViewById(R.id.action_profile_add);
		assertEquals("加为有缘人", add.getContentDescription().toString());
		add.performClick();
		// The toast 已成为有缘人 marks the server's answer; only after it is the action's description
		// checked again.
		waitFor(() -> "已成为有缘人".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("有缘", add.getContentDescription().toString());
	}
}
