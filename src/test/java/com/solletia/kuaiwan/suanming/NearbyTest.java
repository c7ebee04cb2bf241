/*
 * Drives the nearby page of the main screen against the base class's test server. One test signs
 * in, fixes a network position and waits for the pager's first card. It then pages forward and
 * builds the screen again to check that the day's count is kept. The other test feeds the
 * fragment's location listener a null location and checks that the failure view appears. Both
 * tests sign in and register the notification service, in that order, before WelcomeActivity is
 * built.
 */
package com.solletia.kuaiwan.suanming;

import android.view.View;
import android.widget.TextView;

import com.solletia.kuaiwan.suanming.Fragment.NearbyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** People nearby: the device's network position goes to /nearby/ and the pager shows the others, nearest first. */
public class NearbyTest extends AppTestBase {

	@Test
	public void showsNearestUserAndCountsDown() throws Exception {
		signIn("zhangsan", "123456");
		setNetworkLocation(39.9087, 116.3975);
		registerNotificationService();
		WelcomeActivity main = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TextView count = main.findViewById(R.id.tv_near_count);
		// The count text is empty until the first card is filled, so waiting on a non-empty count
		// lets the card's other fields be read at once.
		waitFor(() -> count.getText().length() > 0);
		assertEquals("距我2.4km", ((TextView) main.findViewById(R.id.tv_near_distance)).getText().toString());
		assertEquals("今日可翻阅 2", count.getText().toString());
		assertEquals("缘分指数 67%", ((TextView) main.findViewById(R.id.tv_near_yuan)).getText().toString());
		assertEquals("眉目清秀，桃花运旺", ((TextView) main.findViewById(R.id.tv_near_wang)).getText().toString());

		// One tap on next moves to the following user and lowers the day's count from 2 to 1.
		main.findViewById(R.id.tv_near_next).performClick();
		assertEquals("今日可翻阅 1", count.getText().toString());
		assertEquals("鼻梁挺直，财运旺", ((TextView) main.findViewById(R.id.tv_near_wang)).getText().toString());

		// the same day the page opens from the kept answer where the count stopped
		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("今日可翻阅 1", ((TextView) again.findViewById(R.id.tv_near_count)).getText().toString());
		assertEquals("鼻梁挺直，财运旺", ((TextView) again.findViewById(R.id.tv_near_wang)).getText().toString());
	}

	/** The location service may call back with no location at all: the page offers its retry. */
	@Test
	public void noLocationOffersRetry() throws Exception {
		signIn("zhangsan", "123456");
		setNetworkLocation(39.9087, 116.3975);
		registerNotificationService();
		WelcomeActivity main = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The first load finishes before the null is fed in, so the retry view checked below comes
		// from the null callback and not from the initial load.
		waitFor(() -> ((TextView) main.findViewById(R.id.tv_near_count)).getText().length() > 0);
		NearbyFragment nearby = (NearbyFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_main);
		// The fragment's listener is called by hand with null, the case the location service can
		// deliver.
		nearby.myListener.onReceiveLocation(null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.neaby_loadfail).getVisibility());
	}
}
