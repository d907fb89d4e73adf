/*
 * Builds a two-item QuickAction for selecting all or none, with ids 11 and 12, which differ from
 * the 0-based ids used by the other popups.
 */
package com.seldetor.ui.view.quickaction;

import android.content.Context;

import com.mbr.camellia.R;

public class PopupMenuSelect extends QuickAction {

	public static final int SELECT_ALL = 11;
	public static final int DESELECT = 12;
	
	/**
	 * Visibility flag, false until a caller sets it through setShow.
	 */
	private boolean isShow;
	public PopupMenuSelect(Context context, int typeColor) {
		super(context, typeColor);
		addActionItem(new ActionItem(SELECT_ALL, context.getResources().getString(R.string.menu_select_all)));
		addActionItem(new ActionItem(DESELECT, context.getResources().getString(R.string.menu_select_none)));
		isShow = false;
	}
	
	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}
	
	

}
