/*
 * Exercises one's own profile page and its edit round trip. ProfileActivity starts
 * ProfileEditActivity for a result; the edit screen sends the change to the test server and
 * finishes. The result is then passed back to the page by hand through receiveResult. After that
 * the page must show the new value, keep it in the local Profile table and pass it on to the
 * drawer header. Other checks cover the nickname length limit, grey hints for unset fields, the
 * birthday picker's latest year and saving after the edit screen is recreated.
 */
package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solletia.kuaiwan.suanming.Fragment.EditBirthdayFragment;
import com.solletia.kuaiwan.suanming.bean.Profile;
import com.solletia.kuaiwan.suanming.data.DBUtil;
import com.solletia.kuaiwan.suanming.view.FloatLabel;

import java.util.Calendar;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** One's own profile from the drawer header, and its edits through ProfileEditActivity. */
public class ProfileEditTest extends AppTestBase {

	@Test
	public void editsNickname() throws Exception {
		registerNotificationService();
		signIn("zhangsan", "123456");
		ActivityController<WelcomeActivity> main = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Tapping the drawer's cover starts ProfileActivity, which is built from the started
		// intent so that it gets whatever extras the drawer set.
		main.get().findViewById(R.id.drawer_cover).performClick();
		ProfileActivity me = Robolectric.buildActivity(ProfileActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		// The title 我 marks the page as one's own.
		assertEquals("我", me.getTitle().toString());
		TextView nick = (TextView) me.findViewById(R.id.tv_profile_nickname);
		// The nick arrives from the server after the page is up, so it is waited for rather than
		// read at once.
		waitFor(() -> "张三".equals(nick.getText().toString()));
		assertEquals("男", ((TextView) me.findViewById(R.id.tv_profile_gender_content)).getText().toString());
		assertEquals("北京市 北京市", ((TextView) me.findViewById(R.id.tv_profile_region_content)).getText().toString());

		edit(me, R.id.fl_profile_et_nickname, edit -> {
			EditText et = ((FloatLabel) edit.findViewById(R.id.et_nickname_edit)).getEditText();
			assertEquals("张三", et.getText().toString());

			// 21 characters: refused on the spot, no progress shown and nothing sent
			et.setText("一二三四五六七八九十一二三四五六七八九十一");
			// The shown dialogs are counted so that the check after the tap proves no progress
			// dialog was added.
			int dialogs = ShadowDialog.getShownDialogs().size();
			edit.findViewById(R.id.profile_edit_done).performClick();
			assertEquals("长度仅限1-20位", ShadowToast.getTextOfLatestToast());
			assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
			// The server's nick for 1001 is unchanged, so the refused value was never sent.
			assertEquals("张三", server.users.get(1001L).nick);
			// A valid value is left in the field for the helper's done tap to save.
			et.setText("张三丰");
		});
		assertEquals("张三丰", server.users.get(1001L).nick);
		assertEquals("张三丰", nick.getText().toString());
		assertEquals("张三丰", DBUtil.getFinalDb(me).findAll(Profile.class).get(0).getNick());
		// The drawer header shows the new nick after a pause and resume of the main screen.
		main.pause().resume();
		assertEquals("张三丰", ((TextView) main.get().findViewById(R.id.tv_drawer_name)).getText().toString());
	}

	@Test
	public void editsShowNewValueAndKeepHints() throws Exception {
		registerNotificationService();
		signIn("wangwu", "123456");
		// The editable extra opens one's own page directly, without going through the drawer.
		ProfileActivity me = Robolectric.buildActivity(ProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("editable", true)).setup().get();
		TextView birthday = (TextView) me.findViewById(R.id.tv_profile_birthday_content);
		TextView region = (TextView) me.findViewById(R.id.tv_profile_region_content);
		// wangwu has no birthday on the server, so the field shows the hint 请设置生日.
		waitFor(() -> "请设置生日".equals(birthday.getText().toString()));

		// Choosing 其他 changes only the gender; the unset birthday must keep its hint and its grey
		// colour.
		edit(me, R.id.fl_profile_et_gender, e -> e.findViewById(R.id.rb_gender_et_other).performClick());
		assertEquals("其他", ((TextView) me.findViewById(R.id.tv_profile_gender_content)).getText().toString());
		assertEquals("请设置生日", birthday.getText().toString());
		assertEquals(Color.rgb(0x99, 0x99, 0x99), birthday.getCurrentTextColor());

		// onDateSet takes a zero-based month, as the picker gives it: 1991, 2, 3 is saved as
		// 1991-3-3.
		edit(me, R.id.fl_profile_et_birthday, e -> ((EditBirthdayFragment) e.getSupportFragmentManager()
				.findFragmentById(R.id.container)).onDateSet(null, 1991, 2, 3));
		assertEquals("1991-3-3", server.users.get(1003L).birthday);
		assertEquals("1991-3-3", birthday.getText().toString());
		// Once it is set, the birthday turns from grey 0x99 to dark 0x26, while the unset region
		// keeps its grey hint.
		assertEquals(Color.rgb(0x26, 0x26, 0x26), birthday.getCurrentTextColor());
		assertEquals("请设置地区", region.getText().toString());
		assertEquals(Color.rgb(0x99, 0x99, 0x99), region.getCurrentTextColor());
		// the session id goes over HTTPS only
		assertFalse(server.plainPaths.contains("/account/profile/"));
		assertFalse(server.plainPaths.contains("/account/edit/"));
	}

	/** A stored birthday still lets the picker reach this year; a recreated edit screen still saves. */
	@Test
	public void birthdayPickerReachesThisYearAndSavesAfterRecreation() throws Exception {
		registerNotificationService();
		signIn("zhangsan", "123456");
		ProfileActivity me = Robolectric.buildActivity(ProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("editable", true)).setup().get();
		TextView birthday = (TextView) me.findViewById(R.id.tv_profile_birthday_content);
		// zhangsan's stored birthday, 1990-5-20, is loaded first, so the picker opens from a
		// stored date.
		waitFor(() -> "1990-5-20".equals(birthday.getText().toString()));
		me.findViewById(R.id.fl_profile_et_birthday).performClick();
		ActivityController<ProfileEditActivity> edit = Robolectric.buildActivity(ProfileEditActivity.class,
				shadowOf(me).getNextStartedActivityForResult().intent).setup();
		edit.get().findViewById(R.id.tv_birthday_et).performClick();
		// The picker is shown as a fragment, and the main looper must run before findFragmentByTag
		// can find it.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) edit.get().getSupportFragmentManager().findFragmentByTag("datepicker");
		// The latest year offered is the current year, whatever year the stored date has.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getMaxYear());
		picker.dismiss();

		// recreate destroys the edit screen and builds a new one; that new instance's fragment
		// must still take the date and save it.
		edit.recreate();
		((EditBirthdayFragment) edit.get().getSupportFragmentManager().findFragmentById(R.id.container)).onDateSet(null, 2001, 5, 9);
		edit.get().findViewById(R.id.profile_edit_done).performClick();
		waitFor(edit.get()::isFinishing);
		// Month 5 from the picker is June, so the saved value is 2001-6-9.
		assertEquals("2001-6-9", server.users.get(1001L).birthday);
	}

	/** Opens an item's edit as a tap does, changes it, saves it and hands the result back to the page. */
	private static void edit(ProfileActivity me, int item, Consumer<ProfileEditActivity> change) throws Exception {
		me.findViewById(item).performClick();
		// The started intent is kept, because the edit screen is built from it and receiveResult
		// needs it to match the request.
		ShadowActivity.IntentForResult forResult = shadowOf(me).getNextStartedActivityForResult();
		ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, forResult.intent).setup().get();
		change.accept(edit);
		edit.findViewById(R.id.profile_edit_done).performClick();
		// The edit screen finishes itself only after the server answers, so this wait covers the
		// save.
		waitFor(edit::isFinishing);
		// The edit screen's result code and result intent are handed to the page as its activity
		// result.
		shadowOf(me).receiveResult(forResult.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}
}
