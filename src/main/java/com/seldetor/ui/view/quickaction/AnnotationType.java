/*
 * Builds a QuickAction for choosing line end markers: none, an open arrow at the end, a closed
 * arrow at the end, or open arrows at both ends, with ids 0 to 3.
 */
package com.seldetor.ui.view.quickaction;

import android.content.Context;

import com.mbr.camellia.R;

public class AnnotationType extends QuickAction {

	public static final int NONE = 0;
	public static final int OPENARROW_END = 1;
	public static final int CLOSEARROW_END = 2;
	public static final int OPENARROW_BOTH = 3;
	/**
	 * Visibility flag, false until a caller sets it through setShow.
	 */
	private boolean isShow;
	
	public AnnotationType(Context context,int typeColor) {
		super(context, typeColor);
		addActionItem(new ActionItem(NONE, context.getResources().getString(R.string.line_type_none)));
		addActionItem(new ActionItem(OPENARROW_END, context.getResources().getString(R.string.line_type_open_arrow_end)));
		addActionItem(new ActionItem(CLOSEARROW_END, context.getResources().getString(R.string.line_type_close_arrow_end)));
		addActionItem(new ActionItem(OPENARROW_BOTH, context.getResources().getString(R.string.line_type_open_arrow_both)));
		isShow = false;
	}
	
	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

}
