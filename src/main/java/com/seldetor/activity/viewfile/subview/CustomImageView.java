/*
 * Tints an ImageView for the Dark or Light theme in AppPreferences. Resource images are recolored
 * before display. onDraw also paints the drawable captured at construction, centered, through a
 * static filter that the most recently constructed view configures.
 */
package com.seldetor.activity.viewfile.subview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.seldetor.util.AppPreferences;

@SuppressLint("DrawAllocation")
public class CustomImageView extends ImageView {
	/**
	 * Shared by all instances, so the theme read by the latest constructor applies to every view
	 * of this class.
	 */
	private static Paint pFilter = new Paint();
	private Bitmap image;
	private Drawable drawable = this.getDrawable();

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(AppPreferences.INSTANCE.getThemeView().equals("Dark")){
			pFilter.setColorFilter(new LightingColorFilter(0xffffffff,1));
			pFilter.setAlpha(255);
		}else if(AppPreferences.INSTANCE.getThemeView().equals("Light")){
			pFilter.setColorFilter(new LightingColorFilter(0xff000000,1));
			// Light draws at alpha 192 of 255, about 75% opaque, while Dark draws fully opaque.
			pFilter.setAlpha(192);
		}
	}
	
	// Tints the resource image to match the current theme
	public void setImageResource(int resID) {
		this.image = BitmapFactory.decodeResource(this.getContext()
				.getResources(), resID).copy(Bitmap.Config.ARGB_8888, true);
		Canvas myCanvas = new Canvas(image);
		if(AppPreferences.INSTANCE.getThemeView().equals("Dark")){
		// 0xCC is alpha 204 of 255, so the tint covers about 80% and leaves some of the original
		// shading visible.
		myCanvas.drawColor(0xCCFFFFFF, PorterDuff.Mode.SRC_ATOP);
		}else{
			myCanvas.drawColor(0xCC000000, PorterDuff.Mode.SRC_ATOP);
		}
		this.setImageBitmap(image);
	}

	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
	}

	public void setImageDrawable(Drawable drawalbe) {
		super.setImageDrawable(drawalbe);
	}

	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The drawable is null when the layout gave no image, and then only the superclass drawing
		// happens.
		if (drawable != null) {
			this.image = drawableToBitmap(drawable);
			int bitmapHeight = (this.getMeasuredHeight() - this.image
					.getHeight()) / 2;
			int bitmapWidth = (this.getMeasuredWidth() - this.image.getWidth()) / 2;
			canvas.drawBitmap(this.image, bitmapWidth, bitmapHeight, pFilter);
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			int width = Math.max(drawable.getIntrinsicWidth(), 1);
			int height = Math.max(drawable.getIntrinsicHeight(), 1);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Explicit bounds are needed because a drawable draws only within its bounds, and new
			// bounds start empty.
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		}

		return bitmap;
	}
}
