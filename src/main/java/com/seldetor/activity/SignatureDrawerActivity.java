/*
 * Runs a full-screen activity for drawing a signature on a square surface sized to the shorter
 * screen side, either blank or preloaded from strokes passed in as intent extras. Touches build a
 * smoothed live path, and on lift it becomes a Stroke that is added to the Signature and rendered
 * into an offscreen bitmap. The width and color popups change one Paint shared by the activity and
 * the surface, then redraw. When the action mode ends, the activity finishes: on a pending change
 * it saves preferences, writes the bitmap as a PNG and returns the data; otherwise it returns
 * cancelled.
 */
package com.seldetor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.seldetor.config.Global;
import com.seldetor.manager.ActivityStackManager;
import com.seldetor.model.BaseAnnotation.Type;
import com.seldetor.model.Signature;
import com.seldetor.model.Stroke;
import com.seldetor.ui.view.quickaction.AnnotationColor;
import com.seldetor.ui.view.quickaction.AnnotationWidth;
import com.seldetor.ui.view.quickaction.QuickAction.onActionSeekbarListener;
import com.seldetor.ui.view.quickaction.QuickAction.onActionSetColorLineListener;
import com.seldetor.ui.view.quickaction.QuickActionNotifier;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureDrawerActivity extends SherlockFragmentActivity {

	/**
	 * Boolean intent extra; when true, a saved signature is also stored in preferences as the
	 * user's own.
	 */
	public static final String KEY_SIGN_MINE = "Signature is Mine";

	private Paint paint; 
	private SignatureSurface view;

	private AnnotationWidth width;

	private AnnotationColor color;

	private Signature sign;

	/**
	 * pendingChange decides between RESULT_OK and RESULT_CANCELED when the action mode ends; any
	 * touch, clear, or width or color change with strokes present sets it.
	 */
	private boolean pendingChange, mySignature;

	/**
	 * Holds the unscaled stroke width between transformPaintProperties and restorePaintProperties.
	 */
	private float lastPaintWidth;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		QuickActionNotifier.onConfigurationChanged(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SystemUtils.onActivityCreateSetTheme(this, true);

		ActivityStackManager.INSTANCE.addToStack(this);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		Point screen = SystemUtils.getScreenSize(this);
		// The shorter screen side gives a square canvas; for example 720x1280 yields 720x720.
		int sizeLimit = (screen.x < screen.y) ? screen.x : screen.y;

		view = new SignatureSurface(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(sizeLimit, sizeLimit);
		view.setLayoutParams(params);

		LinearLayout centered = new LinearLayout(this);
		centered.setGravity(Gravity.CENTER);
		centered.addView(view);
		setContentView(centered);

		// Seekbar progress is the stroke width minus one, so progress 0 means width 1.
		width = new AnnotationWidth(this, 2);
		width.setOnActionSeekbarListencer(new onActionSeekbarListener() {

			@Override
			public void onProgressChanged(int newW) {
				// Undoes the minus-one offset applied by initWidth in the thickness menu case.
				newW += 1;
				paint.setStrokeWidth(newW);
				sign.setWidth(newW);

				// Changing the width of an empty pad does not count as a change, though the new
				// width is still stored on the signature.
				if (!sign.getStrokes().isEmpty()) {
					pendingChange = true;
					view.refresh();
				}
			}
		});

		color = new AnnotationColor(this, 5);
		color.setCurrentType(Type.Signature);
		color.requestNonTransparent();
		color.setOnActionSetColorListener(new onActionSetColorLineListener() {

			@Override
			public void onSetColor(int newColor) {
				paint.setColor(newColor);
				if (!sign.getStrokes().isEmpty()) {
					pendingChange = true;
					view.refresh();
				}
			}
		});

		pendingChange = false;

		sign = new Signature();

		mySignature = getIntent().getBooleanExtra(KEY_SIGN_MINE, false);

		String data = getIntent().getStringExtra("sign_data");

		// With no stroke data, a new signature starts from the last saved color and width
		// preferences.
		if (data == null) {

			paint.setColor(AppPreferences.INSTANCE.getColorAnnot(Type.Signature.toString()));
			paint.setStrokeWidth(AppPreferences.INSTANCE.getWidthAnnot(Type.Signature.toString()));
			sign.setWidth(paint.getStrokeWidth());

		} else {

			String id = getIntent().getStringExtra("sign_id");
			// Missing extras fall back to opaque red and width 1.
			int signColor = getIntent().getIntExtra("sign_color", 0xFFFF0000);
			float signW = getIntent().getFloatExtra("sign_width", 1);

			sign.parse(data);
			sign.setId(id);
			sign.setWidth(signW);
			sign.setColor(signColor);

			paint.setColor(signColor);
			paint.setStrokeWidth(signW);

		}



		// The action mode is the only toolbar, and onDestroyActionMode finishes the activity
		// however the mode ends.
		startActionMode(new Callback() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				if (pendingChange) {

					float width = paint.getStrokeWidth();
					int color = paint.getColor();
					String signData = sign.toString();
					// Reuses the existing id or falls back to the current time in milliseconds;
					// the id is both the PNG file name and the returned id.
					String signId = TextUtils.isEmpty(sign.getId()) ? System.currentTimeMillis() + "" : sign.getId();

					AppPreferences.INSTANCE.saveColorAnnot(Type.Signature.toString(), color);
					AppPreferences.INSTANCE.saveWidthAnnot(Type.Signature.toString(), width);
					AppPreferences.INSTANCE.putRecentColor(false, Type.Signature, color);

					Intent data = new Intent();
					data.putExtra("sign_data", signData);
					data.putExtra("sign_id", signId);
					data.putExtra("sign_color", color);
					data.putExtra("sign_width", width);

					// The result of save is not checked, so the result is set even if the file
					// write fails.
					view.save(signId);

					// Stores a JSON object whose "sign" array holds one entry with the same four
					// fields; on a JSONException nothing is stored.
					if (mySignature) {
						JSONObject signInfo = new JSONObject();
						try {
							signInfo.put("sign_data", signData);
							signInfo.put("sign_id", signId);
							signInfo.put("sign_width", width);
							signInfo.put("sign_color", color);

							JSONArray signArray = new JSONArray();
							signArray.put(signInfo);

							signInfo = new JSONObject();
							signInfo.put("sign", signArray);

							AppPreferences.INSTANCE.saveSignature(signInfo.toString());
						} catch (JSONException e) {
						}
					}
					setResult(RESULT_OK, data);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {

				getSupportMenuInflater().inflate(R.menu.signature_draw, menu);

				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

				boolean ret = true;

				switch (item.getItemId()) {

				case R.id.menu_signature_color:
					color.setShow(true);
					color.setCurrentColor(paint.getColor());
					color.show(findViewById(R.id.menu_signature_color));
					break;

				case R.id.menu_signature_thickness:
					width.setShow(true);
					// Passes the width minus one, the inverse of the +1 in the seekbar listener.
					width.initWidth((int) paint.getStrokeWidth() - 1);
					width.show(findViewById(R.id.menu_signature_thickness));
					break;

				case R.id.menu_signature_clear:
					// Clear counts as a change only when there were strokes; it empties the
					// signature's own stroke list.
					if (!sign.getStrokes().isEmpty()) {
						pendingChange = true;
						sign.getStrokes().clear();
						view.refresh();
					}
					break;

				case R.id.menu_signature_cancel:
					// Resetting the flag before mode.finish makes onDestroyActionMode return
					// RESULT_CANCELED.
					pendingChange = false;
					mode.finish();
					break;

				default:
					ret = false;
				}

				return ret;
			}

		});

	}

	@Override
	protected void onDestroy() {
		ActivityStackManager.INSTANCE.removeFromStack(this);
		super.onDestroy();
	}

	/**
	 * Scales the shared paint by 4.1 for rendering only, so width 2 draws at 8.2; every call must
	 * be paired with restorePaintProperties, or the next stored stroke width grows.
	 */
	private void transformPaintProperties() {
		lastPaintWidth = paint.getStrokeWidth();
		paint.setStrokeWidth(lastPaintWidth * 4.1f);
	}

	private void restorePaintProperties() {
		paint.setStrokeWidth(lastPaintWidth);
	}

	/**
	 * Finished strokes live in mBitmap; the stroke in progress lives in mPath plus the raw point
	 * lists that become its Stroke.
	 */
	private class SignatureSurface extends View {

		private Bitmap mBitmap;
		private Canvas mCanvas;

		private Path mPath;
		private List<Float> strokes_x, strokes_y;

		private Paint baselinePaint;
		private Path baseline;

		public SignatureSurface(Context c) {
			super(c);
			mPath = new Path();
			strokes_x = new ArrayList<Float>();
			strokes_y = new ArrayList<Float>();

			baselinePaint = new Paint();
			baselinePaint.setStyle(android.graphics.Paint.Style.STROKE);
			baselinePaint.setStrokeWidth(3);
			baselinePaint.setColor(Color.GRAY);
			baselinePaint.setAlpha(180);
			baselinePaint.setPathEffect(new DashPathEffect(new float[] {20,6},0));

			baseline = new Path();
		}

		/**
		 * Clears the bitmap and redraws every stroke with the current paint; before onSizeChanged
		 * mCanvas is null, so this only invalidates.
		 */
		public void refresh() {
			if (mCanvas != null) {
				mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

				if (paint != null) {

					transformPaintProperties();

					for (Stroke stroke : sign.getStrokes()) {
						stroke.draw(mCanvas, paint);
					}

					restorePaintProperties();

				}
			}
			invalidate();
		}

		/**
		 * Redraws first, then writes the bitmap to the signature directory under the bare id;
		 * returns true only if the write completes.
		 */
		public boolean save(String id) {

			refresh();

			boolean ret = false;

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(Global.TEMPS_DIR_SIGNATURE + id);
				mBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
				ret = true;
			} catch (Exception e) {
				ret = false;
			} finally {
				try { if (out != null) out.close(); } catch (IOException ex) {}
			}

			return ret;

		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The bitmap is recreated on each size change, so existing strokes are rendered again
			// into it.
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			if (sign != null && paint != null) {
				transformPaintProperties();
				for (Stroke stroke : sign.getStrokes()) {
					stroke.draw(mCanvas, paint);
				}
				restorePaintProperties();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Paints in this order: white, then a dashed baseline at 68% of the height from 8% to
			// 92% of the width (57.6 to 662.4 at y 489.6 for a 720 square), then the bitmap, then
			// the live path.
			canvas.drawColor(Color.WHITE);

			baseline.reset();
			baseline.moveTo(getWidth() * 0.08f, getHeight() * 0.68f);
			baseline.lineTo(getWidth() * 0.92f, getHeight() * 0.68f);
			canvas.drawPath(baseline, baselinePaint);

			if (paint != null) {

				canvas.drawBitmap(mBitmap, 0, 0, paint);

				// Stroke style keeps the live path drawn as an outline instead of a filled shape.
				paint.setStyle(Paint.Style.STROKE);
				
				transformPaintProperties();
				canvas.drawPath(mPath, paint);
				restorePaintProperties();

			}
		}

		/**
		 * A move point is dropped when it is under 4 pixels from the last kept point on both axes.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		private void touch_start(float x, float y) {
			pendingChange = true;
			mPath.moveTo(x, y);
			strokes_x.add(x);
			strokes_y.add(y);
		}

		/**
		 * Curves through the last kept point as the control point to the midpoint; from last
		 * (10,10) to new (20,10), the control is (10,10) and the end is (15,10).
		 */
		private void touch_move(float x, float y) {
			float dx = Math.abs(x - strokes_x.get(strokes_x.size() - 1));
			float dy = Math.abs(y - strokes_y.get(strokes_y.size() - 1));
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {

				mPath.quadTo(strokes_x.get(strokes_x.size() - 1), strokes_y.get(strokes_y.size() - 1), 
						(strokes_x.get(strokes_x.size() - 1) + x) / 2, (strokes_y.get(strokes_y.size() - 1) + y) / 2);

				strokes_x.add(x);
				strokes_y.add(y);
			}
		}

		/**
		 * Copies the kept points into arrays and builds a Stroke with the unscaled width, since it
		 * is read before the transform; the stroke is then drawn into the bitmap at the scaled
		 * width. A single tap yields a one-point stroke.
		 */
		private void touch_up() {
			int ptsCount = strokes_x.size();
			float[] x = new float[ptsCount];
			float[] y = new float[ptsCount];
			for (int i = 0; i < ptsCount; i++) {
				x[i] = strokes_x.get(i);
				y[i] = strokes_y.get(i);
			}

			Stroke stroke = new Stroke(x, y, paint.getStrokeWidth());

			sign.add(stroke);

			transformPaintProperties();
			stroke.draw(mCanvas, paint);
			restorePaintProperties();

			strokes_x.clear();
			strokes_y.clear();
			mPath.reset();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			// A cancelled gesture is discarded without adding a stroke, though touch_start has
			// already set pendingChange.
			case MotionEvent.ACTION_CANCEL:
				strokes_x.clear();
				strokes_y.clear();
				mPath.reset();
				invalidate();
				break;
			}
			// Consuming every event, including ACTION_DOWN, is what lets the MOVE and UP events
			// reach this view.
			return true;
		}
	}
}
