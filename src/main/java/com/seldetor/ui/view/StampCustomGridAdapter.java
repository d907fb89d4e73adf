/*
 * Fills a grid with the custom stamp images. getView inflates a row only when none is given to
 * reuse, keeps its image view in a ViewHolder set as the row's tag, and on every call loads the
 * path's image into it through the shared ImageLoader.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.seldetor.activity.viewfile.subview.ScaleImageView;
import com.mbr.camellia.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The custom stamps: one picture per image file path. The adapter works on the caller's list, so
 * changes to that list show after notifyDataSetChanged.
 */
public class StampCustomGridAdapter extends ArrayAdapter<String> {
	private Activity context;

	public StampCustomGridAdapter(Activity context, List<String> paths) {
		super(context, 0, paths);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.row_staggered_demo, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.img = (ScaleImageView) rowView.findViewById(R.id.stamp_item_1);
			// The overlay is hidden only when a row is first inflated; reused rows keep it hidden
			// because nothing here shows it again.
			rowView.findViewById(R.id.stamp_overlay).setVisibility(View.GONE);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		viewHolder.img.setBackgroundColor(Color.WHITE);
		ImageLoader.getInstance().displayImage("file://" + getItem(position), viewHolder.img);

		return rowView;
	}

	static class ViewHolder {
		ScaleImageView img;
	}
}
