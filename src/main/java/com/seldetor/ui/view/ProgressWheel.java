package com.seldetor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Circular progress view with a text in its centre. It either shows a share of the circle
 * (setProgressInPercent) or turns a fixed arc round and round (spin) until stopSpinning. Every
 * setter only asks for a redraw, so they may be called from any thread.
 */
public class ProgressWheel extends View {

	private static final int SPIN_ARC = 90;
	private static final int SPIN_STEP = 8;
	private static final int SPIN_DELAY_MS = 16;

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	/**
	 * Degrees: the filled share of the circle.
	 */
	private volatile int progress = 0;
	/**
	 * Degrees: the start of the turning arc while spinning. Only used while drawing.
	 */
	private int spinStart = 0;
	private volatile boolean spinning = false;
	private volatile String text = "";

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(barWidth);
		rimPaint.setColor(0x55888888);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		barPaint.setStrokeCap(Paint.Cap.ROUND);
		barPaint.setColor(0xFF33B5E5);
		textPaint.setColor(0xFF33B5E5);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		postInvalidate();
	}

	/**
	 * Shows percent of the circle, 0 to 100, and ends any spinning.
	 */
	public void setProgressInPercent(int percent) {
		spinning = false;
		progress = Math.max(0, Math.min(100, percent)) * 360 / 100;
		postInvalidate();
	}

	public void spin() {
		spinning = true;
		postInvalidate();
	}

	public void stopSpinning() {
		spinning = false;
		progress = 0;
		postInvalidate();
	}

	/**
	 * Empties the circle and the text.
	 */
	public void resetCount() {
		progress = 0;
		text = "";
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = rimPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		if (spinning) {
			canvas.drawArc(bounds, spinStart - 90, SPIN_ARC, false, barPaint);
			spinStart = (spinStart + SPIN_STEP) % 360;
			postInvalidateDelayed(SPIN_DELAY_MS);
		} else if (progress > 0) {
			canvas.drawArc(bounds, -90, progress, false, barPaint);
		}

		float textY = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, bounds.centerX(), textY, textPaint);
	}
}
