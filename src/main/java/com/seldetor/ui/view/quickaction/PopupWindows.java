package com.seldetor.ui.view.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mbr.camellia.R;

/**
 * Holder of the popup window that QuickAction fills. The subclass sets mRootView and places the
 * window; this class prepares the window before each show and closes it.
 */
public class PopupWindows {

	protected Context mContext;
	protected PopupWindow mWindow;
	protected View mRootView;

	public PopupWindows(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
	}

	/**
	 * Sizes the window to its content, lets a touch outside it close it, and shows mRootView. The
	 * transparent background is what lets the outside touch reach the window. With hideScroller the
	 * scroll bars of the scroller view are not drawn.
	 */
	protected void preShow(boolean hideScroller) {
		if (mRootView == null) {
			throw new IllegalStateException("setRootViewId was not called with a view to display.");
		}
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);

		View scroller = mRootView.findViewById(R.id.scroller);
		if (scroller != null) {
			scroller.setVerticalScrollBarEnabled(!hideScroller);
			scroller.setHorizontalScrollBarEnabled(!hideScroller);
		}
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
