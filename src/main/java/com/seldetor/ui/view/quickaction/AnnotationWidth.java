package com.seldetor.ui.view.quickaction;

import android.content.Context;

/**
 * Line-width popup, built with type TYPE_WIDTH_LINE: a seek bar and four preset points, reported
 * through the seek-bar listener.
 */
public class AnnotationWidth extends QuickAction {

	/**
	 * Starts false and changes only through setShow, not when the popup opens or closes.
	 */
	private boolean isShow;

	public AnnotationWidth(Context context, int type) {
		super(context, type);
		// The single item builds the popup's content; initWidth and enableZeroSeekbar need the
		// seek bar it creates.
		addActionItem(new ActionItem(0, null));
		isShow = false;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

}
