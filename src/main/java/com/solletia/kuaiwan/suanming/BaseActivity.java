/*
 * Other screens extend this class. Any menu item except home falls through to the support
 * library's default handling, so subclasses that override the menu must call super to keep the up
 * button working.
 */
package com.solletia.kuaiwan.suanming;

import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * The base of the app's screens: the action bar's home (shown as up) closes the screen.
 */
public class BaseActivity extends ActionBarActivity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
