/*
 * Checks password recovery reached from the login screen's link. An account named by its bound
 * e-mail gets a success toast, and the screen finishes. wangwu, who has no bound e-mail, gets
 * 邮箱未绑定, and the screen stays open for another try.
 */
package com.solletia.kuaiwan.suanming;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PwdFindTest extends AppTestBase {

	/** From the login screen's link: a bound e-mail succeeds and closes the screen; a user without one is told so. */
	@Test
	public void findPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_login_findpwd).performClick();
		PwdFindActivity find = Robolectric.buildActivity(PwdFindActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		((EditText) find.findViewById(R.id.et_pwdfind)).setText("zhangsan@mail.example");
		find.findViewById(R.id.btn_pwdfind_ok).performClick();
		waitFor(find::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("成功"));

		// The second screen is built directly, without the login link, since only the server's
		// answer is under test here.
		PwdFindActivity again = Robolectric.buildActivity(PwdFindActivity.class).setup().get();
		((EditText) again.findViewById(R.id.et_pwdfind)).setText("wangwu");
		again.findViewById(R.id.btn_pwdfind_ok).performClick();
		waitFor(() -> "邮箱未绑定".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}
}
