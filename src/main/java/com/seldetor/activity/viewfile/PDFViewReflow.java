/*
 * Lays pages out as a continuous vertical strip on top of ReaderView's scroller and child
 * bookkeeping. Only the current page and its two neighbours stay attached. onLayout stacks them
 * with a 10 pixel gap, changes the current index when the current page crosses the middle of the
 * view, and recycles the rest. Flings and snaps feed mScroller. run, posted to the view's queue,
 * turns scroller positions into mXScroll/mYScroll deltas and requests layout until motion stops.
 * It then either scrolls back to close a gap at the top or bottom edge or settles the children.
 */
package com.seldetor.activity.viewfile;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.seldetor.activity.ViewPageActivity;

public class PDFViewReflow extends ReaderView {
	/**
	 * Half-range, in pixels on each axis, for the free fling started in slideViewOntoScreen.
	 */
	private static final int SCROLL_MAX_VALUE = 9000;
	/**
	 * Set while run performs its own edge snap-back; it bypasses the axis locks and the early
	 * stop, so the corrective scroll can complete.
	 */
	private boolean isCheck = false;
	public PDFViewReflow(Context context) {
		super(context, null);
	}
	
	public PDFViewReflow(Context context, ViewPageActivity viewPage) {
		super(context, viewPage);
	}

