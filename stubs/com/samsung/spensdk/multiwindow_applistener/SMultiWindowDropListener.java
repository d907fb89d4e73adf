/*
 * Stand-in for the Samsung S Pen SDK's
 * com.samsung.spensdk.multiwindow_applistener.SMultiWindowDropListener (device-maker
 * multi-window drag and drop, not to be had here). A drag listener that takes every drag and
 * hands the drop to onDrop.
 */
package com.samsung.spensdk.multiwindow_applistener;

import android.view.DragEvent;
import android.view.View;

public abstract class SMultiWindowDropListener implements View.OnDragListener {
	public abstract void onDrop(DragEvent event);

	@Override
	public boolean onDrag(View view, DragEvent event) {
		if (event.getAction() == DragEvent.ACTION_DROP) {
			onDrop(event);
		}
		return true;
	}
}
