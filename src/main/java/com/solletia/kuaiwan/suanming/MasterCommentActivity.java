/*
 * Lets the user write a comment and sends it from the action bar's send item to
 * Config.URL_MASTER_COMMENT as the form fields fate_id, session_id and content. Only an ok answer
 * closes the screen. A refusal shows the server's reason through ServerErrParse, an answer that
 * cannot be read shows load_fail and a transport failure shows network_error, and each of these
 * leaves the text in place for another try.
 */
package com.solletia.kuaiwan.suanming;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.ServerErrParse;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * Sends a comment on the masters' request named by the extra "fate_id"; ok gives a result with
 * "ok" true.
 */
public class MasterCommentActivity extends BaseActivity {
	private EditText et_comment;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master_comment);
		et_comment = (EditText) findViewById(R.id.et_master_comment);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
		// Non-cancelable, so the user cannot dismiss it while the request is in flight; each
		// callback dismisses it.
		pd.setCancelable(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.master_comment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the send item is handled here. Home and other items go to BaseActivity, so the up
		// button still closes the screen, without a result.
		if (item.getItemId() == R.id.action_master_comment_send) {
			submit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void submit() {
		String content = et_comment.getText().toString();
		// Blank or whitespace-only text is not sent, but text that is sent keeps its surrounding
		// spaces.
		if (content.trim().equals("")) {
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("fate_id", getIntent().getStringExtra("fate_id"));
		// Read from the stored login on every send; it is null when no one is signed in.
		params.put("session_id", Account.getSessionId(this));
		params.put("content", content);
		pd.show();
		new FinalHttp().post(Config.URL_MASTER_COMMENT, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				pd.dismiss();
				try {
					JSONObject obj = new JSONObject(t.toString());
					if (obj.getBoolean("ok")) {
						setResult(RESULT_OK, new Intent().putExtra("ok", true));
						finish();
					} else {
						Toast.makeText(MasterCommentActivity.this,
								ServerErrParse.errparse(obj.getString("reason"), MasterCommentActivity.this),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MasterCommentActivity.this, R.string.load_fail, Toast.LENGTH_SHORT).show();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				pd.dismiss();
				Toast.makeText(MasterCommentActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
}
