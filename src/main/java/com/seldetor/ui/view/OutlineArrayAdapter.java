/*
 * Lists outline entries in one of two row layouts, chosen by a type of 1 or 2, and reports taps to
 * three optional listeners. Tapping a row asks to go to that entry, and tapping its sub-title
 * button asks to open its children. When a tree path is set, a synthetic first row asks to move up
 * a level. setListTree stores that path and inserts a null placeholder at index 0 of the shared
 * list, so getView treats position 0 as the Move Up row and real entries start at 1. In type 2
 * layouts, the position field marks one row that gets the bookmark icon.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldetor.activity.viewfile.subview.CustomImageButton;
import com.seldetor.core.engine.CAMOutlineItem;
import com.mbr.camellia.R;

import java.util.ArrayList;
import java.util.List;

public class OutlineArrayAdapter extends ArrayAdapter<CAMOutlineItem> {
	private final Activity context;
	private final List<CAMOutlineItem> listOutlineItem;
	private OnActionItemClickListener mItemClickListener;
	private onActionGotoListener mActionGoto;
	private onActionMoveUpOutline mActionMoveUp;
	/**
	 * A value of 1 picks the toolbar row layout and any other value picks the dialog layout; only
	 * 2 also uses the bookmark icon.
	 */
	private int typeOutline = 1;
	/**
	 * Row marked with the bookmark icon in type 2 layouts; -1 marks none.
	 */
	private int position = -1;
	/**
	 * Path of the current outline level; a non-empty path means the list starts with the Move Up
	 * placeholder.
	 */
	private ArrayList<Integer> listTreeOutline;

	public interface onActionGotoListener {
		void onActionGoto(CAMOutlineItem outlineItem, int nPos);
	}

	public interface onActionMoveUpOutline {
		void onClickMoveUp(ArrayList<Integer> listPosition);
	}

	static class ViewHolder {
		protected TextView titleOutline;
		protected ImageButton subTitleOutline;
		protected ImageButton moveUpOutline;
		protected ImageView imgAddBookmark;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public OutlineArrayAdapter(Activity context,
			List<CAMOutlineItem> listOutlineItem, int typeDialog) {
		super(context, typeDialog == 1 ? R.layout.outline_item_toolbar
				: R.layout.outline_item_dialog, listOutlineItem);

		this.context = context;
		this.listOutlineItem = listOutlineItem;
		listTreeOutline = new ArrayList<Integer>();
		this.typeOutline = typeDialog;
	}

	/**
	 * Replaces the entries in place; it adds no Move Up placeholder and sends no change
	 * notification.
	 */
	public void addItem(List<CAMOutlineItem> listItems) {
		listOutlineItem.clear();
		listOutlineItem.addAll(listItems);
	}

	public void setListTree(ArrayList<Integer> listTree) {
		listTreeOutline = listTree;
		// With an empty path the list is left as is. Otherwise a copy with null in front replaces
		// it, so entries A, B become null, A, B. Calling this twice on the same list adds a second
		// null.
		if (listTree.size() > 0) {
			ArrayList<CAMOutlineItem> listCheck = new ArrayList<CAMOutlineItem>(
					listOutlineItem.size() + 1);
			listCheck.add(0, null);
			for (CAMOutlineItem item : listOutlineItem) {
				listCheck.add(item);
			}
			listOutlineItem.clear();
			listOutlineItem.addAll(listCheck);
			listCheck.clear();
		}
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (view == null) {
			LayoutInflater inflator = context.getLayoutInflater();
			view = inflator
					.inflate(typeOutline == 1 ? R.layout.outline_item_toolbar
							: R.layout.outline_item_dialog, null);
			viewHolder = new ViewHolder();

			viewHolder.titleOutline = (TextView) view
					.findViewById(R.id.titleOutline);
			viewHolder.subTitleOutline = typeOutline == 1 ? (CustomImageButton) view
					.findViewById(R.id.subTitleOutline) : (CustomImageButton) view
					.findViewById(R.id.subTitleOutline);
			viewHolder.moveUpOutline = typeOutline == 1 ? (CustomImageButton) view
					.findViewById(R.id.moveUpOutline) : (CustomImageButton) view
					.findViewById(R.id.moveUpOutline);
			if (typeOutline == 2) {
				viewHolder.imgAddBookmark = (ImageView) view
						.findViewById(R.id.id_add_bookmark);
				viewHolder.imgAddBookmark.setVisibility(View.GONE);
			}
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Reset on every bind because a recycled row may still show the icon from an earlier
		// position.
		if (typeOutline == 2) {
			viewHolder.imgAddBookmark.setVisibility(View.GONE);
		}
		if (listTreeOutline.size() > 0) { // truong hop child
			// Row 0 holds the null placeholder, so it gets fixed text and its own click handler
			// instead of going through setOnClick.
			if (position == 0) {
				// first row of a child level is the "Move Up" row
				viewHolder.moveUpOutline.setVisibility(View.VISIBLE);
				viewHolder.moveUpOutline.setClickable(false);
				viewHolder.moveUpOutline.setEnabled(false);
				viewHolder.titleOutline.setVisibility(View.VISIBLE);
				viewHolder.subTitleOutline.setVisibility(View.INVISIBLE);
				viewHolder.titleOutline.setText("Move Up");

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mActionMoveUp != null)
							mActionMoveUp.onClickMoveUp(listTreeOutline);
					}
				});
			} else {
				viewHolder.moveUpOutline.setVisibility(View.GONE);
				viewHolder.titleOutline.setVisibility(View.VISIBLE);
				if (listOutlineItem != null && listOutlineItem.get(position) != null)
					viewHolder.titleOutline.setText(listOutlineItem
							.get(position).getTitle());

				setOnClick(view, viewHolder, position);
			}
		} else {
			viewHolder.moveUpOutline.setVisibility(View.GONE);
			viewHolder.titleOutline.setVisibility(View.VISIBLE);
			if (listOutlineItem != null && listOutlineItem.get(position) != null)
				viewHolder.titleOutline.setText(listOutlineItem.get(position)
						.getTitle());
			
			setOnClick(view, viewHolder, position);
			
		}

		// In child levels row 0 is the placeholder, so the mark needs a position above 0; at the
		// top level 0 is allowed. The getView parameter shadows the field, so this.position is the
		// marked row.
		if (typeOutline == 2
				&& (listTreeOutline.size() > 0 ? this.position > 0
						: this.position >= 0)) {
			if (this.position == position)
				viewHolder.imgAddBookmark.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Shows the sub-title button only for entries that have children, then wires both click
	 * handlers. The position is captured as final, so each handler reports the row it was bound
	 * for.
	 */
	private void setOnClick(View view, ViewHolder viewHolder,
			final int position) {
		if (!listOutlineItem.get(position).getKids().isEmpty()) {
			viewHolder.subTitleOutline.setVisibility(View.VISIBLE);
			viewHolder.subTitleOutline.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mItemClickListener != null)
						mItemClickListener.onItemClick(
								listOutlineItem.get(position).getKids(),
								position);
				}
			});
		} else
			viewHolder.subTitleOutline.setVisibility(View.INVISIBLE);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActionGoto != null)
					mActionGoto.onActionGoto(listOutlineItem.get(position),
							position);
			}
		});
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnActionGotoListener(onActionGotoListener listener) {
		mActionGoto = listener;
	}

	public void setActionMoveUpListener(onActionMoveUpOutline listener) {
		mActionMoveUp = listener;
	}

	public interface OnActionItemClickListener {
		void onItemClick(ArrayList<CAMOutlineItem> listItems, int position);
	}
}
