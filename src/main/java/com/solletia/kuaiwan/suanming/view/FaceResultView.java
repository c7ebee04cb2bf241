/*
 * Animates an outline of facial landmarks over a still face image and labels each feature with a
 * callout. setFaceInfo must supply the bitmap, landmark data and a scale factor first. Each draw
 * method then starts a worker thread that appends one landmark per step to its Path fields, asks
 * the handler to redraw, and sleeps for speed milliseconds. When done, the thread posts
 * DrawListener.next with a step number so the caller can start the next feature. The Path fields
 * are shared: worker threads build them while onDraw strokes every non-null one, shadow paint
 * first, and adds callout text for features whose following step has begun.
 */
package com.solletia.kuaiwan.suanming.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.bean.SMResult;

import java.util.List;

public class FaceResultView extends View {

	private Bitmap faceBmp;
	private SMResult.Data data;
	private float scale;

	private Paint paint;// 主要几何图形画笔
	private Paint paint_describe;// 描述描点，手绘部分
	private Paint paint_describe_text;// 描述文字
	private Paint paint_shadow;// Path阴影画笔

	private Path path_leyebrow;// 左眉毛
	private Path path_reyebrow;// 右眉毛
	private Path path_leye;// 左眼
	private Path path_reye;// 右眼
	private Path path_nosebridge;// 鼻子，鼻翼分两段画
	private Path path_nose;// 鼻子
	private Path path_imounth;// 内嘴唇
	private Path path_omounth;// 外嘴唇

	private Context context;
	static final int LEFT = 1;
	static final int RIGHT = 2;
	static final int UP = 3;
	static final int DOWN = 4;

	// 画线速度
	private long speed = 300;

	/**
	 * Bound to the looper of the thread that constructs the view. Worker threads send empty
	 * messages here, so invalidate and the DrawListener callbacks run on that thread rather than
	 * on the workers.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			FaceResultView.this.invalidate();
			super.handleMessage(msg);
		}
	};

	/**
	 * Notified once per finished feature, with 1 for eyebrows, 2 for eyes, 3 for nose and 4 for
	 * mouth.
	 */
	public interface DrawListener {
		void next(int type);
	}

	public FaceResultView(Context context) {
		super(context);
		this.context = context;
	}

