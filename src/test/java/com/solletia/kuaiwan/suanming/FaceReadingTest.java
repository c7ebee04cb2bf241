/*
 * Drives a whole face reading with native graphics. The JpegCamera shadow hands a drawn picture to
 * the camera's JPEG callback. Each screen's started Intent is then built into the next activity:
 * CameraActivity, RotatePicActivity, UploadFaceActivity and ResultActivity. The result's texts,
 * ratings and share request are checked against the server's data. A second test covers a phone
 * whose only camera faces the front.
 */
package com.solletia.kuaiwan.suanming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solletia.kuaiwan.suanming.bean.SMResult;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.view.CameraSurfaceView;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A face reading: camera → rotate → upload → result and its share to WeChat. The screen is 400 px wide, the sideways
 * picture's width, so no step rescales it (which might round apart between machines): the server's scores, which
 * follow the uploaded bytes, give shiye 9 here, an odd one for the rating bars' halving.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi", shadows = FaceReadingTest.JpegCamera.class)
public class FaceReadingTest extends AppTestBase {

	/** The phone's camera: the shutter hands its JPEG to the picture callback (Robolectric's hands an empty one). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The field is static so the test can set it before any Camera exists; every takePicture
		 * hands over these same bytes.
		 */
		static byte[] jpeg;
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
			// Only the JPEG callback is called; the shutter and raw callbacks get nothing.
			jpegCallback.onPictureTaken(jpeg, camera);
		}
	}

	@Test
	public void cameraToResultAndShare() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		// The back camera is index 0 and the front is index 1, so getLastOpenedCameraId equal to 1
		// shows that the front camera was chosen.
		back.orientation = 90;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// a face in plain rectangles; the front camera's save turns it sideways
		Bitmap face = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(face);
		canvas.drawColor(Color.rgb(40, 60, 90));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(230, 190, 160));
		canvas.drawRect(60, 60, 240, 340, paint);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		face.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		JpegCamera.jpeg = jpeg.toByteArray();
		setNetworkLocation(39.9, 116.4);
		// Cleared so that the share check can only see a request made by this test.
		WXAPIFactory.lastRequest = null;

		// the camera: the host brings the preview's surface up, which opens the front camera; the shutter takes the picture
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		CameraSurfaceView preview = (CameraSurfaceView) ((FrameLayout) camera.findViewById(R.id.fl_camera_container)).getChildAt(0);
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 320, 426);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// the app goes to the background and back: the surface comes again with a new camera, whose preview runs
		preview.surfaceDestroyed(preview.getHolder());
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 320, 426);
		// openCamera reads the view's current camera field, so this checks the camera opened after
		// the second surfaceCreated.
		assertTrue(shadowOf(openCamera(preview)).isPreviewing());
		camera.findViewById(R.id.btn_main_start).performClick();
		// The shutter's picture is saved, and the Intent that CameraActivity then starts is fed to
		// RotatePicActivity below.
		Intent intent = next(camera);

		// a rotate screen that the host recreates still goes back to the camera
		ActivityController<RotatePicActivity> recreated = Robolectric.buildActivity(RotatePicActivity.class, intent).setup();
		// pb turning GONE shows that the saved picture has loaded into the fragment.
		waitFor(() -> recreated.get().fragment.pb.getVisibility() == View.GONE);
		recreated.recreate();
		// Back is pressed on the recreated instance, which is the one the host would now show.
		recreated.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(CameraActivity.class.getName(), next(recreated.get()).getComponent().getClassName());

		// the saved picture lies sideways: one turn, OK
		RotatePicActivity rotate = Robolectric.buildActivity(RotatePicActivity.class, intent).setup().get();
		RotatePicActivity.PlaceholderFragment fragment = rotate.fragment;
		waitFor(() -> fragment.pb.getVisibility() == View.GONE);
		rotate.findViewById(R.id.btn_rotate_left).performClick();
		waitFor(() -> !fragment.roating);
		rotate.findViewById(R.id.btn_rotate_ok).performClick();
		intent = next(rotate);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(intent.getStringExtra("key_path"), size);
		// One left turn stands the 400×300 sideways picture upright again, so it is taller than
		// wide; inJustDecodeBounds reads only its size.
		assertTrue(size.outHeight > size.outWidth);

		// the upload, with the device's position, hands on the server's reading
		intent = next(Robolectric.buildActivity(UploadFaceActivity.class, intent).setup().get());
		SMResult.Data data = ((SMResult) intent.getSerializableExtra("key_result")).getData();
		// plainPaths lists the paths the server got over plain HTTP, so the face upload's path
		// must be absent from it.
		assertFalse("the face goes over HTTPS", server.plainPaths.contains("/physiognomy/"));

		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		waitFor(() -> result.drawResultDone);
		// Each feature line is the label, a full-width colon, the value and a newline, including
		// after the last feature.
		assertEquals(app.getString(R.string.eyebrow) + "：" + data.getEyebrow() + "\n" + app.getString(R.string.eye) + "：" + data.getEye() + "\n"
				+ app.getString(R.string.nosebridge) + "：" + data.getNosebridge() + "\n" + app.getString(R.string.mounth) + "："
				+ data.getMounth() + "\n", text(result, R.id.tv_result_wuguan));
		assertEquals(data.getTips(), text(result, R.id.tv_result_tips));
		assertEquals(data.getBottomtips(), text(result, R.id.tv_result_bottom_tips));
		assertEquals(data.getJrys(), text(result, R.id.tv_result_yunshi));
		// Ratings are half the server's scores with a delta of 0, so a shiye of 9 must show
		// exactly 4.5; a bar that rounds to whole steps fails this check.
		assertEquals(data.getShiye() / 2f, ((RatingBar) result.findViewById(R.id.rtb_shiye)).getRating(), 0);
		assertEquals(data.getTaohua() / 2f, ((RatingBar) result.findViewById(R.id.rtb_taohua)).getRating(), 0);
		assertEquals(data.getCaiyun() / 2f, ((RatingBar) result.findViewById(R.id.rtb_caiyun)).getRating(), 0);

		// share: the screenshot with the drawn face, and its 150x150 thumbnail, to the WeChat timeline
		result.onOptionsItemSelected(new RoboMenuItem(R.id.action_result_share));
		SendMessageToWX.Req req = WXAPIFactory.lastRequest;
		// The full image goes by file path, while the thumbnail goes as bytes in thumbData.
		assertEquals(FileUtil.SHARE_IMG, ((WXImageObject) req.message.mediaObject).imagePath);
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(150, thumb.getWidth());
		assertEquals(150, thumb.getHeight());
		assertEquals(1, req.scene);
	}

	/** A phone whose only camera faces the front opens that one. */
	@Test
	public void onlyCameraFacingFrontOpens() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		// A phone with index 0 only, facing front: the view must still open that camera and
		// preview it.
		ShadowCamera.addCameraInfo(0, front);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		CameraSurfaceView preview = (CameraSurfaceView) ((FrameLayout) camera.findViewById(R.id.fl_camera_container)).getChildAt(0);
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 320, 426);
		assertTrue(shadowOf(openCamera(preview)).isPreviewing());
	}

	static Camera openCamera(CameraSurfaceView preview) throws Exception {
		Field field = CameraSurfaceView.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(preview);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for the activity to start the next one and gives its intent. */
	static Intent next(Activity activity) throws Exception {
		// A one-slot array lets the lambda keep the Intent it found. getNextStartedActivity
		// removes what it returns, so each call consumes one start.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
