/*
 * Draws a white outline circle over a camera preview around the face most recently passed to
 * setFace, converting the camera's face rectangle into view pixels. setFace stores or clears the
 * rectangle and requests a redraw; onDraw then rebuilds the mapping matrix from the camera facing
 * and display orientation shared through CameraHolder, maps the rectangle, and strokes a circle
 * centred on it.
 */
package com.solletia.kuaiwan.suanming.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.utils.CameraHolder;

public class FaceFinderView extends View {
	private Paint facePaint;
	private RectF rect = new RectF();
	private Rect faceRect;
	private Matrix matrix = new Matrix();

	private int width;
	private int height;

	public FaceFinderView(Context context) {
		super(context);
		init();
	}

	public FaceFinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		facePaint = new Paint();
		facePaint.setAntiAlias(true);
		facePaint.setColor(Color.WHITE);
		facePaint.setStyle(Paint.Style.STROKE);
		facePaint.setStrokeWidth(getResources().getDimensionPixelOffset(
				R.dimen.face_circle_width));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawARGB(0, 0, 0, 0);
		if (faceRect != null) {
			prepareMatrix(matrix, getWidth(), getHeight());
			// Copies the values into the reused RectF, so mapRect changes only that copy and never
			// the stored face rectangle.
			rect.set(faceRect);
			matrix.mapRect(rect);
			// The radius is half the mapped height, so the circle's size follows only the face's
			// vertical extent.
			canvas.drawCircle(rect.centerX(), rect.centerY(),
					rect.height() / 2, facePaint);
		}
		super.onDraw(canvas);
	}

	public void setWH(int width, int height) {
		this.width = width;
		this.height = height;
		invalidate();
	}

	@SuppressLint("NewApi")
	public void setFace(Camera.Face face) {
		if (face != null) {
			faceRect = face.rect;
		} else {
			faceRect = null;
		}
		invalidate();
	}

	/**
	 * Maps driver face coordinates to view pixels: mirror for the front camera, rotate by the
	 * display orientation, then scale and shift. The matrix is reset first, so the previous
	 * draw's steps do not pile up.
	 */
	@SuppressLint("NewApi")
	public void prepareMatrix(Matrix matrix, int width, int height) {
		Camera.CameraInfo cameraInfo = CameraHolder.cameraInfo;
		matrix.reset();
		if (cameraInfo != null) {
			// front camera images are mirrored
			boolean mirror = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			matrix.setScale(mirror ? -1 : 1, 1);
		}
		matrix.postRotate(CameraHolder.displayOrientation);
		// camera face coordinates range from -1000 to 1000
		matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
		// Example: in a 1080x1920 view with no mirroring or rotation, a face edge at x = 1000
		// scales to 540 and shifts to 1080, which is the right edge of the view.
		matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
	}

}
