package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The touch pad of zoom-in writing, laid over the magnified page image (zoomin_page). Every touch
 * goes to the delegate, which writes it on the page; the ink then shows in the page image, so the
 * pad draws nothing of its own.
 */
public class ZoominWritingView extends View {
    private View.OnTouchListener onTouchDelegate;

    public ZoominWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchDelegate(View.OnTouchListener onTouchDelegate) {
        this.onTouchDelegate = onTouchDelegate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onTouchDelegate != null) {
            return onTouchDelegate.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Redraws the pad; must run on the UI thread.
     */
    public void refresh() {
        invalidate();
    }
}
