/*
 * Adapts a list of Signature items to a grid, loading each cell's image from a local file named by
 * the signature's id under Global.TEMPS_DIR_SIGNATURE. Selection is held as a set of list
 * positions shared by getView and the MultiSelectable methods, and getView shows a cell's overlay
 * when its position is in that set. Most selection changes redraw only while multiMode is on, and
 * exitMultiMode clears the set before redrawing so every overlay disappears.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.seldetor.activity.viewfile.subview.ScaleImageView;
import com.seldetor.config.Global;
import com.seldetor.model.Signature;
import com.mbr.camellia.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SignatureGridAdapter extends
		ArrayAdapter<Signature> implements MultiSelectable<Signature> {
	private List<Signature> signs;
	private Activity context;
	/**
	 * Positions, not Signature objects, of the checked cells; as a set, adding a position twice
	 * keeps one entry.
	 */
	private HashSet<Integer> checkeds;
	private boolean multiMode;

	public SignatureGridAdapter(Activity context, List<Signature> values) {
		super(context, 0, values);
		this.context = context;
		this.signs = values;
		this.checkeds = new HashSet<Integer>();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// reuse views
		ViewHolder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.row_staggered_demo, parent, false);
			// configure view holder
			viewHolder = new ViewHolder();
			viewHolder.img = (ScaleImageView) rowView.findViewById(R.id.stamp_item_1);
			viewHolder.overlay = rowView.findViewById(R.id.stamp_overlay);
			// The holder is stored on the row so a recycled convertView skips the findViewById
			// lookups.
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		viewHolder.img.setBackgroundColor(Color.WHITE);
		
		ImageLoader.getInstance().displayImage("file://" + Global.TEMPS_DIR_SIGNATURE + signs.get(position).getId(), viewHolder.img);
		
		// Visibility is set on every bind, so a recycled row never keeps the overlay of the
		// position it showed before.
		viewHolder.overlay.setVisibility(checkeds.contains(position) ? View.VISIBLE : View.GONE);

		return rowView;
	}

	@Override
	public void enterMultiMode() {
		multiMode = true;
		notifyDataSetChanged();
	}

	@Override
	public void exitMultiMode() {
		checkeds.clear();
		multiMode = false;
		notifyDataSetChanged();
	}

	@Override
	public void setChecked(int pos, boolean checked) {
		if (checked)
			checkeds.add(pos);
		else
			checkeds.remove(pos);
		// Outside multiMode the set changes without a redraw, while toggleChecked always redraws.
		if (multiMode)
			notifyDataSetChanged();
	}

	@Override
	public boolean isChecked(int pos) {
		return checkeds.contains(pos);
	}

	@Override
	public void toggleChecked(int pos) {
		if (checkeds.contains(pos))
			checkeds.remove(pos);
		else
			checkeds.add(pos);

		notifyDataSetChanged();

	}

	@Override
	public List<Signature> getCheckedItems() {
		List<Signature> checkedList = new ArrayList<Signature>();
		// Walks the list in index order, so the result follows list order (checking 3 then 1 gives
		// items 1, 3).
		for (int i = 0; i < signs.size(); i++) {
			if (isChecked(i))
				checkedList.add(signs.get(i));
		}
		return checkedList;
	}

	@Override
	public int getCheckedItemCount() {
		return checkeds.size();
	}

	@Override
	public void selectAll() {
		for (int i = 0; i < signs.size(); i++) {
			checkeds.add(i);
		}
		if (multiMode)
			notifyDataSetChanged();
	}

	@Override
	public void selectNone() {
		checkeds.clear();
		if (multiMode)
			notifyDataSetChanged();
	}

	@Override
	public boolean isMultiMode() {
		return multiMode;
	}

	// static to save the reference to the outer class and to avoid access to
	// any members of the containing class
	static class ViewHolder {
		ScaleImageView img;
		View overlay;
	}
}
