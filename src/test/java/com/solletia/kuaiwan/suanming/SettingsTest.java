/*
 * Walks the settings page opened from the welcome screen's button. Feedback text is sent and
 * reaches the test server along with the app version 1.0. The update check reports 没有更新, and the
 * about page shows the same version. The After method clears the update agent's listener so that a
 * later test's screens do not report to this test's SettingsActivity.
 */
package com.solletia.kuaiwan.suanming;

import android.widget.EditText;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings page from the welcome screen: feedback, the update check and about. */
public class SettingsTest extends AppTestBase {

	/** The update agent keeps its listener, this test's SettingsActivity, for later tests' WelcomeActivity starts. */
	@After
	public void dropUpdateListener() {
		UmengUpdateAgent.setUpdateListener(null);
	}

	@Test
	public void feedbackUpdateCheckAndAbout() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Any starts made while the welcome screen was built are dropped, so the next started
		// activity is the one the settings button opens.
		shadowOf(welcome).clearNextStartedActivities();
		welcome.findViewById(R.id.ib_welcome_setting).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		ShadowActivity shadowSettings = shadowOf(settings);

		settings.findViewById(R.id.setting_feedback).performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowSettings.getNextStartedActivity()).setup().get();
		((EditText) feedback.findViewById(R.id.et_fb)).setText("算得挺准，希望多些大师");
		shadowOf(feedback).clickMenuItem(R.id.action_feedback_send);
		waitFor(feedback::isFinishing);
		// trim() drops the spacing around the toast's text before it is compared.
		assertEquals("反馈成功", ShadowToast.getTextOfLatestToast().trim());
		assertEquals(1, server.feedback.size());
		assertEquals("算得挺准，希望多些大师", server.feedback.get(0).get("content").getAsString());
		// The feedback carries the app version 1.0 with the text, the same version the about page
		// shows.
		assertEquals("1.0", server.feedback.get(0).get("app_version").getAsString());

		settings.findViewById(R.id.setting_update).performClick();
		// The result of the update check is awaited as a toast.
		waitFor(() -> "没有更新".equals(ShadowToast.getTextOfLatestToast()));

		settings.findViewById(R.id.setting_about).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowSettings.getNextStartedActivity()).setup().get();
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
	}
}
