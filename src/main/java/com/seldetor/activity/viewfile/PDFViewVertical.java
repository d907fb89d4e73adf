package com.seldetor.activity.viewfile;

import android.content.Context;

import com.seldetor.activity.ViewPageActivity;

/**
 * The "Vertical" page turning: pages in a vertical strip, the previous one above and the next one
 * below, turned one at a time. A page stays within its bounds when the finger lifts, and a fling
 * at its top or bottom edge slides the neighbour in. ReaderView lays the pages out and turns them
 * along the axis that isVertical gives.
 */
public class PDFViewVertical extends ReaderView {

	public PDFViewVertical(Context context, ViewPageActivity viewPage) {
		super(context, viewPage);
	}

	@Override
	protected boolean isVertical() {
		return true;
	}
}