	public FaceResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(22, 251, 231));
		paint.setStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.face_circle_width));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		paint_describe = new Paint();
		paint_describe.setAntiAlias(true);
		paint_describe.setColor(Color.WHITE);
		paint_describe.setStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.face_circle_width));
		paint_describe.setStyle(Paint.Style.STROKE);
		paint_describe.setStrokeJoin(Paint.Join.ROUND);
		paint_describe.setStrokeCap(Paint.Cap.ROUND);

		paint_describe_text = new Paint();
		paint_describe_text.setColor(Color.WHITE);
		paint_describe_text.setTextSize(getRawSize(TypedValue.COMPLEX_UNIT_SP, 12));
		paint_describe_text.setAntiAlias(true);
		paint_describe_text.setShadowLayer(2f, 2f, 2f, Color.argb(200, 0, 0, 0));

		// Starts as a copy of the callout paint, then is made 2 px wider and translucent black, so
		// stroking it beneath a line leaves a dark rim on either side.
		paint_shadow = new Paint(paint_describe);
		paint_shadow.setStrokeWidth(paint_describe.getStrokeWidth() + 2);
		paint_shadow.setColor(Color.argb(180, 0, 0, 0));
	}

	/**
	 * Converts a value in the given unit to pixels using the display metrics; for example, 5 dip
	 * on a density-2.0 screen gives 10 px.
	 */
	public float getRawSize(int unit, float size) {
		Resources res = getResources();
		return TypedValue.applyDimension(unit, size, res.getDisplayMetrics());
	}

	/**
	 * 画眉毛描述语
	 * 
	 * @param canvas
	 */
	public void drawEyebrowDescribe(Canvas canvas) {
		int yoffset = (int) getRawSize(TypedValue.COMPLEX_UNIT_DIP, 5);
		// Anchors the callout at the middle left-eyebrow point, index size / 2 (5 for 10 points),
		// raised 5 dp, with the leader running right and up.
		drawDescribe(canvas, data.getLeyebrow_co(), data.getLeyebrow_co().size() / 2, data.getEyebrow(), 0, -yoffset,
				RIGHT, UP);
	}

	/**
	 * 画眉毛
	 * 
	 * @param drawListener
	 */
	public void drawEyebrow(final DrawListener drawListener) {
		// The paths are created before the thread starts, so onDraw begins stroking both eyebrows
		// at once while they are still empty.
		path_leyebrow = new Path();
		path_reyebrow = new Path();
		new Thread() {
			@Override
			public void run() {
				List<SMResult.Data.Point> leyebrows = data.getLeyebrow_co();
				List<SMResult.Data.Point> reyebrows = data.getReyebrow_co();
				int descend = 1;
				// Both lists are walked in step up to the longer length, and each path stops
				// growing once its own list runs out.
				int end = leyebrows.size() > reyebrows.size() ? leyebrows.size() : reyebrows.size();
				for (int i = 0; i < end; i++) {
					SMResult.Data.Point left = null, right = null;
					if (i < leyebrows.size()) {
						left = leyebrows.get(i);
					}
					if (i < reyebrows.size()) {
						right = reyebrows.get(i);
					}
					// Both lists must hold at least one point, because both are dereferenced here
					// on the first pass.
					if (i == 0) {
						path_leyebrow.reset();
						path_leyebrow.moveTo(left.getX() * scale, left.getY() * scale);
						path_reyebrow.reset();
						path_reyebrow.moveTo(right.getX() * scale, right.getY() * scale);
					}
					// Middle points use the previous point as the curve's control point. For 5
					// points this gives moveTo p0, quadTo to p1, p2 and p3, then the lineTo below
					// reaches p4.
					if (i != 0 && i < leyebrows.size() - descend) {
						path_leyebrow.quadTo(leyebrows.get(i - 1).getX() * scale, leyebrows.get(i - 1).getY() * scale,
								left.getX() * scale, left.getY() * scale);
					}
					if (i == leyebrows.size() - descend) {
						path_leyebrow.lineTo(left.getX() * scale, left.getY() * scale);
					}
					if (i != 0 && i < reyebrows.size() - descend) {
						path_reyebrow.quadTo(reyebrows.get(i - 1).getX() * scale, reyebrows.get(i - 1).getY() * scale,
								right.getX() * scale, right.getY() * scale);
					}
					if (i == reyebrows.size() - descend) {
						path_reyebrow.lineTo(right.getX() * scale, right.getY() * scale);
					}
					// One redraw and one pause per index, so the outline grows visibly point by
					// point.
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Posted rather than called directly, so the listener runs on the handler's thread
				// after the redraw messages already queued.
				handler.post(new Runnable() {
					@Override
					public void run() {
						drawListener.next(1);
					}
				});
			}
		}.start();
	}

	/**
	 * 画眼睛
	 * 
	 * @param drawListener
	 */
	public void drawEye(final DrawListener drawListener) {
		path_leye = new Path();
		path_reye = new Path();
		new Thread() {
			@Override
			public void run() {
				List<SMResult.Data.Point> leyes = data.getLeye_co();
				List<SMResult.Data.Point> reyes = data.getReye_co();
				int end = leyes.size() > reyes.size() ? leyes.size() : reyes.size();
				for (int i = 0; i < end; i++) {
					SMResult.Data.Point left = null, right = null;
					if (i < leyes.size()) {
						left = leyes.get(i);
					}
					if (i < reyes.size()) {
						right = reyes.get(i);
					}
					// As with the eyebrows, both lists must be non-empty for this first step.
					if (i == 0) {
						path_leye.reset();
						path_leye.moveTo(left.getX() * scale, left.getY() * scale);
						path_reye.reset();
						path_reye.moveTo(right.getX() * scale, right.getY() * scale);
					}
					if (i != 0 && i < leyes.size() - 1) {
						path_leye.quadTo(leyes.get(i - 1).getX() * scale, leyes.get(i - 1).getY() * scale, left.getX()
								* scale, left.getY() * scale);
					}
					// The last point is reached with a curve and then joined straight back to the
					// first, closing the eye outline. Each list needs at least two points, since
					// index i - 1 is read here.
					if (i == leyes.size() - 1) {
						path_leye.quadTo(leyes.get(i - 1).getX() * scale, leyes.get(i - 1).getY() * scale, left.getX()
								* scale, left.getY() * scale);
						path_leye.lineTo(leyes.get(0).getX() * scale, leyes.get(0).getY() * scale);
					}

					if (i != 0 && i < reyes.size() - 1) {
						path_reye.quadTo(reyes.get(i - 1).getX() * scale, reyes.get(i - 1).getY() * scale,
								right.getX() * scale, right.getY() * scale);
					}
					if (i == reyes.size() - 1) {
						path_reye.quadTo(reyes.get(i - 1).getX() * scale, reyes.get(i - 1).getY() * scale,
								right.getX() * scale, right.getY() * scale);
						path_reye.lineTo(reyes.get(0).getX() * scale, reyes.get(0).getY() * scale);
					}

					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						drawListener.next(2);
					}
				});
			}
		}.start();
	}

	/**
	 * 眼睛描述语
	 * 
	 * @param canvas
	 */
	public void drawEyeDescribe(Canvas canvas) {
		int xoffset = (int) getRawSize(TypedValue.COMPLEX_UNIT_DIP, 5);
		int yoffset = (int) getRawSize(TypedValue.COMPLEX_UNIT_DIP, 5);
		drawDescribe(canvas, data.getLeye_co(), data.getLeye_co().size() / 2, data.getEye(), -xoffset, yoffset, LEFT,
				DOWN);
	}

	/**
	 * Draws a callout: a leader from a landmark runs diagonally to a knee 10 dp across and 15 dp
	 * up or down, then horizontally, and the label sits 4 dp above the horizontal part. The x and
	 * y arguments shift the landmark in pixels after scaling.
	 */
	public void drawDescribe(Canvas canvas, List<SMResult.Data.Point> points, int currentPoint, String describe, int x,
			int y, int xorientation, int yorientation) {

		Point start = new Point();
		start.set((int) (points.get(currentPoint).getX() * scale) + x,
				(int) (points.get(currentPoint).getY() * scale + y));
		// Keeps only the text after the first comma; with no comma, indexOf returns -1 and the
		// whole string is kept.
		String text = describe.substring(describe.indexOf(",") + 1);

		Point center = new Point();
		Point end = new Point();

		int end_x;
		// The horizontal leg ends 1.2 times the text width from the landmark. Example at density
		// 2.0 going right: start x 200 and text width 100 give a knee at 220 and an end at 320.
		int x_offset = (int) (paint_describe_text.measureText(text) * 1.2);
		if (xorientation == RIGHT) {
			end_x = (int) (start.x + getRawSize(TypedValue.COMPLEX_UNIT_DIP, 10));
			x_offset = start.x + x_offset;
		} else {
			end_x = (int) (start.x - getRawSize(TypedValue.COMPLEX_UNIT_DIP, 10));
			x_offset = start.x - x_offset;
		}

		int end_y;
		if (yorientation == UP) {
			end_y = (int) (start.y - getRawSize(TypedValue.COMPLEX_UNIT_DIP, 15));
		} else {
			end_y = (int) (start.y + getRawSize(TypedValue.COMPLEX_UNIT_DIP, 15));
		}
		center.set(end_x, end_y);
		end.set(x_offset, center.y);

		Path path = new Path();
		path.moveTo(start.x, start.y);
		path.lineTo(center.x, center.y);
		path.lineTo(end.x, end.y);

		canvas.drawPath(path, paint_shadow);
		canvas.drawPath(path, paint_describe);

		Paint dot_shadow_paint = new Paint(paint_shadow);
		dot_shadow_paint.setColor(Color.argb(100, 0, 0, 0));
		// The start dot is a stroked ring, shadow first then white, with a radius equal to each
		// paint's stroke width.
		canvas.drawCircle(start.x, start.y, paint_shadow.getStrokeWidth(), dot_shadow_paint);
		canvas.drawCircle(start.x, start.y, paint_describe.getStrokeWidth(), paint_describe);

		int text_x;
		// Going left, the label starts 5 dp right of the far end, so it runs along the horizontal
		// leg; going right, it starts 5 dp past the knee.
		if (xorientation == LEFT) {
			text_x = end.x + (int) getRawSize(TypedValue.COMPLEX_UNIT_DIP, 5);
		} else {
			text_x = center.x + (int) getRawSize(TypedValue.COMPLEX_UNIT_DIP, 5);
		}
		canvas.drawText(text, text_x, center.y - (int) getRawSize(TypedValue.COMPLEX_UNIT_DIP, 4), paint_describe_text);
	}

	/**
	 * 鼻子描述语
	 * 
	 * @param canvas
	 */
	public void drawNoseDescribe(Canvas canvas) {
		int yoffset = (int) getRawSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		// Anchored at the last nose point. The 15 dp lift is undone by the 15 dp DOWN knee, so the
		// label line sits level with that point.
		drawDescribe(canvas, data.getNose_co(), data.getNose_co().size() - 1, data.getNosebridge(), 0, -yoffset,
				RIGHT, DOWN);
	}

	/**
	 * 画鼻子
	 * 
	 * @param drawListener
	 */
	public void drawNose(final DrawListener drawListener) {
		new Thread() {
			@Override
			public void run() {
				List<SMResult.Data.Point> noses = data.getNose_co();
				List<SMResult.Data.Point> noseblids = data.getNosebridge_co();

				// The paths are created inside the thread, so the nose stays undrawn until the
				// bridge finishes. Both of these open outlines end with a straight segment.
				path_nosebridge = new Path();
				for (int i = 0; i < noseblids.size(); i++) {
					SMResult.Data.Point point = noseblids.get(i);
					if (i == 0) {
						path_nosebridge.reset();
						path_nosebridge.moveTo(point.getX() * scale, point.getY() * scale);
					} else if (i < noseblids.size() - 1) {
						path_nosebridge.quadTo(noseblids.get(i - 1).getX() * scale,
								noseblids.get(i - 1).getY() * scale, point.getX() * scale, point.getY() * scale);
					} else {
						path_nosebridge.lineTo(point.getX() * scale, point.getY() * scale);
					}
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				path_nose = new Path();
				for (int i = 0; i < noses.size(); i++) {
					SMResult.Data.Point point = noses.get(i);
					if (i == 0) {
						path_nose.reset();
						path_nose.moveTo(point.getX() * scale, point.getY() * scale);
					} else if (i < noses.size() - 1) {
						path_nose.quadTo(noses.get(i - 1).getX() * scale, noses.get(i - 1).getY() * scale, point.getX()
								* scale, point.getY() * scale);
					} else {
						path_nose.lineTo(point.getX() * scale, point.getY() * scale);
					}
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						drawListener.next(3);
					}
				});
			}
		}.start();
	}

	/**
	 * 嘴描述语
	 * 
	 * @param canvas
	 */
	public void drawMounthDescribe(Canvas canvas) {
		int yoffset = (int) getRawSize(TypedValue.COMPLEX_UNIT_DIP, 5);
		// Anchored at the third-from-last outer lip point, so that list needs at least three
		// points.
		drawDescribe(canvas, data.getOmounth_co(), data.getOmounth_co().size() - 3, data.getMounth(), 0, yoffset,
				LEFT, DOWN);
	}

	/**
	 * 画嘴
	 * 
	 * @param drawListener
	 */
	public void drawMounth(final DrawListener drawListener) {
		new Thread() {
			@Override
			public void run() {
				List<SMResult.Data.Point> imounths = data.getImounth_co();
				List<SMResult.Data.Point> omounths = data.getOmounth_co();

				// The outer lip is built first and closed back to its first point; the inner lip
				// follows and is left open.
				path_omounth = new Path();
				for (int i = 0; i < omounths.size(); i++) {
					SMResult.Data.Point point = omounths.get(i);
					if (i == 0) {
						path_omounth.reset();
						path_omounth.moveTo(point.getX() * scale, point.getY() * scale);
					} else if (i < omounths.size() - 1) {
						path_omounth.quadTo(omounths.get(i - 1).getX() * scale, omounths.get(i - 1).getY() * scale,
								point.getX() * scale, point.getY() * scale);
					} else {
						path_omounth.quadTo(omounths.get(i - 1).getX() * scale, omounths.get(i - 1).getY() * scale,
								point.getX() * scale, point.getY() * scale);
						path_omounth.lineTo(omounths.get(0).getX() * scale, omounths.get(0).getY() * scale);
					}
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				path_imounth = new Path();
				for (int i = 0; i < imounths.size(); i++) {
					SMResult.Data.Point point = imounths.get(i);
					if (i == 0) {
						path_imounth.reset();
						path_imounth.moveTo(point.getX() * scale, point.getY() * scale);
					} else if (i < imounths.size() - 1) {
						path_imounth.quadTo(imounths.get(i - 1).getX() * scale, imounths.get(i - 1).getY() * scale,
								point.getX() * scale, point.getY() * scale);
					} else {
						path_imounth.lineTo(point.getX() * scale, point.getY() * scale);
					}
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						drawListener.next(4);
					}
				});
			}
		}.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (faceBmp != null) {
			// The bitmap is drawn unscaled at the origin while landmarks are multiplied by scale,
			// so scale must map landmark coordinates into this bitmap's pixels.
			canvas.drawBitmap(faceBmp, 0, 0, paint);
		}
		if (path_leyebrow != null) {
			canvas.drawPath(path_leyebrow, paint_shadow);
			canvas.drawPath(path_leyebrow, paint);
		}
		if (path_reyebrow != null) {
			canvas.drawPath(path_reyebrow, paint_shadow);
			canvas.drawPath(path_reyebrow, paint);
		}
		// Each callout is drawn once the next feature's path exists: the eyebrow label with the
		// eyes, the eye label with the nose bridge, the mouth label with the inner lip, and the
		// nose label with the outer lip.
		if (path_leye != null) {
			drawEyebrowDescribe(canvas);
			canvas.drawPath(path_leye, paint_shadow);
			canvas.drawPath(path_leye, paint);
		}
		if (path_reye != null) {
			canvas.drawPath(path_reye, paint_shadow);
			canvas.drawPath(path_reye, paint);
		}
		if (path_nosebridge != null) {
			drawEyeDescribe(canvas);
			canvas.drawPath(path_nosebridge, paint_shadow);
			canvas.drawPath(path_nosebridge, paint);
		}
		if (path_nose != null) {
			canvas.drawPath(path_nose, paint_shadow);
			canvas.drawPath(path_nose, paint);
		}
		if (path_imounth != null) {
			drawMounthDescribe(canvas);
			canvas.drawPath(path_imounth, paint_shadow);
			canvas.drawPath(path_imounth, paint);
		}
		if (path_omounth != null) {
			drawNoseDescribe(canvas);
			canvas.drawPath(path_omounth, paint_shadow);
			canvas.drawPath(path_omounth, paint);
		}
		super.onDraw(canvas);
	}

	/**
	 * Does not redraw. Call this before any draw method, since the worker threads and callouts
	 * read data and scale.
	 */
	public void setFaceInfo(float scale, Bitmap bitmap, SMResult.Data data) {
		this.faceBmp = bitmap;
		this.data = data;
		this.scale = scale;
	}
}
