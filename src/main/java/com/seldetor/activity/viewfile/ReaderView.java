package com.seldetor.activity.viewfile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.render.BitmapHolder;
import com.seldetor.activity.viewfile.render.HandWriting;
import com.seldetor.activity.viewfile.subview.DrawAnnotation;
import com.seldetor.activity.viewfile.subview.DrawForm;
import com.seldetor.activity.viewfile.subview.DrawLine;
import com.seldetor.activity.viewfile.subview.DrawMultiAnnot;
import com.seldetor.activity.viewfile.subview.DrawRubberStamp;
import com.seldetor.activity.viewfile.subview.DrawSquareCircle;
import com.seldetor.activity.viewfile.subview.FormCallback;
import com.seldetor.activity.viewfile.subview.TextSelection;
import com.seldetor.config.Global;
import com.seldetor.core.engine.CAMMarkupManager;
import com.seldetor.core.engine.CAMMarkupManager.MarkupCache;
import com.seldetor.core.engine.CAMTextSelection;
import com.seldetor.form.FieldChoice;
import com.seldetor.form.Widget;
import com.seldetor.form.WidgetButton;
import com.seldetor.form.WidgetChoice;
import com.seldetor.form.WidgetText;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.BaseAnnotation.Type;
import com.seldetor.model.Document;
import com.seldetor.model.DocumentEvent;
import com.seldetor.model.Page;
import com.seldetor.model.RotationObject;
import com.seldetor.model.annotation.FactoryRubberStamp;
import com.seldetor.model.annotation.InkAnnotation;
import com.seldetor.model.annotation.LineAnnotation;
import com.seldetor.model.annotation.LineAnnotation.StyleLELine;
import com.seldetor.model.annotation.LinkAnnotation;
import com.seldetor.model.annotation.PolygonPolylineAnnotation;
import com.seldetor.model.annotation.RubberStampAnnotation;
import com.seldetor.model.annotation.SoundAnnotation;
import com.seldetor.model.annotation.TextMarkupAnnotation;
import com.seldetor.pdf.action.AbstractAction;
import com.seldetor.pdf.action.Goto;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.DialogCustomStickyNote;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.GraphicUtils;
import com.seldetor.util.sound.SoundController;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The page view of the viewer. It holds the current page and its two neighbours as PageView
 * children made by the adapter, and recycles the others. It scrolls, flings and pinch-zooms them,
 * routes touches to the annotation tool in use, to text selection (long press) and to form fields
 * (tap), and keeps the undo and redo stacks of saved annotation changes.
 * <p>
 * This class lays the pages out side by side and turns them one at a time. PDFViewReflow and
 * PDFViewVertical override the layout and the gestures for the other page-turning modes.
 */
public class ReaderView extends AdapterView<Adapter> implements Runnable, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener {

	/** Zoom limits, relative to the page fit. */
	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 5.0f;
	/** Space between two pages, in pixels. */
	protected static final int PAGE_GAP = 20;
	/** Duration of a slide that brings a page onto the screen, in milliseconds. */
	protected static final int SLIDE_DURATION = 400;
	/** A fling still runs when the page was dragged up to this far past its bounds. */
	protected static final int FLING_SLACK = 100;

	/** Results of directionOfTravel. */
	protected static final int TRAVEL_NONE = 0;
	protected static final int TRAVEL_LEFT = 1;
	protected static final int TRAVEL_RIGHT = 2;
	protected static final int TRAVEL_UP = 3;
	protected static final int TRAVEL_DOWN = 4;

	/** PDF annotation flag "Locked". */
	private static final int FLAG_LOCKED = 128;
	/** A placed signature is this fraction of the page width wide. */
	private static final float SIGNATURE_WIDTH_RATIO = 0.3f;
	/** Size of an icon annotation (note, sound) when its bitmap is not loaded. */
	private static final int ICON_SIZE = 48;
	/** Default size of a free text box placed with a tap. */
	private static final int FREE_TEXT_WIDTH = 200;
	private static final int FREE_TEXT_HEIGHT = 100;
	private static final float LOUPE_ZOOM = 2f;
	private static final int LOUPE_RADIUS = 70;

	public ViewPageActivity viewPageActivity;
	public DrawAnnotation drawAnnotation;
	public DrawForm drawForm;
	/** Vertices of the polygon or polyline being drawn or edited, in page view coordinates. */
	public ArrayList<PointF> vertices = new ArrayList<PointF>();
	public Stack<DocumentEvent> mUndoStack = new Stack<DocumentEvent>();
	public Stack<DocumentEvent> mRedoStack = new Stack<DocumentEvent>();
	/** Index of the page in view. */
	public int mCurrent;
	/** Zoom over the page fit. */
	public float mScale = 1.0f;

	protected Context mContext;
	protected final SparseArray<PageView> mChildViews = new SparseArray<PageView>(3);
	protected Scroller mScroller;
	protected VelocityTracker velocityTracker;
	protected Adapter mAdapter;
	/** Index of the page that holds the annotation, form field or text selection in work. */
	protected int mCurrentDrawing;
	/** Scroll not yet applied to the children; onLayout moves them by it. */
	protected int mXScroll, mYScroll;
	protected int mScrollerLastX, mScrollerLastY;
	protected boolean mResetLayout;
	protected boolean mUserInteracting;
	protected boolean mScrollDisabled;
	protected boolean lock_horizontal, lock_vertical;
	protected RotationObject rsObject;

	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;
	private final int mTouchSlop;
	private boolean mScaling;
	private boolean mAxisChosen;
	/** Pinch scale of the zoom-in writing rectangle, from 1 at the start of the pinch. */
	private float mZoomRectScale;

	/** The current gesture belongs to a drawing tool or to moving the annotation in edit. */
	private boolean mToolOwnsGesture;
	/** The tool's stroke is in progress. */
	private boolean mToolGesture;
	private boolean mToolMoved;
	private boolean mMovingAnnot;
	private PageView mToolPage;
	private PointF mToolStart;
	private PointF mToolLast;
	private boolean mMarkupStarted;
	/** A long press selected text; moves extend the selection until the finger lifts. */
	private boolean mSelectingText;

	private boolean mErasing;
	private final ArrayList<Integer> mErasingPages = new ArrayList<Integer>();
	/** Markups drawn with the toolbar in this session, for the undo and redo of the markup mode. */
	private final Stack<TextMarkupAnnotation> mMarkupDone = new Stack<TextMarkupAnnotation>();
	private final Stack<TextMarkupAnnotation> mMarkupUndone = new Stack<TextMarkupAnnotation>();
	private final Stack<PointF> mVertexUndone = new Stack<PointF>();

	private boolean mLoupeShown;
	private int mLoupeX, mLoupeY;
	private final Paint mLoupePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mLoupePath = new Path();

	/** Receives the taps on form fields from Page.formOnclick. */
	private final FormCallback mFormCallback = new FormCallback() {
		@Override
		public void onTextClick(WidgetText textWidget) {
			PageView pv = getDrawingPageView();
			if (pv != null) {
				pv.addFormTextEditting(textWidget);
			}
		}

		@Override
		public void onChoiceClick(WidgetChoice choiceWidget) {
			PageView pv = getDrawingPageView();
			if (pv == null) {
				return;
			}
			if (choiceWidget.isEditCustomChoice()) {
				pv.addFormCustomChoice(choiceWidget);
			} else {
				pv.addDummyText();
				showChoiceList(pv, choiceWidget);
			}
		}

		@Override
		public void onButtonClick(WidgetButton buttonWidget) {
			AbstractAction action = buttonWidget.getAction();
			if (action != null) {
				performAction(action);
			}
		}

		@Override
		public void onCheckBoxClick(WidgetButton checkBoxWidget) {
			toggleButton(checkBoxWidget);
		}

		@Override
		public void onRadioClick(WidgetButton radioWidget) {
			toggleButton(radioWidget);
		}
	};

	public ReaderView(Context context, ViewPageActivity activity) {
		super(context);
		mContext = context;
		viewPageActivity = activity;
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		drawAnnotation = new DrawAnnotation(context);
		drawForm = new DrawForm(context);
		mLoupePaint.setStyle(Paint.Style.STROKE);
		mLoupePaint.setStrokeWidth(3);
		mLoupePaint.setColor(Color.GRAY);
	}

