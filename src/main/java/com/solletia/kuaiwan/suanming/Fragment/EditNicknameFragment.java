/*
 * Edits the nickname in a text field and saves it to the account edit endpoint. onCreateView fills
 * the field from "args". On Android 4.0 and later it takes the EditText out of a FloatLabel; below
 * that it uses the view directly. save() checks the text, shows the progress dialog and posts the
 * nick with the session id. On an ok reply it returns the field's text as "args" and finishes the
 * activity.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.solletia.kuaiwan.suanming.ProfileEditActivity;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.ServerErrParse;
import com.solletia.kuaiwan.suanming.view.FloatLabel;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EditNicknameFragment extends BaseFragment implements ProfileEditActivity.ProfileEdit {
	private EditText et_nickname;
	private String nickname_ori;
	private ProgressDialog pd;
	private String sessionId;

	public EditNicknameFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String args = getArguments().getString("args");
		View rootView = inflater.inflate(R.layout.fragment_edit_nickname, container, false);
		// The casts show the same view id is a FloatLabel wrapper on API 14 and later and a plain
		// EditText on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			FloatLabel floatLabel = (FloatLabel) rootView.findViewById(R.id.et_nickname_edit);
			et_nickname = floatLabel.getEditText();
		} else {
			et_nickname = (EditText) rootView.findViewById(R.id.et_nickname_edit);
		}
		et_nickname.setText(args);
		pd = new ProgressDialog(getActivity(), 0);
		pd.setMessage(getString(R.string.loading));
		pd.setCancelable(false);
		sessionId = Account.getSessionId(getActivity());
		return rootView;
	}

	@Override
	public void save() {
		String nickname = et_nickname.getText().toString();
		// Only spaces are stripped for the emptiness test, so "   " is ignored silently while a
		// tab or other whitespace still counts as content.
		if (!nickname.replaceAll(" ", "").equals("") && !nickname.equals(nickname_ori)){
			// Length counts UTF-16 chars including spaces, e.g. " ab " is 4 and passes; the check
			// above already rules out empty text, so only the upper bound of 20 can fail here.
			if(nickname.length()>=1&&nickname.length()<=20){
				pd.show();
				FinalHttp http = new FinalHttp();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("nick", nickname);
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
								// Returns the field's current text rather than the local nickname;
								// the two match unless the field changed while the request ran.
								data.putExtra("args", et_nickname.getText().toString());
								getActivity().setResult(Activity.RESULT_CANCELED, data);
								getActivity().finish();
							} else {
								editFail(ServerErrParse.errparse(obj.getString("reason"), getActivity()));
							}
						} catch (Exception e) {
							e.printStackTrace();
							editFail(getString(R.string.network_error));
						}
						super.onSuccess(t);
					}

					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						editFail(getString(R.string.network_error));
					}
				});
			}
			else{
				// Shows the fixed length-limit message; no request is made and no dialog is shown.
				Toast.makeText(getActivity(), "长度仅限1-20位", Toast.LENGTH_SHORT).show();
			}
		}
	

	}

	/**
	 * Closes the progress dialog opened by save() and toasts the message.
	 */
	private void editFail(String msg) {
		pd.dismiss();
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

}
