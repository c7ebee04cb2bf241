/*
 * Checks that opening the main screen while signed in schedules a repeating alarm for the next
 * 09:00. It also checks that firing that alarm makes the notification service post one
 * notification, whose tap opens WelcomeActivity.
 */
package com.solletia.kuaiwan.suanming;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The daily notification: WelcomeActivity's resume sets the 09:00 alarm, which brings the day's push. */
public class DailyNotificationTest extends AppTestBase {

	@Test
	public void resumeSetsAlarmWhichPostsTheDaysPush() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		registerNotificationService();
		signIn("zhangsan", "123456");
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		waitFor(() -> true);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar nine = Calendar.getInstance();
		nine.set(Calendar.HOUR_OF_DAY, 9);
		nine.set(Calendar.MINUTE, 0);
		nine.set(Calendar.SECOND, 0);
		nine.set(Calendar.MILLISECOND, 0);
		// If 09:00 today has passed, the expected trigger is tomorrow's: at 10:15 the alarm is for
		// 09:00 the next day, and at 08:59 it is for today's.
		if (nine.getTimeInMillis() <= System.currentTimeMillis()) {
			nine.add(Calendar.DAY_OF_MONTH, 1);
		}
		assertEquals(nine.getTimeInMillis(), alarm.getTriggerAtMs());
		// INTERVAL_DAY means the alarm repeats every 24 hours after its first trigger.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

		// fireAlarm sends the alarm's pending intent at once, without waiting for the clock to
		// reach 09:00.
		alarms.fireAlarm(alarm);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor(() -> notifications.size() == 1);
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("今日运势", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(WelcomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
