package com.solletia.kuaiwan.suanming;

import android.widget.EditText;
import android.widget.TextView;

import com.solletia.kuaiwan.suanming.bean.Profile;
import com.solletia.kuaiwan.suanming.data.DBUtil;
import com.solletia.kuaiwan.suanming.view.FloatLabel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** One's own profile from the drawer header, and a nickname edit through ProfileEditActivity. */
public class ProfileEditTest extends AppTestBase {

	@Test
	public void editsNickname() throws Exception {
		registerNotificationService();
		signIn("zhangsan", "123456");
		ActivityController<WelcomeActivity> main = Robolectric.buildActivity(WelcomeActivity.class).setup();
		main.get().findViewById(R.id.drawer_cover).performClick();
		ProfileActivity me = Robolectric.buildActivity(ProfileActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		assertEquals("我", me.getTitle().toString());
		TextView nick = (TextView) me.findViewById(R.id.tv_profile_nickname);
		waitFor(() -> "张三".equals(nick.getText().toString()));
		assertEquals("男", ((TextView) me.findViewById(R.id.tv_profile_gender_content)).getText().toString());
		assertEquals("北京市 北京市", ((TextView) me.findViewById(R.id.tv_profile_region_content)).getText().toString());

		me.findViewById(R.id.fl_profile_et_nickname).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(me).getNextStartedActivityForResult();
		ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, forResult.intent).setup().get();
		EditText et = ((FloatLabel) edit.findViewById(R.id.et_nickname_edit)).getEditText();
		assertEquals("张三", et.getText().toString());

		// 21 characters: refused on the spot, no progress shown and nothing sent
		et.setText("一二三四五六七八九十一二三四五六七八九十一");
		int dialogs = ShadowDialog.getShownDialogs().size();
		edit.findViewById(R.id.profile_edit_done).performClick();
		assertEquals("长度仅限1-20位", ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals("张三", server.users.get(1001L).nick);

		et.setText("张三丰");
		edit.findViewById(R.id.profile_edit_done).performClick();
		waitFor(edit::isFinishing);
		assertEquals("张三丰", server.users.get(1001L).nick);
		shadowOf(me).receiveResult(forResult.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("张三丰", nick.getText().toString());
		assertEquals("张三丰", DBUtil.getFinalDb(me).findAll(Profile.class).get(0).getNick());
		main.pause().resume();
		assertEquals("张三丰", ((TextView) main.get().findViewById(R.id.tv_drawer_name)).getText().toString());
	}
}
