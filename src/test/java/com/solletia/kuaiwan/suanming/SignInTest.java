/*
 * Covers signing in from the welcome screen and what follows. A right password finishes the login
 * screen and starts the main screen, which shows the nick, the nearby page and the friends action.
 * A recreated main screen builds the same state again, with a single fragment. A wrong password
 * stores no session and keeps the login screen open. The guide setting is turned off before the
 * welcome screen is built, so the guide does not come first.
 */
package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.solletia.kuaiwan.suanming.Fragment.NearbyFragment;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

	/** Welcome's login button, a seeded account, and the signed-in main screen with the drawer header's nick. */
	@Test
	public void signInShowsMainScreen() throws Exception {
		registerNotificationService();
		PrefsUtil.getInstance(RuntimeEnvironment.getApplication()).putBooleanValueForSetting(PrefsUtil.SETTING_SHOW_GUIDE, false);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The login button's started intent is built into LoginActivity, as a tap would start it.
		welcome.findViewById(R.id.btn_welcome_login).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.et_login_account)).setText("zhangsan@mail.example");
		((EditText) login.findViewById(R.id.et_login_pwd)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		// The login screen finishes itself after a successful answer, which is the sign that the
		// session is stored.
		waitFor(login::isFinishing);
		assertFalse("the password goes over HTTPS", server.plainPaths.contains("/account/login/"));

		// The main screen is built from the intent the login screen started, so it gets that
		// intent's extras.
		Intent next = shadowOf(login).getNextStartedActivity();
		WelcomeActivity main = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		assertEquals("张三", ((TextView) main.findViewById(R.id.tv_drawer_name)).getText().toString());
		assertEquals(main.getString(R.string.near_title), main.getSupportActionBar().getTitle());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_main) instanceof NearbyFragment);
		// The options menu of the signed-in main screen carries the friends action.
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_main_friends));
	}

	/** A signed-in main screen that the host recreates (rotation, process restore) builds itself again. */
	@Test
	public void recreatedMainScreenBuildsAgain() throws Exception {
		registerNotificationService();
		signIn("zhangsan", "123456");
		PrefsUtil.getInstance(RuntimeEnvironment.getApplication()).putBooleanValueForSetting(PrefsUtil.SETTING_SHOW_GUIDE, false);
		ActivityController<WelcomeActivity> main = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// recreate destroys the screen and builds a new one from its saved state, as a rotation or
		// a process restore does.
		main.recreate();
		assertEquals("张三", ((TextView) main.get().findViewById(R.id.tv_drawer_name)).getText().toString());
		// Exactly one fragment after recreation: the restored NearbyFragment, with no second one
		// added on top of it.
		assertEquals(1, main.get().getSupportFragmentManager().getFragments().size());
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.container_main) instanceof NearbyFragment);
	}

	@Test
	public void wrongPasswordStoresNothing() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_account)).setText("lisi");
		((EditText) login.findViewById(R.id.et_login_pwd)).setText("654321");
		login.findViewById(R.id.btn_login).performClick();
		// The toast 密码错误 shows that the answer has arrived; after it, no session may be stored.
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Account.isLogin(login));
		assertFalse(login.isFinishing());
	}
}
