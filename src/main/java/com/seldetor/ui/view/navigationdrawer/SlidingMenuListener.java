/*
 * Callbacks from the adapter for a row tap and for a cloud row's settings tap.
 */
package com.seldetor.ui.view.navigationdrawer;

public interface SlidingMenuListener {
	void menuItemOnclick (SlidingMenuItem menuItem);
	
	void menuSettingOnclick (SlidingMenuItem menuItem);
}
