/*
 * Shows the captured photo behind a scanning animation, gets a location fix, uploads the photo
 * with a JSON description in the data field, and opens the result screen. onCreate reads the photo
 * path and camera position from the intent, starts the location request, and scales the photo to
 * fit the screen width. The location listener stores the coordinates and calls uploadFace. The
 * response either leads to ResultActivity or to uploadFail. The retry button in uploadFail
 * restarts the scanner and asks for a new location, which loops back into another upload. The back
 * key returns to CameraActivity.
 */
package com.solletia.kuaiwan.suanming;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.solletia.kuaiwan.suanming.bean.SMResult;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.personal.AESOperator;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.DeviceUtils;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;
import com.solletia.kuaiwan.suanming.view.FaceScanerView;

import java.io.File;
import java.io.FileNotFoundException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFaceActivity extends BaseActivity implements View.OnClickListener {
	FrameLayout.LayoutParams faceLP;
	private String photoPath;
	private FaceScanerView faceScanerView;
	/**
	 * Latitude and lontitude are written only by the location listener, just before uploadFace
	 * reads them.
	 */
	private double latitude;
	private double lontitude;
	/**
	 * The value stays 1 when the intent has no camera-position extra.
	 */
	private int camera_positoin = 1;
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			StringBuilder sb = new StringBuilder();
			if (location != null) {
				sb.append("code=" + location.getLocType() + "\n");
				sb.append("latitude=" + location.getLatitude());
				sb.append("lontitude=" + location.getLongitude());
			}
			// Only network, GPS and cached fixes start the upload. A null location or any other
			// fix type shows the failure dialog instead, so a bad fix never uploads default
			// coordinates.
			if (location != null
					&& (location.getLocType() == BDLocation.TypeNetWorkLocation
							|| location.getLocType() == BDLocation.TypeGpsLocation
							|| location.getLocType() == BDLocation.TypeCacheLocation)) {
				latitude = location.getLatitude();
				lontitude = location.getLongitude();
				uploadFace();
			} else {
				uploadFail(getString(R.string.title_tishi),
						getString(R.string.network_error),
						getString(R.string.retry));
			}
		}

		@Override
		public void onReceivePoi(BDLocation poilocation) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_face);
		ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle("");

		ColorDrawable cd = new ColorDrawable(Color.argb(0, 0, 0, 0));
		actionBar.setLogo(cd);
		actionBar.setBackgroundDrawable(cd);
		actionBar.hide();
		photoPath = getIntent().getStringExtra(Config.KEY_PATH);
		camera_positoin = getIntent().getIntExtra(Config.KEY_CAMERA_POSITION, 1);
		faceScanerView = (FaceScanerView) findViewById(R.id.face_scanner);
		initLocation();
		setPicScale();
	}

	private void setPicScale() {
		int[] wh = DeviceUtils.getScreenSize(this);
		int width = wh[0];
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode reads the photo's dimensions without loading its pixels, so the
		// size check below costs little.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, opts);
		int oriHeight = opts.outHeight;
		int oriWidth = opts.outWidth;
		Bitmap bmpFace;

		// Photos larger than 1024 on either side are loaded through FileUtil.getimage with 1080
		// bounds. Smaller photos are decoded directly, reusing the same options with bounds mode
		// switched off.
		if (oriHeight > 1024 || oriWidth > 1024) {
			bmpFace = FileUtil.getimage(Uri.parse("file://" + photoPath), this,
					1080, 1080);
		} else {
			opts.inJustDecodeBounds = false;
			bmpFace = BitmapFactory.decodeFile(photoPath, opts);
		}
		// The scale fits the bitmap to the screen width. For example, a 1080-wide screen and a
		// 720×960 bitmap give a scale of 1.5 and a height of 1440.
		float scale = ((float) width) / bmpFace.getWidth();
		int height = (int) (bmpFace.getHeight() * scale);

		faceLP = new FrameLayout.LayoutParams(width, height);
		faceLP.gravity = Gravity.CENTER;
		faceScanerView.setLayoutParams(faceLP);
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		// The matrix produces a scaled copy, so the bitmap's pixels match the layout size given to
		// the view above.
		bmpFace = Bitmap.createBitmap(bmpFace, 0, 0, bmpFace.getWidth(),
				bmpFace.getHeight(), m, true);
		faceScanerView.setFaceInfo(width, bmpFace);
		faceScanerView.startScanner();
	}

	private void initLocation() {
		// The client is created, configured and started only once. Later calls from the retry
		// button reuse it and only request a new fix.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext());
			mLocationClient.registerLocationListener(myListener); // 注册监听函数
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
			option.setCoorType("bd09ll");
			// 可选，如果需要地址信息，设置为true
			option.setIsNeedAddress(false);
			// 可选，设置是否需要设备方向结果
			option.setNeedDeviceDirect(false);
			mLocationClient.setLocOption(option);
			mLocationClient.start();
		}
		if (mLocationClient != null && mLocationClient.isStarted())
			mLocationClient.requestLocation();
		else {
			Log.e("LocSDK3", "locClient is null or not started");
			mLocationClient.requestLocation();
		}
	}

	@Override
	public void onClick(View v) {
	}

	private void uploadFace() {
		AjaxParams params = new AjaxParams();
		try {
			// The multipart request carries the photo as the file part and the encrypted JSON as
			// the data part.
			params.put("file", new File(photoPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		FinalHttp http = HttpUtil.getHttp(this);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("lat", latitude);
			jsonObject.put("lng", lontitude);
			jsonObject.put("camera", camera_positoin);
			jsonObject.put("phonemode", Build.MODEL);
			jsonObject.put("is_public", 1);
			jsonObject.put("id", Account.getUserId(this));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String body = jsonObject.toString();
		// The JSON string is encrypted with the shared AESOperator instance before it is sent.
		try {
			body = AESOperator.getInstance()
					.encrypt(body);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		params.put("data", body);

		http.post("https://api.facereader.example/physiognomy/", params,
				new AjaxCallBack<Object>() {

					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// A null response is treated as a network failure.
						if (t == null) {
							uploadFail(getString(R.string.title_tishi),
									getString(R.string.network_error),
									getString(R.string.retry));
						} else {
							try {
								JSONObject jsonObject = new JSONObject(t
										.toString());
								boolean ok = jsonObject.getBoolean("ok");
								// When the server reports ok as false, its reason is shown. For
								// the reason "没有结果" the button text changes, matching the check in
								// uploadFail that sends the user back to the camera.
								if (!ok) {
									final String msg = jsonObject
											.getString("reason") + "";
									uploadFail(
											getString(R.string.title_tishi),
											msg,
											msg.equals("没有结果") ? "重新拍摄"
													: getString(R.string.retry));
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The whole response is parsed into SMResult and passed on. The
							// scanner is stopped and this activity finished, so going back from
							// the result screen does not return here.
							Gson gson = new Gson();
							SMResult result = gson.fromJson(t.toString(),
									SMResult.class);
							Intent intent = new Intent(UploadFaceActivity.this,
									ResultActivity.class);
							intent.putExtra(Config.KEY_PATH, photoPath);
							intent.putExtra(Config.KEY_RESULT, result);
							startActivity(intent);
							faceScanerView.stopScanner();
							finish();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						uploadFail(getString(R.string.title_tishi),
								getString(R.string.network_error),
								getString(R.string.retry));
					}

				});
	}

	private void uploadFail(String title, final String msg, String buttonText) {
		// Stopping the scanner signals that work has paused. The retry path starts it again.
		faceScanerView.stopScanner();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(buttonText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same reason string decides the retry path: that reason restarts
						// capture in CameraActivity, while every other message retries location
						// and upload.
						if (msg.equals("没有结果")) {
							Intent intent = new Intent(UploadFaceActivity.this,
									CameraActivity.class);
							startActivity(intent);
							finish();
						} else {
							faceScanerView.startScanner();
							initLocation();
						}
					}
				});

		// Any exception from showing the dialog is swallowed. In that case the scanner stays
		// stopped and no prompt appears.
		try {
			builder.create().show();
		} catch (Exception e) {

		}
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) { //捕捉返回事件按钮  
         // Checking for a repeat count of 0 means a held key acts only once. The camera screen
         // opens, and super still receives the event.
         if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
        	 Intent homeIntent = new Intent(UploadFaceActivity.this,
 					CameraActivity.class);
 			startActivity(homeIntent);
         	finish(); 
         } 
         return super.onKeyUp(keyCode, event);
    }

	@Override
	protected void onDestroy() {

		// The client is stopped so that fixes no longer reach the listener, and so no upload
		// starts, after the activity is gone.
		if (mLocationClient != null) {
			if (mLocationClient.isStarted())
				mLocationClient.stop();
		}

		super.onDestroy();
	}
}
