/*
 * Follows the first start of a signed-out user. It checks the welcome buttons, takes the guide
 * intent the welcome screen fired and clicks through to settings. It then runs the guide to its
 * third page, presses the start button shown there, and checks that a second welcome launch starts
 * nothing. Intents are read from the shadow's queue in the order they were started.
 */
package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeGuideTest extends AppTestBase {

	/** Signed out, the first start opens the guide over the wall; its last page's button turns it off for good. */
	@Test
	public void firstStartShowsGuideOnce() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.btn_welcome_login).getVisibility());
		assertEquals(View.GONE, welcome.findViewById(R.id.btn_welcome_start).getVisibility());
		// getNextStartedActivity removes the intent from the queue. The guide intent must
		// therefore be taken before the settings click queues another.
		Intent guideIntent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GuidActivity.class.getName(), guideIntent.getComponent().getClassName());
		welcome.findViewById(R.id.ib_welcome_setting).performClick();
		Intent settings = shadowOf(welcome).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// SettingsActivity is only set up from its intent, which checks that it starts without
		// throwing; nothing on it is asserted.
		Robolectric.buildActivity(SettingsActivity.class, settings).setup();

		GuidActivity guide = Robolectric.buildActivity(GuidActivity.class, guideIntent).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		// Index 2 is the third page, the one guide_dot3 marks. Passing false skips the scroll
		// animation, so the page is current at once.
		pager.setCurrentItem(2, false);
		waitFor(() -> pager.getChildCount() > 0);
		assertEquals(R.drawable.ic_pager_dot_check,
				shadowOf(guide.findViewById(R.id.guide_dot3).getBackground()).getCreatedFromResId());
		// ViewPager keeps neighbouring pages as children too, so the loop keeps the one whose
		// start button is visible. Every child must hold btn_guide_start, since b is used
		// unchecked. If no button is visible, start stays null and the click throws.
		View start = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.btn_guide_start);
			if (b.getVisibility() == View.VISIBLE) {
				start = b;
			}
		}
		start.performClick();
		assertTrue(guide.isFinishing());

		ActivityController<WelcomeActivity> again = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// A fresh welcome activity starts nothing, so the choice made on the guide outlives the
		// activity instances.
		assertNull(shadowOf(again.get()).getNextStartedActivity());
	}
}
