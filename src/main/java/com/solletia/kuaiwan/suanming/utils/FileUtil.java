/*
 * Builds every path the app uses under one folder on external storage and does the file work on
 * them. It saves camera shots upright, turns pictures by their EXIF tag, decodes downsampled
 * bitmaps from file or content Uris, and reads and writes whole files as bytes or UTF-8 text. All
 * JPEG output goes through writeJpeg, which applies a Matrix and overwrites the target. The folder
 * must exist before writing; CreateDirs makes it.
 */
package com.solletia.kuaiwan.suanming.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.solletia.kuaiwan.suanming.constants.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * 文件工具: everything lives in one app folder on external storage
 */
public class FileUtil {

	/**
	 * Computed once when the class loads, from the external storage directory at that moment.
	 */
	private static final String ROOT = Environment.getExternalStorageDirectory().getPath() + "/suanming/";
	public static final String FACE_PATH = ROOT + "face/";
	public static final String SHARE_IMG = ROOT + "share.jpg";
	// callers append ids to these
	public static final String DATA_FRIEND = ROOT + "friend_";
	public static final String DATA_CHAT = ROOT + "chat_";
	public static final String DATA_NOTIFICATION = ROOT + "notification_";
	public static final String DATA_NEARBY = ROOT + "nearby";

	public interface PhotoSaveCallBack {
		void saveResult(boolean success);
	}

	public static void CreateDirs() {
		// mkdirs also creates ROOT, so this one call readies every path here.
		new File(FACE_PATH).mkdirs();
	}

	public static boolean checkSDCardIsAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * On a worker thread turns the camera's JPEG as the preview showed it (the front camera,
	 * position 0, mirrored), writes it to path and reports the result from that thread.
	 */
	public static void savePicture(final int displayOrientation, final byte[] data, final String path,
			final int cameraPosition, Context context, final PhotoSaveCallBack callBack) {
		new Thread() {
			public void run() {
				boolean success = false;
				try {
					Matrix matrix = new Matrix();
					// For the front camera, rotating by 360 minus the orientation and then
					// flipping horizontally gives the mirrored preview image; for example,
					// orientation 90 rotates 270 and then mirrors. Other positions just rotate by
					// the orientation.
					if (cameraPosition == 0) {
						matrix.postRotate(360 - displayOrientation);
						matrix.postScale(-1, 1);
					} else {
						matrix.postRotate(displayOrientation);
					}
					CreateDirs();
					writeJpeg(BitmapFactory.decodeByteArray(data, 0, data.length), matrix, path);
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called on the worker thread in every case, so UI callers must post back to the
				// main thread themselves.
				callBack.saveResult(success);
			}
		}.start();
	}

	/**
	 * Turns the picture upright by its EXIF orientation and rewrites it.
	 */
	public static void rotePictureFile(String path, Context context) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations are handled; flipped or transposed tags count as 0
			// and leave the file untouched.
			int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
							: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			if (degrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				// Overwrites the same path. The new JPEG is written from a Bitmap, so it carries
				// no EXIF orientation and is not turned a second time.
				writeJpeg(BitmapFactory.decodeFile(path), matrix, path);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeJpeg(Bitmap bmp, Matrix matrix, String path) throws IOException {
		// Filtering smooths the rotated or mirrored pixels; the JPEG is written at quality 100.
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		FileOutputStream out = new FileOutputStream(path);
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	/**
	 * A file or content Uri decoded, sampled down to fit w x h (0 x 0: Config.IMAGE_SIZE square).
	 */
	public static Bitmap getimage(Uri uri, Context context, int w, int h) {
		if (w == 0 && h == 0) {
			// Applies only when both are 0; a single 0 is kept as given.
			w = h = Config.IMAGE_SIZE;
		}
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The first pass only fills outWidth and outHeight, without allocating pixels.
			decode(uri, context, opts);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// Doubles the sample size until both sides fit. For example, 3000 x 2000 into 800 x
			// 800 tries 1, then 2, and stops at 4, giving 750 x 500.
			while (opts.outWidth / opts.inSampleSize > w || opts.outHeight / opts.inSampleSize > h) {
				opts.inSampleSize *= 2;
			}
			return decode(uri, context, opts);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap decode(Uri uri, Context context, BitmapFactory.Options opts) throws IOException {
		// file Uris are opened by path; others, such as content Uris, go through the
		// ContentResolver.
		InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
				: context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			// A fresh stream is opened for each pass because the bounds pass consumes the first
			// one.
			in.close();
		}
	}

	public static byte[] readFileToByteArray(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
		// Files.write creates the file or truncates an existing one, but the folder must already
		// exist.
		Files.write(file.toPath(), data);
	}

	public static String readFileToString(File file) throws IOException {
		// Text is UTF-8 in both directions, matching writeStringToFile.
		return new String(readFileToByteArray(file), "UTF-8");
	}

	public static void writeStringToFile(File file, String data) throws IOException {
		writeByteArrayToFile(file, data.getBytes("UTF-8"));
	}
}
