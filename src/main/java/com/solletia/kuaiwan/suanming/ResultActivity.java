/*
 * Shows a face-reading result drawn over the user's photo, then lets the user share a screenshot
 * or leave. onCreate reads the photo path and SMResult from the intent; setPicScale sizes the face
 * and padding views to the screen width and hands the scaled photo to FaceResultView; init fills
 * tips and ratings and starts drawing with the eyebrows. FaceResultView then calls next(step) back
 * with steps 1 to 4, drawing eye, nose and mouth in turn, and step 4 shows the text and sets
 * drawResultDone. That flag decides whether leaving asks for confirmation, and scrolling moves the
 * face at half speed.
 */
package com.solletia.kuaiwan.suanming;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.kuaiwan.suanming.bean.SMResult;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.utils.DeviceUtils;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;
import com.solletia.kuaiwan.suanming.utils.TimeUtils;
import com.solletia.kuaiwan.suanming.view.FaceResultView;
import com.solletia.kuaiwan.suanming.view.MyScrollView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;

public class ResultActivity extends BaseActivity implements View.OnClickListener, MyScrollView.OnScrollListener , FaceResultView.DrawListener {

	private TextView tv_tips, tv_bottom_tips, tv_yunshi, tv_result;
	private SMResult result;
	private FrameLayout.LayoutParams faceLP;
	private LinearLayout.LayoutParams paddingLp;
	private View paddingView;
	private int svTop = 0;
	private FaceResultView faceResultView;
	private String photoPath;
	private MyScrollView sv;
	private IWXAPI iwxapi;
	private RatingBar rtb_shiye, rtb_taohua, rtb_caiyun;
	
	/**
	 * Creates and registers the WX API object that the share action later sends through.
	 */
	private void regToWx() {
		iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		iwxapi.registerApp("YOUR_WX_APP_ID");
	}
	


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(getResources().getDrawable(R.drawable.btn_home));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
		regToWx();
		// The current time tag is stored under DATA_LAST_UPLOAD_DATE every time this screen is
		// created.
		PrefsUtil.getInstance(this).putDataStringValue(PrefsUtil.DATA_LAST_UPLOAD_DATE, TimeUtils.getTimeTag(System.currentTimeMillis()));

