/*
 * Handles the settings screen. The feedback and about rows open their own activities. The update
 * row starts a manual update check with the update agent's own popup turned off, so the result
 * comes back to onUpdateReturned. That method closes the progress dialog and then either shows the
 * agent's update dialog or a toast for the status code. The progress dialog is created once in
 * onCreate and reused for every check.
 */
package com.solletia.kuaiwan.suanming;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, UmengUpdateListener {
	private ProgressDialog pd;
	private View v_newversion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		findViewById(R.id.setting_about).setOnClickListener(this);
		findViewById(R.id.setting_feedback).setOnClickListener(this);
		findViewById(R.id.setting_update).setOnClickListener(this);
		v_newversion = findViewById(R.id.iv_setting_newversion);

		// The dialog is built here but shown only when an update check starts, and it is dismissed
		// in onUpdateReturned.
		pd = new ProgressDialog(this, 0);
		pd.setMessage(getString(R.string.loading));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setting_feedback:
				Intent update = new Intent(this, FeedbackActivity.class);
				startActivity(update);
				break;
	
			case R.id.setting_update:
				pd.show();
				// Auto popup is switched off and this activity is registered as listener before
				// forceUpdate. This makes every outcome arrive in onUpdateReturned instead of the
				// agent deciding what to show.
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateListener(this);
				UmengUpdateAgent.forceUpdate(this);
				break;
	
			case R.id.setting_about:
				Intent about = new Intent(this, AboutActivity.class);
				startActivity(about);
				break;
	
			default:
				break;
		}
	}

	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// The dialog is dismissed only when it is showing, because the same instance is reused
		// across checks.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		// Any status other than 0 to 3 shows no message, but the progress dialog has already been
		// closed above.
		switch (updateStatus) {
		case 0: // 有更新
			// The UpdateResponse received is passed back unchanged, so the agent's dialog shows
			// that response.
			UmengUpdateAgent.showUpdateDialog(this, updateInfo);
			break;
		case 1: // 没有更新
			Toast.makeText(this, "没有更新", Toast.LENGTH_SHORT).show();
			break;
		case 2: // 没有wifi
			Toast.makeText(this, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
			break;
		case 3: // 超时
			Toast.makeText(this, "网络超时", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
