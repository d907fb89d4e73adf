/*
 * Binds page thumbnails into a grid for page management, with grid metrics worked out from screen
 * width and density when the adapter is built. Each row index reads the same position in listThumb
 * and in pageManagement, so both lists must be set and aligned before the grid draws.
 * pageManagement supplies the image and the checked highlight, while listThumb only decides the
 * paste case. The row at the parent DragDropGridView's dragged target is hidden, so setParent must
 * also be called first.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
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

import com.seldetor.activity.viewfile.subview.DragDropGridView;
import com.seldetor.model.PageManagement;
import com.seldetor.util.GraphicUtils;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.imagecache.PageThumbLoader;
import com.mbr.camellia.R;

import java.util.ArrayList;

public class PageManagerAdapter extends ArrayAdapter<Integer> {

	public static float childRatio = 0.9f;

	protected int childSize;

	protected int colCount;

	protected int padding;

	protected int dpi;

	private int dragged = -1;

	private boolean usingPaste = false;

	private ArrayList<Integer> listThumb;

	private PageThumbLoader imageLoader;
	private final Activity mContext;

	private ArrayList<PageManagement> pageManagement;

	public ArrayList<PageManagement> getPageManagement() {
		return pageManagement;
	}

	public void setPageManagement(ArrayList<PageManagement> pageManagement) {
		this.pageManagement = pageManagement;
	}

	public boolean isUsingPaste() {
		return usingPaste;
	}

	public void setUsingPaste(boolean usingPaste) {
		this.usingPaste = usingPaste;
	}

	/**
	 * Fits as many fixed-width columns as the screen allows, shrinks each cell to 90 percent, then
	 * spreads the leftover width as equal gaps. Example: a 1080 px screen at 320 dpi with a 240 px
	 * column gives 540 dp / 120 dp = 4 columns. Cells are 270 px, then 243 px, and padding is
	 * (1080 - 972) / 5 = 21 px.
	 */
	public void initAttributes() {
		Point size = SystemUtils.getScreenSize(mContext);
		float screenWidth = size.x / (dpi / 160f);
		int childWidthInDp = Math.round(mContext.getResources()
				.getDimensionPixelSize(R.dimen.page_column_width)
				/ (dpi / 160f));

		// The cast binds to screenWidth, so this is integer division of whole dp.
		colCount = (int) screenWidth / childWidthInDp;

		childSize = ((size.x) / colCount);

		childSize = Math.round(childSize * childRatio);
		padding = (size.x - childSize * colCount) / (colCount + 1);
	}

	private DragDropGridView mParent;

	public DragDropGridView getParent() {
		return mParent;
	}

	public void setParent(DragDropGridView parent) {
		this.mParent = parent;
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

		// With no thumbnails the view is returned without any binding.
		if (listThumb == null || listThumb.isEmpty())
			return view;
		/**
		 * Truong hop la paste
		 */
		if (listThumb.get(position) == -50000 && usingPaste) {
			// An entry of -50000 with paste mode on shows a bitmap from GraphicUtils instead of a
			// page image, with no number and no highlight. With paste mode off, the same entry is
			// bound as a normal page.
			Bitmap bitmap = GraphicUtils.getBitmapFromView(mContext);
			viewHolder.pageThumb.setImageBitmap(bitmap);
			viewHolder.pageNumber.setText("");
			view.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// Page numbers are shown 1-based.
			viewHolder.pageNumber.setText(String.valueOf(position + 1));
			imageLoader.DisplayImage(pageManagement.get(position),
					viewHolder.pageThumb);
			if (pageManagement.get(position).isChecked) {
				view.setBackgroundColor(mContext.getResources().getColor(
						R.color.hoho_tobarleft));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		// INVISIBLE rather than GONE keeps the dragged target's cell occupied, so the grid layout
		// does not shift.
		if (position != mParent.getDraggedTarget()) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	public PageManagerAdapter(Activity context, ArrayList<Integer> listThumb,
			PageThumbLoader imageLoader) {
		super(context, R.layout.page_item, listThumb);
		this.mContext = context;
		this.imageLoader = imageLoader;
		this.setListThumb(listThumb);
		DisplayMetrics metrics = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Read before initAttributes, which divides by dpi / 160.
		dpi = metrics.densityDpi;
		initAttributes();
	}
}
