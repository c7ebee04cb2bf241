/*
 * Password-recovery screen: a single fragment reads an account name or email and posts it as JSON
 * to a recovery endpoint. It reports the outcome through loadFail messages and closes the activity
 * when the server accepts the request.
 */
package com.solletia.kuaiwan.suanming;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.solletia.kuaiwan.suanming.Fragment.BaseFragment;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.utils.ServerErrParse;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class PwdFindActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_find);

		// Added only on first creation; on recreation the fragment manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends BaseFragment implements View.OnClickListener {

		private EditText et_account;
		private Button btn_ok;
		/**
		 * Created in onCreateView and shown for the duration of the request; both callbacks
		 * dismiss it.
		 */
		ProgressDialog pd;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_pwd_find, container, false);
			et_account = (EditText) rootView.findViewById(R.id.et_pwdfind);
			btn_ok = (Button) rootView.findViewById(R.id.btn_pwdfind_ok);
			btn_ok.setOnClickListener(this);
			pd = new ProgressDialog(getActivity(), 0);
			pd.setMessage(getStringText(R.string.loading));
			return rootView;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_pwdfind_ok:
				findPwd();
				break;
			default:
				break;
			}
		}

		@SuppressWarnings("resource")
		private void findPwd() {
			String account = et_account.getText().toString();
			// Input made only of spaces sends nothing; only the space character is stripped for
			// this test.
			if (account.replaceAll(" ", "").equals(""))
				;
			else {
				pd.show();
				FinalHttp fh = new FinalHttp();
				try {
					JSONObject parentObj = new JSONObject();
					if (account.indexOf("@") != -1)
						parentObj.put("email", account);
					else
						parentObj.put("username", account);
					ByteArrayEntity entity = new ByteArrayEntity(parentObj.toString().getBytes());
					// Asynchronous post with the JSON content type from Config; the result arrives
					// in onSuccess or onFailure.
					fh.post("https://mobile.player.example/account/password/get/", entity, Config.CONTENT_TYPE_JSON, new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							pd.dismiss();
							try {
								// The body must be JSON with a boolean "ok"; on false, the
								// "reason" code goes through ServerErrParse.errparse for display.
								JSONObject obj = new JSONObject(t.toString());
								boolean ok = obj.getBoolean("ok");
								if (ok) {
									// loadFail also carries the success message, and then the
									// hosting activity closes.
									loadFail("成功,请登录您的绑定的邮箱重置密码！");
									getActivity().finish();
								}
								else
									loadFail(ServerErrParse.errparse(obj.getString("reason"), getActivity()));
							} catch (Exception e) {
								e.printStackTrace();
								// Any parse problem, such as a missing key, ends here with a
								// generic message.
								loadFail("未知错误");
							}
							super.onSuccess(t);
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							pd.dismiss();
							// Transport failures show the network-error string instead of any
							// server reason.
							loadFail(getStringText(R.string.network_error));
							super.onFailure(t, errorNo, strMsg);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
