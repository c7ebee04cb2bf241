/*
 * Launches the app the way its launcher would, under Robolectric, and saves what the first screen
 * draws as a PNG. start() calls registerNotificationService first and then resolves the launch
 * intent. It builds the activity through setup() and visible(), and only then hands the activity
 * to screenshot(). screenshot() draws the window's decor view into a bitmap of the view's size and
 * writes it out.
 */
package com.solletia.kuaiwan.suanming;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here (README): WelcomeActivity from the launcher intent under Robolectric, the host, with the
 * server replacement and the real NotificationService; the first screen is written to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		registerNotificationService();
		// The intent comes from the package manager, so the activity starts with the action and
		// category a launcher sends. getLaunchIntentForPackage gives null when the manifest
		// declares no launcher activity.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// visible() attaches and lays out the window at the qualifier's size, so at xhdpi the
		// 360x640dp screen gives a 720x1280-pixel bitmap. Without a layout the width would be 0,
		// and createBitmap throws on a zero size.
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().visible().get();
		waitFor(() -> true);
		screenshot(welcome, new File("target/start.png"));
		System.out.println("start: " + welcome.getClass().getSimpleName() + ", screenshot in target/start.png");
	}

	static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// ARGB_8888 keeps full colour and alpha. The NATIVE graphics mode makes draw() put real
		// pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored. FileOutputStream throws if the
			// target directory does not exist, and try-with-resources closes the file even when
			// compress fails.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
