/*
 * Lets the user pick a birthday and saves it to the account edit endpoint. onCreateView parses the
 * incoming "args" date into year, a zero-based month and day, and keeps a display string in
 * birthday. The picker dialog opened from onClick writes back through onDateSet. save(), the
 * ProfileEdit entry point, posts birthday with the session id read at view creation. On an "ok"
 * reply it hands the value back to the host activity as "args" and finishes it.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solletia.kuaiwan.suanming.ProfileEditActivity;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.ServerErrParse;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EditBirthdayFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener, ProfileEditActivity.ProfileEdit {
	private TextView tv_birthday;
	private String birthday;
	public final static String DATEPICKER_TAG = "datepicker";
	private DatePickerDialog datePickerDialog;
	/**
	 * Picker state, with month zero-based as in Calendar; year 0 means no date was parsed, which
	 * onClick checks before opening the dialog.
	 */
	int year;
	int month;
	int day;
	private ProgressDialog pd;
	private String sessionId;

	public EditBirthdayFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_edit_birthday, container, false);
		tv_birthday = (TextView) rootView.findViewById(R.id.tv_birthday_et);
		tv_birthday.setOnClickListener(this);
		
		// Expects a four-digit year followed by two '-' separators, e.g. "1990-05-07" gives year
		// 1990, month 5-1=4, day 7 and birthday "1990-5-7", so leading zeros are dropped from the
		// value later sent.
		String args = getArguments().getString("args");
		if (args != null && !args.equals("")) {
			year = Integer.parseInt(args.substring(0, 4));
			month = Integer.parseInt(args.substring(args.indexOf("-") + 1,
					args.lastIndexOf("-"))) -1 ;
			day = Integer.parseInt(args.substring(args.lastIndexOf("-") + 1));
			birthday = year + "-" + (month + 1) + "-" + day;
		}
		else {
			// With no argument the field shows today as yyyy-MM-dd and that text becomes the value
			// saved; year stays 0, so the picker also opens on today.
			args = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
			birthday = args;
		}
		
		tv_birthday.setText(args);
		// Not cancelable, so the user cannot dismiss it mid-request; only onSuccess or editFail
		// closes it.
		pd = new ProgressDialog(getActivity(), 0);
		pd.setMessage(getString(R.string.loading));
		pd.setCancelable(false);
		sessionId = Account.getSessionId(getActivity());
		return rootView;
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		// The picker reports a zero-based month, so June 3 2001 arrives as (2001, 5, 3) and is
		// stored as "2001-6-3".
		birthday = year + "-" + (month + 1) + "-" + day;
		tv_birthday.setText(birthday);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_birthday_et) {
			if (year == 0) {
				Calendar calendar = Calendar.getInstance();
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH);
				day = calendar.get(Calendar.DAY_OF_MONTH);
			}
			datePickerDialog = DatePickerDialog.newInstance(EditBirthdayFragment.this, year, month, day, false);
			datePickerDialog.setVibrate(false);
			// Years offered run from 1910 to the current year.
			datePickerDialog.setYearRange(1910, Calendar.getInstance().get(Calendar.YEAR));
			datePickerDialog.setCloseOnSingleTapDay(false);
			datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
		}
	}

	@Override
	public void save() {
		// Nothing is sent, and no dialog is shown, while birthday is null or empty.
		if(birthday!=null && !birthday.equals("")){
		pd.show();
		FinalHttp http = new FinalHttp();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("birthday", birthday);
			jsonObject.put("session_id", sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// getBytes() without a charset encodes the JSON with the platform default charset.
		ByteArrayEntity entity = new ByteArrayEntity(jsonObject.toString().getBytes());

		http.post("https://mobile.example/account/edit/", entity, Config.CONTENT_TYPE_JSON, new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				pd.dismiss();
				try {
					JSONObject obj = new JSONObject(t.toString());
					// The reply must be JSON with a boolean "ok"; a missing key or non-JSON text
					// throws and falls into the catch below as a network error.
					if (obj.getBoolean("ok")) {
						Intent data = new Intent();
						data.putExtra("args", birthday);
						getActivity().setResult(Activity.RESULT_CANCELED, data);
						getActivity().finish();
					} else {
						// A false "ok" turns the server's "reason" into a message through
						// ServerErrParse.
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
	}

	/**
	 * Shared failure path: closes the progress dialog opened by save() and toasts the message.
	 */
	private void editFail(String msg) {
		pd.dismiss();
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

}
