/*
 * Shows page thumbnails in a grid where tapping one selects it, sized the same way as the page
 * manager grid. At most one position, pageChoiced, is highlighted. It starts at 0 and changes
 * through setPosition or a tap, and each tap rebinds the grid so the previous highlight clears.
 * Thumbnails are loaded by the page number stored at each position of listThumb.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldetor.util.SystemUtils;
import com.seldetor.util.imagecache.PageThumbLoader;
import com.mbr.camellia.R;

import java.util.ArrayList;

public class SelectPageOutlineAdapter extends ArrayAdapter<Integer> {

	public static float childRatio = 0.9f;

	protected int childSize;

	protected int colCount;

	protected int padding;

	protected int dpi;

	private int dragged = -1;

	private ArrayList<Integer> listThumb;

	private PageThumbLoader imageLoader;
	private final Activity mContext;
	/**
	 * Selected row index; as an int field it is 0 until set, so the first page starts highlighted.
	 */
	private int pageChoiced;

	public void setPosition(int pos) {
		pageChoiced = pos;
	}

	public int getPageChoiced() {
		return pageChoiced;
	}

	/**
	 * Same sizing as the page manager grid. Example: a 1440 px screen at 480 dpi with a 360 px
	 * column gives 480 dp / 120 dp = 4 columns. Cells are 360 px, then 324 px, and padding is
	 * (1440 - 1296) / 5 = 28 px.
	 */
	public void initAttributes() {
		Point size = SystemUtils.getScreenSize(mContext);
		float screenWidth = size.x / (dpi / 160f);
		int childWidthInDp = Math.round(mContext.getResources()
				.getDimensionPixelSize(R.dimen.page_column_width)
				/ (dpi / 160f));

		colCount = (int) screenWidth / childWidthInDp;

		childSize = ((size.x) / colCount);

		childSize = Math.round(childSize * childRatio);
		padding = (size.x - childSize * colCount) / (colCount + 1);
	}

	public int getColCount() {
		return colCount;
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
	}

	public int getChildSize() {
		return childSize;
	}

	public void setChildSize(int childSize) {
		this.childSize = childSize;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setImgLoader(PageThumbLoader _imgLoader) {
		imageLoader = _imgLoader;
	}

	public PageThumbLoader getImgLoader() {
		return imageLoader;
	}

	public void setListThumb(ArrayList<Integer> _list) {
		listThumb = _list;
	}

	public ArrayList<Integer> getListThumb() {
		return listThumb;
	}

	public int getDragged() {
		return dragged;
	}

	public void updateView(int nPosition) {

	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ThumbArrayAdapter.ViewHolder viewHolder = null;
		if (view == null) {
			LayoutInflater inflator = mContext.getLayoutInflater();
			view = inflator.inflate(R.layout.page_item, null);
			viewHolder = new ThumbArrayAdapter.ViewHolder();
			viewHolder.pageThumb = (ImageView) view.findViewById(R.id.thumb);
			viewHolder.pageNumber = (TextView) view.findViewById(R.id.countPage);
			viewHolder.contentThumb = (LinearLayout) view
					.findViewById(R.id.content_thumb_page);
			viewHolder.pageSelected = (ImageButton) view
					.findViewById(R.id.selected);
			viewHolder.pageSelected.setVisibility(View.GONE);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ThumbArrayAdapter.ViewHolder) view.getTag();
		}

		if (listThumb == null || listThumb.isEmpty())
			return view;

		viewHolder.pageNumber.setText(String.valueOf(position + 1));
		// Unlike the page manager, the loader gets the page number from listThumb rather than a
		// model object.
		imageLoader.DisplayImage(listThumb.get(position).intValue(), viewHolder.pageThumb);
		if (pageChoiced == position) {
			view.setBackgroundColor(mContext.getResources().getColor(
					R.color.hoho_tobarleft));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		// A new listener is set on each bind so it captures the row's current position.
		// notifyDataSetChanged then redraws every visible row, so only the new choice stays
		// highlighted.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pageChoiced = position;
				notifyDataSetChanged();
			}
		});

		return view;
	}

	public SelectPageOutlineAdapter(Activity context,
			ArrayList<Integer> listThumb, PageThumbLoader imageLoader) {
		super(context, R.layout.page_item, listThumb);
		this.mContext = context;
		this.imageLoader = imageLoader;
		this.setListThumb(listThumb);
		DisplayMetrics metrics = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Density must be known before initAttributes converts pixel sizes to dp.
		dpi = metrics.densityDpi;
		initAttributes();
	}
}
