/*
 * Signs a user in. The account and password go as a JSON body to Config.URL_LOGIN. On an ok
 * answer, the returned UserData and its Profile replace whatever the local FinalDb held, then
 * WelcomeActivity opens and this screen closes. A server refusal shows its reason translated
 * through ServerErrParse, an answer that cannot be read shows load_fail, and a transport failure
 * shows network_error. The non-cancelable ProgressDialog is shown while the request runs and both
 * callbacks dismiss it.
 */
package com.solletia.kuaiwan.suanming;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solletia.kuaiwan.suanming.bean.Profile;
import com.solletia.kuaiwan.suanming.bean.UserData;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.data.DBUtil;
import com.solletia.kuaiwan.suanming.utils.ServerErrParse;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText et_account, et_pwd;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		et_account = (EditText) findViewById(R.id.et_login_account);
		et_pwd = (EditText) findViewById(R.id.et_login_pwd);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.tv_login_findpwd).setOnClickListener(this);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
		pd.setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login) {
			login();
		} else if (v.getId() == R.id.tv_login_findpwd) {
			startActivity(new Intent(this, PwdFindActivity.class));
		}
	}

	private void login() {
		String account = et_account.getText().toString().trim();
		String pwd = et_pwd.getText().toString();
		// Ignores the tap when either field is empty. The account is trimmed, but the password is
		// kept exactly as typed.
		if (account.equals("") || pwd.equals("")) {
			return;
		}
		try {
			JSONObject params = new JSONObject();
			params.put(account.indexOf("@") != -1 ? "email" : "username", account);
			params.put("password", pwd);
			ByteArrayEntity entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));
			pd.show();
			new FinalHttp().post(Config.URL_LOGIN, entity, Config.CONTENT_TYPE_JSON, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					pd.dismiss();
					try {
						JSONObject obj = new JSONObject(t.toString());
						if (obj.getBoolean("ok")) {
							UserData userData = new Gson().fromJson(obj.getJSONObject("data").toString(), UserData.class);
							FinalDb db = DBUtil.getFinalDb(LoginActivity.this);
							// Both tables are cleared first so that Account.getUserData, which
							// reads the first row of each, finds only this login.
							db.deleteAll(UserData.class);
							db.deleteAll(Profile.class);
							db.save(userData);
							// The profile is saved as its own row because Account reads it back
							// from the Profile table and attaches it to the UserData again.
							db.save(userData.getProfile());
							startActivity(new Intent(LoginActivity.this, WelcomeActivity.class));
							finish();
						} else {
							Toast.makeText(LoginActivity.this,
									ServerErrParse.errparse(obj.getString("reason"), LoginActivity.this),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(LoginActivity.this, R.string.load_fail, Toast.LENGTH_SHORT).show();
					}
					super.onSuccess(t);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					pd.dismiss();
					Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
					super.onFailure(t, errorNo, strMsg);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
