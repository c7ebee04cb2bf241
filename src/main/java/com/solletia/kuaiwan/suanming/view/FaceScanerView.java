/*
 * Paints the face bitmap at the top-left corner. While scanning, it also paints a green line
 * across the bitmap that steps down each frame. onDraw schedules its own next frame 30 ms later,
 * so after stopScanner no further frame is scheduled once the next draw runs.
 */
package com.solletia.kuaiwan.suanming.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the face picture with a scan line that moves down over it, from startScanner() until
 * stopScanner().
 */
public class FaceScanerView extends View {
	private Bitmap bmpFace;
	private int width;
	private int lineY;
	private boolean scanning;
	private Paint linePaint = new Paint();

	public FaceScanerView(Context context) {
		super(context);
		init();
	}

	public FaceScanerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		linePaint.setColor(Color.GREEN);
		linePaint.setStrokeWidth(4);
	}

	public void setFaceInfo(int width, Bitmap bmpFace) {
		this.width = width;
		this.bmpFace = bmpFace;
		invalidate();
	}

	public void startScanner() {
		scanning = true;
		invalidate();
	}

	public void stopScanner() {
		scanning = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bmpFace == null) {
			return;
		}
		canvas.drawBitmap(bmpFace, 0, 0, null);
		if (scanning) {
			canvas.drawLine(0, lineY, width, lineY, linePaint);
			// The line steps 8 px and wraps at the bitmap's height: for a 400 px bitmap it runs 0,
			// 8, …, 392, then 0. Math.max(1, …) keeps a zero-height bitmap from dividing by zero.
			lineY = (lineY + 8) % Math.max(1, bmpFace.getHeight());
			postInvalidateDelayed(30);
		}
	}
}
