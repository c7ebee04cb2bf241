/*
 * Walks the masters' flow in one test. Drawer item 3 loads the list page over HTTPS with the
 * session and user id. The ask menu opens MasterSubActivity, whose send is refused until a birth
 * date, an hour and a photo are chosen; those choices must survive recreation. A successful send
 * stores one fate and reloads the page. Then the page's comment link opens MasterCommentActivity,
 * whose send adds a comment and reloads the page again.
 */
package com.solletia.kuaiwan.suanming;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.view.MasterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The masters' page: asking for a reading with a face photo, and the comment link of the listed request. */
public class MasterTest extends AppTestBase {

	@Test
	public void askForReadingThenComment() throws Exception {
		registerNotificationService();
		signIn("zhangsan", "123456");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ShadowActivity shadowWelcome = shadowOf(welcome);
		// Clears the starts made during setup, so the next getNextStartedActivity gives the ask
		// screen.
		shadowWelcome.clearNextStartedActivities();
		ListView drawer = (ListView) welcome.findViewById(R.id.left_listview_drawer);
		drawer.performItemClick(null, 3, 0); // 大师
		// The master view appears only after the drawer click has added its fragment, so the wait
		// covers both its existence and its first load.
		waitFor(() -> welcome.findViewById(R.id.wv_master) != null
				&& shadowOf((MasterView) welcome.findViewById(R.id.wv_master)).getLastLoadedUrl() != null);
		MasterView wv = (MasterView) welcome.findViewById(R.id.wv_master);
		ShadowWebView page = shadowOf(wv);
		assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("https://"));
		// The URL must carry the session id stored by this test's sign-in, followed by the user
		// id.
		assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().endsWith("/yimian/fate/list/0/?session_id="
				+ Account.getSessionId(welcome) + "&pub_uid=1001"));

		// 要看相 → MasterSubActivity
		welcome.getSupportFragmentManager().findFragmentById(R.id.container_master)
				.onOptionsItemSelected(new RoboMenuItem(R.id.action_yaokanxiang));
		Intent subIntent = shadowWelcome.getNextStartedActivity();
		ActivityController<MasterSubActivity> subController = Robolectric.buildActivity(MasterSubActivity.class, subIntent).setup();
		MasterSubActivity sub = subController.get();
		shadowOf(sub).clickMenuItem(R.id.action_mastersub_send);
		// With no birth time chosen, send only shows a toast; the screen stays open.
		assertEquals("请选择出生时间", ShadowToast.getTextOfLatestToast());

		sub.findViewById(R.id.tv_mss_birthdate).performClick();
		waitFor(() -> sub.getSupportFragmentManager().findFragmentByTag(MasterSubActivity.DATEPICKER_TAG) != null);
		DatePickerDialog date = (DatePickerDialog) sub.getSupportFragmentManager().findFragmentByTag(MasterSubActivity.DATEPICKER_TAG);
		// The month argument is 0-based: (1990, 4, 20) is shown below as 1990-5-20.
		date.onDayOfMonthSelected(1990, 4, 20);
		date.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		sub.findViewById(R.id.tv_mss_birthtime).performClick();
		waitFor(() -> sub.getSupportFragmentManager().findFragmentByTag(MasterSubActivity.TIMEPICKER_TAG) != null);
		DialogFragment time = (DialogFragment) sub.getSupportFragmentManager().findFragmentByTag(MasterSubActivity.TIMEPICKER_TAG);
		((RadialPickerLayout) time.getDialog().findViewById(com.fourmob.datetimepicker.R.id.time_picker)).setTime(14, 30);
		time.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
		assertEquals("1990-5-20", ((TextView) sub.findViewById(R.id.tv_mss_birthdate)).getText().toString());
		// 14:30 falls within the two-hour slot 13:00~15:00, and the label shows that slot.
		assertEquals("未时(13:00~15:00)", ((TextView) sub.findViewById(R.id.tv_mss_birthtime)).getText().toString());
		shadowOf(sub).clickMenuItem(R.id.action_mastersub_send);
		assertEquals("请添加一张面部照片", ShadowToast.getTextOfLatestToast());

		// the face photo: ChoicePhotoActivity hands back what the system picker gave it
		sub.findViewById(R.id.fl_mss_photo_click).performClick();
		Intent choiceIntent = shadowOf(sub).getNextStartedActivity();
		Activity choice = Robolectric.buildActivity(ChoicePhotoActivity.class, choiceIntent).setup().get();
		File face = new File(sub.getCacheDir(), "face.jpg");
		try (FileOutputStream out = new FileOutputStream(face)) {
			Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The choice screen started the system picker; answering that start with a file Uri makes
		// the choice screen finish with the photo as its result.
		shadowOf(choice).receiveResult(shadowOf(choice).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(face)));
		assertTrue(choice.isFinishing());
		// Robolectric does not pass one built activity's result to another, so the result is
		// handed to the ask screen by hand.
		shadowOf(sub).receiveResult(choiceIntent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());

		// the host recreates the screen (rotation, process restore): the chosen date, hour and photo stay
		subController.recreate();
		MasterSubActivity again = subController.get();
		assertEquals("1990-5-20", ((TextView) again.findViewById(R.id.tv_mss_birthdate)).getText().toString());
		assertEquals("未时(13:00~15:00)", ((TextView) again.findViewById(R.id.tv_mss_birthtime)).getText().toString());
		shadowOf(again).clickMenuItem(R.id.action_mastersub_send);
		waitFor(again::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// One fate is stored, sent over HTTPS; hour_slice is the first character of the slot label
		// shown above.
		assertEquals(1, server.fates.size());
		assertFalse(server.plainPaths.contains("/fortune/api/fate/"));
		assertEquals("婚姻", server.fates.get(0).fields.get("for_what"));
		assertEquals("未", server.fates.get(0).fields.get("hour_slice"));
		// Handing the ask screen's result back to the main screen makes the page reload once.
		shadowWelcome.receiveResult(subIntent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		assertEquals(1, page.getReloadInvocations());

		// the page as the WebView gets it; its comment link opens MasterCommentActivity for that request
		String html = new Scanner(new URL(page.getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
		// The page is fetched through the JVM's proxy, so this HTML is the server replacement's
		// page; the \A delimiter reads it whole. Links on the ymapi.opencomment host are handled
		// by the WebViewClient itself, which returns true and starts the comment screen.
		Matcher link = Pattern.compile("href=\"(http://ymapi\\.opencomment/[^\"]+)\"").matcher(html);
		assertTrue(html, link.find());
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(wv, link.group(1)));
		Intent commentIntent = shadowWelcome.getNextStartedActivity();
		// The link carries the id of the only stored fate.
		assertEquals("1", commentIntent.getStringExtra("fate_id"));
		MasterCommentActivity comment = Robolectric.buildActivity(MasterCommentActivity.class, commentIntent).setup().get();
		((EditText) comment.findViewById(R.id.et_master_comment)).setText("很准");
		shadowOf(comment).clickMenuItem(R.id.action_master_comment_send);
		waitFor(comment::isFinishing);
		// Each comment is kept as the commenter's display name, a full-width colon and the text.
		assertEquals("[张三：很准]", server.fates.get(0).comments.toString());
		shadowWelcome.receiveResult(commentIntent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		// Returning from the comment screen reloads the page once more, making two reloads in all.
		assertEquals(2, page.getReloadInvocations());
	}
}
