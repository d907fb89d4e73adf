/*
 * Stand-in for ShowcaseView's com.github.espiandev.showcaseview.ShowcaseViews (a first-run hint
 * overlay library, not to be had here). It keeps the hints it is given until hide() drops them;
 * hasViews() tells whether any is left. No overlay is drawn.
 */
package com.github.espiandev.showcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseViews {
	private final List<ItemViewProperties> items = new ArrayList<>();

	/** One hint: what it points at, its title and text (string resources) and its scale. */
	public static class ItemViewProperties {
		public ItemViewProperties(int id, int titleResId, int messageResId, int itemType, float scale) {
		}
	}

	public ShowcaseViews(Activity activity, int layoutId) {
	}

	public ShowcaseViews addView(ItemViewProperties properties, ShowcaseView.ConfigOptions options) {
		items.add(properties);
		return this;
	}

	/** The overlay of the first hint would open here; this stand-in draws none. */
	public void show() {
	}

	public boolean hasViews() {
		return !items.isEmpty();
	}

	public void hide() {
		items.clear();
	}
}
