/*
 * Signs out through the drawer's row 5 and its confirmation dialog. It then checks that the
 * session is gone and that a fresh welcome screen shows its login button again.
 */
package com.solletia.kuaiwan.suanming;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SignOutTest extends AppTestBase {

	/** The drawer's last row, then yes: signed out, and the welcome screen again with its login button. */
	@Test
	public void signOutFromDrawer() throws Exception {
		registerNotificationService();
		signIn("zhangsan", "123456");
		WelcomeActivity main = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The guide is turned off so that the welcome screen built at the end shows its login
		// button directly.
		PrefsUtil.getInstance(main).putBooleanValueForSetting(PrefsUtil.SETTING_SHOW_GUIDE, false);
		ListView drawer = (ListView) main.findViewById(R.id.left_listview_drawer);
		// A view for row 5 is built from the adapter and passed to the click, as the list would
		// pass its own row.
		drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The message is checked first to be sure this is the sign-out dialog before its positive
		// button is pressed.
		assertEquals(main.getString(R.string.siginout_confirm), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !Account.isLogin(main));

		Intent next;
		// Signing out may start other screens before the welcome screen, so started intents are
		// skipped until one names WelcomeActivity.
		do {
			next = shadowOf(main).getNextStartedActivity();
		} while (!next.getComponent().getClassName().equals(WelcomeActivity.class.getName()));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.btn_welcome_login).getVisibility());
	}
}
