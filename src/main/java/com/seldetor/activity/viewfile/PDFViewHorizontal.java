package com.seldetor.activity.viewfile;

import android.content.Context;

import com.seldetor.activity.ViewPageActivity;

/**
 * The "Horizontal" page turning: pages side by side, turned one at a time by a swipe or a fling
 * at the edge of the page. This is the layout and the paging of ReaderView itself.
 */
public class PDFViewHorizontal extends ReaderView {

	public PDFViewHorizontal(Context context, ViewPageActivity viewPage) {
		super(context, viewPage);
	}
}
