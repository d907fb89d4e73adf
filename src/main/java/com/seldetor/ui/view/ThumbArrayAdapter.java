/*
 * Shows page thumbnails in a list where each Integer entry is either a non-negative page index,
 * drawn through the PageThumbLoader, or a negative code that picks a bundled paper-template
 * drawable. Each row shows a one-based position label, a selection marker whose visibility follows
 * one adapter-wide flag, and a selected state only on the row whose position equals the index
 * given to updateView. Row clicks go by position to the go-page listener. The setters and
 * updateView only store state, so rows already on screen change only when getView runs for them
 * again.
 */
package com.seldetor.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldetor.util.imagecache.PageThumbLoader;
import com.mbr.camellia.R;

import java.util.ArrayList;

public class ThumbArrayAdapter extends ArrayAdapter<Integer> {

	private final Activity context;
	private ArrayList<Integer> listThumb;
	private PageThumbLoader imageLoader;
	private int dragged = -1;
	private onActionGoPageListener mActionGoPage;
	/**
	 * One flag for all rows, not per position: when true every row shows its marker.
	 */
	private boolean isSelected;
	/**
	 * -1 matches no row, since positions start at 0, so no row is highlighted until updateView is
	 * called.
	 */
	private int pageIndex = -1;
	
	public interface onActionGoPageListener{
		
		void onItemClick(int position);
	}

	public ThumbArrayAdapter(Activity context, ArrayList<Integer> listThumbs, PageThumbLoader imageLoader) {
		super(context, R.layout.thumb_item_toolbar, listThumbs);
		this.context = context;
		this.imageLoader = imageLoader;
		setListThumb(listThumbs);
	}

	public void setImgLoader(PageThumbLoader _imgLoader) {
		imageLoader = _imgLoader;
	}

	public PageThumbLoader getImgLoader() {
		return imageLoader;
	}

	/**
	 * getView reads entries from this list, while ArrayAdapter counts rows from the list passed to
	 * its constructor.
	 */
	public void setListThumb(ArrayList<Integer> _list) {
		listThumb = _list;
	}

	public ArrayList<Integer> getListThumb() {
		return listThumb;
	}

	public int getDragged() {
		return dragged;
	}

	public void setPageSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public boolean isPageSelected(){
		return isSelected;
	}

	@SuppressLint("ResourceAsColor") 
	public View getView(final int position, View rowView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			// With a null parent, the root layout parameters from the XML are not applied to the
			// row.
			rowView = inflater.inflate(R.layout.thumb_item_toolbar, null);
			viewHolder = new ViewHolder();
			viewHolder.contentThumb = (LinearLayout) rowView.findViewById(R.id.contentThumb);
			viewHolder.pageSelected = (ImageButton) rowView.findViewById(R.id.selected);
			viewHolder.pageThumb = (ImageView) rowView.findViewById(R.id.thumb);
			viewHolder.pageNumber = (TextView) rowView.findViewById(R.id.countPage);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		// Label comes from the row position, not the entry, so position 0 shows "1" whatever page
		// index it holds.
		viewHolder.pageNumber.setText(String.valueOf(position + 1));

		// Non-negative values are page indexes; negative values select a paper template
		if (listThumb.get(position) >= 0) {
			// The entry value itself is the page index, so an entry of 4 loads the thumbnail for
			// index 4.
			imageLoader.DisplayImage(listThumb.get(position), viewHolder.pageThumb);
		} else {
			// Each negative code maps to one template, e.g. -2 gives landscape ruled paper; a
			// negative code outside -1 to -7 sets no image, so a recycled row keeps the image it
			// showed before.
			if (listThumb.get(position) == -7) {
				viewHolder.pageThumb.setImageResource(R.drawable.blank_page);
			} else if (listThumb.get(position) == -2) {
				viewHolder.pageThumb.setImageResource(R.drawable.ruled_paper_landscape_w);
			} else if (listThumb.get(position) == -1) {
				viewHolder.pageThumb.setImageResource(R.drawable.ruled_paper_w);
			} else if (listThumb.get(position) == -5) {
				viewHolder.pageThumb.setImageResource(R.drawable.squared_paper_w);
			} else if (listThumb.get(position) == -6) {
				viewHolder.pageThumb.setImageResource(R.drawable.squared_paper_landscape_w);
			} else if (listThumb.get(position) == -3) {
				viewHolder.pageThumb.setImageResource(R.drawable.musical_paper_w);
			} else if (listThumb.get(position) == -4) {
				viewHolder.pageThumb.setImageResource(R.drawable.musical_paper_landscape_w);
			}
		}

		viewHolder.pageSelected.setVisibility(isPageSelected() == true ? View.VISIBLE : View.INVISIBLE);
		// Rebound on every call so the captured position follows the item shown in a recycled row.
		rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				if (mActionGoPage != null)
					mActionGoPage.onItemClick(position);
				
			}
		});
		
		// After updateView(3) only position 3 is selected; every other row is set back to false so
		// a recycled row does not keep an old highlight.
		viewHolder.contentThumb.setSelected(position == pageIndex ? true : false);
		return rowView;
	}
	
	public void setActionGoPageListener(onActionGoPageListener goPageListener){
		this.mActionGoPage = goPageListener;
	}
	
	/**
	 * Only stores the index; callers must cause a redraw for the highlight to move.
	 */
	public void updateView(int index){
		this.pageIndex = index;
	}

	public int getPageIndex(){
		return this.pageIndex;
	}
	
	static class ViewHolder {
		protected LinearLayout contentThumb;
		protected ImageButton pageSelected;
		protected ImageView pageThumb;
		protected TextView pageNumber;
	}

}