	/**
	 * Direction 3 slides the next page onto the screen and 4 the previous one, if that child is
	 * attached. Otherwise the fling stays within the current page's scroll bounds, with horizontal
	 * speed zeroed under lock_horizontal. Returns true even when scrolling is disabled.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (!mScrollDisabled)
		{
			PageView v = (PageView) mChildViews.get(mCurrent);
			if (v != null)
			{
				Rect bounds = getScrollBounds(v);
				switch(directionOfTravel(velocityX, velocityY))
				{				
					case 3:
					{
						PageView vl = (PageView) mChildViews.get(mCurrent+1);
						if (vl != null)
						{
							slideViewOntoScreen(vl);
							return true;
						}
						break;
					}
					case 4:
					{
						PageView vr = (PageView) mChildViews.get(mCurrent-1);
						if (vr != null)
						{
							slideViewOntoScreen(vr);
							return true;
						}
						break;
					}
				}
				// Each fling starts at 0,0, so the last-position markers are reset for run's delta
				// arithmetic.
				mScrollerLastY = mScrollerLastX = 0;
				// If the page has been dragged out of bounds then the scroller's fling would be stopped
				// almost immediately and not move the view back into bounds. Thus we exclude this case.
				Rect expandedBounds = new Rect(bounds);
				expandedBounds.inset(-100,-100); // Allow a little slack
				if (withinBoundsInDirectionOfTravel(bounds, velocityX, velocityY) && expandedBounds.contains(0, 0)) {
					float regulatedVelocityX = velocityX;
					
					if(lock_horizontal){
						regulatedVelocityX = 0;
					}
					mScroller.fling(0, 0, (int)regulatedVelocityX, (int)velocityY, bounds.left, bounds.right, bounds.top, bounds.bottom);
					post(this);
				}
			}
		}
		
		return true;		
	}

	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		PageView cv = (PageView) mChildViews.get(mCurrent);
		boolean notPresent = false;
		// Restores the state saved in rsObject once a rotation has finished and the layout is not
		// a size change or a reset. The flags are cleared first so this runs once per rotation.
		if(!changed && !mResetLayout && rsObject != null && rsObject.rotateFinish && rsObject.orientation){
			rsObject.setOrientation(false);
			rsObject.setRotateFinish(false);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){				
				if(rsObject.scale != 1.0f){
  					restorePosition();
				}else{					
					cv.setLeft(rsObject.left);
					
					// When the attached pages together are shorter than the view, the page is
					// centred vertically; e.g. view height 1000 and total 600 give a top of 200.
					int totalHeight = getTotalHeight();
					int yCurrentPos = (getHeight() - totalHeight) / 2;
					if(totalHeight < getHeight()){						
						cv.setTop(yCurrentPos);
					}else{
						// A positive saved top on the first page would leave a gap above it, so
						// the page is pinned to 0.
						if(mCurrent == 0 && rsObject.top > 0){
							cv.setTop(0);
						}else{
							cv.setTop(rsObject.top);
						}						
					}
				}
			}else{
				restorePosition();
			}
			if(rsObject.isShowQuickAction){
				restoreTextSelection();
			}
			PageView drawing = (PageView) mChildViews.get(mCurrentDrawing);
			if(drawing != null){
				drawing.drawActiveAnnot();
			}
			onRerenderPage();
		}
		
		if (!mResetLayout)
		{
			// Work out which children can be seen and lay them out
			
			if (cv != null)
			{
				subScreenSizeOffset(cv);
				// When the current page's bottom rises above about mid-height (view 1010 gives
				// 500), the next page becomes current. When its top drops below mid-height, the
				// previous page does.
				if (cv.getBottom() < (getHeight()- 10)/2 && mCurrent+1 < mAdapter.getCount()){
					postUnsettle(cv);
					post(this);
					
					// onSettle and onUnsettle are posted so that the calls
					// won't be executed until after the scroll has been updated
					setCurrentPage(mCurrent + 1);
					onMoveToChild(mCurrent);
				}
				else if (cv.getTop() > (getHeight()+ 10)/2 && mCurrent > 0)
				{
					postUnsettle(cv);
					post(this);
					
					// onSettle and onUnsettle are posted so that the calls
					// won't be executed until after the scroll has been updated
					setCurrentPage(mCurrent - 1 );
					onMoveToChild(mCurrent);
				}
								
			}
			

			// Keys are copied first so that removing entries does not disturb the loop's indexing;
			// only pages mCurrent-1 to mCurrent+1 survive.
			int numChildren = mChildViews.size();
			int[] childIndices = new int[numChildren];
			for (int i=0; i<numChildren; i++)
				childIndices[i] = mChildViews.keyAt(i);
			for (int i=0; i<numChildren; i++) {
				int ai = childIndices[i];
				if (ai < mCurrent-1 || ai > mCurrent+1) {
					View v = mChildViews.get(ai);
					postRecyle((PageView)v);
					removeViewInLayout(v);
					mChildViews.remove(ai);
				}
			}
		}
		else
		{
			// A reset drops every child and any pending scroll offset; the posted run then drives
			// the follow-up settling.
			mResetLayout = false;
			mYScroll = 0;
			mXScroll = 0;

			// Remove all the children, they'll be added again once re-laid out
			int numChildren = mChildViews.size();
			for (int i=0; i<numChildren; i++) {					
				View v = mChildViews.valueAt(i);
				postRecyle((PageView)v);
				removeViewInLayout(v);
			}
			mChildViews.clear();

			// post to ensure generation of hq area
			post(this);
		}
		
		// A child that getOrCreateChild has just created has no position yet, so it takes the
		// offset from subScreenSizeOffset instead of its old position plus scroll.
		if (mChildViews.get(mCurrent) == null) {
			notPresent = true;
		}
		// Ensure current view is present
		cv = getOrCreateChild(mCurrent);

		if (cv != null)
		{
			// Move views to desired position
			Point oldpt = subScreenSizeOffset(cv);			
			int cvLeft, cvTop, cvRight, cvBottom;
			if (notPresent){
				cvLeft = oldpt.x;
				cvTop  = oldpt.y;
			} else {
				cvLeft = cv.getLeft() + mXScroll;
				cvTop  = cv.getTop()  + mYScroll;
			}
			mXScroll = mYScroll = 0;			

			cvRight  = cvLeft + cv.getMeasuredWidth();
			cvBottom = cvTop  + cv.getMeasuredHeight() - 1;

			// Only the horizontal part of the correction is applied
			if (mUserInteracting || !mScroller.isFinished()) {
				Rect sb = getScrollBounds(cvLeft, cvTop, cvRight, cvBottom);
				Point corr = getCorrection(sb);
				cvLeft  = cvLeft + corr.x;
				cvRight = cvRight + corr.x;
			} else {
				Rect sb = getScrollBounds(cvLeft, cvTop, cvRight, cvBottom);
				Point corr = getCorrection(sb);
				cvRight = cvRight + corr.x;
				cvLeft  = cvLeft + corr.x;
			}

			cv.layout(cvLeft, cvTop, cvRight, cvBottom);
			if (mCurrent > 0) {
				PageView lv = getOrCreateChild(mCurrent-1);
				if (lv != null) {
					int leftX = cvLeft;
					// Neighbours share the current page's left edge and sit 10 pixels above and
					// below it.
					int topX  = cvTop - lv.getMeasuredHeight() - 10;
					lv.layout(leftX, topX, leftX + lv.getMeasuredWidth(), topX + lv.getMeasuredHeight() );
				}
			}
			if (mCurrent + 1 < mAdapter.getCount()) {
				PageView rv = getOrCreateChild(mCurrent+1);
				if (rv != null) {
					int leftX = cvLeft;
					int topX  = cvBottom + 10;
					rv.layout(leftX, topX, leftX + rv.getMeasuredWidth(), topX + rv.getMeasuredHeight());
				}
			}
			invalidate();
		}
	}
	
	protected void slideViewOntoScreen(PageView pageView) {
		// With a null argument, the displayed view's bounds are used.
		Point corr = getCorrection(getScrollBounds(pageView == null ? getDisplayedView() : pageView));
	
		if (corr.x != 0 || corr.y != 0)
		{									
			PageView firstView = getFirstView();
			PageView lastView = getLastView();
			mScrollerLastY = mScrollerLastX = 0;
			// A gap above the first attached page or below the last is closed in 400 ms, or the
			// strip is centred when it is shorter than the view. With no gap and no horizontal
			// correction, a pending velocity tracker drives a free fling within plus or minus
			// SCROLL_MAX_VALUE and is then recycled.
			if(firstView != null && firstView.getTop() > 0){
				int totalHeight = getTotalHeight();
				int MIN = 0;
				if(totalHeight > MIN && totalHeight < getHeight()){
					mScroller.startScroll(0, 0, corr.x,  -firstView.getTop() + (getHeight() - totalHeight)/2, 400);
				}else{
					mScroller.startScroll(0, 0, corr.x, -firstView.getTop(), 400);
				}				
			}else if(lastView != null && lastView.getBottom() < getHeight()){
				int totalHeight = getTotalHeight();
				int MIN = 0;
				if(totalHeight > MIN && totalHeight < getHeight()){
					mScroller.startScroll(0, 0, corr.x,  -firstView.getTop() + (getHeight() - totalHeight)/2, 400);
				}else{
					mScroller.startScroll(0, 0, corr.x, getHeight() - lastView.getBottom(), 400);
				}				
			}
			else if (corr.x == 0 || corr.x + mXScroll == 0) {
				if(velocityTracker != null){
					velocityTracker.computeCurrentVelocity(1000);
					int scrollValue = SCROLL_MAX_VALUE;
					mScroller.fling(0, 0, (int)velocityTracker.getXVelocity(), (int)velocityTracker.getYVelocity(), -scrollValue, scrollValue, -scrollValue, scrollValue);
					velocityTracker.recycle();
					velocityTracker = null;
				}
			} 
			else {

				// scroll only on the x axis
				mScroller.startScroll(0, 0, corr.x, 0, 400);
			}
			
			post(this);
		}
	}

	public void run() {			
		boolean checkSingleFile = false;
		PageView firstView = getFirstView();
		PageView lastView = getLastView();
		
		// checkSingleFile is true when all attached pages lie between the top and bottom edges, so
		// no edge correction is needed.
		if(firstView != null && firstView.getTop() >= 0 && lastView != null && lastView.getBottom() <= getHeight()){
			checkSingleFile = true;
		}
		
		if(!checkSingleFile){
			// Outside that case, a scroll that has opened a gap at the top or bottom is stopped,
			// unless isCheck marks run's own snap-back.
			if(mScroller.getFinalY() > 0 && !isCheck){	
				if(firstView != null && firstView.getTop() > 0){
					mScroller.forceFinished(true);
				}
			}else if(!isCheck && lastView != null && lastView.getBottom() < getHeight()){
				mScroller.forceFinished(true);
			}
		}
		
		// Each frame converts the scroller's absolute position into a delta since the last frame;
		// e.g. currY moving from 120 to 150 adds 30 to mYScroll, which onLayout applies and then
		// clears.
		if (! mScroller.isFinished()) {			
			mScroller.computeScrollOffset();
			if(!lock_horizontal || isCheck){
				int x = mScroller.getCurrX();			
				mXScroll += (x - mScrollerLastX);
				mScrollerLastX = x;
			}
			if(!lock_vertical || isCheck){
				int y = mScroller.getCurrY();
				mYScroll += (y - mScrollerLastY);
				mScrollerLastY = y;
			}
			requestLayout();
			post(this);
		}
		else if (!mUserInteracting)
		{
			// End of an inertial scroll and the user is not interacting.
			// The layout is stable
			if(checkSingleFile){				
				postSettle(firstView);
			}
			else{				
				isCheck = false;
				// If motion ends with a gap at either edge, a scroll of exactly the gap is started
				// with isCheck set, and later runs apply it before settling.
				if(firstView != null && firstView.getTop() > 0){
					isCheck = true;
					mScroller.computeScrollOffset();
					mScroller.startScroll(0, mScroller.getCurrY(), 0, -firstView.getTop());
					requestLayout();
					post(this);
				}else if(lastView != null && lastView.getBottom() < getHeight()){
					isCheck = true;
					mScroller.computeScrollOffset();
					mScroller.startScroll(0, mScroller.getCurrY(), 0, getHeight() - lastView.getBottom());
					requestLayout();
					post(this);
				}else{
					// End of an inertial scroll and the user is not interacting.
					// The layout is stable
					postSettle(firstView);
				}
			}			
		}
	}

	protected Rect getScrollBounds(int left, int top, int right, int bottom) {
		// There can be scroll to make the bottom edge of the page
		// appear at the bottom of the screen
		int xmin = getWidth() - right;
		int xmax = -left;
		int ymin = getHeight() -  bottom;
		int ymax = -top;
		// In either axis, if page is too small to fill screen scroll to middle (scroll min/max each negative)
		if (xmin > xmax) xmin = xmax = (xmin + xmax) / 2;
		if (ymin > ymax) ymin = ymax = (ymin + ymax) / 2;

		Rect rect = new Rect(xmin, ymin, xmax, ymax);

		return rect;
	}
	protected Rect getScrollBounds(View v) {
		return getScrollBounds(v.getLeft() + mXScroll, v.getTop()  + mYScroll, v.getLeft() + v.getMeasuredWidth() + mXScroll, v.getTop() + v.getMeasuredHeight() + mYScroll);
	}
	
	protected void onMoveToChild(int i) {}
	/**
	 * First measures unconstrained to get the natural size, then scales it. The factor is width
	 * fit, or the smaller of the width and height ratios when getPageFit returns 10, times mScale.
	 * For example, a 500-wide page in a 1000-wide view with mScale 1 gets an exact width of 1000.
	 */
	protected void measureView(View v) {
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		float scale = 0.0f;		
		if(getPageFit() == 10){			
			scale = (float)getWidth()/(float)v.getMeasuredWidth() < (float)getHeight()/(float)v.getMeasuredHeight() ? (float)getWidth()/(float)v.getMeasuredWidth() : (float)getHeight()/(float)v.getMeasuredHeight();		
		}else{			
			scale = (float)getWidth()/(float)v.getMeasuredWidth();			
		}
		
		if(v instanceof PageView){			
			v.measure(MeasureSpec.EXACTLY | (int)(v.getMeasuredWidth() * scale * mScale), MeasureSpec.EXACTLY | (int)(v.getMeasuredHeight() * scale * mScale));
		}
	}

