/*
 * Calls Scroller.getCurrVelocity, which exists only from API 14; TargetApi silences the lint
 * check, so callers must not reach this below that level.
 */
package com.seldetor.activity.viewfile.subview;

import android.annotation.TargetApi;
import android.widget.Scroller;

class ScrollerCompatIcs {
	@TargetApi(14)
	public static float getCurrVelocity(Scroller scroller) {
		return scroller.getCurrVelocity();
	}
}
