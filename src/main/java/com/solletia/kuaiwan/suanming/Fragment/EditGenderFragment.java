/*
 * Lets the user choose a gender with three radio buttons and saves the choice to the account edit
 * endpoint. The incoming "args" code preselects a button, and getSex turns the checked button back
 * into the same code. save() posts that code with the session id and, when the server answers ok,
 * returns it as "args" to the host activity before finishing it.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.solletia.kuaiwan.suanming.ProfileEditActivity;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.ServerErrParse;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EditGenderFragment extends BaseFragment implements ProfileEditActivity.ProfileEdit {
	private RadioButton rb_male, rb_female, rb_other;
	private ProgressDialog pd;
	private String sessionId;

	public EditGenderFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String args = getArguments().getString("args");
		View rootView = inflater.inflate(R.layout.fragment_edit_gender, container, false);
		rb_male = (RadioButton) rootView.findViewById(R.id.rb_gender_et_male);
		rb_female = (RadioButton) rootView.findViewById(R.id.rb_gender_et_female);
		rb_other = (RadioButton) rootView.findViewById(R.id.rb_gender_et_other);
		// Code "0" checks female, "1" male, and any other non-null value other; null leaves every
		// button unchecked.
		if(args!=null){
		if(args.equals("0"))
			rb_female.setChecked(true);
		else if(args.equals("1"))
			rb_male.setChecked(true);
		else
			rb_other.setChecked(true);
		}
		pd = new ProgressDialog(getActivity(), 0);
		pd.setMessage(getString(R.string.loading));
		pd.setCancelable(false);
		sessionId = Account.getSessionId(getActivity());
		return rootView;
	}

	/**
	 * Maps male to 1, other to 2 and anything else to 0, so female and no selection both give 0.
	 */
	public int getSex() {
		int re = 0;
		if (rb_male.isChecked())
			re = 1;
		if (rb_other.isChecked())
			re = 2;
		return re;
	}

	@Override
	public void save() {
		// Unlike the other editors there is no input check; a request is sent on every call.
		pd.show();
		FinalHttp http = new FinalHttp();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sex", getSex());
			jsonObject.put("session_id", sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ByteArrayEntity entity = new ByteArrayEntity(jsonObject.toString().getBytes());

		http.post("https://mobile.example/account/edit/", entity, Config.CONTENT_TYPE_JSON, new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				pd.dismiss();
				try {
					JSONObject obj = new JSONObject(t.toString());
					if (obj.getBoolean("ok")) {
						Intent data = new Intent();
						// The code is read again from the buttons when the reply arrives, as a
						// string so it matches the "args" format read in onCreateView.
						data.putExtra("args", getSex() + "");
						getActivity().setResult(Activity.RESULT_CANCELED, data);
						getActivity().finish();
					} else {
						// A false "ok" turns the server's "reason" into a message through
						// ServerErrParse; a malformed reply falls into the catch as a network
						// error.
						editFail( ServerErrParse.errparse(obj.getString("reason"), getActivity()));
					}
				} catch (Exception e) {
					e.printStackTrace();
					editFail(getString(R.string.network_error));
				}
				super.onSuccess(t);
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				editFail(getString(R.string.network_error));
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Closes the progress dialog opened by save() and toasts the message.
	 */
	private void editFail(String msg) {
		pd.dismiss();
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
}
