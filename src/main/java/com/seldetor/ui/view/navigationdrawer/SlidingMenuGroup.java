/*
 * Holds one drawer section: a title, an icon resource id and the list of items the adapter shows
 * beneath it.
 */
package com.seldetor.ui.view.navigationdrawer;

import java.util.ArrayList;

public class SlidingMenuGroup {
	private String name = "";
	/**
	 * -1 means no icon; the adapter shows a group icon only when the id is above zero.
	 */
	private int iconId = -1;
	private ArrayList<SlidingMenuItem> listSlidingMenuItem = new ArrayList<SlidingMenuItem>();

	public SlidingMenuGroup() {
	}

	public SlidingMenuGroup(String groupName,
			ArrayList<SlidingMenuItem> listSlidingMenuItem, int iconId) {
		this.name = groupName;
		// The list is kept by reference, so items the caller adds later appear once the adapter
		// redraws.
		this.listSlidingMenuItem = listSlidingMenuItem;
		this.iconId = iconId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<SlidingMenuItem> getListSlidingMenuItem() {
		return listSlidingMenuItem;
	}

	public void setListSlidingMenuItem(
			ArrayList<SlidingMenuItem> listSlidingMenuItem) {
		this.listSlidingMenuItem = listSlidingMenuItem;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

}
