/*
 * Wraps the context_menu layout in a focusable popup that can be shown centred on a touch point
 * and dismissed. Callers attach click handlers to its child views by ID.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.mbr.camellia.R;

public class ContextMenu
{
	private PopupWindow popup;

	public ContextMenu(Activity activity)
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		View menu = inflater.inflate(R.layout.context_menu, null);
		
		popup = new PopupWindow(menu, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// Together with outside-touchable, the non-null background lets a tap outside the popup
		// close it.
		popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
	}
	
	public void show(View rootView, float x, float y)
	{
		// The float coordinates are truncated to whole pixels.
		show(rootView, (int)x, (int)y);
	}
	
	public void show(View rootView, int x, int y)
	{
		View v = popup.getContentView();
		// The popup is centred on the point using the content view's size. For example, a 200x100
		// menu at (300,400) is placed at (200,350). Before the view has been laid out its size
		// reads 0, so the top-left corner lands on the point.
		popup.showAtLocation(rootView, Gravity.NO_GRAVITY, x - v.getWidth() / 2, y - v.getHeight() / 2);
	}
	
	public void dismiss()
	{
		if (popup.isShowing())
			popup.dismiss();
	}
	
	public void setOnClickListener(int viewId, OnClickListener listener)
	{
		View v = popup.getContentView().findViewById(viewId);
		// An ID that does not exist in the menu layout is ignored.
		if (v != null)
			v.setOnClickListener(listener);
	}
}