	/**
	 * Ignores its argument and posts onSettle for every attached child.
	 */
	protected void postSettle(View v) {		
		int numChildren = mChildViews.size();
		for (int i=0; i<numChildren; i++) {
			final PageView pageView = mChildViews.valueAt(i);
			post(new Runnable() {
				public void run() {					
					onSettle(pageView);					
				}
			});
		}		
	}

	protected void postUnsettle(final View v) {
		post(new Runnable() {
			public void run() {
				onUnsettle(v);
			}
		});
	}
	
	/**
	 * Returns the page under the touch point: the current page if it contains the point, otherwise
	 * the neighbour in the touch's direction, clamped to valid pages, when that neighbour is
	 * attached; else mCurrent.
	 */
	protected int getCurrentPage(PageView view, MotionEvent e2){
		int mCurrent = this.mCurrent;
		RectF bounds = new RectF(view.getLeft() , view.getTop(), view.getRight(), view.getBottom());		
		if((bounds.contains(e2.getX(), e2.getY()))){
			return mCurrent;
		}		

		// get current pagenumber
		if(e2.getY() >= bounds.bottom){
			mCurrent = Math.min(this.mCurrent + 1, this.mAdapter.getCount() - 1);
		} else {
			mCurrent = Math.max(this.mCurrent - 1, 0);
		}
		if(mCurrent != this.mCurrent && mChildViews.get(mCurrent) != null){
			return mCurrent;
		}

		return this.mCurrent;
	}
	
	protected PageView getDrawingPageView(){
		return (PageView) mChildViews.get(drawAnnotation.pageNumber);
	}
	
	/**
	 * Sums the laid-out heights of the attached pages only, without the 10 pixel gaps.
	 */
	private int getTotalHeight(){
		int totalHeight = 0;
		int z = mChildViews.size();				
		for(int i = 0; i < z; i++){
			if(mChildViews.valueAt(i) != null){
				totalHeight += mChildViews.valueAt(i).getHeight();
			}	
		}
		return totalHeight;
	}
}