		photoPath = getIntent().getStringExtra(Config.KEY_PATH);
		result = (SMResult) getIntent().getSerializableExtra(Config.KEY_RESULT);
		rtb_shiye = (RatingBar) findViewById(R.id.rtb_shiye);
		rtb_taohua = (RatingBar) findViewById(R.id.rtb_taohua);
		rtb_caiyun = (RatingBar) findViewById(R.id.rtb_caiyun);
		tv_yunshi = (TextView) findViewById(R.id.tv_result_yunshi);
		tv_bottom_tips = (TextView) findViewById(R.id.tv_result_bottom_tips);
		tv_result = (TextView) findViewById(R.id.tv_result_wuguan);
		tv_tips = (TextView) findViewById(R.id.tv_result_tips);
		faceResultView = (FaceResultView) findViewById(R.id.v_result_face);
		paddingView = findViewById(R.id.v_result_padding);
		sv = (MyScrollView) findViewById(R.id.sv_result);
		sv.setOnScrollListener(this);
		// setPicScale needs photoPath and result read above, and must come before init, whose
		// drawEyebrow call draws on the face info set here.
		setPicScale();
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// Up leads to WelcomeActivity, through a confirmation dialog while drawing is
			// unfinished.
			exit(true);
		} else {
			if (id == R.id.action_result_share) {
				// A tap within 2000 ms of the last accepted one is ignored, e.g. a second tap 1500
				// ms later returns with no new screenshot.
				if(System.currentTimeMillis() - shareClickTime < 2000){
					return ret;
				}
				shareClickTime = System.currentTimeMillis();

				// The screenshot of the scroll content and face view is read back from
				// FileUtil.SHARE_IMG; if that file is absent, a toast reports the failure.
				DeviceUtils.takeViewShot(this, findViewById(R.id.ll_result_sv), faceResultView);
				File file = new File(FileUtil.SHARE_IMG);
				if (!file.exists()) {
					Toast.makeText(this, "分享失败！", Toast.LENGTH_SHORT).show();
					return ret;
				}

				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(FileUtil.SHARE_IMG);

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;

				Bitmap bmp = BitmapFactory.decodeFile(FileUtil.SHARE_IMG);
				// The thumbnail is always 150x150, whatever the aspect ratio, and the full bitmap
				// is recycled once scaled.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				req.scene = 1; // timeline
				iwxapi.sendReq(req);
			}
			// After a share request the item still falls through to super, whose result is
			// returned.
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	

	private void init() {
		tv_bottom_tips.setText(result.getData().getBottomtips());
		tv_tips.setText(result.getData().getTips());
		sv.measure(0, 0);

		// The eyebrow line is appended first; next(4) appends eye, nose and mouth, so the text
		// follows the drawing order.
		sb_result.append(getString(R.string.eyebrow) + "：" + result.getData().getEyebrow() + "\n");
		// Passing this as the DrawListener starts the chain of next(step) callbacks.
		faceResultView.drawEyebrow(this);
		
		
		// Scores are halved for the rating bars, e.g. caiyun 7 shows 3.5 stars; the float cast
		// keeps 7/2 from becoming 3.
		rtb_caiyun.setRating((float)result.getData().getCaiyun()/2);
		rtb_shiye.setRating((float)result.getData().getShiye()/2);
		rtb_taohua.setRating((float)result.getData().getTaohua()/2);
		tv_yunshi.setText("" + result.getData().getJrys());

		// Posted so it runs after the pending layout; ScrollView clamps 1920 to its maximum
		// scroll.
		sv.post(new Runnable() {
			@Override
			public void run() {
				sv.smoothScrollTo(0, 1920);
			}
		});
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Time of the last accepted share tap; it starts at 0, so the first tap always passes.
	 */
	long shareClickTime;
	/**
	 * Returns the type followed by the current milliseconds, e.g. "img" plus the time; a null type
	 * gives the milliseconds alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Scales the photo to the screen width, e.g. a 1080 px screen and a 2160x2880 photo give scale
	 * 0.5 and height 1440. The padding view gets the same size, so it reserves the face's space in
	 * the scroll content while the face view sits behind.
	 */
	private void setPicScale() {
		int[] wh = DeviceUtils.getScreenSize(this);
		int width = wh[0]; // 屏幕的宽高

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		Bitmap bmpFace = BitmapFactory.decodeFile(photoPath, opts);

		float scale = (float) width / bmpFace.getWidth();
		int height = (int) (bmpFace.getHeight() * scale);
		
		faceLP = new FrameLayout.LayoutParams(width, height);

		paddingLp = new LinearLayout.LayoutParams(width, height);
		paddingView.setLayoutParams(paddingLp);
		faceResultView.setLayoutParams(faceLP);

		Matrix m = new Matrix();
		m.postScale(scale, scale);
		bmpFace = Bitmap.createBitmap(bmpFace, 0, 0, bmpFace.getWidth(), bmpFace.getHeight(), m, true);

		faceResultView.setFaceInfo(scale, bmpFace, result.getData());
	}

	/**
	 * False until step 4's delayed scroll runs; while false, exit asks first and back presses are
	 * not passed to super.
	 */
	boolean drawResultDone = false;
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the first press of back counts, not key repeats; it heads to CameraActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit(false);
			
			if(!drawResultDone)return ret;
		}
		ret = super.onKeyUp(keyCode, event);
		return ret;
	}

	@Override
	public void onScroll(int top) {
		// Parallax: the face moves up at half the scroll distance, e.g. top 400 gives a margin of
		// -200.
		setFaceMargin(0 - (int) (top * 0.5f));
	}

	private void setFaceMargin(int top) {
		svTop = top;

		faceLP.setMargins(0, top, 0, 0);
		faceResultView.setLayoutParams(faceLP);
	}

	@Override
	public void next(int step) {
		switch (step) {
		case 1:
			faceResultView.drawEye(this);
			break;
		case 2:
			faceResultView.drawNose(this);
			break;
		case 3:
			faceResultView.drawMounth(this);
			break;
		case 4:
			sb_result.append(
					getString(R.string.eye) + "：" + result.getData().getEye() + "\n" +
					getString(R.string.nosebridge) + "：" + result.getData().getNosebridge() + "\n" + 
					getString(R.string.mounth) + "：" + result.getData().getMounth() + "\n" 
					);
			tv_result.setText(sb_result.toString());
			findViewById(R.id.ll_result_detail).setVisibility(View.VISIBLE);
			// Waits 200 ms after showing the details, then scrolls to half the padding height,
			// animated over 600 ms on Honeycomb and up; drawResultDone is set when this runs, not
			// when the animation ends.
			new Handler().postDelayed(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						ObjectAnimator animScrollToTop = ObjectAnimator.ofInt(sv, "scrollY", paddingView.getHeight() / 2);
						animScrollToTop.setDuration(600);
						animScrollToTop.start();
					} else {
						sv.smoothScrollTo(0, paddingView.getHeight() / 2);
					}
					drawResultDone = true;
				}
			}, 200);
			break;
		}
	}
	StringBuilder sb_result = new StringBuilder();
	
	/**
	 * goHome picks WelcomeActivity or CameraActivity. Before drawing is done a dialog asks first:
	 * Yes starts the target and finishes, No just closes the dialog.
	 */
	private void exit(final boolean goHome) {
		if (!drawResultDone) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.title_tishi));
			builder.setMessage(getString(R.string.mianxiangtuichutishi));
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent homeIntent = new Intent(ResultActivity.this, goHome ? WelcomeActivity.class : CameraActivity.class);
					startActivity(homeIntent);
					finish();
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		} else {
			Intent homeIntent = new Intent(this, goHome ? WelcomeActivity.class : CameraActivity.class);
			startActivity(homeIntent);
			finish();
		}
	}

}
