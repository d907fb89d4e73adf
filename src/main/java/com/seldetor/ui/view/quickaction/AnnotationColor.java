package com.seldetor.ui.view.quickaction;

import android.content.Context;

/**
 * Colour popup, built with type TYPE_COLOR_LINE: the colour picker with its fixed and recent
 * colours. The caller reads the choice through the set-colour and no-colour listeners.
 */
public class AnnotationColor extends QuickAction {

	/**
	 * Starts false and changes only through setShow, not when the popup opens or closes.
	 */
	private boolean isShow;

	public AnnotationColor(Context context, int type) {
		super(context, type);
		// The single item builds the popup's content; setCurrentColor and requestNonTransparent
		// need the picker it creates.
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