	// ------------------------------------------------------------------ adapter

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * A new adapter drops every page held for the old one.
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		removeAllPages();
		mResetLayout = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return getDisplayedView();
	}

	@Override
	public void setSelection(int position) {
		setDisplayedViewIndex(position);
	}

	// ------------------------------------------------------------------ pages

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	/**
	 * Shows the page at once, without scrolling to it.
	 *
	 * @return false when the index is outside the document
	 */
	public boolean setDisplayedViewIndex(int i) {
		if (mAdapter == null || i < 0 || i >= mAdapter.getCount()) {
			return false;
		}
		setCurrentPage(i);
		mResetLayout = true;
		requestLayout();
		return true;
	}

	public PageView getDisplayedView() {
		return mChildViews.get(mCurrent);
	}

	public PageView getDrawingView() {
		return getDrawingPageView();
	}

	public PageView getPageViewAt(int i) {
		return mChildViews.get(i);
	}

	public void setCurrentDrawingIndex(int i) {
		mCurrentDrawing = i;
		drawAnnotation.pageNumber = i;
	}

	public ViewPageActivity getViewPageActivity() {
		return viewPageActivity;
	}

	/**
	 * @return Global.FIT_SCREEN or Global.FIT_WIDTH, from the page view setting
	 */
	public int getPageFit() {
		return AppPreferences.PAGEVIEW_FIT_SCREEN.equals(AppPreferences.INSTANCE.getPageView()) ? Global.FIT_SCREEN : Global.FIT_WIDTH;
	}

	/**
	 * Makes the page current and shows its number.
	 */
	protected void setCurrentPage(int page) {
		int last = mCurrent;
		mCurrent = page;
		if (viewPageActivity != null) {
			viewPageActivity.setPageNumberTitle(last + 1, page + 1);
		}
	}

	protected PageView getDrawingPageView() {
		return mChildViews.get(mCurrentDrawing);
	}

	protected PageView getFirstView() {
		return mChildViews.size() == 0 ? null : mChildViews.valueAt(0);
	}

	protected PageView getLastView() {
		return mChildViews.size() == 0 ? null : mChildViews.valueAt(mChildViews.size() - 1);
	}

	/**
	 * Returns the held page, or makes it with the adapter, adds it and measures it.
	 */
	protected PageView getOrCreateChild(int i) {
		PageView v = mChildViews.get(i);
		if (v == null && mAdapter != null && i >= 0 && i < mAdapter.getCount()) {
			v = (PageView) mAdapter.getView(i, null, this);
			LayoutParams params = v.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(v, 0, params, true);
			mChildViews.append(i, v);
			measureView(v);
			if (mErasing) {
				prepareErasing(v);
			}
		}
		return v;
	}

	/**
	 * Releases a page that is no longer held: its renders, sub views and bitmap slots. The slots
	 * are freed at once so that the page made next in the same layout pass finds one.
	 */
	protected void postRecyle(PageView v) {
		if (v == null) {
			return;
		}
		v.recycle();
		BitmapHolder.getInstance().removePageBitmapIndex(mCurrent);
	}

	protected void removeAllPages() {
		for (int i = 0; i < mChildViews.size(); i++) {
			PageView v = mChildViews.valueAt(i);
			postRecyle(v);
			removeViewInLayout(v);
		}
		mChildViews.clear();
	}

	/**
	 * Drops every page that is not the current one or a neighbour.
	 */
	protected void removeFarPages() {
		int count = mChildViews.size();
		int[] keys = new int[count];
		for (int i = 0; i < count; i++) {
			keys[i] = mChildViews.keyAt(i);
		}
		for (int key : keys) {
			if (Math.abs(key - mCurrent) > 1) {
				PageView v = mChildViews.get(key);
				postRecyle(v);
				removeViewInLayout(v);
				mChildViews.remove(key);
			}
		}
	}

	/**
	 * Gives the page its size: its fit size (from PageView.setPage) brought to the fit of this view
	 * and multiplied by the zoom.
	 */
	protected void measureView(View v) {
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int w = v.getMeasuredWidth();
		int h = v.getMeasuredHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		float fit = (float) getWidth() / w;
		if (getPageFit() == Global.FIT_SCREEN) {
			fit = Math.min(fit, (float) getHeight() / h);
		}
		v.measure(MeasureSpec.EXACTLY | (int) (w * fit * mScale), MeasureSpec.EXACTLY | (int) (h * fit * mScale));
	}

	private void measureAllPages() {
		for (int i = 0; i < mChildViews.size(); i++) {
			measureView(mChildViews.valueAt(i));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			// Page bitmaps are as large as this view, so the cache follows its size and the pages
			// are made again for the new size.
			BitmapHolder.getInstance().initMemoryCache(w, h);
			mResetLayout = true;
		}
	}

	// ------------------------------------------------------------------ layout

	/**
	 * Whether the pages follow each other downwards, in a vertical strip (PDFViewVertical), rather
	 * than side by side.
	 */
	protected boolean isVertical() {
		return false;
	}

	/** Of a horizontal and a vertical value, the one along which the pages follow each other. */
	private int along(int x, int y) {
		return isVertical() ? y : x;
	}

	/**
	 * Lays the current page out where the scroll puts it, kept within its bounds once the user lets
	 * go, with the previous page before it (on its left, or above it in a vertical strip) and the
	 * next after it. The next page becomes current once the gap after the current page passes the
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
			// The posted run settles the new page, which renders its sharp part.
			post(this);
		} else {
			if (cv != null) {
				int middle = along(getWidth(), getHeight()) / 2;
				int margin = slotMargin(along(cv.getMeasuredWidth(), cv.getMeasuredHeight()), along(getWidth(), getHeight()));
				int slotStart = along(cv.getLeft() + mXScroll, cv.getTop() + mYScroll) - margin;
				int slotEnd = along(cv.getRight() + mXScroll, cv.getBottom() + mYScroll) + margin;
				if (slotEnd + PAGE_GAP / 2 < middle && mCurrent + 1 < mAdapter.getCount()) {
					postUnsettle(cv);
					post(this);
					setCurrentPage(mCurrent + 1);
					onMoveToChild(mCurrent);
				} else if (slotStart - PAGE_GAP / 2 > middle && mCurrent > 0) {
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
		} else if (along(place.height(), place.width()) <= along(getHeight(), getWidth())) {
			// While the finger is down a page that fits across the view keeps its place across.
			place.offset(along(0, corr.x), along(corr.y, 0));
		}
		cv.layout(place.left, place.top, place.right, place.bottom);

		int margin = slotMargin(along(place.width(), place.height()), along(getWidth(), getHeight()));
		if (mCurrent > 0) {
			layoutNeighbour(getOrCreateChild(mCurrent - 1), place, along(place.left, place.top) - margin, -1);
		}
		if (mCurrent + 1 < mAdapter.getCount()) {
			layoutNeighbour(getOrCreateChild(mCurrent + 1), place, along(place.right, place.bottom) + margin, 1);
		}
		invalidate();
	}

	/**
	 * Lays a neighbour of the current page out beyond the edge of the current page's slot: before
	 * it (side -1) or after it (side 1), centred across.
	 */
	private void layoutNeighbour(PageView pv, Rect place, int slotEdge, int side) {
		if (pv == null) {
			return;
		}
		int w = pv.getMeasuredWidth();
		int h = pv.getMeasuredHeight();
		int size = along(w, h);
		int near = slotEdge + side * (PAGE_GAP + slotMargin(size, along(getWidth(), getHeight())));
		int start = side < 0 ? near - size : near;
		int across = along(place.centerY() - h / 2, place.centerX() - w / 2);
		if (isVertical()) {
			pv.layout(across, start, across + w, start + h);
		} else {
			pv.layout(start, across, start + w, across + h);
		}
	}

	/**
	 * A page narrower than the view is shown in a slot as wide as the view; this is the margin on
	 * each side of the page within its slot.
	 */
	protected static int slotMargin(int pageSize, int viewSize) {
		return Math.max(0, (viewSize - pageSize) / 2);
	}

	/**
	 * The offset that centres a page smaller than the view; 0 on an axis where the page is larger.
	 */
	protected Point subScreenSizeOffset(PageView v) {
		return new Point(slotMargin(v.getMeasuredWidth(), getWidth()), slotMargin(v.getMeasuredHeight(), getHeight()));
	}

	/**
	 * The range of scroll that keeps a page with these edges on the screen: a page larger than the
	 * view may move until its edge meets the view's edge, and a smaller one has a single position
	 * that centres it.
	 */
	protected Rect getScrollBounds(int left, int top, int right, int bottom) {
		Rect bounds = new Rect(getWidth() - right, getHeight() - bottom, -left, -top);
		if (bounds.left > bounds.right) {
			bounds.left = bounds.right = (bounds.left + bounds.right) / 2;
		}
		if (bounds.top > bounds.bottom) {
			bounds.top = bounds.bottom = (bounds.top + bounds.bottom) / 2;
		}
		return bounds;
	}

	protected Rect getScrollBounds(View v) {
		int l = v.getLeft() + mXScroll;
		int t = v.getTop() + mYScroll;
		return getScrollBounds(l, t, l + v.getMeasuredWidth(), t + v.getMeasuredHeight());
	}

	/**
	 * The smallest scroll that brings 0,0 into the bounds.
	 */
	protected Point getCorrection(Rect bounds) {
		return new Point(Math.min(Math.max(0, bounds.left), bounds.right), Math.min(Math.max(0, bounds.top), bounds.bottom));
	}

	/**
	 * Called when another page has become current.
	 */
	protected void onMoveToChild(int i) {
		hideLoupe();
	}

	/**
	 * Renders the sharp part of a page that has stopped moving.
	 */
	protected void onSettle(View v) {
		if (v instanceof PageView) {
			((PageView) v).addHq(false);
		}
	}

	/**
	 * Drops the sharp part of a page that starts to move.
	 */
	protected void onUnsettle(View v) {
		if (v instanceof PageView) {
			((PageView) v).removeHq();
		}
	}

	/**
	 * The calls are posted, so that they run after the layout that follows the scroll.
	 */
	protected void postSettle(final View v) {
		if (v == null) {
			return;
		}
		post(new Runnable() {
			public void run() {
				onSettle(v);
			}
		});
	}

	protected void postUnsettle(final View v) {
		if (v == null) {
			return;
		}
		post(new Runnable() {
			public void run() {
				onUnsettle(v);
			}
		});
	}

	/**
	 * Scrolls smoothly until the page fits its bounds.
	 */
	protected void slideViewOntoScreen(PageView pageView) {
		PageView v = pageView == null ? getDisplayedView() : pageView;
		if (v == null) {
			return;
		}
		Point corr = getCorrection(getScrollBounds(v));
		if (corr.x != 0 || corr.y != 0) {
			mScrollerLastX = mScrollerLastY = 0;
			mScroller.startScroll(0, 0, corr.x, corr.y, SLIDE_DURATION);
			post(this);
		}
	}

	/**
	 * Steps the scroller, once per frame; when it has stopped and the finger is up, the page in
	 * view settles.
	 */
	public void run() {
		if (!mScroller.isFinished()) {
			mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			mXScroll += x - mScrollerLastX;
			mYScroll += y - mScrollerLastY;
			mScrollerLastX = x;
			mScrollerLastY = y;
			requestLayout();
			post(this);
		} else if (!mUserInteracting) {
			postSettle(getDisplayedView());
		}
	}

	/**
	 * @return TRAVEL_LEFT, TRAVEL_RIGHT, TRAVEL_UP or TRAVEL_DOWN when one axis dominates the
	 *         velocity (by more than two to one), else TRAVEL_NONE
	 */
	protected int directionOfTravel(float vx, float vy) {
		float ax = Math.abs(vx);
		float ay = Math.abs(vy);
		if (ax > 2 * ay) {
			return vx < 0 ? TRAVEL_LEFT : TRAVEL_RIGHT;
		}
		if (ay > 2 * ax) {
			return vy < 0 ? TRAVEL_UP : TRAVEL_DOWN;
		}
		return TRAVEL_NONE;
	}

	/**
	 * Whether the page can still move in the direction of the velocity.
	 */
	protected boolean withinBoundsInDirectionOfTravel(Rect bounds, float vx, float vy) {
		switch (directionOfTravel(vx, vy)) {
			case TRAVEL_LEFT:
				return bounds.left <= 0;
			case TRAVEL_RIGHT:
				return bounds.right >= 0;
			case TRAVEL_UP:
				return bounds.top <= 0;
			case TRAVEL_DOWN:
				return bounds.bottom >= 0;
			default:
				return bounds.contains(0, 0);
		}
	}

	/**
	 * The page a touch belongs to: the current one, or the neighbour on the side of the touch when
	 * that neighbour is held.
	 */
	protected int getCurrentPage(PageView view, MotionEvent e) {
		if (view == null) {
			return mCurrent;
		}
		int page = mCurrent;
		float at = isVertical() ? e.getY() : e.getX();
		if (at < along(view.getLeft(), view.getTop())) {
			page = mCurrent - 1;
		} else if (at >= along(view.getRight(), view.getBottom())) {
			page = mCurrent + 1;
		}
		return mChildViews.get(page) != null ? page : mCurrent;
	}

	// ------------------------------------------------------------------ rotation

	/**
	 * After a rotation: keeps the state, applies the zoom and lays the pages out again for the new
	 * size. The position and selection are restored once the pages have drawn (setFinishRotate).
	 */
	public void resetLayout(RotationObject rs) {
		rsObject = rs;
		if (rs != null) {
			mScale = Math.min(Math.max(rs.scale, MIN_SCALE), MAX_SCALE);
		}
		mResetLayout = true;
		requestLayout();
	}

	/**
	 * Pages call this when they have drawn. The first call after a rotation restores the form
	 * editor and the zoom-in writing and asks for the layout that restores the position. Pages may
	 * call it from their render thread, so the work is posted.
	 */
	public void setFinishRotate(final boolean finish) {
		post(new Runnable() {
			public void run() {
				if (!finish || rsObject == null || !rsObject.orientation || rsObject.rotateFinish) {
					return;
				}
				rsObject.setRotateFinish(true);
				if (drawForm.isDrawing() && rsObject.getFormEditingText() != null) {
					setFormOnclick();
					PageView pv = getDrawingPageView();
					if (pv != null) {
						pv.setFormTextAfterRotation(rsObject);
					}
				}
				if (rsObject.isShowZoomInWriting() && viewPageActivity != null) {
					viewPageActivity.zoomInRestoreState(rsObject.getZoomInWritingPage(), true, rsObject.isActiveZoomInWriting());
				}
				requestLayout();
			}
		});
	}

	protected void finishRotationRestore() {
		rsObject.setOrientation(false);
		rsObject.setRotateFinish(false);
		restorePosition();
		if (rsObject.isShowQuickAction) {
			restoreTextSelection();
		}
		PageView drawing = getDrawingPageView();
		if (drawing != null) {
			drawing.drawActiveAnnot();
		}
		onRerenderPage();
	}

	/**
	 * Moves the current page to the place it had before the rotation, as a fraction of its size.
	 */
	protected void restorePosition() {
		PageView cv = getDisplayedView();
		if (cv == null || rsObject == null) {
			return;
		}
		int left = (int) (rsObject.getxRatio() * cv.getMeasuredWidth());
		int top = (int) (rsObject.getyRatio() * cv.getMeasuredHeight());
		mXScroll += left - cv.getLeft();
		mYScroll += top - cv.getTop();
	}

	/**
	 * Selects again the text that was selected before the rotation.
	 */
	protected void restoreTextSelection() {
		if (rsObject == null || rsObject.startPage < 0 || rsObject.endPage < 0) {
			return;
		}
		PageView pv = getPageViewAt(rsObject.startPage);
		if (pv == null) {
			return;
		}
		setCurrentDrawingIndex(rsObject.startPage);
		TextSelection selection = pv.getTextSelectionView();
		CAMTextSelection engine = selection.getTextSelectEngine();
		engine.clearSelection();
		engine.findCloseGlyghOnPage(rsObject.startPage, new PointF(0, 0), true);
		engine.startOnPage(rsObject.startPage, rsObject.startGlyph);
		engine.selectUpTo(rsObject.endPage, rsObject.endGlyph);
		selection.setShowButton(true);
		selection.setShow(true);
		selection.show();
	}

	/**
	 * Renders the sharp part of every held page again.
	 */
	protected void onRerenderPage() {
		for (int i = 0; i < mChildViews.size(); i++) {
			mChildViews.valueAt(i).addHq(true);
		}
	}

	// ------------------------------------------------------------------ life cycle

	/**
	 * Releases every page and the page bitmaps; the view is not used afterwards.
	 */
	public void recycle() {
		removeAllPages();
		mUndoStack.clear();
		mRedoStack.clear();
		BitmapHolder.getInstance().recycleBitmapCache();
		BitmapHolder.getInstance().removeBitmapCacheManager();
	}

	/**
	 * Drops the pages and the state of the document that is being closed; the view is used again
	 * for the reloaded document.
	 */
	public void resetView() {
		removeAllPages();
		mUndoStack.clear();
		mRedoStack.clear();
		clearDrawingState();
		drawForm.reset();
		rsObject = null;
		mScale = 1.0f;
		mResetLayout = true;
	}

	/**
	 * Brings the page in view back within its bounds.
	 */
	public void refreshViewOntoScreen() {
		hideLoupe();
		slideViewOntoScreen(getDisplayedView());
		requestLayout();
	}

	// ------------------------------------------------------------------ touch

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mUserInteracting = true;
			mAxisChosen = false;
			lock_horizontal = lock_vertical = false;
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
			}
			if (velocityTracker != null) {
				velocityTracker.recycle();
			}
			velocityTracker = VelocityTracker.obtain();
			mToolOwnsGesture = beginToolGesture(event);
		}
		if (velocityTracker != null && !mToolOwnsGesture) {
			velocityTracker.addMovement(event);
		}

		mScaleGestureDetector.onTouchEvent(event);
		if (mToolOwnsGesture) {
			if (mToolGesture) {
				if (mScaling || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					finishToolGesture(event);
				} else if (action == MotionEvent.ACTION_MOVE) {
					moveToolGesture(event);
				}
			}
		} else {
			if (mSelectingText && action == MotionEvent.ACTION_MOVE && !mScaling) {
				extendTextSelection(event);
			}
			mGestureDetector.onTouchEvent(event);
		}

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mUserInteracting = false;
			mScrollDisabled = false;
			mToolOwnsGesture = false;
			if (mSelectingText) {
				mSelectingText = false;
				hideLoupe();
				// A move of the finger hides the handles; they come back once it is lifted.
				PageView pv = getDrawingPageView();
				if (pv != null && pv.hasTextSelectionView()) {
					pv.getTextSelectionView().setShowButton(true);
					pv.getTextSelectionView().invalidate();
				}
			}
			// a tap that went to another page (a link) has no page in view until the next layout
			if (mScroller.isFinished() && getDisplayedView() != null) {
				slideViewOntoScreen(getDisplayedView());
				if (mScroller.isFinished()) {
					post(this);
				}
			}
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Moves the pages with the finger. The first move of a gesture that clearly goes along one axis
	 * locks the other axis for the rest of the gesture and its fling.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mScrollDisabled) {
			return true;
		}
		if (!mAxisChosen && !mScaling) {
			mAxisChosen = true;
			float ax = Math.abs(distanceX);
			float ay = Math.abs(distanceY);
			lock_horizontal = ay > 2 * ax;
			lock_vertical = ax > 2 * ay;
		}
		if (!lock_horizontal) {
			mXScroll -= (int) distanceX;
		}
		if (!lock_vertical) {
			mYScroll -= (int) distanceY;
		}
		requestLayout();
		return true;
	}

	/**
	 * At the edge of the page a fling towards the neighbour slides it in; otherwise the page
	 * flings within its bounds.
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
		if (direction == along(TRAVEL_LEFT, TRAVEL_UP) && along(bounds.left, bounds.top) >= 0) {
			PageView next = mChildViews.get(mCurrent + 1);
			if (next != null) {
				slideViewOntoScreen(next);
				return true;
			}
		} else if (direction == along(TRAVEL_RIGHT, TRAVEL_DOWN) && along(bounds.right, bounds.bottom) <= 0) {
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
	 * A long press selects the word under the finger and opens the text selection; with no word
	 * there, TextSelection shows the context menu (signatures, zoom-in writing).
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		if (isToolActive() || drawAnnotation.isModify || mErasing || drawForm.isDrawing() || mScaling) {
			return;
		}
		PageView cv = getDisplayedView();
		if (cv == null) {
			return;
		}
		PageView pv = mChildViews.get(getCurrentPage(cv, e));
		if (pv == null || !isOnPage(pv, e.getX(), e.getY())) {
			return;
		}
		hideTextSelections();
		setCurrentDrawingIndex(pv.getPage());
		TextSelection selection = pv.getTextSelectionView();
		if (selection == null) {
			return;
		}
		selection.getTextSelectEngine().clearSelection();
		selection.selectWordOnPage(e.getX(), e.getY(), false, true);
		mSelectingText = pv.hasTextSelectionView();
	}

	/**
	 * A tap places the note, sound, stamp or vertex of the tool in use; with no tool it opens a
	 * form field or an annotation, follows a link, or shows and hides the toolbars.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		PageView cv = getDisplayedView();
		if (cv == null || mErasing) {
			return true;
		}
		PageView pv = mChildViews.get(getCurrentPage(cv, e));
		boolean onPage = pv != null && isOnPage(pv, e.getX(), e.getY());

		if (drawAnnotation.isModify) {
			RectF r = onPage && pv.getPage() == mCurrentDrawing ? currentAnnotationViewRect(pv) : null;
			if (r == null || !r.contains(e.getX() - pv.getLeft(), e.getY() - pv.getTop())) {
				// A tap beside the annotation in edit ends the edit and keeps the change.
				saveNewAnnotation();
				viewPageActivity.finishActionMode();
			}
			return true;
		}
		if (isToolActive()) {
			if (onPage) {
				placeByTap(pv, toPageView(pv, e));
			}
			return true;
		}
		if (hideTextSelections()) {
			viewPageActivity.finishActionMode();
			return true;
		}
		if (onPage) {
			PointF pdf = toPdf(pv, toPageView(pv, e));
			Widget widget = pv.interativeWidget(pdf);
			if (widget != null) {
				startFormEditing(pv);
				return true;
			}
			if (drawForm.isDrawing()) {
				// A tap beside the fields ends the form editing.
				viewPageActivity.finishActionMode();
				return true;
			}
			BaseAnnotation annot = pv.interativeAnnotation(pdf);
			if (annot != null) {
				openAnnotation(pv, annot);
				return true;
			}
		} else if (drawForm.isDrawing()) {
			viewPageActivity.finishActionMode();
			return true;
		}
		viewPageActivity.singleTapToolbar();
		return true;
	}

	// ------------------------------------------------------------------ pinch

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScaling = true;
		PageView zoomPage = getZoomInWritingPageView();
		if (zoomPage != null) {
			mZoomRectScale = 1f;
			zoomPage.zoomInWritingOnScaleBegin(mZoomRectScale);
			return true;
		}
		for (int i = 0; i < mChildViews.size(); i++) {
			mChildViews.valueAt(i).pageOnScaleBegin(mScale);
		}
		return true;
	}

	/**
	 * Zooms about the point between the fingers. While zoom-in writing is shown the pinch sizes its
	 * rectangle instead.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		PageView zoomPage = getZoomInWritingPageView();
		if (zoomPage != null) {
			mZoomRectScale *= detector.getScaleFactor();
			zoomPage.zoomInWritingOnScale(mZoomRectScale);
			return true;
		}
		float previous = mScale;
		mScale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
		float factor = mScale / previous;
		PageView cv = getDisplayedView();
		if (cv != null && factor != 1f) {
			// The page point under the fingers keeps its place on the screen.
			float fx = detector.getFocusX() - (cv.getLeft() + mXScroll);
			float fy = detector.getFocusY() - (cv.getTop() + mYScroll);
			mXScroll += Math.round(fx - fx * factor);
			mYScroll += Math.round(fy - fy * factor);
			measureAllPages();
			for (int i = 0; i < mChildViews.size(); i++) {
				mChildViews.valueAt(i).pageOnScale(mScale);
			}
			requestLayout();
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mScaling = false;
		PageView zoomPage = getZoomInWritingPageView();
		if (zoomPage != null) {
			zoomPage.zoomInWritingOnScaleEnd(mZoomRectScale);
			return;
		}
		for (int i = 0; i < mChildViews.size(); i++) {
			mChildViews.valueAt(i).pageOnScaleEnd(mScale);
		}
	}

	// ------------------------------------------------------------------ drawing tools

	public BaseAnnotation.Type getDrawType() {
		return drawAnnotation.type;
	}

	/**
	 * Picks the tool for new annotations (Unknown for none). A shape tool takes the style of the
	 * last changed annotation of its kind on the page in view.
	 */
	public void setDrawType(BaseAnnotation.Type type) {
		drawAnnotation.setType(type);
		drawAnnotation.isDrawing = !Type.Unknown.equals(type);
		drawAnnotation.isModify = false;
		vertices.clear();
		mVertexUndone.clear();
		mMarkupDone.clear();
		mMarkupUndone.clear();
		PageView pv = getDisplayedView();
		if (pv != null && isStyledShape(type)) {
			BaseAnnotation last = pv.getStyleAnnotation(true, type);
			if (last != null) {
				GraphicUtils.setAnnotationBefore(drawAnnotation, last);
			}
		}
	}

	/**
	 * Erasing removes the parts of ink annotations under the finger; the ink of every held page is
	 * kept aside, so that a cancel restores it.
	 */
	public void activeErasingMode() {
		drawAnnotation.setType(Type.Eraser);
		drawAnnotation.isDrawing = true;
		drawAnnotation.isModify = false;
		mErasing = true;
		mErasingPages.clear();
		for (int i = 0; i < mChildViews.size(); i++) {
			prepareErasing(mChildViews.valueAt(i));
		}
	}

	public boolean isErasing() {
		return mErasing;
	}

	/**
	 * With false, leaves the annotation mode: no tool, no erasing, no pending vertices or markups.
	 */
	public void setActiveActionMode(boolean active) {
		if (!active) {
			clearDrawingState();
			hideLoupe();
			mToolGesture = false;
			mToolOwnsGesture = false;
		}
	}

	/**
	 * Hides what belongs to the text selection mode: the selection and the loupe.
	 */
	public void hideSubView() {
		hideLoupe();
		hideTextSelections();
	}

	private boolean isToolActive() {
		return drawAnnotation.isDrawing && !drawAnnotation.isModify && !mErasing && !Type.Unknown.equals(drawAnnotation.type)
				&& !Type.Eraser.equals(drawAnnotation.type);
	}

	private static boolean isTextMarkup(Type type) {
		return Type.Highlight.equals(type) || Type.Underline.equals(type) || Type.StrikeOut.equals(type) || Type.Squiggly.equals(type);
	}

	/** Tools drawn with a drag; the others place with a tap. */
	private static boolean isDragTool(Type type) {
		return isTextMarkup(type) || Type.Line.equals(type) || Type.Square.equals(type) || Type.Circle.equals(type)
				|| Type.FreeText.equals(type) || Type.Ink.equals(type) || Type.Link.equals(type);
	}

	/** The kinds whose style GraphicUtils reads from an annotation. */
	private static boolean isStyledShape(Type type) {
		return Type.Line.equals(type) || Type.Square.equals(type) || Type.Circle.equals(type) || Type.Polygon.equals(type)
				|| Type.PolyLine.equals(type) || Type.FreeText.equals(type) || Type.Ink.equals(type);
	}

	/**
	 * Starts the gesture of the tool in use, or the move of the annotation in edit, when the touch
	 * falls on a page.
	 *
	 * @return whether the gesture belongs to the tool
	 */
	private boolean beginToolGesture(MotionEvent e) {
		Type type = drawAnnotation.type;
		boolean modify = drawAnnotation.isModify;
		if (!mErasing && !modify && !(isToolActive() && isDragTool(type))) {
			return false;
		}
		PageView cv = getDisplayedView();
		if (cv == null) {
			return false;
		}
		PageView pv = mChildViews.get(getCurrentPage(cv, e));
		if (pv == null || !isOnPage(pv, e.getX(), e.getY())) {
			return false;
		}
		PointF pt = toPageView(pv, e);
		mMovingAnnot = false;
		if (mErasing) {
			prepareErasing(pv);
			pv.eraseInkPath(pt);
		} else if (modify) {
			if (drawAnnotation.isLock || pv.getPage() != mCurrentDrawing || isTextMarkup(type)) {
				return false;
			}
			RectF r = currentAnnotationViewRect(pv);
			if (r == null) {
				return false;
			}
			r.inset(-mTouchSlop, -mTouchSlop);
			if (!r.contains(pt.x, pt.y)) {
				return false;
			}
			mMovingAnnot = true;
		} else {
			if (Type.Ink.equals(type) && isActiveZoomInWriting()) {
				// While the zoom-in pad is open, ink is written on the pad.
				return false;
			}
			commitPendingBefore(pv, type);
			setCurrentDrawingIndex(pv.getPage());
			if (isTextMarkup(type)) {
				selectMarkup(pv, pt, MotionEvent.ACTION_DOWN);
			} else if (Type.Ink.equals(type)) {
				HandWriting.INSTANCE.initForPageView(pv, false);
				HandWriting.INSTANCE.setDrawingProperties(drawAnnotation.getmWidthLine(), drawAnnotation.getOpacity(),
						drawAnnotation.getIntervalsDash(), drawAnnotation.getColorAnnot(), true);
				HandWriting.INSTANCE.onActionDown(e);
			}
		}
		mToolPage = pv;
		mToolStart = pt;
		mToolLast = pt;
		mToolMoved = false;
		mToolGesture = true;
		mScrollDisabled = true;
		return true;
	}

	private void moveToolGesture(MotionEvent e) {
		if (mErasing) {
			PageView cv = getDisplayedView();
			PageView pv = cv == null ? null : mChildViews.get(getCurrentPage(cv, e));
			if (pv != null && isOnPage(pv, e.getX(), e.getY())) {
				prepareErasing(pv);
				pv.eraseInkPath(toPageView(pv, e));
			}
			return;
		}
		PageView pv = mToolPage;
		PointF pt = toPageView(pv, e);
		if (!mToolMoved && Math.hypot(pt.x - mToolStart.x, pt.y - mToolStart.y) > mTouchSlop) {
			mToolMoved = true;
		}
		if (mMovingAnnot) {
			if (mToolMoved) {
				moveCurrentAnnotation(pv, pt.x - mToolLast.x, pt.y - mToolLast.y);
				mToolLast = pt;
			}
			return;
		}
		drawWithTool(pv, pt, e, false);
	}

	private void finishToolGesture(MotionEvent e) {
		mToolGesture = false;
		mScrollDisabled = false;
		PageView pv = mToolPage;
		mToolPage = null;
		if (mErasing || pv == null) {
			return;
		}
		if (mMovingAnnot) {
			mMovingAnnot = false;
			BaseAnnotation annot = pv.getCurrentAnnotation();
			if (annot != null) {
				showHandles(pv, annot);
			}
			return;
		}
		drawWithTool(pv, toPageView(pv, e), e, true);
	}

	/**
	 * One step of the drag of the tool in use; pt is in page view coordinates.
	 */
	private void drawWithTool(PageView pv, PointF pt, MotionEvent e, boolean last) {
		Type type = drawAnnotation.type;
		if (isTextMarkup(type)) {
			selectMarkup(pv, pt, last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
		} else if (Type.Ink.equals(type)) {
			if (last) {
				HandWriting.INSTANCE.finishCurrentStroke(e);
			} else {
				HandWriting.INSTANCE.onActionMove(e);
			}
		} else if (Type.Line.equals(type)) {
			if (mToolMoved) {
				pv.actionAddLine(mToolStart, pt, drawAnnotation.getmWidthLine(), drawAnnotation.getOpacity(), drawAnnotation.getIntervalsDash(),
						drawAnnotation.getColorAnnot(), drawAnnotation.getStyleLineStart(), drawAnnotation.getStyleLineEnd());
				if (last) {
					showCurrentHandles(pv);
				}
			}
		} else if (Type.Square.equals(type) || Type.Circle.equals(type)) {
			if (mToolMoved) {
				pv.addNewSquareCircle(sortedRect(mToolStart, pt), drawAnnotation.getmWidthLine(), drawAnnotation.getOpacity(),
						drawAnnotation.getIntervalsDash(), drawAnnotation.getColorAnnot(), drawAnnotation.getColorBackground(),
						drawAnnotation.isCloudyEnabled(), drawAnnotation.getIntensity(), type);
				if (last) {
					showCurrentHandles(pv);
				}
			}
		} else if (Type.Link.equals(type)) {
			if (mToolMoved) {
				RectF r = sortedRect(mToolStart, pt);
				drawAnnotation.setStartPoint(new PointF(r.left, r.top));
				drawAnnotation.setEndPoint(new PointF(r.right, r.bottom));
				pv.addNewLinkAnnotation(drawAnnotation.startPoint, drawAnnotation.endPoint);
				if (last) {
					DialogLink dialog = DialogLink.newInstance(pv.getPage() + 1, Document.getInstance().getPageCount());
					dialog.show(viewPageActivity.getSupportFragmentManager(), "LinkGoto");
				}
			}
		} else if (Type.FreeText.equals(type) && last) {
			RectF r = mToolMoved ? sortedRect(mToolStart, pt)
					: new RectF(mToolStart.x, mToolStart.y, mToolStart.x + FREE_TEXT_WIDTH, mToolStart.y + FREE_TEXT_HEIGHT);
			pv.addNewFreeText(r, drawAnnotation.getmWidthLine(), drawAnnotation.getOpacity(), drawAnnotation.getIntervalsDash(),
					drawAnnotation.getColorAnnot(), drawAnnotation.getColorBackground(), drawAnnotation.isCloudyEnabled(),
					drawAnnotation.getIntensity(), drawAnnotation.getAlignAnnot(), drawAnnotation.getFontSizeAnnot(),
					drawAnnotation.getFontTypeAnnot(), type);
			pv.addFreeTextEditor(null);
			showCurrentHandles(pv);
		}
	}

	/**
	 * Marks up the text between the start of the drag and the finger; the markup waits in the
	 * markup cache of the page until it is saved.
	 */
	private void selectMarkup(PageView pv, PointF pt, int action) {
		CAMTextSelection engine = pv.getTextSelectionEngine();
		int page = pv.getPage();
		PointF pdf = toPdf(pv, pt);
		if (action == MotionEvent.ACTION_DOWN) {
			engine.startOnPageWithClear(page, pdf, true);
			mMarkupStarted = false;
			return;
		}
		engine.selectUpTo(page, pdf, true);
		ArrayList<RectF> rects = engine.getRectText();
		if (rects != null && !rects.isEmpty()) {
			pv.addNewAnnotation(new ArrayList<RectF>(rects), drawAnnotation.type, drawAnnotation.getColorAnnot(), drawAnnotation.getOpacity(),
					!mMarkupStarted);
			mMarkupStarted = true;
		}
		if (action == MotionEvent.ACTION_UP) {
			if (mMarkupStarted) {
				MarkupCache cache = CAMMarkupManager.get().getPageCache(page);
				if (cache != null && !cache.getAnnotation().isEmpty()) {
					mMarkupDone.push(cache.getAnnotation().get(cache.getAnnotation().size() - 1));
					mMarkupUndone.clear();
				}
			}
			engine.clearSelection();
			pv.drawActiveAnnot();
		}
	}

	/**
	 * Places the note, sound, stamp or vertex of the tool in use at a tapped point.
	 */
	private void placeByTap(PageView pv, PointF pt) {
		Type type = drawAnnotation.type;
		commitPendingBefore(pv, type);
		setCurrentDrawingIndex(pv.getPage());
		if (Type.Text.equals(type)) {
			pv.addNewTextNote(mContext, iconRect(pt, Global.STICKY_NOTE), Type.Text, "", null);
			DialogCustomFragment dialog = new DialogCustomFragment(viewPageActivity, 0, pv);
			dialog.show(viewPageActivity.getSupportFragmentManager(), "StickyNoteFragment");
		} else if (Type.Sound.equals(type)) {
			pv.addNewSoundNote(mContext, iconRect(pt, Global.SOUND), Type.Sound);
		} else if (Type.Stamp.equals(type)) {
			pv.addNewRubberStamp(pt);
			showCurrentHandles(pv);
		} else if (Type.Polygon.equals(type) || Type.PolyLine.equals(type)) {
			vertices.add(pt);
			mVertexUndone.clear();
			pv.pagePDF.getInstanceDrawMultiView().showButton(pt);
			updatePolyAnnotation(pv);
		}
	}

	/**
	 * Before a new annotation: the one pending on another page is saved, and so is the single
	 * shape, note, sound, stamp or link pending on this page. Ink strokes keep going into the same
	 * ink, vertices into the same polygon, and markups wait in their cache.
	 */
	private void commitPendingBefore(PageView pv, Type type) {
		if (isTextMarkup(type)) {
			return;
		}
		if (pv.getPage() != mCurrentDrawing) {
			PageView old = getDrawingPageView();
			if (old != null) {
				old.saveNewAnnotation();
			} else {
				Page page = Document.getInstance().getPage(mCurrentDrawing);
				if (page != null) {
					page.saveNewAnnotation();
				}
			}
			vertices.clear();
			mVertexUndone.clear();
		} else if (!Type.Ink.equals(type) && !Type.Polygon.equals(type) && !Type.PolyLine.equals(type)
				&& pv.getCurrentAnnotation() != null) {
			pv.saveNewAnnotation();
		}
	}

	private void updatePolyAnnotation(PageView pv) {
		drawAnnotation.vertices = vertices;
		if (vertices.size() >= 2) {
			if (Type.Polygon.equals(drawAnnotation.type)) {
				pv.addNewPolygon(vertices, drawAnnotation.getmWidthLine(), drawAnnotation.getOpacity(), drawAnnotation.getIntervalsDash(),
						drawAnnotation.getColorAnnot(), drawAnnotation.getColorBackground());
			} else {
				pv.addNewPolyline(vertices, drawAnnotation.getmWidthLine(), drawAnnotation.getOpacity(), drawAnnotation.getIntervalsDash(),
						drawAnnotation.getColorAnnot(), drawAnnotation.getStyleLineStart(), drawAnnotation.getStyleLineEnd());
			}
		} else if (pv.getCurrentAnnotation() != null) {
			pv.pagePDF.abortNewAnnotation();
			pv.drawActiveAnnot();
		}
	}

	/**
	 * Moves the annotation in edit by a distance in page view pixels.
	 */
	private void moveCurrentAnnotation(PageView pv, float dx, float dy) {
		BaseAnnotation annot = pv.getCurrentAnnotation();
		if (annot == null) {
			return;
		}
		Document doc = Document.getInstance();
		int page = pv.getPage();
		float scale = pv.getScale();
		if (annot instanceof PolygonPolylineAnnotation) {
			ArrayList<PointF> moved = new ArrayList<PointF>(vertices.size());
			for (PointF p : vertices) {
				moved.add(new PointF(p.x + dx, p.y + dy));
			}
			vertices = moved;
			drawAnnotation.vertices = vertices;
			pv.editInterativeAnnotation(null, null, null, vertices);
			return;
		}
		RectF rect = annot.getRect();
		if (rect == null) {
			return;
		}
		RectF view = doc.transformRect(rect, page, scale, 0, false);
		view.offset(dx, dy);
		RectF pdfRect = doc.transformRect(view, page, scale, 0, true);
		if (annot instanceof LineAnnotation) {
			PointF[] points = ((LineAnnotation) annot).getPoint();
			pv.editInterativeAnnotation(movePdfPoint(points[0], page, scale, dx, dy), movePdfPoint(points[1], page, scale, dx, dy), pdfRect, null);
		} else if (annot instanceof RubberStampAnnotation) {
			pv.editRubberStamp(pdfRect);
		} else {
			pv.editInterativeAnnotation(null, null, pdfRect, null);
		}
	}

	private static PointF movePdfPoint(PointF p, int page, float scale, float dx, float dy) {
		PointF view = Document.getInstance().transformPoint(p, page, scale, 0, false);
		view.offset(dx, dy);
		return Document.getInstance().transformPoint(view, page, scale, 0, true);
	}

	/**
	 * The bounds of the annotation in edit, in page view coordinates.
	 */
	private RectF currentAnnotationViewRect(PageView pv) {
		BaseAnnotation annot = pv.getCurrentAnnotation();
		if (annot == null) {
			return null;
		}
		RectF rect = null;
		if (annot instanceof TextMarkupAnnotation) {
			for (RectF r : ((TextMarkupAnnotation) annot).getListRectF()) {
				if (rect == null) {
					rect = new RectF(r);
				} else {
					rect.union(r);
				}
			}
		} else {
			rect = annot.getRect();
		}
		return rect == null ? null : Document.getInstance().transformRect(rect, pv.getPage(), pv.getScale(), 0, false);
	}

	private void showCurrentHandles(PageView pv) {
		BaseAnnotation annot = pv.getCurrentAnnotation();
		if (annot != null) {
			showHandles(pv, annot);
		}
	}

	/**
	 * Shows the drag handles that fit the kind of the annotation in edit.
	 */
	private void showHandles(PageView pv, BaseAnnotation annot) {
		Type type = annot.getAnnottationType();
		if (annot instanceof LineAnnotation) {
			DrawLine line = pv.pagePDF.getInstanceDrawLineView();
			line.setShowButton(true);
			PointF[] points = ((LineAnnotation) annot).getPoint();
			line.onDraw(points[0], points[1]);
		} else if (annot instanceof PolygonPolylineAnnotation) {
			DrawMultiAnnot multi = pv.pagePDF.getInstanceDrawMultiView();
			multi.setShowButton(true);
			multi.onDraw(((PolygonPolylineAnnotation) annot).getVertices());
		} else if (annot instanceof RubberStampAnnotation) {
			RectF rect = annot.getRect();
			if (rect != null) {
				drawAnnotation.originalRect = Document.getInstance().transformRect(rect, pv.getPage(), pv.getScale(), 0, false);
				DrawRubberStamp stamp = pv.pagePDF.getInstanceDrawStampView();
				stamp.setShowButton(true);
				String name = ((RubberStampAnnotation) annot).getName();
				stamp.draw(rect, name == null ? drawAnnotation.stamp : FactoryRubberStamp.getRubberStamp(name));
			}
		} else if (Type.Square.equals(type) || Type.Circle.equals(type) || Type.FreeText.equals(type) || Type.Ink.equals(type)
				|| Type.Link.equals(type)) {
			RectF rect = annot.getRect();
			if (rect != null) {
				DrawSquareCircle square = pv.pagePDF.getInstanceDrawSquareView();
				square.setShowButton(true);
				square.draw(rect);
			}
		}
	}

	/**
	 * Opens a tapped annotation: a link is followed, any other enters the edit mode.
	 */
	private void openAnnotation(PageView pv, BaseAnnotation annot) {
		if (annot instanceof LinkAnnotation) {
			AbstractAction action = ((LinkAnnotation) annot).getAction();
			if (action != null) {
				if (action instanceof Goto) {
					((Goto) action).setPage(pv.pagePDF);
				}
				performAction(action);
			}
			return;
		}
		getPosureAnnot(annot, pv);
		if (annot instanceof SoundAnnotation) {
			SoundController.getInstance().setSoundInformation((SoundAnnotation) annot);
			viewPageActivity.playSound();
		} else if (Type.Text.equals(annot.getAnnottationType())) {
			new DialogCustomStickyNote(viewPageActivity, pv).show(viewPageActivity.getSupportFragmentManager(), "StickyNoteView");
		}
		viewPageActivity.startActionModeCallback(isTextMarkup(annot.getAnnottationType()) ? viewPageActivity.getActionModeTextCallBack()
				: viewPageActivity.getActionModeGraphicsCallBack());
		viewPageActivity.hideAllToolbar();
	}

	/**
	 * Puts the reader in the edit mode of an annotation that the page has taken in edit: its kind,
	 * style and lock, and its handles.
	 */
	public void getPosureAnnot(BaseAnnotation annot, PageView pv) {
		if (annot == null || pv == null) {
			return;
		}
		setCurrentDrawingIndex(pv.getPage());
		drawAnnotation.setType(annot.getAnnottationType());
		drawAnnotation.isModify = true;
		drawAnnotation.isLock = (annot.getAnnotationFlags() & FLAG_LOCKED) != 0;
		GraphicUtils.setAnnotationInterative(drawAnnotation, annot);
		showHandles(pv, annot);
		if (Type.FreeText.equals(annot.getAnnottationType())) {
			pv.addFreeTextEditor(pv.getCurrentAnnotationTextContent());
		}
	}

	private void prepareErasing(PageView pv) {
		Integer page = pv.getPage();
		if (!mErasingPages.contains(page)) {
			mErasingPages.add(page);
			pv.pagePDF.getListAnnotation();
			pv.activeErasingMode();
		}
	}

	private void clearDrawingState() {
		drawAnnotation.reset();
		mErasing = false;
		mErasingPages.clear();
		vertices.clear();
		mVertexUndone.clear();
		mMarkupDone.clear();
		mMarkupUndone.clear();
	}

	// ------------------------------------------------------------------ annotation edits

	/**
	 * Saves what the annotation mode made or changed: the annotation in edit, the erased ink and
	 * the markups drawn with the toolbar; then leaves the mode.
	 */
	public void saveNewAnnotation() {
		Document doc = Document.getInstance();
		if (mErasing) {
			for (Integer page : mErasingPages) {
				PageView v = mChildViews.get(page);
				if (v != null) {
					v.saveNewAnnotation();
				} else if (doc.getPage(page) != null) {
					doc.getPage(page).saveNewAnnotation();
				}
			}
		} else {
			PageView pv = getDrawingPageView();
			if (pv != null) {
				pv.saveNewAnnotation();
			} else if (doc != null && doc.getPage(mCurrentDrawing) != null) {
				doc.getPage(mCurrentDrawing).saveNewAnnotation();
			}
		}
		for (MarkupCache cache : new ArrayList<MarkupCache>(CAMMarkupManager.get().getCache())) {
			if (!cache.getAnnotation().isEmpty()) {
				PageView v = mChildViews.get(cache.page());
				if (v != null) {
					v.saveNewAnnotation();
				} else if (doc.getPage(cache.page()) != null) {
					doc.getPage(cache.page()).saveNewAnnotation();
				}
			}
		}
		if (Type.Sound.equals(drawAnnotation.type)) {
			SoundController.getInstance().setAction(SoundController.SoundAction.ANNOT_SAVE, viewPageActivity, null, null);
		}
		clearDrawingState();
	}

	/**
	 * Drops what the annotation mode made, and gives back the annotation in edit and the erased ink
	 * as they were.
	 */
	public void removeNewAnnotation() {
		Document doc = Document.getInstance();
		if (mErasing) {
			for (Integer page : mErasingPages) {
				PageView v = mChildViews.get(page);
				if (v != null) {
					v.removeNewAnnotation();
				} else if (doc.getPage(page) != null) {
					doc.getPage(page).abortNewAnnotation();
				}
			}
		} else {
			PageView pv = getDrawingPageView();
			if (pv != null) {
				pv.hideDrawView();
				pv.removeNewAnnotation();
			} else if (doc != null && doc.getPage(mCurrentDrawing) != null) {
				doc.getPage(mCurrentDrawing).abortNewAnnotation();
			}
		}
		if (Type.Sound.equals(drawAnnotation.type)) {
			SoundController.getInstance().setAction(SoundController.SoundAction.ANNOT_CANCEL, viewPageActivity, null, null);
		}
		clearDrawingState();
	}

	/**
	 * Deletes the annotation in edit from the document.
	 */
	public void deleteAnnotation() {
		PageView pv = getDrawingPageView();
		if (pv == null) {
			return;
		}
		if (Type.Sound.equals(drawAnnotation.type)) {
			SoundController.getInstance().setAction(SoundController.SoundAction.ANNOT_REMOVE, viewPageActivity, null, null);
		}
		pv.hideDrawView();
		pv.deleteAnnotation();
	}

	/**
	 * Undoes the last saved change (add, change or delete of an annotation).
	 */
	public void undoAnnotation() {
		if (mUndoStack.isEmpty()) {
			return;
		}
		DocumentEvent event = mUndoStack.pop();
		applyEvent(event, true);
		mRedoStack.push(event);
	}

	public void redoAnnotation() {
		if (mRedoStack.isEmpty()) {
			return;
		}
		DocumentEvent event = mRedoStack.pop();
		applyEvent(event, false);
		mUndoStack.push(event);
	}

	/**
	 * Puts the page and the pending lists of the document in the state before (undo) or after the
	 * event.
	 */
	private void applyEvent(DocumentEvent event, boolean undo) {
		Page page = event.page;
		if (page == null) {
			return;
		}
		Document doc = Document.getInstance();
		page.getListAnnotation();
		BaseAnnotation after = event.afterAnnot;
		if (event.eventType == DocumentEvent.ANNOT_REMOVED) {
			page.removeAnnotation(after, event.typeAnnot);
			if (undo) {
				page.addAnnotation(after, event.typeAnnot);
				if (after.isNew()) {
					doc.addToListNewAnnotation(after);
				} else {
					doc.removeToListDeleteAnnotation(after);
				}
			} else if (after.isNew()) {
				doc.removeAnnotationFromList(after);
			} else {
				doc.addToListDeleteAnnotation(after);
			}
		} else {
			BaseAnnotation from = undo ? after : event.beforAnnot;
			BaseAnnotation to = undo ? event.beforAnnot : after;
			if (from != null) {
				page.removeAnnotation(from, event.typeAnnot);
			}
			if (to != null) {
				page.removeAnnotation(to, event.typeAnnot);
				page.addAnnotation(to, event.typeAnnot);
				if (event.typeList == DocumentEvent.LIST_CHANGE) {
					doc.addToListChangeAnnotation(to);
				} else {
					doc.addToListNewAnnotation(to);
				}
			} else if (from != null) {
				doc.removeAnnotationFromList(from);
			}
		}
		PageView pv = mChildViews.get(page.getPageNumber());
		if (pv != null) {
			pv.drawAllAnnot();
		}
	}

	/**
	 * Undo in the graphics mode: the last ink stroke, or the last vertex of a polygon or polyline.
	 */
	public void setUndoAnnot() {
		PageView pv = getDrawingPageView();
		if (pv == null) {
			return;
		}
		Type type = drawAnnotation.type;
		if (Type.Ink.equals(type)) {
			pv.undoInk();
		} else if ((Type.Polygon.equals(type) || Type.PolyLine.equals(type)) && !vertices.isEmpty()) {
			int last = vertices.size() - 1;
			mVertexUndone.push(vertices.remove(last));
			pv.pagePDF.getInstanceDrawMultiView().hidePoint(last);
			updatePolyAnnotation(pv);
		}
	}

	public void setRedoAnnot() {
		PageView pv = getDrawingPageView();
		if (pv == null) {
			return;
		}
		Type type = drawAnnotation.type;
		if (Type.Ink.equals(type)) {
			pv.redoInk();
		} else if ((Type.Polygon.equals(type) || Type.PolyLine.equals(type)) && !mVertexUndone.isEmpty()) {
			PointF p = mVertexUndone.pop();
			vertices.add(p);
			pv.pagePDF.getInstanceDrawMultiView().showPoint(vertices.size() - 1, p);
			updatePolyAnnotation(pv);
		}
	}

	/**
	 * Undo in the text markup mode: the last markup drawn with the toolbar.
	 */
	public void undoTextMarkup() {
		if (mMarkupDone.isEmpty()) {
			return;
		}
		TextMarkupAnnotation markup = mMarkupDone.pop();
		int page = markup.getPageNumber();
		MarkupCache cache = CAMMarkupManager.get().getPageCache(page);
		if (cache != null) {
			cache.getAnnotation().remove(markup);
		}
		mMarkupUndone.push(markup);
		PageView pv = mChildViews.get(page);
		if (pv != null) {
			pv.drawActiveAnnot();
		}
	}

	public void redoTextMarkup() {
		if (mMarkupUndone.isEmpty()) {
			return;
		}
		TextMarkupAnnotation markup = mMarkupUndone.pop();
		int page = markup.getPageNumber();
		CAMMarkupManager.get().addAnnotation(page, markup);
		mMarkupDone.push(markup);
		PageView pv = mChildViews.get(page);
		if (pv != null) {
			pv.drawActiveAnnot();
		}
	}

	public BaseAnnotation getCurrentAnnotation() {
		PageView pv = getDrawingPageView();
		return pv == null ? null : pv.getCurrentAnnotation();
	}

	public int getCurrentAnnotationFlags() {
		PageView pv = getDrawingPageView();
		return pv == null ? 0 : pv.getCurrentAnnotationFlags();
	}

	/**
	 * Flips the lock of the annotation in edit; flags are its current flags.
	 */
	public void setLockAnnot(int flags) {
		PageView pv = getDrawingPageView();
		if (pv == null) {
			return;
		}
		boolean lock = (flags & FLAG_LOCKED) == 0;
		drawAnnotation.isLock = lock;
		pv.setAnnotationFlags(lock ? flags | FLAG_LOCKED : flags & ~FLAG_LOCKED);
	}

	/**
	 * @return the opacity of the markup in edit, or the one of the tool, from 0 to 255
	 */
	public float getAnnotOpacity() {
		BaseAnnotation annot = getCurrentAnnotation();
		return annot instanceof TextMarkupAnnotation ? ((TextMarkupAnnotation) annot).getOpacity() : drawAnnotation.getOpacity();
	}

	public float getAnnotWidth() {
		return drawAnnotation.getmWidthLine();
	}

	/**
	 * @param actionId one of AnnotationStyle's SOLID, DASH_LINE_1..3 or CLOUD
	 */
	public void setAnnotStyleLine(int actionId) {
		switch (actionId) {
			case 1:
				drawAnnotation.setIntervalsDash(new float[] { 3, 3 });
				break;
			case 2:
				drawAnnotation.setIntervalsDash(new float[] { 6, 3 });
				break;
			case 3:
				drawAnnotation.setIntervalsDash(new float[] { 9, 3, 3, 3 });
				break;
			case 4:
				drawAnnotation.setIntervalsDash(new float[] { 0, 0 });
				drawAnnotation.setCloudyEnabled(true);
				break;
			default:
				drawAnnotation.setIntervalsDash(new float[] { 0, 0 });
				break;
		}
		applyStyleToCurrent();
	}

	/**
	 * @param actionId one of AnnotationType's NONE, OPENARROW_END, CLOSEARROW_END or OPENARROW_BOTH
	 */
	public void setTypeLine(int actionId) {
		StyleLELine start = StyleLELine.None;
		StyleLELine end = StyleLELine.None;
		if (actionId == 1) {
			end = StyleLELine.OpenArrow;
		} else if (actionId == 2) {
			end = StyleLELine.ClosedArrow;
		} else if (actionId == 3) {
			start = StyleLELine.OpenArrow;
			end = StyleLELine.OpenArrow;
		}
		drawAnnotation.setStyleLineStart(start);
		drawAnnotation.setStyleLineEnd(end);
		applyStyleToCurrent();
	}

	/**
	 * @param width the position of the width bar: free text and ink start at 0 (0 and 0.5), the
	 *              other kinds at width 1
	 */
	public void setWidthLine(int width) {
		Type type = drawAnnotation.type;
		float value;
		if (Type.FreeText.equals(type)) {
			value = width;
		} else if (Type.Ink.equals(type)) {
			value = width == 0 ? 0.5f : width;
		} else {
			value = width + 1;
		}
		drawAnnotation.setmWidthLine(value);
		applyStyleToCurrent();
	}

	/**
	 * @param opacity the position of the opacity bar, 0 to 100
	 */
	public void setOpacity(int opacity) {
		drawAnnotation.setOpacity(opacity * 255 / 100f);
		applyStyleToCurrent();
	}

	public void setColorAnnotation(int color) {
		drawAnnotation.setColorAnnot(color);
		applyStyleToCurrent();
	}

	public void setColorBackgroudAnnotation(int color) {
		drawAnnotation.setColorBackground(color);
		applyStyleToCurrent();
	}

	/**
	 * Turns the fill (background) or the stroke colour off or on.
	 */
	public void setNoColorAnnot(boolean noColor, boolean background) {
		if (noColor) {
			int color = background ? drawAnnotation.getColorBackground() : drawAnnotation.getColorAnnot();
			color = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
			if (background) {
				drawAnnotation.setColorBackground(color);
			} else {
				drawAnnotation.setColorAnnot(color);
			}
		}
		PageView pv = getDrawingPageView();
		if (pv != null && pv.getCurrentAnnotation() != null) {
			pv.setNoColorAnnot(noColor, background);
		}
	}

	public void setTextAlignFreeText(int align, float size, String font) {
		drawAnnotation.setAlignAnnot(align);
		drawAnnotation.setFontSizeAnnot(size);
		drawAnnotation.setFontTypeAnnot(font);
		applyStyleToCurrent();
	}

	/**
	 * Gives the annotation in edit (or the markup in edit) the style of the tool.
	 */
	private void applyStyleToCurrent() {
		PageView pv = getDrawingPageView();
		if (pv == null || pv.getCurrentAnnotation() == null) {
			return;
		}
		DrawAnnotation d = drawAnnotation;
		Type type = pv.getCurrentAnnotation().getAnnottationType();
		if (Type.Line.equals(type) || Type.PolyLine.equals(type)) {
			pv.editPropertyLine(d.getmWidthLine(), d.getOpacity(), d.getIntervalsDash(), d.getColorAnnot(), d.getStyleLineStart(), d.getStyleLineEnd());
		} else if (Type.Square.equals(type) || Type.Circle.equals(type) || Type.Polygon.equals(type)) {
			pv.editPropertySquare(d.getmWidthLine(), d.getOpacity(), d.getIntervalsDash(), d.getColorAnnot(), d.getColorBackground(),
					d.isCloudyEnabled(), d.getIntensity());
		} else if (Type.FreeText.equals(type)) {
			pv.editPropertyFreeText(d.getmWidthLine(), d.getOpacity(), d.getIntervalsDash(), d.getColorAnnot(), d.getColorBackground(),
					d.isCloudyEnabled(), d.getIntensity(), d.getAlignAnnot(), d.getFontSizeAnnot(), d.getFontTypeAnnot());
		} else if (Type.Ink.equals(type)) {
			pv.editPropertyInk(d.getmWidthLine(), d.getOpacity(), d.getIntervalsDash(), d.getColorAnnot());
		} else if (Type.Text.equals(type)) {
			pv.editColorTextNote(d.getColorAnnot());
		} else if (Type.Sound.equals(type)) {
			pv.editSoundProperty(d.getOpacity());
		} else if (isTextMarkup(type)) {
			pv.editTextMarkupColor(d.getColorAnnot());
			pv.editTextMarkupOpacity(d.getOpacity());
		}
	}

	/**
	 * Opens the editor of the text of the note in edit.
	 */
	public void editTextNoteAnnotationContent() {
		PageView pv = getDrawingPageView();
		if (pv != null && pv.getCurrentAnnotation() != null) {
			new DialogCustomFragment(viewPageActivity, 1, pv).show(viewPageActivity.getSupportFragmentManager(), "StickyNoteFragment");
		}
	}

	/**
	 * The note editor closed with Done: the note takes the text.
	 */
	public void onDoneStickNote(int type, String content, PageView view) {
		PageView pv = view != null ? view : getDrawingPageView();
		if (pv != null) {
			pv.editPropertyTextNote(content);
		}
	}

	/**
	 * The note editor closed with Cancel: a note just placed (type 0) is dropped.
	 */
	public void onCancelStikyNote(int type) {
		if (type == 0) {
			PageView pv = getDrawingPageView();
			if (pv != null) {
				pv.removeNewAnnotation();
			}
		}
	}

	/**
	 * Places a signature as an ink annotation, centred on x,y (in this view) and a fixed part of the
	 * page wide, and opens the graphics mode on it.
	 *
	 * @param data the strokes, "x y x y ..." separated by '|', in the pixels of the signature pad
	 */
	public void createSignature(float x, float y, int page, int color, float width, String data) {
		PageView pv = getPageViewAt(page);
		if (pv == null || TextUtils.isEmpty(data)) {
			return;
		}
		ArrayList<float[][]> strokes = new ArrayList<float[][]>();
		RectF bounds = null;
		for (String stroke : data.split("\\|")) {
			String[] values = stroke.trim().split("\\s+");
			int n = values.length / 2;
			if (n == 0) {
				continue;
			}
			float[][] xy = new float[2][n];
			for (int i = 0; i < n; i++) {
				xy[0][i] = Float.parseFloat(values[2 * i]);
				xy[1][i] = Float.parseFloat(values[2 * i + 1]);
				if (bounds == null) {
					bounds = new RectF(xy[0][i], xy[1][i], xy[0][i], xy[1][i]);
				} else {
					bounds.union(xy[0][i], xy[1][i]);
				}
			}
			strokes.add(xy);
		}
		if (bounds == null) {
			return;
		}
		commitPendingBefore(pv, Type.Ink);
		setCurrentDrawingIndex(page);
		drawAnnotation.setType(Type.Ink);
		drawAnnotation.isDrawing = true;
		drawAnnotation.isModify = false;

		float cx = x - pv.getLeft();
		float cy = y - pv.getTop();
		pv.pagePDF.addNewInk(width, 255, new float[] { 0, 0 }, color);
		for (float[][] xy : strokes) {
			for (int i = 0; i < xy[0].length; i++) {
				xy[0][i] += cx - bounds.centerX();
				xy[1][i] += cy - bounds.centerY();
			}
			pv.pagePDF.finishCurrentStroke(xy[0], xy[1]);
		}
		pv.pagePDF.requestInkTransform(cx, cy, SIGNATURE_WIDTH_RATIO);
		pv.drawActiveAnnot();
		if (!viewPageActivity.isActionModeActivated()) {
			viewPageActivity.startActionModeCallback(viewPageActivity.getActionModeGraphicsCallBack());
		}
		viewPageActivity.hideAllToolbar();
	}

	/**
	 * Highlights rectangles of the page in view (the sentence read aloud), in page coordinates.
	 */
	public void drawOverlayRect(ArrayList<RectF> rects) {
		PageView pv = getDisplayedView();
		if (pv == null) {
			return;
		}
		TextSelection selection = pv.getTextSelectionView();
		if (selection != null) {
			selection.showHighlight(rects, false, false);
		}
	}

	/**
	 * Scrolls so that a point of the page in view (page view coordinates) comes to the middle.
	 */
	public void onScrollToAnnot(PointF point) {
		PageView pv = getDisplayedView();
		if (pv == null || point == null) {
			return;
		}
		mXScroll += Math.round(getWidth() / 2f - (pv.getLeft() + point.x));
		mYScroll += Math.round(getHeight() / 2f - (pv.getTop() + point.y));
		requestLayout();
		post(this);
	}

	/**
	 * Zooms out until a rectangle of the page (page view coordinates) fits the width, and brings it
	 * to the middle.
	 */
	public void onScrollToAnnotFitWidth(PageView pv, RectF rect) {
		if (pv == null || rect == null || rect.width() <= 0) {
			return;
		}
		float previous = mScale;
		mScale = Math.min(Math.max(mScale * getWidth() / rect.width(), MIN_SCALE), MAX_SCALE);
		float factor = mScale / previous;
		for (int i = 0; i < mChildViews.size(); i++) {
			PageView v = mChildViews.valueAt(i);
			v.pageOnScaleBegin(previous);
			v.pageOnScale(mScale);
			v.pageOnScaleEnd(mScale);
		}
		measureAllPages();
		mXScroll += Math.round(getWidth() / 2f - (pv.getLeft() + rect.centerX() * factor));
		mYScroll += Math.round(getHeight() / 2f - (pv.getTop() + rect.centerY() * factor));
		requestLayout();
		post(this);
	}

	// ------------------------------------------------------------------ forms

	private void startFormEditing(PageView pv) {
		PageView old = getDrawingPageView();
		if (drawForm.isDrawing() && old != null && old != pv) {
			old.onDoneEditForm();
		}
		setCurrentDrawingIndex(pv.getPage());
		if (!drawForm.isDrawing() || !viewPageActivity.isActionModeActivated()) {
			drawForm.setDrawing(true);
			viewPageActivity.startActionModeForm();
			viewPageActivity.hideAllToolbar();
		} else {
			viewPageActivity.invalidateActionMode();
		}
		pv.pagePDF.formOnclick(mFormCallback, true);
		pv.drawActiveAnnot();
	}

	public boolean formNextField() {
		PageView pv = getDrawingPageView();
		if (pv == null) {
			return false;
		}
		boolean moved = pv.formNextField();
		pv.drawActiveAnnot();
		return moved;
	}

	public boolean formPreviousField() {
		PageView pv = getDrawingPageView();
		if (pv == null) {
			return false;
		}
		boolean moved = pv.formPreviousField();
		pv.drawActiveAnnot();
		return moved;
	}

	/**
	 * Opens the editor of the field that is now current, and brings it into view.
	 */
	public void setFormOnclick() {
		PageView pv = getDrawingPageView();
		if (pv == null) {
			return;
		}
		pv.pagePDF.formOnclick(mFormCallback, false);
		pv.drawActiveAnnot();
		RectF field = pv.formFieldRect();
		if (field != null && pv.getPage() == mCurrent) {
			RectF view = Document.getInstance().transformRect(field, pv.getPage(), pv.getScale(), 0, false);
			view.offset(pv.getLeft(), pv.getTop());
			if (!RectF.intersects(view, new RectF(0, 0, getWidth(), getHeight()))) {
				onScrollToAnnot(new PointF(view.centerX() - pv.getLeft(), view.centerY() - pv.getTop()));
			}
		}
	}

	/**
	 * Goes on with the form fields on another page: the first field (next) or the last one.
	 */
	public void setActiveWidget(final boolean next, final int page) {
		if (mAdapter == null || page < 0 || page >= mAdapter.getCount()) {
			return;
		}
		PageView old = getDrawingPageView();
		if (old != null) {
			old.onDoneEditForm();
		}
		setCurrentDrawingIndex(page);
		if (page != mCurrent) {
			setDisplayedViewIndex(page);
		}
		post(new Runnable() {
			private int tries;

			public void run() {
				PageView pv = getPageViewAt(page);
				if (pv == null) {
					// The page is made by the next layout.
					if (++tries < 50) {
						post(this);
					}
					return;
				}
				pv.pagePDF.getListAnnotation();
				pv.setActiveWidget(next);
				drawForm.setDrawing(true);
				pv.pagePDF.formOnclick(mFormCallback, false);
				pv.drawActiveAnnot();
				pv.drawInactiveAnnot();
				viewPageActivity.invalidateActionMode();
			}
		});
	}

	/**
	 * Toggles the check box or radio in edit, or presses the push button; a choice opens its list.
	 */
	public void formToggle() {
		PageView pv = getDrawingPageView();
		if (pv != null) {
			pv.pagePDF.formOnclick(mFormCallback, true);
			pv.drawActiveAnnot();
		}
	}

	/**
	 * Ends the form editing once the field in edit has left the screen.
	 */
	public void finishOutsideField() {
		PageView pv = getDrawingPageView();
		if (!drawForm.isDrawing() || viewPageActivity == null || !viewPageActivity.isActionModeActivated()) {
			return;
		}
		RectF field = pv == null ? null : pv.formFieldRect();
		if (pv == null) {
			viewPageActivity.finishActionMode();
		} else if (field != null) {
			RectF view = Document.getInstance().transformRect(field, pv.getPage(), pv.getScale(), 0, false);
			view.offset(pv.getLeft(), pv.getTop());
			if (!RectF.intersects(view, new RectF(0, 0, getWidth(), getHeight()))) {
				viewPageActivity.finishActionMode();
			}
		}
	}

	/**
	 * Ends the text selection once both its handles have left the screen.
	 */
	public void finishOutsideSelection() {
		PageView pv = getDrawingPageView();
		if (pv == null || !pv.hasTextSelectionView() || viewPageActivity == null || !viewPageActivity.isActionModeActivated()) {
			return;
		}
		TextSelection selection = pv.getTextSelectionView();
		if (selection.isShow() && selection.getStartPoint() != null && selection.getEndPoint() != null && selection.outScreen()) {
			hideLoupe();
			pv.hideTextSelection();
			viewPageActivity.finishActionMode();
		}
	}

	/**
	 * Runs an action of a link or a form button.
	 *
	 * @return whether the action changed the page in view
	 */
	public boolean performAction(AbstractAction action) {
		return action != null && action.performAction(viewPageActivity, this);
	}

	private void toggleButton(WidgetButton button) {
		button.toggle();
		PageView pv = getDrawingPageView();
		if (pv != null) {
			pv.drawActiveAnnot();
		}
	}

	/**
	 * The list of a choice field; an editable one ends with an entry for a value of one's own.
	 */
	private void showChoiceList(final PageView pv, final WidgetChoice widget) {
		List<FieldChoice.Option> options = widget.getChoices();
		int count = options == null ? 0 : options.size();
		boolean custom = widget.isEdit() && !widget.multiSelect();
		String[] names = new String[custom ? count + 1 : count];
		boolean[] checked = new boolean[count];
		for (int i = 0; i < count; i++) {
			names[i] = options.get(i).optionName;
			checked[i] = options.get(i).selected;
		}
		if (custom) {
			String edited = widget.getEditedChoice();
			names[count] = TextUtils.isEmpty(edited) ? "..." : edited;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(viewPageActivity);
		if (widget.multiSelect()) {
			builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					pv.onChoiceToggle(which, isChecked);
					pv.drawActiveAnnot();
				}
			});
		} else {
			builder.setSingleChoiceItems(names, widget.lastItemSelectedIndex(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					pv.onChoiceToggle(which, true);
					pv.drawActiveAnnot();
				}
			});
		}
		builder.setPositiveButton(android.R.string.ok, null).show();
	}

	// ------------------------------------------------------------------ text selection

	/**
	 * Opens the text selection mode; TextSelection calls it when a long press has selected a word.
	 */
	public void showAnnotationQuickAction() {
		if (!viewPageActivity.isActionModeActivated()) {
			viewPageActivity.startActionModeCallback(viewPageActivity.getActionModeCallBack());
		}
		viewPageActivity.hideAllToolbar();
	}

	private void extendTextSelection(MotionEvent e) {
		PageView pv = getDrawingPageView();
		if (pv != null && pv.hasTextSelectionView()) {
			pv.getTextSelectionView().selectWordOnPage(e.getX(), e.getY(), true, false);
		}
	}

	/**
	 * Hides the text selections shown on the held pages.
	 *
	 * @return whether one was shown
	 */
	private boolean hideTextSelections() {
		boolean shown = false;
		for (int i = 0; i < mChildViews.size(); i++) {
			PageView pv = mChildViews.valueAt(i);
			if (pv.hasTextSelectionView()) {
				shown |= pv.getTextSelectionView().isShow();
				pv.hideTextSelection();
			}
		}
		return shown;
	}

	/**
	 * Shows the loupe, which magnifies this view around x,y.
	 */
	public void showRectLoupe(int x, int y) {
		mLoupeShown = true;
		mLoupeX = x;
		mLoupeY = y;
		invalidate();
	}

	public void hideLoupe() {
		if (mLoupeShown) {
			mLoupeShown = false;
			invalidate();
		}
	}

	/**
	 * Draws the pages, and the loupe above the finger: a round window that draws them again,
	 * magnified about the point.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mLoupeShown) {
			float cx = Math.min(Math.max(mLoupeX, LOUPE_RADIUS), getWidth() - LOUPE_RADIUS);
			float cy = Math.max(mLoupeY - 2 * LOUPE_RADIUS, LOUPE_RADIUS);
			mLoupePath.reset();
			mLoupePath.addCircle(cx, cy, LOUPE_RADIUS, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(mLoupePath);
			canvas.drawColor(Color.WHITE);
			canvas.translate(cx, cy);
			canvas.scale(LOUPE_ZOOM, LOUPE_ZOOM);
			canvas.translate(-mLoupeX, -mLoupeY);
			super.dispatchDraw(canvas);
			canvas.restore();
			canvas.drawCircle(cx, cy, LOUPE_RADIUS, mLoupePaint);
		}
	}

	// ------------------------------------------------------------------ zoom-in writing

	/**
	 * Whether the zoom-in writing pad is open; the pages then map the pad's touches through the
	 * zoom rectangle.
	 */
	public boolean isActiveZoomInWriting() {
		return viewPageActivity != null && viewPageActivity.isShowZoomInWriting() && viewPageActivity.isActiveZoomInWriting();
	}

	private PageView getZoomInWritingPageView() {
		if (viewPageActivity == null || !viewPageActivity.isShowZoomInWriting()) {
			return null;
		}
		return getPageViewAt(viewPageActivity.getZoomInWritingPage());
	}

	/**
	 * Shows the zoom rectangle on a page. With newRect it is made anew, centred on x,y of this view;
	 * otherwise the rectangle moves to x,y of the page (clamped to the page).
	 */
	public void startZoomInWriting(int page, float x, float y, boolean newRect, boolean active) {
		PageView pv = getPageViewAt(page);
		if (pv == null) {
			return;
		}
		setCurrentDrawingIndex(page);
		if (newRect) {
			x -= pv.getLeft();
			y -= pv.getTop();
		}
		pv.startZoomInWriting(x, y, newRect, active);
	}

	public void stopZoomInWriting(int page) {
		PageView pv = getPageViewAt(page);
		if (pv != null) {
			pv.stopZoomInWriting();
			HandWriting.INSTANCE.invalidateView(pv);
		}
	}

	/**
	 * Saves the ink written on a page; an empty ink is dropped.
	 */
	public void saveCurrentZoomInWriting(int page) {
		PageView pv = getPageViewAt(page);
		Page pagePDF = pv != null ? pv.pagePDF : Document.getInstance().getPage(page);
		if (pagePDF == null) {
			return;
		}
		BaseAnnotation annot = pagePDF.getCurrentAnnotation();
		if (annot instanceof InkAnnotation) {
			if (((InkAnnotation) annot).isEmpty()) {
				pagePDF.abortNewAnnotation();
			} else {
				pagePDF.saveInkAnnotation();
			}
			if (pv != null) {
				pv.drawAllAnnot();
			}
		}
	}

	public void activeZoomInWriting(int page, boolean active) {
		PageView pv = getPageViewAt(page);
		if (pv != null) {
			pv.activeZoomInWriting(active);
		}
	}

	/**
	 * Writes with a touch on the zoom-in pad. A stroke that ends in the pad's advance area moves the
	 * zoom rectangle on.
	 */
	public boolean drawZoomInWriting(MotionEvent event, int page) {
		PageView pv = getPageViewAt(page);
		if (pv == null) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				setCurrentDrawingIndex(page);
				HandWriting.INSTANCE.initForPageView(pv, true);
				HandWriting.INSTANCE.setDrawingProperties(drawAnnotation.getmWidthLine(), drawAnnotation.getOpacity(),
						drawAnnotation.getIntervalsDash(), drawAnnotation.getColorAnnot(), true);
				HandWriting.INSTANCE.onActionDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				HandWriting.INSTANCE.onActionMove(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				HandWriting.INSTANCE.finishCurrentStroke(event);
				pv.drawZoonInBackgroundPage();
				if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& viewPageActivity.getLeanHandleRect().contains(event.getX(), event.getY())) {
					if (AppPreferences.INSTANCE.isRightToLeftHandwriting()) {
						viewPageActivity.zoomInLeftOnclick(null);
					} else {
						viewPageActivity.zoomInRightOnclick(null);
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * @return false when the rectangle is at the edge of the page
	 */
	public boolean zoomInRectMoveToLeft(int page) {
		PageView pv = getPageViewAt(page);
		return pv != null && pv.getZoomInWritingView().moveToLeft();
	}

	public boolean zoomInRectMoveToRight(int page) {
		PageView pv = getPageViewAt(page);
		return pv != null && pv.getZoomInWritingView().moveToRight();
	}

	public boolean zoomInRectMoveToDown(int page) {
		PageView pv = getPageViewAt(page);
		return pv != null && pv.getZoomInWritingView().moveToDown();
	}

	public void zoomInUndoOnclick(int page) {
		PageView pv = getPageViewAt(page);
		if (pv != null) {
			pv.undoInk();
			pv.drawZoonInBackgroundPage();
		}
	}

	public void zoomInRedoOnclick(int page) {
		PageView pv = getPageViewAt(page);
		if (pv != null) {
			pv.redoInk();
			pv.drawZoonInBackgroundPage();
		}
	}

	// ------------------------------------------------------------------ helpers

	private static boolean isOnPage(PageView pv, float x, float y) {
		return x >= pv.getLeft() && x < pv.getRight() && y >= pv.getTop() && y < pv.getBottom();
	}

	private static PointF toPageView(PageView pv, MotionEvent e) {
		return new PointF(e.getX() - pv.getLeft(), e.getY() - pv.getTop());
	}

	private static PointF toPdf(PageView pv, PointF pt) {
		return Document.getInstance().transformPoint(pt, pv.getPage(), pv.getScale(), 0, true);
	}

	private static RectF sortedRect(PointF a, PointF b) {
		return new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
	}

	/**
	 * The rectangle of an icon annotation centred on a point, as large as the icon on the screen.
	 */
	private static RectF iconRect(PointF pt, Bitmap icon) {
		float hw = (icon != null ? icon.getWidth() : ICON_SIZE) / 2f;
		float hh = (icon != null ? icon.getHeight() : ICON_SIZE) / 2f;
		return new RectF(pt.x - hw, pt.y - hh, pt.x + hw, pt.y + hh);
	}
}
