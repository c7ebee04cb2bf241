/*
 * Settings screen with three entries: about and feedback open their activities, and update runs a
 * forced update check through UmengUpdateAgent. The check reports to onUpdateReturned, which
 * closes the loading dialog shown on tap and then shows either the update dialog or a toast.
 * onDestroy detaches the listener.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solletia.kuaiwan.suanming.AboutActivity;
import com.solletia.kuaiwan.suanming.FeedbackActivity;
import com.solletia.kuaiwan.suanming.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingFragment extends BaseFragment implements View.OnClickListener, UmengUpdateListener{

	private View v_newversion;
	private ProgressDialog pd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_settings, container, false);
		rootView.findViewById(R.id.setting_about).setOnClickListener(this);
		rootView.findViewById(R.id.setting_feedback).setOnClickListener(this);
		rootView.findViewById(R.id.setting_update).setOnClickListener(this);
		v_newversion = rootView.findViewById(R.id.iv_setting_newversion);
		// Created with the view and shown only by the update entry.
		pd = new ProgressDialog(getActivity(), 0);
		pd.setMessage(getString(R.string.loading));
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_feedback:
			Intent update = new Intent(getActivity(), FeedbackActivity.class);
			startActivity(update);
			break;

		case R.id.setting_update:
			pd.show();
			// Auto popup is turned off so this listener decides what to show, and the listener is
			// registered before forceUpdate so the result reaches this fragment.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(this);
			UmengUpdateAgent.forceUpdate(getActivity());
			break;

		case R.id.setting_about:
			Intent about = new Intent(getActivity(), AboutActivity.class);
			startActivity(about);
			break;
		}
	}

	@Override
	public void onDestroy() {
		// the update check's listener is kept globally: drop this fragment from it
		UmengUpdateAgent.setUpdateListener(null);
		super.onDestroy();
	}

	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// The dialog is dismissed for every status, including ones not handled below; each branch
		// checks getActivity() because the reply can arrive after the fragment has been detached.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		switch (updateStatus) {
		case 0: // has update
			if (getActivity() != null) {
				UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
			}
			break;
		case 1: // has no update
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "没有更新", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case 2: // none wifi
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "没有wifi连接， 只在wifi下更新",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 3: // time out
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "网络超时", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}
}
