/*
 * Supplies a PageView for each page of the Document singleton to a ReaderView parent. The page
 * count is read once, at construction. Each getView call builds a new view sized to the parent and
 * sets it to that page's size.
 */
package com.seldetor.activity.viewfile;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.seldetor.model.Document;

public class PDFPageAdapter extends BaseAdapter {
	private final Context mContext;
	private int pageCount = 0;
	public PDFPageAdapter(Context c) {
		mContext = c;		
		pageCount = Document.getInstance().getPageCount();
	}

	public int getCount() {
		return pageCount;
	}

	public Object getItem(int position) { return null; }

	public long getItemId(int position) { return 0; }

	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		Point pointSize = new Point(parent.getWidth(), parent.getHeight());
		// convertView is ignored, so each call allocates a fresh PageView, and the parent must be
		// a ReaderView for the cast to hold.
		PageView pageView = new PageView(mContext, pointSize, (ReaderView)parent);
		PointF size = Document.getInstance().getPageSize(position);
		pageView.setPage(position, size);		
		return pageView;
	}

}
