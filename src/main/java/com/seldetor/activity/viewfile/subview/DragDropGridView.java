/*
 * Shows page thumbnails in a grid where a tap toggles a page's checked state and a long-press
 * picks a page up so it can be dropped on another cell. The long-press copies the child's image
 * into an ImageView shown in a separate WindowManager window, ACTION_MOVE repositions that window,
 * and ACTION_UP finds the child under the finger, moves the entry in listPage, tells the rearrange
 * listener and removes the window. A Runnable posted on handler repeats every 100 ms; during a
 * drag it scrolls the grid one row when the finger nears the top or bottom edge, and it re-reads
 * child sizes from the first visible child. initUI must run after a PageManagerAdapter is set,
 * because colCount, padding and listPage come from it, and removeHandler stops the repeating task.
 */
package com.seldetor.activity.viewfile.subview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.Toast;

import com.seldetor.activity.R;
import com.seldetor.activity.ViewPageActivity;
import com.seldetor.model.PageManagement;
import com.seldetor.ui.view.PageManagerAdapter;
import com.seldetor.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class DragDropGridView extends GridView implements View.OnTouchListener,
		View.OnClickListener, View.OnLongClickListener, GestureDetector.OnGestureListener {
	public static float childRatio = 0.9f;
	/**
	 * Duration in milliseconds of the scale and fade played when a drag starts.
	 */
	public static int animT = 150;
	private int firstVisibleItem = 0;
	protected int scroll = 0;
	protected int oldScroll = 0;
	/**
	 * Adapter position last reported to mActionClick by a long-press.
	 */
	private int pageSelected = -1;
	/**
	 * Rows needed to hold listPage, set by calculateAttribute; it bounds getCurrentRow and sizes
	 * getMaxScroll.
	 */
	private int totalRow = 0;

	private AdapterView.OnItemClickListener onItemClickListener;
	protected View.OnClickListener secondaryOnClickListener;

	private List<PageManagement> listPageOrder;

	/**
	 * Page values in grid order; in paste mode only entries equal to -50000 react to a tap or a
	 * long-press.
	 */
	private ArrayList<Integer> listPage;
	private onChildClickListener mActionClick;

	protected int mScrollerLastY;
	protected int mScrollerLastX;
	protected final Scroller mScroller;
	protected int mXScroll;
	protected int mYScroll;

	protected float lastDelta = 0;

	/**
	 * draggedTarget is the adapter position being dragged, or -1 when no drag is active, and
	 * lastTarget is the position it will move to.
	 */
	protected int dragged = -1, lastX = -1, lastY = -1, draggedTarget = -1,
			lastTarget = -1, draggedPage = -10;

	/**
	 * enabled is set back to true on every ACTION_DOWN, and long-press and onClick do nothing
	 * while it is false.
	 */
	protected boolean enabled = true, touching = false;

	protected ArrayList<Integer> newPositions = new ArrayList<Integer>();

	private final GestureDetector mGestureDetector;

	protected Handler handler = new Handler();

	private boolean usingPaste = false;

	protected int padding;

	private int childWSize;

	private int childHSize;

	private int gridViewMarnin;

	protected OnRearrangeListener onRearrangeListener;

	protected int colCount;

	protected int rowCount;

	private Context mContext;

	protected int childSize;

	private WindowManager mWindowManager;

	private WindowManager.LayoutParams mWindowParams;

	protected int dpi;

	private View dragView;

	public DragDropGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setListeners();
		mContext = context;
		// Removing any queued copy first means only one updateTask chain runs for this view.
		handler.removeCallbacks(updateTask);
		handler.postAtTime(updateTask, SystemClock.uptimeMillis() + 500);
		mScroller = new Scroller(mContext);
		mGestureDetector = new GestureDetector(context, this);
		
		
		setChildrenDrawingOrderEnabled(true);
		
		DisplayMetrics dm = new DisplayMetrics(); 
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		dpi=dm.densityDpi;
		
		// View that floats under the finger while dragging
		dragView=new ImageView(mContext);
		
	}

	public List<PageManagement> getListPageOrder() {
		return listPageOrder;
	}

	public void setListPageOrder(List<PageManagement> listPageOrder) {
		this.listPageOrder = listPageOrder;
	}

	public boolean isUsingPaste() {
		return usingPaste;
	}

	public void setUsingPaste(boolean usingPaste) {
		this.usingPaste = usingPaste;
	}

	protected void setListeners() {
		super.setOnTouchListener(this);
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In paste mode a tap reports only cells holding -50000 and never toggles the
				// checked state.
				if (usingPaste) {
					if (listPage.get(position) == -50000) {
						mActionClick.OnChildClick(position, false);
					}
				}

				// listPageOrder must be set and line up with grid positions, because the tapped
				// position indexes it directly.
				if (!usingPaste) {
					boolean stage = listPageOrder.get(position).isChecked;
					if (stage) {
						view.setBackgroundColor(Color.TRANSPARENT);
					} else {
						view.setBackgroundColor(mContext.getResources()
								.getColor(R.color.hoho_tobarleft));
					}
					listPageOrder.get(position).setChecked(!stage);
					mActionClick.OnChildClick(position, false);
				}

			}
		});
		super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long-press, so nothing else acts on it while touch
				// handling is disabled.
				if (!enabled) {
					return true;
				}
				int lastTouch = position;
				if (usingPaste) {
					if (listPage.get(position) == -50000 && lastTouch != -1) {
						draggedTarget = lastTouch;
						pageSelected = draggedTarget;
						lastTarget = draggedTarget;
						draggedPage = listPage.get(draggedTarget);
						mActionClick.OnChildClick(pageSelected, true);
						animateDragged(view);
					} else {
						// Returning false starts no drag for cells that cannot be pasted into.
						return false;
					}

				}

				else {
					if (lastTouch != -1) {
						draggedTarget = lastTouch;
						pageSelected = draggedTarget;
						lastTarget = draggedTarget;
						draggedPage = listPage.get(draggedTarget);
						mActionClick.OnChildClick(pageSelected, true);
						animateDragged(view);
					} else {
						return false;
					}
				}

				return true;
			}
		});
	}

	// Keeps the listener that onClick forwards to
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		this.secondaryOnClickListener = l;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onLongClick(View v) {

		return false;
	}

	@Override
	public void onClick(View v) {

		if (enabled) {
			if (secondaryOnClickListener != null) {
				secondaryOnClickListener.onClick(v);
			}
			// The touched cell is found from the last touch point, and the value passed as the id
			// is its row, for example index 7 with 3 columns gives 2.
			if (onItemClickListener != null && this.getLastIndex() != -1) {
				onItemClickListener.onItemClick(null,
						getChildAt(this.getLastIndex()), this.getLastIndex(),
						this.getLastIndex() / colCount);
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event goes to the detector, but all of its callbacks here return false or do
		// nothing.
		mGestureDetector.onTouchEvent(event);
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			enabled = true;
			lastX = (int) event.getX();
			lastY = (int) event.getY();
			touching = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int delta = lastY - (int) event.getY();
			if (draggedTarget != -1) {
				int center_x = (int) event.getX();
				int center_y = (int) event.getY();
				animateMoving(center_x, center_y);
			}

			lastX = (int) event.getX();
			lastY = (int) event.getY();
			lastDelta = delta;
			break;
		case MotionEvent.ACTION_UP:
			if (draggedTarget != -1) {
				int center_xx = (int) event.getX();
				int center_yy = (int) event.getY();
				int target = getIndexOfDrag(center_xx, center_yy);
				// getIndexOfDrag returns an index among visible children, so adding the first
				// visible adapter position turns it into an adapter position.
				int firstViewIndex = getPositionForView(getChildAt(0));

				// A drop on the starting cell, or outside every child, leaves listPage unchanged.
				if (lastTarget != firstViewIndex + target && target != -1) {
					lastTarget = firstViewIndex + target;
					reorderChildren();
					if (!usingPaste) {
						ViewPageActivity.queryUserToBackup((Activity)mContext,new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								
							}
						},null);
					}
				}
				// The drag state is cleared even when no reorder happened, so the floating window
				// is removed in both cases.
				draggedTarget = -1;
				dragged = -1;
				animateDropped();
			}
			touching = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (draggedTarget != -1) {
				draggedTarget = -1;
				dragged = -1;
				animateDropped();
			}
			touching = false;
			break;

		}

		// Returning true while a drag is active consumes the event, so the grid does not scroll
		// under the finger.
		return draggedTarget != -1;
	}

	/**
	 * Checks visible children in order with inclusive edges, so a point on a shared border matches
	 * the lower index.
	 */
	protected int getIndexOfDrag(int x, int y) {
		int total = getChildCount();
		for (int i = 0; i < total; i++) {
			if (containPoint(getChildAt(i), x, y)) {
				return i;
			}
		}
		return -1;
	}

	private boolean containPoint(View view, int x, int y) {
		return view != null && view.getLeft() <= x && view.getRight() >= x
				&& view.getTop() <= y && view.getBottom() >= y;
	}

	/**
	 * Divides by row pitch and clamps, for example with padding 10 and childHSize 90, a y of 250
	 * gives row 2; with totalRow 0 it returns -1.
	 */
	public int getCurrentRow(int cor) {
		int childHeight = padding + childHSize;
		int current = cor / childHeight;
		if (current >= totalRow) {
			current = totalRow - 1;
		} else if (current < 0) {
			current = 0;
		}
		return current;
	}

	public int getCurrentCol(int cor) {
		int childHeight = padding + childWSize;
		// The leading padding is removed first, for example with padding 10 and childWSize 90, an
		// x of 195 gives (185 / 100) = column 1.
		int current = ((cor - padding) / childHeight);
		if (current >= colCount) {
			current = colCount - 1;
		} else if (current < 0) {
			current = 0;
		}
		return current;
	}

	private int getLastIndex() {
		return getIndexOfDrag(lastX, lastY);
	}

	protected void reorderChildren() {
		int firstPage = draggedTarget + 1;
		int secondPage = lastTarget + 1;
		// Positions are shown to the user counting from 1.
		String msg = "Swap page " + firstPage + " for page " + secondPage;
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		// The listener sees old and new positions before listPage changes.
		if (onRearrangeListener != null) {
			onRearrangeListener.onRearrange(draggedTarget, lastTarget);
		}
		// Remove then insert moves a single entry, for example [a,b,c,d] with draggedTarget 0 and
		// lastTarget 2 becomes [b,c,a,d].
		listPage.add(lastTarget, listPage.remove(draggedTarget));
		draggedTarget = -1;
	}

	private void animateDragged(View v) {
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache(true);
		// The bitmap is copied so the image stays valid after the drawing cache is switched off on
		// the next line.
		Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);
		((ImageView) dragView).setImageBitmap(bmp);		
		// Hide the dragged child; its snapshot is shown instead
		v.setVisibility(View.INVISIBLE);
		int center_x = (v.getLeft() + v.getRight()) / 2;
		int center_y = (v.getTop() + v.getBottom()) / 2;
		AnimationSet animSet = new AnimationSet(true);

		// Grows from 80% to full size around the child's centre while fading to half opacity, and
		// fillAfter keeps the end state.
		ScaleAnimation scale = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, center_x,
				center_y);
		scale.setDuration(animT);

		AlphaAnimation alpha = new AlphaAnimation(1, 0.5f);
		alpha.setDuration(animT);

		animSet.addAnimation(scale);
		animSet.addAnimation(alpha);

		animSet.setFillEnabled(true);
		animSet.setFillAfter(true);
		dragView.clearAnimation();
		dragView.startAnimation(animSet);
		dragView.setBackgroundColor(Color.parseColor("#80B7DBE8"));
		addViewTo(dragView, center_x, center_y);

	}

	private void animateMoving(int x, int y) {
		// With childSize 90 this gives 100, so the window's left edge sits 50 px left of the
		// finger, while addViewTo placed it using 120.
		int childRSize = childSize * 10 / 9;
		mWindowParams.x = x - childRSize / 2;
		mWindowParams.y = y;
		mWindowManager.updateViewLayout(dragView, mWindowParams);
	}

	/**
	 * Removes the floating window and rebinds the grid's children from the reordered data.
	 */
	private void animateDropped() {
		if (dragView != null) {
			WindowManager wm=(WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			SystemUtils.unbindReferences(dragView);
			wm.removeView(dragView);		
		}
		((PageManagerAdapter) getAdapter()).notifyDataSetChanged();
	}
	
	private void addViewTo(View v, int x, int y) {
		// Floating window centred horizontally on the dragged child
		int childRSize = childSize * 12 / 9;
		mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWindowParams.x = x - childRSize / 2;
		mWindowParams.y = y;
		mWindowParams.height = childRSize;
		mWindowParams.width = childRSize;
		// FLAG_NOT_TOUCHABLE lets touches pass through the floating window so the grid keeps
		// receiving the drag events.
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWindowParams.format = PixelFormat.TRANSLUCENT;

		mWindowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		mWindowManager.addView(v, mWindowParams);
	}
	
	protected int getMaxScroll() {
		// Total content height minus view height, for example 4 rows of 90 with padding 10 and
		// height 300 gives 360 + 50 - 300 = 110, and it never goes below 0.
		int max = (totalRow * childHSize) + ((totalRow + 1) * padding)
				- getHeight();
		if (max < 0) {
			max = 0;
		}
		return max;
	}

	protected Runnable updateTask = new Runnable() {
		public void run() {
			if (draggedTarget != -1) {
				// Within three paddings of the top, it steps back one row, for example with 3
				// columns and first visible item 7 it selects 4.
				if (lastY < padding * 3 && getFirstVisiblePosition() > 0) {
					firstVisibleItem = Math.max(getFirstVisiblePosition() - colCount, 0);
					// Pixel offset of the new first row, for example item 4 with 3 columns and
					// pitch 100 gives 100.
					scroll = firstVisibleItem / colCount * (childHSize + padding);
					setSelection(firstVisibleItem);
				} else if (lastY > getBottom() - getTop() - (padding * 3)
						&& getLastVisiblePosition() < getCount() - 1) {
					firstVisibleItem = getFirstVisiblePosition() + colCount;
					scroll = firstVisibleItem / colCount * (childHSize + padding);
					setSelection(firstVisibleItem);
				}
			}

			adjustBound();
			// The task posts itself again, so it keeps running until removeHandler is called.
			handler.postDelayed(updateTask, 100);
		}

	};

	/**
	 * Sizes are taken from the first visible child; when there are no children the previous values
	 * stay in place.
	 */
	private void adjustBound() {
		View v = getChildAt(0);
		if (v != null) {
			gridViewMarnin = v.getTop();
			childWSize = v.getWidth();
			childHSize = v.getHeight();
			// childSize is replaced by the measured width, overriding the size initUI read from
			// the adapter.
			childSize = childWSize;
		}
	}

	public void initUI() {
		colCount = ((PageManagerAdapter) getAdapter()).getColCount();
		childSize = ((PageManagerAdapter) getAdapter()).getChildSize();
		padding = ((PageManagerAdapter) getAdapter()).getPadding();
		int childHeight = (childSize + padding);
		scroll = 0;
		// scroll was just set to 0, so this is always 0 here.
		gridViewMarnin = (scroll % childHeight);
		calculateAttribute();
	}

	public void calculateAttribute() {
		// listPage is loaded only when missing or empty, so a list that has already been reordered
		// is kept.
		if (listPage == null || listPage.isEmpty()) {
			listPage = ((PageManagerAdapter) getAdapter()).getListThumb();
		}
		// Rounds up, for example 10 pages in 3 columns gives 3 rows with remainder 1, so 4;
		// colCount must not be 0.
		totalRow = listPage.size() / colCount;
		int col = listPage.size() % colCount;
		if (col > 0) {
			totalRow++;
		}
	}

	public void setOnRearrangeListener(OnRearrangeListener l) {
		this.onRearrangeListener = l;
	}

	public void setActionClickListener(onChildClickListener listener) {
		mActionClick = listener;
	}

	/**
	 * Call this when the view is no longer needed, or updateTask keeps running every 100 ms.
	 */
	public void removeHandler() {
		handler.removeCallbacks(updateTask);
	}

	public interface OnRearrangeListener {
		public abstract void onRearrange(int oldIndex, int newIndex);
	}

	/**
	 * The dragging argument is true for a long-press that starts a drag and false for a tap.
	 */
	public interface onChildClickListener {
		public abstract void OnChildClick(int index, boolean dragging);
	}

	public int getDraggedTarget() {
		return draggedTarget;
	}

	public void setDraggedTarget(int draggedTarget) {
		this.draggedTarget = draggedTarget;
	}

	public int getFirstVisibleItem() {
		return firstVisibleItem;
	}

	public void setFirstVisibleItem(int firstVisibleItem) {
		this.firstVisibleItem = firstVisibleItem;
	}

}
