/*
 * Shows an ImageButton's image tinted for the Dark or Light theme stored in AppPreferences. Images
 * set by resource ID are decoded, recolored and passed to the superclass. onDraw also paints the
 * drawable captured at construction, centered, through a lighting filter that all instances share.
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
import android.widget.ImageButton;

import com.seldetor.activity.R;
import com.seldetor.util.AppPreferences;

@SuppressLint("DrawAllocation")
public class CustomImageButton extends ImageButton {
	/**
	 * Static and shared by every instance, so each constructor overwrites it; a theme other than
	 * Dark or Light leaves it unchanged.
	 */
	private static Paint pFilter = new Paint();
	private Bitmap image;
	/**
	 * Read once, after the superclass constructor has applied the XML attributes; later setImage
	 * calls don't update it.
	 */
	private Drawable drawable = this.getDrawable();

	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundResource(R.drawable.abs__tab_indicator_ab_holo);
		if(AppPreferences.INSTANCE.getThemeView().equals("Dark")){
			pFilter.setColorFilter(new LightingColorFilter(0xffffffff,1));
			pFilter.setAlpha(255);
		}else if(AppPreferences.INSTANCE.getThemeView().equals("Light")){
			pFilter.setColorFilter(new LightingColorFilter(0xff000000,1));
			pFilter.setAlpha(192);
		}
	}
	
	// Tints the resource image to match the current theme
	public void setImageResource(int resID) {
		this.image = BitmapFactory.decodeResource(this.getContext()
				.getResources(), resID).copy(Bitmap.Config.ARGB_8888, true);
		Canvas myCanvas = new Canvas(image);
		if(AppPreferences.INSTANCE.getThemeView().equals("Dark")){
		// SRC_ATOP paints only over existing pixels, so transparent areas stay transparent; any
		// theme other than Dark takes the black branch.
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
		if (drawable != null) {
			this.image = drawableToBitmap(drawable);
			// Centers the image: a 48-pixel-high button and a 32-pixel bitmap give (48 - 32) / 2 =
			// 8; a bitmap larger than the button gives a negative offset.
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
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		}

		return bitmap;
	}
}
