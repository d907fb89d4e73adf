package com.seldetor.ui.view.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup. Items are built from an id and a title only, so they carry no
 * icon and are never sticky: a tap on one closes the popup.
 */
public class ActionItem {

	private final int actionId;
	private final String title;

	/**
	 * A null title hides the label of the item.
	 */
	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Null, so the popup hides the image of the item.
	 */
	public Drawable getIcon() {
		return null;
	}

	public boolean isSticky() {
		return false;
	}
}
