/*
 * Checks the helpers the screens rely on: TimeFormat's relative times, ServerErrParse's messages
 * and its sign-out on ERR.NOT_LOGIN, and the 时辰 label from MasterSubActivity's time picker. It
 * also checks which classes the friends cache file may hold, that FaceFinderView's matrix stays
 * the same over repeated draws, and PrefsUtil's defaults. Tests that change process-wide state,
 * the default time zone or the HTTPS proxy port, put it back in a finally block so that later
 * tests see the server's tunnel again.
 */
package com.solletia.kuaiwan.suanming;

import android.graphics.Matrix;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.kuaiwan.suanming.bean.ProfileOther;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.CameraHolder;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;
import com.solletia.kuaiwan.suanming.utils.ServerErrParse;
import com.solletia.kuaiwan.suanming.utils.TimeFormat;
import com.solletia.kuaiwan.suanming.view.FaceFinderView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on. */
public class RulesTest extends AppTestBase {

	@Test
	public void timeIntervals() {
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is about noon now, so that the hours back stay today
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset is 12 minus the UTC hour: at 05 UTC the zone is GMT+07:00, where it is then
		// noon, and at 23 UTC it is GMT-11:00; %+03d keeps the sign and two digits.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
		try {
			// Times are Unix seconds, the unit getInterval takes.
			long now = System.currentTimeMillis() / 1000, h = 3600, d = 24 * h;
			assertEquals("刚刚", TimeFormat.getInterval(now - 10));
			// A time up to 100 seconds in the future still reads 刚刚.
			assertEquals("刚刚", TimeFormat.getInterval(now + 100));
			assertEquals("半分钟前", TimeFormat.getInterval(now - 45));
			assertEquals("5分钟前", TimeFormat.getInterval(now - 5 * 60));
			// One minute past three hours still reads 3小时前.
			assertEquals("3小时前", TimeFormat.getInterval(now - 3 * h - 60));
			// At five hours back the text switches to today's clock time, which is why the zone
			// puts now near noon.
			assertEquals("今天" + format(now - 5 * h, "HH:mm"), TimeFormat.getInterval(now - 5 * h));
			// 昨天 and 3天前 are expected only within the current month; at the start of a month the
			// expected text falls back to far().
			assertEquals(sameMonth(now - d) ? "昨天" + format(now - d, "HH:mm") : far(now - d), TimeFormat.getInterval(now - d));
			assertEquals(sameMonth(now - 3 * d) ? "3天前" : far(now - 3 * d), TimeFormat.getInterval(now - 3 * d));
			assertEquals(far(now - 40 * d), TimeFormat.getInterval(now - 40 * d));
			// 400 days back is always another year, so the full date is expected.
			assertEquals(format(now - 400 * d, "yyyy-MM-dd HH:mm"), TimeFormat.getInterval(now - 400 * d));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private static String format(long seconds, String pattern) {
		// Formats in the default zone, which is the one set at the start of timeIntervals.
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}

	private static boolean sameMonth(long seconds) {
		return format(seconds, "yyyyMM").equals(format(System.currentTimeMillis() / 1000, "yyyyMM"));
	}

	/** Another month of this year shows month and day, another year the year too. */
	private static String far(long seconds) {
		boolean thisYear = format(seconds, "yyyy").equals(format(System.currentTimeMillis() / 1000, "yyyy"));
		return format(seconds, thisYear ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm");
	}

	/** Known codes are put in words, others come back as they are; ERR.NOT_LOGIN signs out and closes the screen and the welcome screen. */
	@Test
	public void serverErrors() throws Exception {
		registerNotificationService();
		signIn("lisi", "123456");
		// Both screens are built so that ERR.NOT_LOGIN can be seen closing the welcome screen as
		// well as the current one.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals("用户不存在", ServerErrParse.errparse("ERR.USER_NOT_EXIST", screen));
		assertEquals("邮箱未绑定", ServerErrParse.errparse("ERR.EMAIL_NOT_BIND", screen));
		// An unknown code comes back unchanged and leaves the session signed in.
		assertEquals("ERR.SOMETHING_NEW", ServerErrParse.errparse("ERR.SOMETHING_NEW", screen));
		assertTrue(Account.isLogin(screen));

		assertEquals("请重新登录", ServerErrParse.errparse("ERR.NOT_LOGIN", screen));
		assertFalse(Account.isLogin(screen));
		assertTrue(screen.isFinishing());
		// The welcome screen may finish after the current one, so it is waited for.
		waitFor(welcome::isFinishing);
	}

	/** The 时辰 of an hour: 23 and 0 are 子, 1 starts 丑, 22 is still 亥. */
	@Test
	public void chineseHours() {
		MasterSubActivity master = Robolectric.buildActivity(MasterSubActivity.class).create().get();
		TextView time = (TextView) master.findViewById(R.id.tv_mss_birthtime);
		String[] expected = { "子时(23:00~1:00)", "丑时(1:00~3:00)", "亥时(21:00~23:00)", "子时(23:00~1:00)" };
		int[] hours = { 0, 1, 22, 23 };
		for (int i = 0; i < hours.length; i++) {
			master.onTimeSet(null, hours[i], 0);
			assertEquals(expected[i], time.getText().toString());
		}
	}

	/** Friends from the cache file alone (no server): a bean is shown, a class outside the bean package is refused. */
	@Test
	public void friendCacheTakesOnlyBeans() throws Exception {
		// Pointing the HTTPS proxy at port 1 keeps the screen from reaching the test server, so
		// the list can only come from the file.
		System.setProperty("https.proxyPort", "1");
		try {
			assertEquals(1, friendsFromCache(new ProfileOther()));
			assertEquals(0, friendsFromCache(new Date()));
		} finally {
			System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
		}
	}

	private static int friendsFromCache(Object item) throws Exception {
		// The data directories must exist before the cache file is written.
		FileUtil.CreateDirs();
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(item);
		// The file is DATA_FRIEND with 0 appended, and the list is written with Java
		// serialization.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(FileUtil.DATA_FRIEND + 0))) {
			out.writeObject(list);
		}
		FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) friends.findViewById(R.id.ptr_friends);
		// The count is read only after the refresh indicator stops, so a late load cannot change
		// it afterwards.
		waitFor(() -> !refresh.isRefreshing());
		return ((ListView) friends.findViewById(R.id.lv_friends)).getAdapter().getCount();
	}

	/** Before any camera info is kept, every draw of the face circle maps the face the same way. */
	@Test
	public void faceCircleMappingDoesNotPileUp() {
		// A null cameraInfo with a 90 degree display orientation is the case where no camera info
		// has been kept yet.
		CameraHolder.cameraInfo = null;
		CameraHolder.displayOrientation = 90;
		FaceFinderView finder = new FaceFinderView(RuntimeEnvironment.getApplication());
		finder.layout(0, 0, 400, 600);
		Matrix once = new Matrix(), thrice = new Matrix();
		// The same size is mapped once into one matrix and three times into another; equal values
		// show that each call starts afresh rather than adding onto the matrix it is given.
		finder.prepareMatrix(once, 400, 600);
		for (int i = 0; i < 3; i++) {
			finder.prepareMatrix(thrice, 400, 600);
		}
		float[] expected = new float[9], actual = new float[9];
		once.getValues(expected);
		thrice.getValues(actual);
		assertArrayEquals(expected, actual, 0.0001f);
	}

	@Test
	public void prefsDefaults() {
		// Robolectric gives each test empty preferences, so these are the values before anything
		// is stored: guide on, flash off, daily reminder at 9:00.
		PrefsUtil prefs = PrefsUtil.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(prefs.getBooleanValueForSetting(PrefsUtil.SETTING_SHOW_GUIDE));
		assertFalse(prefs.getBooleanValueForSetting(PrefsUtil.SETTING_FLASH_LIGHT));
		assertEquals(9, prefs.getDataIntValue(PrefsUtil.DATA_NTF_DAILY_HOUR));
		assertEquals(0, prefs.getDataIntValue(PrefsUtil.DATA_NTF_DAILY_MIN));
	}
}
