/*
 * Builds the start screen: a continue button or a login button depending on Account.isLogin, a
 * settings button, and four rows of asset photos behind a dark overlay that slide sideways without
 * end. The 28 photo paths are built in an instance initializer and split seven per row. One row is
 * measured, and each row moves by the amount that width exceeds the screen, alternate rows in
 * opposite directions.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solletia.kuaiwan.suanming.CameraActivity;
import com.solletia.kuaiwan.suanming.LoginActivity;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.SettingsActivity;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.DeviceUtils;

public class WelcomeFragment extends BaseFragment implements View.OnClickListener{

	private LinearLayout[] ll_bg;
	private String path = "file:///android_asset/img/";
	private int[] ll_bgIds = { R.id.ll_welcome_bg1, R.id.ll_welcome_bg2,
			R.id.ll_welcome_bg3, R.id.ll_welcome_bg4 };
	/**
	 * Paths run from img_1.jpg to img_28.jpg under the asset path. The count must be seven times
	 * the number of rows, since row i reads photos[i*7] through photos[i*7+6].
	 */
	private String[] photos = new String[28];

	{
		for (int i = 0; i < photos.length; i++) {
			photos[i] = path + "img_" + (i + 1) + ".jpg";
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
		View btn_start = rootView.findViewById(R.id.btn_welcome_start);
		View btn_login = rootView.findViewById(R.id.btn_welcome_login);
		// Only one of the two buttons is shown and given the listener, so onClick only ever
		// receives the visible one.
		if (Account.isLogin(getActivity())) {
			btn_start.setVisibility(View.VISIBLE);
			btn_start.setOnClickListener(this);
			btn_login.setVisibility(View.GONE);
		}else {
			btn_start.setVisibility(View.GONE);
			btn_login.setOnClickListener(this);
			btn_login.setVisibility(View.VISIBLE);
		}
		View btn_setting = rootView.findViewById(R.id.ib_welcome_setting);
		rootView.findViewById(R.id.rl_welcome_face_container).setBackgroundColor(Color.argb(200, 0, 0, 0));
		btn_setting.setOnClickListener(this);
		ll_bg = new LinearLayout[ll_bgIds.length];
		int[] wh = DeviceUtils.getScreenSize(getActivity());
		int width;
		// Square tiles are a quarter of wh[3] when that is positive, otherwise a quarter of wh[1];
		// wh[0] is later subtracted from the row width.
		if (wh[3] > 0) {
			width = wh[3] / 4;
		}else {
			width = wh[1] / 4;
		}

		int llWidth = 0;
		for (int i = 0; i < ll_bg.length; i++) {
			ll_bg[i] = (LinearLayout) rootView.findViewById(ll_bgIds[i]);
			// each row's images get their own margins
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
			lp.setMargins(5, 10, 5, 10);
			if (i == 0) {
				lp.setMargins(5, 0, 5, 10);
			} else if (i == ll_bg.length-1) {
				lp.setMargins(5, 10, 5, 0);
			}
			for (int j = i * 7; j < i * 7 + 7; j++) {
				ImageView iv = new ImageView(getActivity());
				iv.setLayoutParams(lp);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				UrlImageViewHelper.setUrlDrawable(iv, photos[j]);
				ll_bg[i].addView(iv);
			}
			// Only the first row is measured: every row holds seven tiles of the same width with
			// the same side margins, so they share that width. For example, a 1400 px row with
			// wh[0] of 1080 travels 320 px.
			if (llWidth == 0) {

				ll_bg[i].measure(0, 0);
				llWidth = ll_bg[i].getMeasuredWidth();
			}

			TranslateAnimation animation;
			// Even rows start in place and slide left, while odd rows start shifted left and slide
			// back, so neighbouring rows move opposite ways; REVERSE with INFINITE swings each row
			// back and forth, 300000 ms per pass.
			if (i % 2 == 0) {
				animation = new TranslateAnimation(0, -(llWidth - wh[0]), 0, 0);
			} else {
				animation = new TranslateAnimation(-(llWidth - wh[0]), 0, 0, 0);

			}
			animation.setDuration(300000);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setInterpolator(new LinearInterpolator());

			ll_bg[i].startAnimation(animation);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
			// On KITKAT and later, when the device has on-screen navigation keys, the settings bar
			// is padded by the navigation bar height.
			if (DeviceUtils.hasSoftKeys(getActivity())) {
				FrameLayout fl_setting = (FrameLayout) rootView.findViewById(R.id.fl_welcome_setting);
				int bottompadding = DeviceUtils.getNavigationBarHeight(getActivity());
				fl_setting.setPadding(0, 0, 0, bottompadding);
			}
			
		}
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_welcome_start:
			Intent intent = new Intent(getActivity(), CameraActivity.class);
			startActivity(intent);
			// Start and login both finish the host activity so it leaves the back stack; opening
			// settings keeps it.
			getActivity().finish();
			break;
			
		case R.id.ib_welcome_setting:
			Intent settingIntent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(settingIntent);
			break;
			
		case R.id.btn_welcome_login:
			
			Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
			startActivity(loginIntent);
			getActivity().finish();
			break;
		}
	}
}
