package com.seldetor.ui.view.quickaction;

import android.content.Context;

/**
 * Font-size popup, built with type TYPE_FONT_SIZE: a seek bar and four preset sizes, reported
 * through the seek-bar listener.
 */
public class AnnotationFontSize extends QuickAction {

	/**
	 * Starts false and changes only through setShow, not when the popup opens or closes.
	 */
	private boolean isShow;

	public AnnotationFontSize(Context context, int type) {
		super(context, type);
		// The single item builds the popup's content; initFontSize needs the seek bar it creates.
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
