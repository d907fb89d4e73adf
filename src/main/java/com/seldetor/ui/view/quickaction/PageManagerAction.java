package com.seldetor.ui.view.quickaction;

import android.content.Context;

/**
 * New-page popup of the page manager, built with type NEW_PAGE_MANAGER: the seven page templates.
 * A tap on one reports its number, 1 to 7, through the page-blank listener.
 */
public class PageManagerAction extends QuickAction {

	/**
	 * Starts false and changes only through setShow, not when the popup opens or closes.
	 */
	private boolean isShow;

	public PageManagerAction(Context context, int type) {
		super(context, type);
		// The single item builds the popup's content; its buttons report the chosen
		// template.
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
