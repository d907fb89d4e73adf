/*
 * Keeps one drawing flag for form input, cleared by reset or setDrawing; the Context argument is
 * not kept.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;

public class DrawForm {

	private boolean isDrawing = false;

	public DrawForm(Context _context) {
	}

	public boolean isDrawing() {
		return isDrawing;
	}

	public void setDrawing(boolean isDrawing) {
		this.isDrawing = isDrawing;
	}

	public void reset() {
		isDrawing = false;
	}
}
