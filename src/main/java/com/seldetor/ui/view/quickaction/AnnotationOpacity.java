package com.seldetor.ui.view.quickaction;

import android.content.Context;

/**
 * Opacity popup, built with type TYPE_OPACITY_LINE: a seek bar from 0 to 100 percent and four
 * preset points, reported through the seek-bar listener.
 */
public class AnnotationOpacity extends QuickAction {

	/**
	 * Starts false and changes only through setShow, not when the popup opens or closes.
	 */
	private boolean isShow;

	public AnnotationOpacity(Context context, int type) {
		super(context, type);
		// The single item builds the popup's content; initOpacity needs the seek bar it creates.
		addActionItem(new ActionItem(0, null));
		isShow = false;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	/**
	 * Takes an opacity on the annotations' scale of 0 to 255 and puts the seek bar at the matching
	 * percent, e.g. 255 gives 100 and 128 gives 50.
	 */
	public void initOpacity(float opacity) {
		initOpacity(Math.round(opacity * 100f / 255f));
	}

}
