/*
 * Wraps the top-level list of outline entries, giving access to the children of one entry and an
 * array copy of the top level.
 */
package com.seldetor.core.engine;

import java.util.ArrayList;

public class CAMOutline {
	private ArrayList<CAMOutlineItem> items;

	public CAMOutline() {
		items = new ArrayList<CAMOutlineItem>();
	}

	public CAMOutline(ArrayList<CAMOutlineItem> ol) {
		items = ol;
	}

	public ArrayList<CAMOutlineItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<CAMOutlineItem> items) {
		this.items = items;
	}

	/**
	 * Throws IndexOutOfBoundsException when groupPosition is outside 0..size-1.
	 */
	public ArrayList<CAMOutlineItem> getKidItems(int groupPosition) {
		return items.get(groupPosition).getKids();
	}

	public CAMOutlineItem[] getKidsArray() {
		CAMOutlineItem[] kids = new CAMOutlineItem[items.size()];
		for (int i = 0; i < items.size(); i++) {
			kids[i] = items.get(i);
		}
		return kids;
	}

}
