/*
 * The fragment decodes the photo on a background thread, fits it to the screen width and shows it,
 * with the progress bar visible until then. Each rotate tap plays a 500 ms animation that turns
 * the view 90° further and scales it so the turned image fits the width. OK saves the bitmap,
 * rotated by the total turn and brought back to its decoded size, as JPEG over the same path, then
 * opens UploadFaceActivity; cancel, Up and back go to CameraActivity. A visible progress bar marks
 * loading or saving and blocks OK.
 */
package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.utils.DeviceUtils;
import com.solletia.kuaiwan.suanming.utils.FileUtil;

import java.io.FileOutputStream;

/**
 * Lets the user turn the photo in 90° steps before upload. The fragment is created and added on a
 * fresh start, and found again when the screen is recreated.
 */
public class RotatePicActivity extends ActionBarActivity {

	/**
	 * Set in both branches of onCreate so the Up and back handlers can call cancle.
	 */
	PlaceholderFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rotate_pic);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			String photoPath = getIntent().getStringExtra(Config.KEY_PATH);
			// The camera position is passed on unchanged to UploadFaceActivity.
			int cameraPosition = getIntent().getIntExtra(Config.KEY_CAMERA_POSITION, 0);
			fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putString(Config.KEY_PATH, photoPath);
			args.putInt(Config.KEY_CAMERA_POSITION, cameraPosition);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
		} else {
			fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == android.R.id.home) {
			fragment.cancle();
		}else{
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			fragment.cancle();
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements
			View.OnClickListener {
		ImageButton btn_cancle, btn_rotate, btn_ok;
		ImageView iv;
		String photoPath;
		int cameraPosition;
		FrameLayout.LayoutParams faceLP;
		Matrix matrix;
		Bitmap bmpRotate;
		RotateAnimation rotateAnim;
		ScaleAnimation scaleAnim;
		AnimationSet anim;
		/**
		 * Target angle of the next turn, cycling 90, 180, 270, 360; degrees - 90 is the turn shown
		 * now.
		 */
		float degrees = 90;
		/**
		 * Scale pair for the next animation, swapped after each turn so turns alternate between
		 * shrinking and growing back.
		 */
		float rotateScaleFrom = 1;
		float rotateScaleTo = 1;
		int oriImgWidth, oriImgHeight;
		ProgressBar pb;
		

		/**
		 * True while a turn animates; rotate ignores taps until it ends.
		 */
		boolean roating = false;
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			photoPath = getArguments().getString(Config.KEY_PATH);

			View rootView = inflater.inflate(R.layout.fragment_rotate_pic,
					container, false);
			iv = (ImageView) rootView.findViewById(R.id.iv_rotate);
			btn_cancle = (ImageButton) rootView
					.findViewById(R.id.btn_rotate_cancle);
			btn_rotate = (ImageButton) rootView
					.findViewById(R.id.btn_rotate_left);
			btn_ok = (ImageButton) rootView.findViewById(R.id.btn_rotate_ok);
			pb = (ProgressBar) rootView.findViewById(R.id.pb_rotate);

			btn_cancle.setOnClickListener(this);
			btn_ok.setOnClickListener(this);
			btn_rotate.setOnClickListener(this);

			// Runs after the views are found, because its UI-thread update uses iv and pb.
			loadPic();
			
			return rootView;
		}
		
		private void loadPic(){
			// Kept for the thread, which may end after the fragment is detached.
			final FragmentActivity activity = getActivity();
			new Thread(){
				public void run() {
					// The file is passed through FileUtil.rotePictureFile before any decoding, so
					// the sizes read below come from the file after that call.
					FileUtil.rotePictureFile(photoPath, activity);
					int[] wh = DeviceUtils.getScreenSize(activity);
					int width = wh[0];

					BitmapFactory.Options opts = new BitmapFactory.Options(); // 第一次采样,节省内存
					// A bounds-only decode fills outWidth and outHeight without a bitmap;
					// bmpRotate is assigned again below.
					opts.inJustDecodeBounds = true;
					bmpRotate = BitmapFactory.decodeFile(photoPath, opts);
					oriImgHeight = opts.outHeight;
					oriImgWidth = opts.outWidth;

					// If either side exceeds 1024, FileUtil.getimage loads it with 1080 limits;
					// otherwise opts is reused for a full decode.
					if (oriImgHeight > 1024 || oriImgWidth > 1024) {
						bmpRotate = FileUtil.getimage(Uri.parse("file://" + photoPath), activity, 1080, 1080);
					} else {
						opts.inJustDecodeBounds = false;
						bmpRotate = BitmapFactory.decodeFile(photoPath, opts);
					}
					// Reset to the decoded bitmap's size, not the file's; save scales back to
					// these.
					oriImgWidth = bmpRotate.getWidth();
					oriImgHeight = bmpRotate.getHeight();

					// E.g. a 1080 px screen and a 720x960 bitmap give scale 1.5 and a shown height
					// of 1440.
					float scale = (float) width / bmpRotate.getWidth();
					int height = (int) (bmpRotate.getHeight() * scale);
					faceLP = new FrameLayout.LayoutParams(width, height);
					faceLP.gravity = Gravity.CENTER;

					matrix = new Matrix();
					matrix.postScale(scale, scale);

					bmpRotate = Bitmap.createBitmap(bmpRotate, 0, 0,
							bmpRotate.getWidth(), bmpRotate.getHeight(), matrix, true);
					rotateScaleFrom = 1;
					// After a 90° turn the view's height lies across the screen, so screen width /
					// height fits it, e.g. 1080 / 1440 = 0.75.
					rotateScaleTo  = (float) wh[0] / height;

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							iv.setLayoutParams(faceLP);
							iv.setImageBitmap(bmpRotate);
							pb.setVisibility(View.GONE);
						}
					});
					
				};
			}.start();
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_rotate_cancle) {
				cancle();
			} else if (id == R.id.btn_rotate_left) {
				rotate();
			} else if (id == R.id.btn_rotate_ok) {
				// A visible progress bar means loading or saving is under way.
				if (pb.getVisibility() != View.VISIBLE) {
					save();
				}
			}
		}

		private void rotate() {
			if (roating) {
				return;
			}
			roating = true;
			// The turn starts from the current angle, e.g. degrees 180 animates from 90 to 180.
			float fromDegrees = degrees - 90;
			if (fromDegrees == 360) {
				fromDegrees = 0;
			}

			rotateAnim = new RotateAnimation(fromDegrees, degrees,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);

			scaleAnim = new ScaleAnimation(rotateScaleFrom, rotateScaleTo,
					rotateScaleFrom, rotateScaleTo, ScaleAnimation.RELATIVE_TO_SELF,
					0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

			// The swap makes the first turn go 1 to 0.75, the second 0.75 to 1, and so on.
			if (rotateScaleFrom == 1) {
				rotateScaleFrom = rotateScaleTo;
				rotateScaleTo = 1;
			} else {
				rotateScaleTo = rotateScaleFrom;
				rotateScaleFrom = 1;
			}

			anim = new AnimationSet(true);
			anim.addAnimation(rotateAnim);

			anim.addAnimation(scaleAnim);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The angle advances only when the animation ends; after 360 it wraps to 90,
					// i.e. no turn.
					degrees += 90;
					if (degrees > 360) {
						degrees = 90;
					}
					roating = false;
				}
			});
			// The view keeps its end state, so the next animation starts from the angle this one
			// reached.
			anim.setFillAfter(true);
			iv.startAnimation(anim);
		}

		private void save() {
			// Shown at once so a second OK tap is ignored during the save.
			pb.setVisibility(View.VISIBLE);
			final FragmentActivity activity = getActivity();
			new Thread() {
				public void run() {
					try {
						// degrees has already advanced, so degrees - 90 is the total turn, e.g.
						// 270 gives 180°. The matrix is set to that rotation, then scaled by the
						// width ratio back to the decoded size.
						matrix.setRotate(degrees - 90);
						// E.g. decoded 720 wide and shown 1080 wide gives scale 0.667.
						float scale = (float) oriImgWidth / bmpRotate.getWidth();
						matrix.postScale(scale, scale);
						// the shown bitmap stays as it is, for another try after a failed save
						Bitmap rotated = Bitmap.createBitmap(bmpRotate, 0, 0,
								bmpRotate.getWidth(), bmpRotate.getHeight(),
								matrix, true);

						FileOutputStream fos = new FileOutputStream(photoPath);
						// The JPEG at quality 50 overwrites the file at photoPath, and
						// UploadFaceActivity gets that same path.
						rotated.compress(Bitmap.CompressFormat.JPEG, 50, fos);
						fos.close();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Intent intent = new Intent(activity,
										UploadFaceActivity.class);
								intent.putExtra(Config.KEY_PATH,
										photoPath);
								cameraPosition = getArguments().getInt(Config.KEY_CAMERA_POSITION);
								intent.putExtra(Config.KEY_CAMERA_POSITION, cameraPosition);
								activity.startActivity(intent);
								// The view is cleared before the bitmap is recycled, so it never
								// draws a recycled bitmap.
								iv.setImageBitmap(null);
								if(!bmpRotate.isRecycled()){
									bmpRotate.recycle();
								}
								activity.finish();
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
						// OK works again after a failed save.
						pb.post(new Runnable() {
							public void run() {
								pb.setVisibility(View.GONE);
							}
						});
					}
				}
			}.start();

		}

		/**
		 * Used by the cancel button, Up and back: opens CameraActivity and finishes the host
		 * activity.
		 */
		public void cancle() {
			Intent intent = new Intent(getActivity(), CameraActivity.class);
			startActivity(intent);
			getActivity().finish();
		}

	}

}
