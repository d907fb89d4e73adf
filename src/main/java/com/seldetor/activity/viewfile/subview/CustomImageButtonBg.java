/*
 * Tints an ImageButton's image for the Dark or Light theme in AppPreferences, and leaves the
 * background as the layout sets it. setImageResource recolors a decoded copy of the image. onDraw
 * paints the drawable captured at construction, centered, through a static filter set by the
 * constructor that ran last.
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

import com.seldetor.util.AppPreferences;

@SuppressLint("DrawAllocation")
public class CustomImageButtonBg extends ImageButton {
	private static Paint pFilter = new Paint();
	private Bitmap image;
	private Drawable drawable = this.getDrawable();

	public CustomImageButtonBg(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(AppPreferences.INSTANCE.getThemeView().equals("Dark")){
			// LightingColorFilter computes channel * multiplier / 255 + add, so a red of 200
			// becomes 201 here; the Light multiplier of 0 turns every color channel to 1.
			pFilter.setColorFilter(new LightingColorFilter(0xffffffff,1));
			pFilter.setAlpha(255);
		}else if(AppPreferences.INSTANCE.getThemeView().equals("Light")){
			pFilter.setColorFilter(new LightingColorFilter(0xff000000,1));
			pFilter.setAlpha(192);
		}
	}
	
	// Tints the resource image to match the current theme
	public void setImageResource(int resID) {
		// The decoded bitmap is copied as a mutable ARGB_8888 bitmap because a Canvas can only
		// draw into a mutable bitmap.
		this.image = BitmapFactory.decodeResource(this.getContext()
				.getResources(), resID).copy(Bitmap.Config.ARGB_8888, true);
		Canvas myCanvas = new Canvas(image);
		if(AppPreferences.INSTANCE.getThemeView().equals("Dark")){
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
			int bitmapHeight = (this.getMeasuredHeight() - this.image
					.getHeight()) / 2;
			int bitmapWidth = (this.getMeasuredWidth() - this.image.getWidth()) / 2;
			canvas.drawBitmap(this.image, bitmapWidth, bitmapHeight, pFilter);
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			// A BitmapDrawable's own bitmap is returned rather than a copy. Other drawables are
			// rendered at their intrinsic size, clamped to at least 1 because that size is -1 when
			// absent and createBitmap rejects zero.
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
