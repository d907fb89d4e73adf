package com.seldetor.activity.viewfile;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.seldetor.activity.ViewPageActivity;

/**
 * The "Vertical" page turning: pages in a vertical strip, the previous one above and the next one
 * below, turned one at a time. A page stays within its bounds when the finger lifts, and a fling
 * at its top or bottom edge slides the neighbour in.
 */
public class PDFViewVertical extends ReaderView {

	public PDFViewVertical(Context context, ViewPageActivity viewPage) {
		super(context, viewPage);
	}

	/**
	 * Lays the current page out where the scroll puts it, with the previous page above it and the
	 * next below. The next page becomes current once the gap below the current page passes the
	 * middle of the view, and the previous one likewise.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null || mAdapter.getCount() == 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		if (!mResetLayout && rsObject != null && rsObject.rotateFinish && rsObject.orientation) {
			finishRotationRestore();
		}
		PageView cv = mChildViews.get(mCurrent);
		if (mResetLayout) {
			mResetLayout = false;
			mXScroll = mYScroll = 0;
			removeAllPages();
			post(this);
		} else {
			if (cv != null) {
				int middle = getHeight() / 2;
				int slotTop = cv.getTop() + mYScroll - slotMargin(cv.getMeasuredHeight(), getHeight());
				int slotBottom = cv.getBottom() + mYScroll + slotMargin(cv.getMeasuredHeight(), getHeight());
				if (slotBottom + PAGE_GAP / 2 < middle && mCurrent + 1 < mAdapter.getCount()) {
					postUnsettle(cv);
					post(this);
					setCurrentPage(mCurrent + 1);
					onMoveToChild(mCurrent);
				} else if (slotTop - PAGE_GAP / 2 > middle && mCurrent > 0) {
					postUnsettle(cv);
					post(this);
					setCurrentPage(mCurrent - 1);
					onMoveToChild(mCurrent);
				}
			}
			removeFarPages();
		}

		boolean fresh = mChildViews.get(mCurrent) == null;
		cv = getOrCreateChild(mCurrent);
		if (cv == null) {
			return;
		}
		Rect place;
		if (fresh) {
			Point offset = subScreenSizeOffset(cv);
			place = new Rect(offset.x, offset.y, offset.x + cv.getMeasuredWidth(), offset.y + cv.getMeasuredHeight());
		} else {
			place = new Rect(cv.getLeft() + mXScroll, cv.getTop() + mYScroll, cv.getLeft() + mXScroll + cv.getMeasuredWidth(),
					cv.getTop() + mYScroll + cv.getMeasuredHeight());
		}
		mXScroll = mYScroll = 0;
		Point corr = getCorrection(getScrollBounds(place.left, place.top, place.right, place.bottom));
		if (!mUserInteracting && mScroller.isFinished()) {
			place.offset(corr.x, corr.y);
		} else if (place.width() <= getWidth()) {
			// While the finger is down a page narrower than the view keeps its horizontal place.
			place.offset(corr.x, 0);
		}
		cv.layout(place.left, place.top, place.right, place.bottom);

		int slotTop = place.top - slotMargin(place.height(), getHeight());
		int slotBottom = place.bottom + slotMargin(place.height(), getHeight());
		if (mCurrent > 0) {
			PageView above = getOrCreateChild(mCurrent - 1);
			if (above != null) {
				int w = above.getMeasuredWidth();
				int h = above.getMeasuredHeight();
				int b = slotTop - PAGE_GAP - slotMargin(h, getHeight());
				int l = place.centerX() - w / 2;
				above.layout(l, b - h, l + w, b);
			}
		}
		if (mCurrent + 1 < mAdapter.getCount()) {
			PageView below = getOrCreateChild(mCurrent + 1);
			if (below != null) {
				int w = below.getMeasuredWidth();
				int h = below.getMeasuredHeight();
				int t = slotBottom + PAGE_GAP + slotMargin(h, getHeight());
				int l = place.centerX() - w / 2;
				below.layout(l, t, l + w, t + h);
			}
		}
		invalidate();
	}

	/**
	 * At the top or bottom edge of the page a fling towards the neighbour slides it in; otherwise
	 * the page flings within its bounds.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (mScrollDisabled) {
			return true;
		}
		PageView cv = getDisplayedView();
		if (cv == null) {
			return true;
		}
		Rect bounds = getScrollBounds(cv);
		int direction = directionOfTravel(velocityX, velocityY);
		if (direction == TRAVEL_UP && bounds.top >= 0) {
			PageView next = mChildViews.get(mCurrent + 1);
			if (next != null) {
				slideViewOntoScreen(next);
				return true;
			}
		} else if (direction == TRAVEL_DOWN && bounds.bottom <= 0) {
			PageView previous = mChildViews.get(mCurrent - 1);
			if (previous != null) {
				slideViewOntoScreen(previous);
				return true;
			}
		}
		Rect slack = new Rect(bounds);
		slack.inset(-FLING_SLACK, -FLING_SLACK);
		if (withinBoundsInDirectionOfTravel(bounds, velocityX, velocityY) && slack.contains(0, 0)) {
			mScrollerLastX = mScrollerLastY = 0;
			mScroller.fling(0, 0, lock_horizontal ? 0 : (int) velocityX, lock_vertical ? 0 : (int) velocityY, bounds.left, bounds.right,
					bounds.top, bounds.bottom);
			post(this);
		}
		return true;
	}

	/**
	 * A touch above or below the current page belongs to the neighbour there, when it is held.
	 */
	@Override
	protected int getCurrentPage(PageView view, MotionEvent e) {
		if (view == null) {
			return mCurrent;
		}
		int page = mCurrent;
		if (e.getY() < view.getTop()) {
			page = mCurrent - 1;
		} else if (e.getY() >= view.getBottom()) {
			page = mCurrent + 1;
		}
		return mChildViews.get(page) != null ? page : mCurrent;
	}
}
