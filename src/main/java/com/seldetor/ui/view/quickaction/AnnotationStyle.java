/*
 * Builds a QuickAction listing line styles (solid, three dash patterns, cloud) whose item ids are
 * the constants 0 to 4, passing the colour type straight to the QuickAction constructor.
 */
package com.seldetor.ui.view.quickaction;

import android.content.Context;

import com.mbr.camellia.R;

public class AnnotationStyle extends QuickAction {

	public static final int SOLID = 0;
	public static final int DASH_LINE_1 = 1;
	public static final int DASH_LINE_2 = 2;
	public static final int DASH_LINE_3 = 3;
	public static final int CLOUD = 4;
	/**
	 * A visibility flag that starts false and is kept up to date only by callers through setShow.
	 */
	private boolean isShow;
	
	public AnnotationStyle(Context context, int typeColor) {
		super(context, typeColor);
		addActionItem(new ActionItem(SOLID, context.getResources().getString(R.string.line_annot_solid)));
		addActionItem(new ActionItem(DASH_LINE_1, context.getResources().getString(R.string.line_annot_dash_style_1)));
		addActionItem(new ActionItem(DASH_LINE_2, context.getResources().getString(R.string.line_annot_dash_style_2)));
		addActionItem(new ActionItem(DASH_LINE_3, context.getResources().getString(R.string.line_annot_dash_style_3)));
		addActionItem(new ActionItem(CLOUD, context.getResources().getString(R.string.line_annot_dash_style_cloud)));
		isShow = false;
	}
	
	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

}
