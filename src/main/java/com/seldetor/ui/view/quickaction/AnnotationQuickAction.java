/*
 * Builds a QuickAction popup of text-markup actions, each item tagged with one of the ID constants
 * so the click handler can tell which was chosen.
 */
package com.seldetor.ui.view.quickaction;

import android.content.Context;

import com.mbr.camellia.R;

public class AnnotationQuickAction extends QuickAction {

	public static final int ID_COPY = 1;
	public static final int ID_DEFINE = 2;
	public static final int ID_HIGHLIGHT = 3;
	public static final int ID_STRIKE_OUT = 4;
	public static final int ID_UNDERLINE = 5;
	public static final int ID_SQUIGGLY = 6;
	public static final int ID_CREATE_LINK = 7;
	public static final int ID_BOOKMARK = 8;
	
	/**
	 * Starts false and changes only through setShow; nothing in this class sets it when the popup
	 * opens or closes.
	 */
	private boolean isShow;
	
	public AnnotationQuickAction(Context context) {
		super(context);
		// Items appear in the order copy, highlight, strike out, underline, squiggly, with labels
		// read from the given context's string resources.
		addActionItem(new ActionItem(ID_COPY, context.getResources().getString(R.string.action_copy)));
		addActionItem(new ActionItem(ID_HIGHLIGHT, context.getResources().getString(R.string.action_highlight)));
		addActionItem(new ActionItem(ID_STRIKE_OUT, context.getResources().getString(R.string.action_strike_out)));
		addActionItem(new ActionItem(ID_UNDERLINE, context.getResources().getString(R.string.action_underline)));
		addActionItem(new ActionItem(ID_SQUIGGLY, context.getResources().getString(R.string.action_squiggly)));
		isShow = false;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}
	
}
