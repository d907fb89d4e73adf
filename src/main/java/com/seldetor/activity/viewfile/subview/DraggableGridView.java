/*
 * Shows item views as a grid of thumbnails that scrolls vertically and lets a long press pick an
 * item up and drag it. onTouch feeds every event to a GestureDetector, which calls back onDown,
 * onScroll, onFling and onLongPress. onTouch then handles down, move and up itself to move the
 * floating copy and, on release, post a MoveRunnable to the activity's UI thread. scrollY stays
 * between 0 and maxScrollY, and run reposts itself to follow the Scroller during a fling.
 * itemOrder holds one entry per child, kept in step by the addView and removeViewAt overrides.
 */
package com.seldetor.activity.viewfile.subview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.seldetor.common.image.ThumbnailLoader;

import java.util.ArrayList;

@SuppressLint("WrongCall")
public class DraggableGridView extends ViewGroup implements
		GestureDetector.OnGestureListener, View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener, Runnable {
	/* Configuration */
	private static int animationDuration = 150;

	/** The listener to alert when our children are clicked */
	private OnClickListener userClickListener;
	/**
	 * Decides whether newly created item views show their delete button.
	 */
	private boolean deleteVisible;
	Context context;
	private int columnCount;
	private View draggedView;

	/**
	 * Running total of vertical scroll distance, added to by onScroll and run.
	 */
	private int scrollAccum;

	private int lastScrollY;

	private Scroller scroller;
	private final GestureDetector gestureDetector;

	/**
	 * Vertical offset in pixels, clamped to the range 0 to maxScrollY() by onScroll and by the
	 * fling bounds.
	 */
	protected int scrollY = 0;

	protected int scrollMin = 0;

	int currentRow;

	private int clickedIndex = -1;
	int rowCount = 0;

	protected float dragDelta = 0.0F;

	protected Handler handler = new Handler();

	/**
	 * Child index being dragged; -1 means no drag. The drawing order, move handling and onTouch's
	 * return value all key on it.
	 */
	protected int dragIndex = -1;
	/**
	 * Set on down and again on every move, so after a move it holds the latest point rather than
	 * the first one.
	 */
	private int touchDownX = -1;

	protected int touchDownY = -1;

	protected int dropIndex = -1;
	/**
	 * Set together with dropIndex when a drag starts; commitMove resets it to -1.
	 */
	private int pickedIndex = -1;

	private boolean dragEnabled = true;

	protected boolean touching = false;

	/**
	 * One entry per child: addView appends -1, removeViewAt removes the same index, and
	 * animateShift records each shifted child's new position.
	 */
	private ArrayList itemOrder = new ArrayList();

	/**
	 * onTouch posts reorderRunnable only while this is false and sets it to true first, so
	 * repeated touches do not queue duplicates.
	 */
	boolean postRunning = true;

	boolean animating = false;

	boolean dragging = false;

	protected Runnable reorderRunnable = new ScrollStepper(this);

	/**
	 * context must be an Activity: it is cast here for the display metrics and later for the
	 * layout inflater and runOnUiThread. super.setOnClickListener is used because this class
	 * overrides setOnClickListener to store the user's listener instead.
	 */
	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		super.setOnClickListener(this);
		setOnLongClickListener(this);
		this.context = context;
		this.scroller = new Scroller(this.context);
		this.gestureDetector = new GestureDetector(this);
		// Enables getChildDrawingOrder so the dragged item can be drawn on top.
		setChildrenDrawingOrderEnabled(true);
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int dpi = metrics.densityDpi;
	}

	private int indexAt(int x, int y) {
		int index;
		index = -1;
		x = columnOf(x);
		y = clampRow(y + columnCount);
		if (x == -1 || y == -1)
			;
		else if ((index = x + y * 0) >= getChildCount())
			index = -1;
		return index;
	}

	private int clampRow(int row) {
		int realRow = row / 0;
		if (realRow > rowCount)
			realRow = rowCount;
		if (realRow < 0)
			realRow = 0;

		return realRow;
	}

	private int rowOffsetIndex(int x, int y) {
		int column = columnOf(x);
		int row = clampRow(y + columnCount);
		return column + row * 0;
	}

	private int touchIndex() {
		return rowOffsetIndex(touchDownX, touchDownY);
	}

	private int columnOf(int x) {
		int ret = x / 0;
		if (ret > 0)
			ret = 0;
		if (ret < 0)
			ret = 0;
		return ret;
	}

	/**
	 * Inflates the item layout, keeps its views in an ItemHolder set as the tag, and labels the
	 * item with its 1-based position (index 4 shows 5). INVISIBLE keeps the delete button's space,
	 * so item size does not depend on deleteVisible.
	 */
	private View createItemView(int itemIndex) {
		View view = new View(context);
		view = ((Activity) context).getLayoutInflater().inflate(
				2130903078, null);
		ItemHolder holder = new ItemHolder();
		holder.deleteButton = (ImageButton) view
				.findViewById(2131165283);
		holder.thumbView = (ImageView) view
				.findViewById(2131165273);
		holder.numberLabel = (TextView) view
				.findViewById(2131165300);
		view.setTag(holder);
		holder.numberLabel.setText(String.valueOf(itemIndex + 1));
		if (((Integer) ((ArrayList) null).get(itemIndex)).intValue() == -7)
			holder.thumbView.setImageResource(2130837699);
		else if (((Integer) ((ArrayList) null).get(itemIndex)).intValue() == -2)
			holder.thumbView.setImageResource(2130837710);
		else if (((Integer) ((ArrayList) null).get(itemIndex)).intValue() == -1)
			holder.thumbView.setImageResource(2130837711);
		else if (((Integer) ((ArrayList) null).get(itemIndex)).intValue() == -5)
			holder.thumbView.setImageResource(2130837723);
		else if (((Integer) ((ArrayList) null).get(itemIndex)).intValue() == -6)
			holder.thumbView
					.setImageResource(2130837722);
		else if (((Integer) ((ArrayList) null).get(itemIndex)).intValue() == -3)
			holder.thumbView.setImageResource(2130837690);
		else if (((Integer) ((ArrayList) null).get(itemIndex)).intValue() == -4)
			holder.thumbView.setImageResource(2130837689);
		else
			((ThumbnailLoader) null).loadInto(
					((Integer) ((ArrayList) null).get(itemIndex)).intValue(),
					holder.thumbView);
		if (deleteVisible)
			holder.deleteButton.setVisibility(View.VISIBLE);
		else
			holder.deleteButton.setVisibility(View.INVISIBLE);
		holder.deleteButton.setOnClickListener(new DeleteClickListener(this));
		view.setBackgroundColor(Color.TRANSPARENT);
		return view;
	}

	/**
	 * True whenever rowCount is zero or more. It gates onScroll, onFling and run.
	 */
	private boolean hasRows() {
		if (rowCount >= 0)
			return true;
		else
			return false;
	}

	// Recounts the rows from the number of items
	static void updateRowCount(DraggableGridView view) {
		view.rowCount = ((ArrayList) null).size() / 0;
		if (((ArrayList) null).size() % 0 > 0)
			view.rowCount++;
	}

	/**
	 * Compares by identity and returns -1 when the view is not a child.
	 */
	public final int getChildIndex(View view) {
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) == view)
				return i;

		return -1;
	}

	public final View getViewAt(int index) {
		int x = index % 0;
		int y = index / 0;
		Point topLeft = new Point(x * 0 + 0, y
				* 0 + 0 - scrollY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (topLeft.x >= child.getLeft() && topLeft.x <= child.getRight()
					&& topLeft.y >= child.getTop()
					&& topLeft.y <= child.getBottom())
				return getChildAt(i);
		}

		// Falls back to the first child when no child contains the point.
		return getChildAt(0);
	}

	protected final void commitMove() {
		((ArrayList) null)
				.add(dropIndex,
						((ArrayList) null)
								.remove(pickedIndex));
		pickedIndex = -1;
		onLayout(true, getLeft(), getTop(), getRight(), getBottom());
	}

	/**
	 * Shifts the items between the picked and drop positions by one slot each. With picked 5 and
	 * drop 2, step is -1, the loop visits 4, 3, 2 and stops at 1, so itemOrder[4] becomes 5. With
	 * picked equal to drop the loop runs zero times. If the drop slot is never reached,
	 * reorderRunnable is posted after delay.
	 */
	protected final void animateShift(int pickedIndex, int dropIndex, long delay) {
		// Cancels any pending reorder so only this shift's timing applies.
		handler.removeCallbacks(reorderRunnable);
		animating = true;
		int step;
		if (dropIndex < pickedIndex)
			step = -1;
		else
			step = 1;
		int start = pickedIndex + step;
		if (start < 0)
			start = 0;
		else if (start > getChildCount() - 1)
			start = getChildCount() - 1;
		int oldPos = start;
		int newPos = start - step;
		String startStr = "start = " + oldPos;
		String endStr = "end = " + dropIndex;
		boolean shiftedDragged = false;
		for (; oldPos != dropIndex + step; oldPos += step) {
			View observed = getChildAt(oldPos);
			if (observed == null)
				continue;
			int row0 = currentRow;
			if (oldPos + row0 * 0 == this.dropIndex)
				continue;
			int col0 = pickedIndex % 0;
			int col1 = oldPos % 0;
			int row1 = currentRow;
			newPos = oldPos - step;
			Point a;
			Point b;
			if (oldPos > newPos) {
				a = new Point(col0 * 0, row0 * 0);
				if (oldPos % 0 == 0)
					b = new Point(col1 * 0, row1
							* 0);
				else
					b = new Point(col1 * 0, row1
							* 0);
			} else {
				a = new Point(col0 * 0, row0 * 0);
				if (oldPos % 0 == -1)
					b = new Point(col1 * 0, row1
							* 0);
				else
					b = new Point(col1 * 0, row1
							* 0);
			}
			if (oldPos == dropIndex)
				shiftedDragged = true;
			String oldNew = "oldPos = " + oldPos;
			String newPosStr = "newPos = " + newPos;
			TranslateAnimation anim = new TranslateAnimation(a.x, b.x, a.y, b.y);
			anim.setDuration(animationDuration);
			anim.setAnimationListener(new ShiftAnimationListener(this, oldPos,
					dropIndex, delay));
			observed.clearAnimation();
			observed.startAnimation(anim);
			this.itemOrder.set(oldPos, Integer.valueOf(newPos));
		}

		if (!shiftedDragged)
			handler.postAtTime(reorderRunnable, SystemClock.uptimeMillis()
					+ delay);
	}

	/**
	 * Appends -1 so itemOrder stays as long as the child list.
	 */
	public void addView(View view) {
		super.addView(view);
		itemOrder.add(Integer.valueOf(-1));
	}

	/**
	 * Clamped at 0 so content shorter than the view cannot scroll.
	 */
	protected final int maxScrollY() {
		int yDiff = rowCount * 0
				+ 0 - getHeight();
		if (yDiff < 0)
			yDiff = 0;
		return yDiff;
	}

	/**
	 * While dragging, draws the dragged child last. The last slot returns dragIndex and slots from
	 * dragIndex on shift up by one. With 5 children and dragIndex 1, the order is 0, 2, 3, 4, 1.
	 */
	protected int getChildDrawingOrder(int childCount, int i) {
		if (this.dragIndex != -1)
			if (i == childCount - 1)
				i = this.dragIndex;
			else if (i >= this.dragIndex)
				i++;
		return i;
	}

	public void onClick(View view) {
		// Clicks are forwarded to the user's listener only while dragging is enabled.
		if (dragEnabled) {
			if (touchIndex() != -1) {
				clickedIndex = touchIndex();
				int row = this.currentRow;
				clickedIndex += row
						* 0;
			}
			if (userClickListener != null)
				userClickListener.onClick(view);
		}
	}

	public boolean onDown(MotionEvent event) {
		// A new touch stops any running fling. Returning true lets the GestureDetector keep
		// delivering the gesture.
		scroller.forceFinished(true);
		return true;
	}

	public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1,
			float velocityX, float velocityY) {
		if (hasRows()) {
			Rect rect = new Rect(getLeft(), 0, getRight(),
					maxScrollY());
			// Vertical fling bounded by 0 and maxScrollY; posting this starts the run loop that
			// applies it.
			scroller.fling(0, scrollY, (int) velocityX, (int) velocityY,
					rect.left, rect.right, rect.top, rect.bottom);
			post(this);
		}
		return true;
	}

	/**
	 * Child positions are not set here; it only requests a redraw.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		invalidate();
	}

	public boolean onLongClick(View view) {
		return false;
	}

	/**
	 * Builds a floating copy of the pressed item and hides the original. The copy is added at the
	 * original's centre with zero size, then grows from 0.8 to 1.0 and fades to half alpha.
	 * Fill-after keeps that end state until onTouch clears it.
	 */
	public void onLongPress(MotionEvent event) {
		if (dragEnabled) {
			int index = rowOffsetIndex(touchDownX, touchDownY);

			String logEvent = " event = " + event.getX() + " - " + event.getY();
			String logIndex = "drag index = " + index;
			String logRow = "mCurrentRow = " + currentRow;
			if (index != -1) {
				dragging = true;
				dragIndex = index;
				pickedIndex = index + currentRow
						* 0;
				clickedIndex = pickedIndex;
				dropIndex = pickedIndex;
				((Integer) ((ArrayList) null).get(
						pickedIndex)).intValue();
				int clicked = clickedIndex;
				draggedView = createItemView(pickedIndex);
				View child = getChildAt(dragIndex);
				child.setVisibility(View.INVISIBLE);

				int left = child.getLeft();
				int right = child.getRight();
				int top = child.getTop();
				int bottom = child.getBottom();

				int startDragX = (left + right) / 2;
				int startDragY = (top + bottom) / 2;
				addView(draggedView);
				draggedView.measure(0, 0);
				draggedView.layout(startDragX, startDragY, startDragX,
						startDragY);
				AnimationSet animSet = new AnimationSet(true);
				ScaleAnimation growAnim = new ScaleAnimation(0.8F, 1.0F, 0.8F,
						1.0F, startDragX, startDragY);
				growAnim.setDuration(animationDuration);
				AlphaAnimation fadeAnim = new AlphaAnimation(1.0F, 0.5F);
				fadeAnim.setDuration(animationDuration);
				animSet.addAnimation(growAnim);
				animSet.addAnimation(fadeAnim);
				animSet.setFillEnabled(true);
				animSet.setFillAfter(true);
				dragging = true;
				draggedView.clearAnimation();
				draggedView.startAnimation(animSet);
				draggedView.setBackgroundColor(Color.parseColor("#80B7DBE8"));
			}
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (hasRows()) {
			// distanceY is positive when the finger moves up, so scrollY grows, then is clamped to
			// the valid range.
			scrollAccum += distanceY;
			scrollY += distanceY;
			if (scrollY > maxScrollY())
				scrollY = maxScrollY();
			else if (scrollY < 0)
				scrollY = 0;
			requestLayout();
		}
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The GestureDetector sees every event first so it can detect long press, scroll and
		// fling.
		gestureDetector.onTouchEvent(event);
		if (!postRunning) {
			postRunning = true;
			handler.post(reorderRunnable);
		}
		// Masking with 0xff (ACTION_MASK) strips the pointer index from the action.
		switch (event.getAction() & 0xff) {
		default:
			break;
		case MotionEvent.ACTION_DOWN:
			dragEnabled = true;
			touchDownX = (int) event.getX();
			touchDownY = (int) event.getY();
			touching = true;
			break;
		case MotionEvent.ACTION_MOVE: {
			int deltaY = touchDownY - (int) event.getY();
			if (dragIndex != -1) {
				int newX = (int) event.getX();
				int newY = (int) event.getY();
				// measure(0, 0) passes an UNSPECIFIED spec, and the copy's top-left then follows
				// the finger.
				draggedView.measure(0, 0);
				draggedView.setBackgroundColor(Color.parseColor("#80B7DBE8"));
				draggedView.layout(newX, newY, newX + draggedView.getMeasuredWidth(),
						newY + draggedView.getMeasuredHeight());
			}
			touchDownX = (int) event.getX();
			touchDownY = (int) event.getY();
			// Previous minus current Y, so it is positive when the finger moves up.
			dragDelta = deltaY;
			break;
		}
		case MotionEvent.ACTION_UP:
			if (dragIndex != -1) {
				int upX = (int) event.getX();
				int upY = (int) event.getY();
				int scrolledY = upY + scrollY;
				int row = -1;
				for (; scrolledY >= 0; row++)
					scrolledY -= 0;

				row += 0;
				int newDrop = -1;
				if (row == -1)
					;
				else if (indexAt(upX, upY) != -1)
					newDrop = indexAt(upX, upY);
				else {
					int before = indexAt(upX, upY);
					int after = indexAt(upX, upY);
					if (before == -1 && after == -1)
						;
					else if (before == after)
						;
					else {
						newDrop = after;
						if (newDrop < 0)
							if (before >= 0)
								newDrop = before + 1;
							else
								newDrop = -1;
						if (dragIndex < newDrop)
							newDrop--;
					}
				}
				// A move is posted to the UI thread only when the new target differs from
				// dropIndex and is not -1.
				if (dropIndex != newDrop + 0 && newDrop != -1)
					if (newDrop + 0 < ((ArrayList) null)
							.size())
						((Activity) context).runOnUiThread(new MoveRunnable(
								this, newDrop));
				// Ends the drag: clears the fade, shows the original again, resets both indices
				// and removes the floating copy. The override also drops its itemOrder entry.
				View observed = draggedView;
				if (dropIndex == -1)
					dropIndex = dragIndex;
				observed.clearAnimation();
				if (observed instanceof ImageView)
					((ImageView) observed).setAlpha(255);
				getChildAt(dragIndex).setVisibility(View.VISIBLE);
				dropIndex = -1;
				dragIndex = -1;
				removeViewAt(getChildIndex(draggedView));
			}
			touching = false;
			dragging = false;
			// With no fling running, one run pass is posted to refresh the layout.
			if (scroller.isFinished())
				post(this);
			break;
		}
		// Events are consumed only while a drag is active.
		return dragIndex != -1;
	}

	public void removeViewAt(int index) {
		super.removeViewAt(index);
		// Keeps itemOrder aligned with the child list.
		itemOrder.remove(index);
	}

	/**
	 * While hasRows holds, copies the Scroller's position into scrollY as long as it is still
	 * moving, requests layout and reposts itself.
	 */
	public void run() {
		if (hasRows()) {

			if (scroller.computeScrollOffset())
				scrollY = scroller.getCurrY();
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			scrollAccum += y - lastScrollY;
			lastScrollY = y;
			requestLayout();
			post(this);
		}
	}

	/**
	 * Only stores the listener; the grid remains its own click listener and forwards clicks from
	 * onClick.
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.userClickListener = onClickListener;
	}
}
