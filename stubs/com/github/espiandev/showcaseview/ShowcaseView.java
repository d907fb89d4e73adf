/*
 * Stand-in for ShowcaseView's com.github.espiandev.showcaseview.ShowcaseView (a first-run hint
 * overlay library, not to be had here). Only its options, which ShowcaseViews takes.
 */
package com.github.espiandev.showcaseview;

public class ShowcaseView {
	public static class ConfigOptions {
		public boolean hideOnClickOutside;
		public boolean block;
		public boolean noButton;
	}
}
