/*
 * Keeps one process-wide stack of activities in the single enum constant. Adding a
 * ViewPageActivity first pops every earlier entry and closes it according to its type, so the new
 * viewer is left alone on the stack. removeFromStack and clearStack only drop entries and close
 * nothing.
 */
package com.seldetor.manager;

import android.app.Activity;

import com.seldetor.activity.PageManagerActivity;
import com.seldetor.activity.ViewPageActivity;

import java.util.Stack;

public enum ActivityStackManager {
	INSTANCE;
	private Stack<Activity> viewPages;
	
	private ActivityStackManager() {
		viewPages = new Stack<Activity>();
	}
	
	public void addToStack(Activity viewPage) {
		if (viewPage != null && viewPage instanceof ViewPageActivity) {
			while (!viewPages.isEmpty()) {
				Activity page = (Activity) viewPages.pop();
				if (page != null) {
					if (page instanceof ViewPageActivity) {
						((ViewPageActivity) page).closeFileIfNeeded();
					} else if (page instanceof PageManagerActivity) {
						((PageManagerActivity) page).closePageManager();
					} else {
						page.finish();
					}
				}
			}
		}
		viewPages.add(viewPage);
	}
	
	public void removeFromStack(Activity target) {
		viewPages.remove(target);
	}
	
	public void clearStack() {
		viewPages.clear();
	}

}
