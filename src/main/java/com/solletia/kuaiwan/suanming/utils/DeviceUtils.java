/*
 * Android helpers for screen measurements, soft navigation keys and the soft keyboard, plus saving
 * a view with a FaceResultView drawn over it as the share picture.
 */
package com.solletia.kuaiwan.suanming.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solletia.kuaiwan.suanming.view.FaceResultView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 屏幕、软键盘与截图
 */
public class DeviceUtils {

	/**
	 * @return {width, height, densityDpi, real height with the navigation bar or 0}
	 */
	public static int[] getScreenSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		DisplayMetrics real = new DisplayMetrics();
		display.getMetrics(dm);
		// getRealMetrics exists only from API 17; on older systems real stays zeroed, so the
		// fourth entry is 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(real);
		}
		return new int[] { dm.widthPixels, dm.heightPixels, dm.densityDpi, real.heightPixels };
	}

	public static boolean hasSoftKeys(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		DisplayMetrics real = new DisplayMetrics();
		display.getMetrics(dm);
		display.getRealMetrics(real);
		// Soft keys take space from the app area, so a real size larger than the usable size in
		// either direction means they are present; the side check covers the bar in landscape. For
		// example, a real height of 1920 with a usable 1794 gives true.
		return real.widthPixels > dm.widthPixels || real.heightPixels > dm.heightPixels;
	}

	public static int getNavigationBarHeight(Activity activity) {
		Resources res = activity.getResources();
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		// Reads the framework's own dimen by name and gives 0 when the system does not define it;
		// a positive value alone does not prove the bar is shown.
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Writes the content, with the face drawing over its top, to FileUtil.SHARE_IMG as JPEG; on
	 * failure no file is left there.
	 */
	public static void takeViewShot(Activity activity, View content, FaceResultView face) {
		new File(FileUtil.SHARE_IMG).delete();
		try {
			Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The white fill turns transparent parts of the views white, since JPEG has no alpha.
			canvas.drawColor(Color.WHITE);
			content.draw(canvas);
			// face draws after content so it lies on top, sharing the canvas origin with content.
			face.draw(canvas);
			// Makes FACE_PATH and, with it, the app root folder, so the share file's directory
			// exists.
			FileUtil.CreateDirs();
			FileOutputStream out = new FileOutputStream(FileUtil.SHARE_IMG);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void HideSoftInput(EditText et, int flags) {
		InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// flags are passed straight to InputMethodManager.
		imm.hideSoftInputFromWindow(et.getWindowToken(), flags);
	}

	public static void ShowSoftInput(EditText et, int flags) {
		// Focus comes first because the input method opens for the focused view.
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, flags);
	}
}
