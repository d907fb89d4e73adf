/*
 * Shows one PDF page as a stack of child views and keeps that stack in step with the parent
 * ReaderView's zoom, scroll and editing actions. setPage must run first, because it sets the
 * sizes, realSize and pagePDF that measuring, layout and getScale all read. It starts
 * BitmapDrawEntire, which renders the whole page into a shared page bitmap. After that, addHq
 * starts BitmapDrawPath, which renders the visible area into an annotation bitmap, and mEntire
 * composites both bitmaps according to pageState and the zoom_* fields. Annotation and form
 * actions are forwarded to pagePDF and then repainted in one of two ways: drawActiveAnnot repaints
 * the cheap overlay view, and drawInactiveAnnot starts a new asynchronous patch render. recycle
 * cancels the tasks, removes the children and closes the page.
 */
package com.seldetor.activity.viewfile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldetor.activity.R;
import com.seldetor.activity.viewfile.render.BitmapHolder;
import com.seldetor.activity.viewfile.render.HandWriting;
import com.seldetor.activity.viewfile.render.PageInfo;
import com.seldetor.activity.viewfile.render.PageRender;
import com.seldetor.activity.viewfile.subview.DrawRubberStampButton.PositionStamp;
import com.seldetor.activity.viewfile.subview.DrawZoomInWriting;
import com.seldetor.activity.viewfile.subview.PatchInfo;
import com.seldetor.activity.viewfile.subview.TextSelection;
import com.seldetor.config.Global;
import com.seldetor.core.engine.CAMTextSelection;
import com.seldetor.form.Event;
import com.seldetor.form.Form;
import com.seldetor.form.Widget;
import com.seldetor.form.WidgetChoice;
import com.seldetor.form.WidgetText;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.BaseAnnotation.Type;
import com.seldetor.model.Document;
import com.seldetor.model.Page;
import com.seldetor.model.RotationObject;
import com.seldetor.model.ZoomInWriting;
import com.seldetor.model.annotation.FactoryRubberStamp;
import com.seldetor.model.annotation.FactoryRubberStamp.Stamp;
import com.seldetor.model.annotation.LineAnnotation.StyleLELine;
import com.seldetor.model.annotation.LinkAnnotation.LinkAction;
import com.seldetor.model.annotation.SoundAnnotation;
import com.seldetor.model.annotation.TextNoteAnnotation;
import com.seldetor.ui.view.AutoScaleEditText;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.FontUtils;
import com.seldetor.util.PDFUtils;
import com.seldetor.util.SystemUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class PageView extends ViewGroup {
    /**
     * Tells mEntire.onDraw how to place the patch bitmap. STATE_NONE draws only the page bitmap.
     * STATE_DRAW draws the patch 1:1 at (zoom_x, zoom_y). STATE_SCALE stretches the patch by
     * zoom_dis2 / zoom_dis1 while a zoom is in progress or after the view moved during a render.
     */
    private enum PageState {
        STATE_NONE, // Include State load page and load offscreen
        STATE_DRAW, // Include State draw real size
        STATE_SCALE // Include State scale and add patchsize
    }

    private final Context mContext;
    private ProgressBar mBusyIndicator;

    /**
     * Reused by mEntire on every frame and reset before each use, so onDraw does not allocate a
     * matrix per draw.
     */
    private Matrix matrix = new Matrix();

    /** Scale Page */
    private float mSourceScale; // Scale for the current page fit mode
    private float mSourceScales; // Scale that fits the whole page in the parent

    /** Size of the parent */
    private Point mParentSize;
    /**
     * Read by onMeasure when the parent leaves a dimension unspecified.
     */
    public Point mSize; // Size of image at current zoom
    /**
     * The full-page render works at this size times Global.BITMAP_SCALE, and mEntire divides by
     * its x to map the page bitmap onto the current width.
     */
    public Point mSizes; // Size of image at default zoom
    /**
     * Page size in PDF units, set by setPage. getScale divides by its x, so that call needs
     * setPage to have run first.
     */
    private PointF realSize; // get real size of page pdf

    /** Show - Hide Bitmap Entire page */
    private boolean isShow = false;
    public Page pagePDF;
    public int mPageNumber;
    private ReaderView mParent;

    /** Draw Entire and State */
    private PageRender renderQueue = new PageRender();
    private View mEntire; // Whole page at current zoom without HQ
    private BitmapDrawEntire mDrawEntire;
    private PageState pageState;
    /**
     * zoom_x and zoom_y are the top-left corner, in page view coordinates, where the patch bitmap
     * belongs. zoom_dis1 is the gesture scale that matches the patch as drawn, and zoom_dis2 is
     * the current gesture scale.
     */
    private float zoom_x = 0;
    private float zoom_y = 0;
    private float zoom_dis1 = 1;
    private float zoom_dis2 = 1;

    // High quality
    private BitmapDrawPath mDrawPatch; // Async Task Draw image with zoom
    /**
     * Compared in addHq to skip a render whose area and size did not change. Only onPostExecute
     * sets these, and removeHq and recycle clear them so that the next addHq always renders.
     */
    private Point mPatchViewSize; // Size of Patchview
    private Rect mPatchArea; // Area of PatchView
    private View annotationInteractView; // for erasing ink & draw active
                                         // annotation

    private AutoScaleEditText formText;// form field edit
    private AutoScaleEditText formDummy;// dummy text input for showing keyboard
    private EditText freeText;// freetext input
    /**
     * Each lock is set to true just before a programmatic setText. The watcher's next
     * onTextChanged then only clears the lock and does not treat the change as typing.
     */
    private boolean lockFormTextWatcher;
    private boolean lockFormDummyWatcher;
    /**
     * Captured in beforeTextChanged so that a rejected edit can restore both the old text and the
     * old selection.
     */
    private String oldText;
    private int oldTextStart;
    private int oldTextCount;
    private TextWatcher formTextWatcher;
    private TextWatcher freeTextWatcher;

    /**
     * Cached from the free-text editor's paint by updateFreeTextEditor, and reset to null whenever
     * a new editor is inflated.
     */
    Paint textPaint = null;
    /**
     * Set by updateFreeTextEditor before its own setText, so that the free-text watcher does not
     * call updateFreeTextEditor again for that change.
     */
    boolean checkUpdateText = false;

    /**
     * Chooses the background color from night mode. The gesture detector reports double-tap events
     * as handled, so the editors' touch listeners, which return its result, swallow double taps
     * while other touches still reach the EditText.
     */
    public PageView(Context context, Point parentSize, ReaderView parent) {
        super(context);
        mParent = parent;
        mContext = context;
        mParentSize = parentSize;
        if (AppPreferences.INSTANCE.isNightMode()) {
            setBackgroundColor(getResources().getColor(R.color.BACKGROUND_DARK_COLOR));
        } else {
            setBackgroundColor(getResources().getColor(R.color.BACKGROUND_COLOR));
        }
        gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });
    }
    /**
     * Sets only the context and the gesture detector. mParent, mParentSize and the background
     * color stay unset, so methods that read them need the three-argument constructor.
     */
    public PageView(Context context){
        super(context);
        mContext = context ;

        gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Records the live gesture scale and repaints mEntire, so in STATE_SCALE the patch stretches
     * by zoom_dis2 / zoom_dis1. It also refreshes the free-text editor's rect tag for the next
     * layout. Exceptions, such as a missing drawAnnotation, are only printed.
     */
    public void pageOnScale(float mScale) {
        zoom_dis2 = mScale;
        if (mEntire != null) {
            mEntire.invalidate();
        }
        try {
            if (mParent.drawAnnotation.type.equals(Type.FreeText)) {
                if (freeText != null) {
                    freeText.setTag(R.string.form_id_rect, pagePDF.getTransformedFreeTextBound());
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Once the gesture ends, the free-text editor is destroyed and rebuilt with its current text,
     * so font size and bounds are read again at the final scale.
     */
    public void pageOnScaleEnd(float mScale) {
        zoom_dis2 = mScale;
        try {
            if (mParent.drawAnnotation.type.equals(Type.FreeText)) {
                if (freeText != null) {
                    removeView(freeText);
                    freeText = null;
                    addFreeTextEditor(pagePDF.getCurrentAnnotationTextContent());
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * In STATE_SCALE, zoom_dis1 is rebased so that the stretch ratio survives a new gesture that
     * starts from a different scale. For example, with dis1 = 1 and dis2 = 1.5, a new gesture at 1
     * gives dis1 = 1 / 1.5 ≈ 0.667 and dis2 = 1, so the ratio stays 1.5. From any other state, the
     * patch is anchored and the ratio starts at 1.
     */
    public void pageOnScaleBegin(float mScale) {
        // Bring view patch to Bitmap entire view
        if (pageState.equals(PageState.STATE_SCALE)) {
            // SCALE to SCALE
            zoom_dis1 = mScale / (zoom_dis2 / zoom_dis1);
            zoom_dis2 = mScale;
        } else {
            // With no finished patch yet, the anchor is the visible area's corner, clamped at 0.
            // For a page at left -300, rectf.left is 300. For a page placed at left 50, rectf.left
            // is -50, which clamps to 0.
            if (mPatchArea == null){
                RectF rectf = getRectF();
                zoom_x = Math.max(rectf.left, 0);
                zoom_y = Math.max(rectf.top, 0);
            }else{
                zoom_x = mPatchArea.left;
                zoom_y = mPatchArea.top;
            }

            zoom_dis1 = mScale;
            zoom_dis2 = mScale;
        }
        // Set Page State is PageScale
        pageState = PageState.STATE_SCALE;
    }

    /**
     * Example with a 1080x1920 parent and a 612x792 page: the ratios are 1.765 and 2.424, so
     * mSourceScales is 1.765 and mSizes is 1080x1397. If getPageFit returns 10, the same minimum
     * is used; if it returns 2, the width ratio is used; for any other value, mSourceScale keeps
     * its previous value. mSize then follows from mSourceScale.
     */
    public synchronized void setPage(final int page, PointF size) {
        mPageNumber = page;
        realSize = size;
        mSourceScales = Math.min(mParentSize.x / realSize.x, mParentSize.y / realSize.y);
        mSizes = new Point((int) (realSize.x * mSourceScales), (int) (realSize.y * mSourceScales));

        if (mParent.getPageFit() == 10) {
            mSourceScale = Math.min(mParentSize.x / realSize.x, mParentSize.y / realSize.y);
        } else if (mParent.getPageFit() == 2) {

            mSourceScale = mParentSize.x / realSize.x;
        }
        mSize = new Point((int) (realSize.x * mSourceScale), (int) (realSize.y * mSourceScale));

        pageState = PageState.STATE_NONE;

        // Init View Entire
        getPageBitmap().eraseColor(Color.WHITE);
        // Both bitmaps live in BitmapHolder under this page number. The page bitmap is erased to
        // white, and the annotation bitmap is cleared to zero alpha, so content left over from an
        // earlier use is not composited.
        if (getAnnotationBitmap() != null) {
            getAnnotationBitmap().eraseColor(0x00FFFFFF);
        }
        // The page bitmap was rendered at mSizes.x * BITMAP_SCALE pixels wide, so dividing the
        // view width by both factors fits it to the current width. If the view is twice mSizes.x
        // wide, the bitmap is drawn at 2 / BITMAP_SCALE.
        mEntire = new View(mContext) {
            @SuppressLint("DrawAllocation")
            @Override
            protected void onDraw(Canvas canvas) {
                if (isShow) {
                    float bitmapScale = getWidth() / Global.BITMAP_SCALE / mSizes.x;
                    // Draw Bitmap Entire page and current zoom
                    matrix.reset();
                    matrix.setScale(bitmapScale, bitmapScale, 0, 0);
                    canvas.drawBitmap(getPageBitmap(), matrix, null);
                    if (getAnnotationBitmap() != null) {
                        switch (pageState) {
                            case STATE_DRAW:
                                // Draw patch same position
                                canvas.drawBitmap(getAnnotationBitmap(), zoom_x, zoom_y, null);
                                break;
                            // The translation uses the same ratio as the scale, so the patch grows
                            // about the view origin. A patch anchored at (100, 200) with a ratio
                            // of 1.5 is drawn at (150, 300) and 1.5 times as large.
                            case STATE_SCALE:
                                // Draw patch when zooming -> diff position
                                bitmapScale = zoom_dis2 / zoom_dis1;
                                matrix.reset();
                                matrix.setScale(bitmapScale, bitmapScale, 0, 0);
                                matrix.postTranslate(zoom_x * bitmapScale, zoom_y * bitmapScale);
                                canvas.drawBitmap(getAnnotationBitmap(), matrix, null);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }


        };
        addView(mEntire);

        // This indicator already exists when BitmapDrawEntire starts, so the delayed indicator in
        // onPreExecute is not created for this first draw. onPostExecute removes it.
        mBusyIndicator = new ProgressBar(mContext);
        mBusyIndicator.setIndeterminate(true);
        addView(mBusyIndicator);
        // pagePDF must be set before the render task starts, because doInBackground reads
        // pagePDF.hasAnnot.
        pagePDF = Document.getInstance().getPage(mPageNumber);
        pagePDF.initSubView(mContext, this, mParent);
        // Start Draw Thread Entire
        mDrawEntire = new BitmapDrawEntire(true);
        mDrawEntire.execute();
    }

    /**
     * The sized variant is used by the patch render to get a bitmap matching the patch area. The
     * other getters look up the bitmap already stored for getPage().
     */
    private Bitmap getAnnotationBitmap(int width, int height) {
        return BitmapHolder.getInstance().getAnnotationBitmap(getPage(), width, height);
    }

    private Bitmap getAnnotationBitmap() {
        return BitmapHolder.getInstance().getAnnotationBitmap(getPage());
    }

    private void removeAnnotationBitmap() {
        BitmapHolder.getInstance().removeAnnotationBitmap(getPage());
    }

    private Bitmap getPageBitmap() {
        return BitmapHolder.getInstance().getPageBitmap(getPage());
    }

    /**
     * Unlike the page and annotation bitmaps, the zoom-in writing bitmap is a single holder slot
     * that is not keyed by page.
     */
    private Bitmap getZoomInPageBitmap() {
        return BitmapHolder.getInstance().getZoomInWritingBitmap();
    }

    private void removeZoomInPageBitmap() {
        BitmapHolder.getInstance().removeZoomInWritingBitmap();
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean isShow) {
        this.isShow = isShow;
    }

    /**
     * Any exception, for example when pagePDF is still null, yields null here and false in
     * hasTextSelectionView.
     */
    public TextSelection getTextSelectionView() {
        try {
            return pagePDF.getInstanceTextSelectionView();
        } catch (Exception e) {
        }
        return null;
    }

    public boolean hasTextSelectionView() {
        try {
            return pagePDF.hasTextSelectionView();
        } catch (Exception e) {
        }
        return false;
    }

    public RectF getMediabox() {
        return Document.getInstance().pageMediaBox(mPageNumber);
    }

    public RectF getPageRect() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    public View getEntireView() {
        return mEntire;
    }

    /**
     * An UNSPECIFIED dimension takes the size at the current zoom. EXACTLY and AT_MOST both take
     * the offered size. The busy indicator is limited to half of the smaller parent side, which is
     * 540 for a 1080x1920 parent, and OR-ing AT_MOST with that size builds its measure spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w, h;
        switch (View.MeasureSpec.getMode(widthMeasureSpec)) {
            case View.MeasureSpec.UNSPECIFIED:
                w = mSize.x;
                break;
            default:
                w = View.MeasureSpec.getSize(widthMeasureSpec);
                break;
        }
        switch (View.MeasureSpec.getMode(heightMeasureSpec)) {
            case View.MeasureSpec.UNSPECIFIED:
                h = mSize.y;
                break;
            default:
                h = View.MeasureSpec.getSize(heightMeasureSpec);
                break;
        }
        setMeasuredDimension(w, h);

        if (mBusyIndicator != null) {
            int limit = Math.min(mParentSize.x, mParentSize.y) / 2;
            mBusyIndicator.measure(View.MeasureSpec.AT_MOST | limit, View.MeasureSpec.AT_MOST | limit);
        }
    }

    /**
     * mEntire always covers the whole page. The active-annotation overlay is created on demand and
     * covers only the viewport: for a page at left -300, annotLeft is 300, which puts the overlay
     * over what is on screen. The overlay is removed when no annotation is active, unless zoom-in
     * writing is running.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        if (mEntire != null) {
            if (changed) {
                mEntire.layout(0, 0, w, h);
            }
        }

        if (pagePDF.hasActiveAnnot()) {
            if (annotationInteractView == null) {
                drawActiveAnnot();
            }
            int annotLeft = Math.max(-left, 0);
            int annotTop = Math.max(-top, 0);
            annotationInteractView.layout(annotLeft, annotTop, mParentSize.x + annotLeft, mParentSize.y + annotTop);
            annotationInteractView.invalidate();
        } else if (annotationInteractView != null && !mParent.isActiveZoomInWriting()) {
            removeView(annotationInteractView);
            annotationInteractView = null;
        }

        // The form editor's rect tag is in page coordinates, and the false argument is the
        // direction used here to get view coordinates. A font-size tag of 0, used for auto size,
        // skips setTextSize, and both the font and the padding scale with getScale.
        if (formText != null && formText.getTag(R.string.form_id_rect) != null
                && formText.getTag(R.string.form_id_fontsize) != null) {
            RectF rect = Document.getInstance().transformRect((RectF) formText.getTag(R.string.form_id_rect), mPageNumber,
                    getScale(), 0, false);
            float fontSize = (Float) formText.getTag(R.string.form_id_fontsize);
            if (fontSize > 0) {
                formText.setTextSize(getScale() * fontSize);
            }
            int padding = (int) (1 * getScale());
            formText.setPadding(padding, 0, padding, 0);
            formText.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        }

        if (formDummy != null) {
            formDummy.layout(0, 0, 1, 1);
        }

        // The free-text rect tag already holds view coordinates, so it is laid out without a
        // transform. The font size and 2-unit padding scale with getScale, and the typeface is set
        // only when the font name resolves.
        if (freeText != null && freeText.getTag(R.string.form_id_rect) != null
                && freeText.getTag(R.string.form_id_fontsize) != null) {
            RectF rect = (RectF) freeText.getTag(R.string.form_id_rect);
            float fontSize = (Float) freeText.getTag(R.string.form_id_fontsize);
            String fontName = (String) freeText.getTag(R.string.form_id_fontname);
            int padding = (int) (2 * getScale());
            freeText.setTextSize(getScale() * fontSize);
            if (!TextUtils.isEmpty(fontName) && FontUtils.getInstances().getTypefaceFreeText(fontName) != null) {
                freeText.setTypeface(FontUtils.getInstances().getTypefaceFreeText(fontName));
            }
            freeText.setPadding(padding, 0, padding, 0);
            freeText.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        }

        if (pagePDF != null) {
            pagePDF.layoutDrawView(0, 0, w, h);
        }

        // Centers the indicator using the size computed in onMeasure.
        if (mBusyIndicator != null && changed) {
            int bw = mBusyIndicator.getMeasuredWidth();
            int bh = mBusyIndicator.getMeasuredHeight();
            mBusyIndicator.layout((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
        }

        // Posted so that ending any text selection or form-field drawing outside the page happens
        // after this layout pass completes.
        if (changed) {
            post(new Runnable() {
                @Override
                public void run() {
                    mParent.finishOutsideSelection();
                    if (mParent.drawForm.isDrawing()) {
                        mParent.finishOutsideField();
                    }
                }
            });
        }
    }

    /**
     * Viewport in page view coordinates. With a 1080x1920 parent and the page at (-300, -500), the
     * result is (300, 500, 1380, 2420). Parts can be negative when the page does not fill the
     * screen.
     */
    public RectF getRectF() {
        RectF patchArea = new RectF(0, 0, mParentSize.x, mParentSize.y);
        patchArea.offset(-getLeft(), -getTop());
        return patchArea;
    }

    /**
     * Renders the visible area of the page and its annotations at full quality.
     */
    public void addHq(boolean isRedraw) {
        try {
            // The page bounds in parent coordinates are intersected with the viewport and then
            // shifted into page coordinates. A page at (-300, -500, 1860, 2294) gives a patch area
            // of (300, 500, 1380, 2420). scale20 is always 1 in this snapshot.
            Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
            float scale20 = 1f;

            Point patchViewSize = new Point(viewArea.width(), viewArea.height());
            Rect patchArea = new Rect(0, 0, mParentSize.x, mParentSize.y);

            // Intersect and test that there is an intersection
            if (!patchArea.intersect(viewArea)) {
                // A page fully off screen releases its annotation bitmap from the holder, and no
                // render starts.
                removeAnnotationBitmap();
            } else {
                patchArea.offset(-viewArea.left, -viewArea.top);
                // mPatchArea changes only when a render finishes, so a second request for an area
                // whose render is still running cancels that render and starts a new one.
                boolean area_unchanged = patchArea.equals(mPatchArea) && patchViewSize.equals(mPatchViewSize);
                // If being asked for the same area as last time and not because
                // it's being invalidated
                if (!area_unchanged || isRedraw) {
                    // Cancelling goes through onCancelled, which marks the old session cancelled
                    // in renderQueue.
                    if (mDrawPatch != null) {
                        mDrawPatch.cancel(true);
                        mDrawPatch = null;
                    }
                    // Snapshots the zoom values and the viewport, so onPostExecute can tell
                    // whether the view moved while this render was running.
                    PageInfo pageRender = new PageInfo(zoom_x, zoom_y, zoom_dis1, zoom_dis2, scale20, getRectF());

                    // renderQueue is null after recycle, so it is recreated before the session is
                    // queued.
                    if (renderQueue == null) {
                        renderQueue = new PageRender();
                    }
                    renderQueue.add(pageRender);

                    // isRedraw becomes isDrawBackground, so a forced redraw also re-renders the
                    // full page bitmap once the patch is done, if the page has annotations.
                    mDrawPatch = new BitmapDrawPath(pageRender.getSession(), isRedraw);
                    mDrawPatch.execute(new PatchInfo(patchViewSize, patchArea));
                }
            }
        } catch (Exception e) {
            Log.i("error", "Error add hq");
        }
    }

    /**
     * Stops any patch render and falls back to showing the last patch stretched. From STATE_DRAW,
     * zoom_dis1 takes the last gesture scale and zoom_dis2 becomes 1, so the patch is drawn at 1 /
     * zoom_dis1; a last scale of 1 leaves it unchanged. From STATE_SCALE, zoom_dis1 is kept and
     * zoom_dis2 becomes 1. Reflow parents skip the state change.
     */
    public void removeHq() {
        if (mDrawPatch != null) {
            mDrawPatch.cancel(true);
            mDrawPatch = null;
        }
        if (!(mParent instanceof PDFViewReflow)) {
            if (pageState.equals(PageState.STATE_DRAW)) {
                pageState = PageState.STATE_SCALE;
                zoom_dis1 = zoom_dis2;
                pageOnScale(1.0f);
            } else if (pageState.equals(PageState.STATE_SCALE)) {
                pageOnScaleBegin(zoom_dis2);
                pageOnScale(1.0f);
            }
        }
        // Reset mPatchViewSize, mPatchArea
        mPatchViewSize = null;
        mPatchArea = null;
    }

    public void recycle() {
        try {
            // The shared zoom-in bitmap is dropped only if the activity reports that zoom-in
            // writing ended for this page.
            if (mParent.viewPageActivity.finishZoomInWriting(mPageNumber)) {
                removeZoomInPageBitmap();
            }
            if (mDrawPatch != null) {
                mDrawPatch.cancel(true);
                mDrawPatch = null;
            }
            if (mDrawEntire != null) {
                mDrawEntire.cancel(true);
                mDrawEntire = null;
            }

            mPatchViewSize = null;
            mPatchArea = null;

            if (mEntire != null) {
                removeView(mEntire);
                mEntire = null;
            }
            HandWriting.INSTANCE.invalidateView(this);
            if (annotationInteractView != null) {
                removeView(annotationInteractView);
                annotationInteractView = null;
            }
            if (mBusyIndicator != null) {
                removeView(mBusyIndicator);
                mBusyIndicator = null;
            }
            if (pagePDF != null) {
                pagePDF.recyleSubView();
            }
            // Nulling the queue also stops a cancelled patch render's posted onPostExecute
            // runnable, which checks for a null queue before running.
            if (renderQueue != null) {
                renderQueue.clear();
                renderQueue = null;
            }
            SystemUtils.unbindReferences(this);
            // The page is closed in the Document last, after every task and child view that could
            // still draw it has been released.
            if (Document.getInstance() != null) {
                Document.getInstance().closeRadaeePage(mPageNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * View pixels per PDF unit at the current zoom. For example, a width of 2160 over a 612-unit
     * page gives about 3.53.
     */
    public float getScale() {
        return getWidth() / realSize.x;
    }

    public float getSourceScale() {
        return mSourceScale;
    }

    public float getRealWidth() {
        return realSize.x;
    }

    public int getPage() {
        return mPageNumber;
    }

    /**
     * Declares that this view paints its whole area, so the framework need not draw what lies
     * behind it.
     */
    @Override
    public boolean isOpaque() {
        return true;
    }

    /**
     * Draw task
     */
    class BitmapDrawEntire extends AsyncTask<Void, Void, Void> {
        private boolean isFirstDraw = true;

        public BitmapDrawEntire(boolean isFirstDraw) {
            this.isFirstDraw = isFirstDraw;
        }

        /**
         * Night mode uses a separate render call that also takes the width. isShow is set in both
         * branches, before the draw call in day mode and after it in night mode.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (AppPreferences.INSTANCE.isNightMode()) {
                    Document.getInstance()
                            .drawNightModeFullPage(getPageBitmap(), mPageNumber, mSourceScales * Global.BITMAP_SCALE,
                                    mSizes.x * Global.BITMAP_SCALE, mSizes.y * Global.BITMAP_SCALE);
                    setShow(true);
                } else {

                    setShow(true);
                    Document.getInstance().drawFullPage(getPageBitmap(), mPageNumber,
                            mSourceScales * Global.BITMAP_SCALE, mSizes.y * Global.BITMAP_SCALE);

                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            // Runs even if the render threw, because the catch above covers only the render call.
            if (pagePDF.hasAnnot()) {
                Canvas canvas = new Canvas(getPageBitmap());
                pagePDF.drawAllAnnot(Document.getInstance(), canvas, mSourceScales * Global.BITMAP_SCALE);
            }

            return null;
        }

        /**
         * If no indicator exists, one is added hidden and made visible after 200 ms, so a render
         * that finishes sooner shows no spinner. The runnable rechecks for null because
         * onPostExecute may already have removed the indicator.
         */
        @Override
        protected void onPreExecute() {
            if (isFirstDraw) {
                if (mBusyIndicator == null) {
                    mBusyIndicator = new ProgressBar(mContext);
                    mBusyIndicator.setIndeterminate(true);
                    addView(mBusyIndicator);
                    mBusyIndicator.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (mBusyIndicator != null) {
                                mBusyIndicator.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 200);
                }
            }
        }

        /**
         * Only a first draw removes the indicator and reports rotation as finished. Every draw
         * repaints mEntire to show the new bitmap.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (isFirstDraw) {
                if (mBusyIndicator != null) {
                    removeView(mBusyIndicator);
                    mBusyIndicator = null;
                }
                mParent.setFinishRotate(true);
            }
            if (mEntire != null) {
                mEntire.invalidate();
            }
        }

    }

    /**
     * Renders the visible patch at the current zoom into an annotation bitmap of the patch's size,
     * then paints the inactive annotations over it. session is the key of this render's PageInfo
     * in renderQueue.
     */
    class BitmapDrawPath extends AsyncTask<PatchInfo, Void, PatchInfo> {
        private long session;
        private boolean isDrawBackground;

        public BitmapDrawPath(long session, boolean isDrawBackground) {
            this.session = session;
            this.isDrawBackground = isDrawBackground;
        }

        /**
         * Marks this session cancelled in the queue, if the view has not been recycled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (renderQueue != null) {
                renderQueue.setCancel(session);
            }
        }

        /**
         * patchViewSize is the page's view size, so this scale equals the page's current pixels
         * per PDF unit: 2160 / 612 ≈ 3.53.
         */
        @Override
        protected PatchInfo doInBackground(PatchInfo... params) {
            float scale = 1f;
            if (params[0].patchViewSize != null) {
                scale = params[0].patchViewSize.x / realSize.x;
            }
            // The scale and viewport are read at the start of the render, so the annotations match
            // the snapshot even if the view moves during the render.
            float pageScale = getScale();
            RectF viewArea = getRectF();

            // An empty area, with zero width or height, still passes this check.
            if (params[0].patchArea.width() >= 0 && params[0].patchArea.height() >= 0) {
                try {
                    Document.getInstance().drawPartPage(getAnnotationBitmap(params[0].patchArea.width(), params[0].patchArea.height()), mPageNumber, scale,
                            params[0].patchViewSize.y, params[0].patchArea.left, params[0].patchArea.top,
                            params[0].patchArea.width(), params[0].patchArea.height());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pagePDF.hasAnnot() && getAnnotationBitmap() != null) {
                    Canvas canvas = new Canvas(getAnnotationBitmap());
                    pagePDF.drawInactiveAnnot(PageView.this, viewArea, canvas, pageScale);
                }


                // A cancelled AsyncTask never reaches onPostExecute. For a cancelled session still
                // in the queue, onPostExecute is posted to the UI thread instead.
                if (isCancelled() && renderQueue != null && renderQueue.get(session) != null) {
                    // The runnable checks the queue again on the UI thread, because recycle may
                    // have nulled it in the meantime.
                    final PatchInfo patchInfo = params[0];
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (renderQueue != null) {
                                onPostExecute(patchInfo);
                            }
                        }
                    });
                }
            }
            // Returns its input unchanged. The work done here is the pixels written into the
            // holder's bitmap.
            return params[0];
        }

        /**
         * Stores the finished patch's size and area and anchors it at the area's corner. If the
         * viewport no longer matches the snapshot, the state becomes STATE_SCALE with zoom_dis1
         * set to the snapshot's scale2, so the patch is stretched by any gesture change since the
         * request. Otherwise, or if the session is no longer queued, the patch is drawn 1:1.
         */
        protected void onPostExecute(PatchInfo v) {
            PageInfo pageRender = null;
            if (renderQueue != null) {
                pageRender = renderQueue.get(session);
            }

            mPatchViewSize = v.patchViewSize;
            mPatchArea = v.patchArea;

            zoom_x = mPatchArea.left;
            zoom_y = mPatchArea.top;

            if (pageRender != null && !pageRender.getViewArea().equals(getRectF())) {
                // DRAW to SCALE: the view area moved while rendering
                pageState = PageState.STATE_SCALE;
                zoom_dis1 = pageRender.getScale2();

            } else {
                pageState = PageState.STATE_DRAW;
            }
            // Hides the loading view shown by interativeWidget and interativeAnnotation, then
            // removes this session from the queue.
            mParent.viewPageActivity.hideLoadingView();
            if (mEntire != null) {
                mEntire.invalidate();
            }
            mParent.setFinishRotate(true);
            if (renderQueue != null)
                renderQueue.delete(session);
            if (annotationInteractView != null)
                drawActiveAnnot();
            // A forced redraw also refreshes the full page bitmap, without the busy indicator, so
            // zoomed-out views show the changed annotations. The flag is cleared so this happens
            // only once per task.
            if (isDrawBackground) {
                if (pagePDF.hasAnnot()) {
                    mDrawEntire = new BitmapDrawEntire(false);
                    mDrawEntire.execute();
                }
                isDrawBackground = false;
            }


        }
    }

    public void hideTextSelection() {
        if (pagePDF != null) {
            pagePDF.hideTextSelectionView();
            invalidate();
        }
    }

    public void hideDrawView() {
        if (pagePDF != null) {
            pagePDF.hideDrawView();
        }
    }

    public CAMTextSelection getTextSelectionEngine() {
        return pagePDF.getTextSelectEngine();
    }

    /**
     * New text markup only repaints the overlay. The patch is rendered again only once the
     * annotation is saved or aborted.
     */
    public void addNewAnnotation(ArrayList<RectF> listRectF, Type type, int color, float opacity, boolean isNewAnnotation) {
        pagePDF.addNewTextMarkupByToolbar(listRectF, type, color, opacity, isNewAnnotation);
        drawActiveAnnot();

    }

    /**
     * Saves the annotation, closes the free-text editor and its keyboard, and removes the overlay.
     * The patch re-render is posted, so it starts after these removals finish.
     */
    public void saveNewAnnotation() {
        if (pagePDF != null) {
            pagePDF.saveNewAnnotation();
        }

        if (freeText != null) {
            mParent.viewPageActivity.hideKeyboard(freeText);
            removeView(freeText);
            freeText = null;
        }

        HandWriting.INSTANCE.invalidateView(this);
        hideDrawView();

        if (annotationInteractView != null) {
            removeView(annotationInteractView);
            annotationInteractView = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                drawInactiveAnnot();
            }
        });

    }

    /**
     * Unlike saving, the patch re-render starts immediately after the overlay and editor are
     * removed.
     */
    public void removeNewAnnotation() {
        pagePDF.abortNewAnnotation();
        if (annotationInteractView != null) {
            removeView(annotationInteractView);
            annotationInteractView = null;
        }
        if (freeText != null) {
            mParent.viewPageActivity.hideKeyboard(freeText);
            removeView(freeText);
            freeText = null;
        }
        drawInactiveAnnot();
    }

    public void deleteAnnotation() {
        pagePDF.deleteAnnotationFromFile();
        drawActiveAnnot();
    }

    /**
     * Copies the selected text, joining lines with "\n", to the clipboard.
     */
    public void actionCopy() {
        SystemUtils.copyTextToClipboard(mContext, pagePDF.getInstanceTextSelectionView().getTextSelectEngine().extractText("\n"));
    }

    public String getTextSelection() {
        return pagePDF.getInstanceTextSelectionView().getTextSelectEngine().extractTextAsDocument();
    }

    /**
     * Creates markup from the current selection rects, drops the overlay, re-renders the patch and
     * relayouts. The selection is hidden last, after its rects have been used.
     */
    public void actionSaveNewAnnotation(Type type) {
        pagePDF.addNewTextMarkupByQuickAction(pagePDF.getInstanceTextSelectionView().getListRectF(), type);

        if (annotationInteractView != null) {
            removeView(annotationInteractView);
            annotationInteractView = null;
        }
        drawInactiveAnnot();
        requestLayout();
        pagePDF.hideTextSelectionView();
    }

    /**
     * Endpoints are converted to PDF units, and a nearly straight line is snapped. For start (100,
     * 200) and end (300, 210), dy = 10 < 25 makes the end (300, 200). For end (110, 400), dx = 10
     * < 25 makes it (100, 400). The bounding rect is built from the unsnapped view points.
     */
    public void actionAddLine(PointF startPoint, PointF endPoint, float width, float opacity, float[] dash, int color, StyleLELine startStyle, StyleLELine endStyle) {
        PointF start = Document.getInstance().transformPoint(startPoint, getPage(), getScale(), 0, true);
        PointF end = Document.getInstance().transformPoint(endPoint, getPage(), getScale(), 0, true);
        if ((end.x > start.x || end.x < start.x) && Math.abs(start.y - end.y) < 25) {
            end = new PointF(end.x, start.y);
        } else {
            if ((end.y > start.y || end.y < start.y) && Math.abs(start.x - end.x) < 25) {
                end = new PointF(start.x, end.y);
            }
        }
        RectF rectF = Document.getInstance().transformRect(new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y), getPage(), getScale(), 0, true);
        pagePDF.addNewLineAnnotation(start, end, rectF, width, opacity, dash, color, startStyle, endStyle);
        drawActiveAnnot();
    }

    /**
     * Passes the editor's current text, or null if there is none, when testing the tap. On a hit,
     * the overlay repaints. If form editing was not already active, a loading view is shown, and
     * the patch render's onPostExecute hides it.
     */
    public Widget interativeWidget(PointF point) {
        boolean isEdittingForm = pagePDF.isEditForm();
        Widget formWidget = null;
        try {
            formWidget = pagePDF.interactiveWidget(point, formText == null ? null : formText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (formWidget != null) {
            drawActiveAnnot();
            if (!isEdittingForm) {
                mParent.viewPageActivity.showLoadingView();
                drawInactiveAnnot();
            }
        }
        return formWidget;
    }

    /**
     * A hit shows the loading view, repaints the overlay and re-renders the patch, which hides the
     * loading view when done.
     */
    public BaseAnnotation interativeAnnotation(PointF point) {
        BaseAnnotation baseAnnotation = pagePDF.interativeAnnotation(point);
        if (baseAnnotation != null) {
            mParent.viewPageActivity.showLoadingView();
            drawActiveAnnot();
            drawInactiveAnnot();
        }
        return baseAnnotation;
    }

    /**
     * After moving or resizing, the free-text editor's rect tag is refreshed and a layout is
     * requested so the editor follows the annotation.
     */
    public void editInterativeAnnotation(PointF point1, PointF point2, RectF rect, ArrayList<PointF> listPoint) {

        pagePDF.editInterativeAnnotation(point1, point2, rect, listPoint);

        if (freeText != null) {
            freeText.setTag(R.string.form_id_rect, pagePDF.getTransformedFreeTextBoundForEditText());
            requestLayout();
        }
        drawActiveAnnot();
    }

    /**
     * @param point            - Point selected annotation.
     * @param checkPointSelect - true if selecting button, otherwise false
     */
    public void editLine(PointF point, boolean checkPointSelect) {
        pagePDF.editButtonLineAnnotation(point, checkPointSelect);
        drawActiveAnnot();
    }

    public void editPropertyLine(float lineWidth, float opacity, float[] dash, int color, StyleLELine startLineEnding, StyleLELine endLineEnding) {
        pagePDF.editPropertyLine(lineWidth, opacity, dash, color, startLineEnding, endLineEnding);
        drawActiveAnnot();
    }

    public void editTextMarkupColor(int color) {
        pagePDF.editTextMarkupColor(color);
        drawActiveAnnot();

    }

    public void editTextMarkupOpacity(float alpha) {
        pagePDF.editTextMarkupOpacity(alpha);
        drawActiveAnnot();

    }

    public void addNewSquareCircle(RectF rectf, float lineWidth, float opacity, float[] dash, int colorBorder, int colorBackgroud, boolean cloudyEnabled,
                                   float cloudyIntensity, Type annot) {
        RectF rectPdf = Document.getInstance().transformRect(rectf, mPageNumber, getScale(), 0, true);
        pagePDF.addNewSquareCircle(rectPdf, lineWidth, opacity, dash, colorBorder, colorBackgroud, cloudyEnabled, cloudyIntensity, annot);
        drawActiveAnnot();
    }

    public void editPropertySquare(float lineWidth, float opacity, float[] dash, int color, int colorBackground, boolean cloudyEnabled, float cloudyIntensity) {
        pagePDF.editPropertySquare(lineWidth, opacity, dash, color, colorBackground, cloudyEnabled, cloudyIntensity);
        drawActiveAnnot();
    }

    /**
     * The drag rect runs from the press point to the current point, and it applies only if it
     * intersects the page inset by 30 on each side; a 1080x1400 page gives (30, 30, 1050, 1370).
     * For free text, auto font size rebuilds the editor, otherwise only its rect tag changes. The
     * overlay repaints either way.
     */
    public void editButtonSquare(PointF pressPoint, PointF pointCurrent, Type type, boolean checkAutoFontSize) {
        PointF oldPress = new PointF(pressPoint.x, pressPoint.y);
        PointF newPress = new PointF(pointCurrent.x, pointCurrent.y);
        RectF deltaRect = new RectF(oldPress.x, oldPress.y, newPress.x, newPress.y);
        RectF dragPage = getPageRect();
        dragPage.inset(30, 30);
        if (RectF.intersects(dragPage, deltaRect)) {
            mParent.drawAnnotation.setStartPoint(oldPress);
            mParent.drawAnnotation.setEndPoint(newPress);
            RectF squareAdjust = deltaRect;
            squareAdjust = Document.getInstance().transformRect(squareAdjust, getPage(), getScale(), 0, true);
            pagePDF.editButtonSquare(squareAdjust, type);
            if (mParent.drawAnnotation.type.equals(Type.FreeText)) {
                if (freeText != null) {
                    if (checkAutoFontSize) {
                        removeView(freeText);
                        freeText = null;
                        addFreeTextEditor(pagePDF.getCurrentAnnotationTextContent());
                    } else {
                        freeText.setTag(R.string.form_id_rect, pagePDF.getTransformedFreeTextBoundForEditText());
                    }
                }
            }
        }
        drawActiveAnnot();
    }

    /**
     * The view rect is converted to PDF units before it goes to the page. editComment instead
     * passes its rect through unchanged.
     */
    public void addComment(Context context, RectF rectf, Type annot, String content, BaseAnnotation annotParent) {
        RectF rectPdf = Document.getInstance().transformRect(rectf, mPageNumber, getScale(), 0, true);
        pagePDF.addComment(mContext, rectPdf, annot, content, annotParent);
        drawActiveAnnot();
    }

    public void editComment(Context context, RectF rectf, Type annot, String content, TextNoteAnnotation annotation) {
        pagePDF.editComment(mContext, rectf, annot, content, annotation);
        drawActiveAnnot();
    }

    public void removeComment(Context context, TextNoteAnnotation annotation) {
        pagePDF.removeComment(mContext, annotation);
        drawActiveAnnot();
    }

    public void addNewTextNote(Context context, RectF rectf, Type annot, String content, BaseAnnotation annotParent) {
        RectF rectPdf = Document.getInstance().transformRect(rectf, mPageNumber, getScale(), 0, true);
        pagePDF.addNewTextNote(context, rectPdf, annot, content, annotParent);
        drawActiveAnnot();
    }

    public void editPropertyTextNote(String... value) {
        pagePDF.editPropertyTextNote(value);
        drawActiveAnnot();
    }

    public void editColorTextNote(int color) {
        pagePDF.editColorTextNote(color);
        drawInactiveAnnot();
    }

    /**
     * A sound annotation returned by the page starts recording for it, and the overlay always
     * repaints.
     */
    public void addNewSoundNote(Context context, RectF rectf, Type annot) {
        RectF rectPdf = Document.getInstance().transformRect(rectf, mPageNumber, getScale(), 0, true);
        SoundAnnotation soundAnnotation = pagePDF.addNewSoundNote(context, rectPdf, annot);
        if (soundAnnotation != null) {
            mParent.viewPageActivity.startSoundRecord(soundAnnotation);
        }
        drawActiveAnnot();
    }

    public void editSoundProperty(float opacity) {
        pagePDF.editSoundProperty(opacity);
        drawInactiveAnnot();
    }

    public void showKeyboardFreeText() {
        Log.i("Camellia", "Show Keyboard");
        mParent.viewPageActivity.showKeyboard(freeText);
    }

    /**
     * If the page accepts the free text, an existing editor takes the alignment (0 for left, 1 for
     * center, anything else for right), the converted font size and the typeface, and its tags are
     * set so that onLayout reapplies them. The patch then re-renders.
     */
    public void addNewFreeText(RectF rectf, float lineWidth, float opacity, float[] dash, int colorBorder, int colorBackgroud, boolean cloudyEnabled, float cloudyIntensity,
                               int align, float fontsize, String fontType, Type annot) {
        RectF r = Document.getInstance().transformRect(rectf, mPageNumber, getScale(), 0, true);
        if (pagePDF.addNewFreeText(r, lineWidth, opacity, dash, colorBorder, colorBackgroud, cloudyEnabled, cloudyIntensity, align, fontsize, fontType, annot)) {
            if (freeText != null) {
                freeText.setGravity(align == 0 ? Gravity.LEFT : (align == 1 ? Gravity.CENTER : Gravity.RIGHT));
                freeText.setTextSize(SystemUtils.getFontsizeFromPixcel(mContext, fontsize));
                if (FontUtils.getInstances().getTypefaceFreeText(fontType) != null) {
                    freeText.setTypeface(FontUtils.getInstances().getTypefaceFreeText(fontType));
                }
                freeText.setTag(R.string.form_id_fontsize, SystemUtils.getFontsizeFromPixcel(mContext, fontsize));
                freeText.setTag(R.string.form_id_fontname, fontType);
            }
            drawInactiveAnnot();
        }
        drawActiveAnnot();
    }

    /**
     * The page decides whether the editor must be rebuilt. If not, the editor is restyled in place
     * and its rect, size and font tags are refreshed for the next layout.
     */
    public void editPropertyFreeText(float lineWidth, float opacity, float[] dash, int color, int colorBackground, boolean cloudyEnabled,
                                     float cloudyIntensity, int align, float fontsize, String fontType, String... str) {
        boolean renewFreeText = pagePDF.editPropertyFreeText(lineWidth, opacity, dash, color, colorBackground, cloudyEnabled, cloudyIntensity, align, fontsize, fontType, str);
        if (freeText != null) {
            if (renewFreeText) {
                removeView(freeText);
                freeText = null;
                addFreeTextEditor(pagePDF.getCurrentAnnotationTextContent());
            } else {
                freeText.setGravity(align == 0 ? Gravity.LEFT : (align == 1 ? Gravity.CENTER : Gravity.RIGHT));
                freeText.setTextColor(color);
                freeText.setTextSize(SystemUtils.getFontsizeFromPixcel(mContext, fontsize));
                if (FontUtils.getInstances().getTypefaceFreeText(fontType) != null) {
                    freeText.setTypeface(FontUtils.getInstances().getTypefaceFreeText(fontType));
                }
                freeText.setBackgroundColor(colorBackground);
                freeText.setTag(R.string.form_id_rect, pagePDF.getTransformedFreeTextBoundForEditText());
                freeText.setTag(R.string.form_id_fontsize, SystemUtils.getFontsizeFromPixcel(mContext, fontsize));
                freeText.setTag(R.string.form_id_fontname, fontType);
            }
            requestLayout();
        }
        drawActiveAnnot();
    }

    public void editPropertyRectFreeText(int left, int top, int right, int bottom) {
        pagePDF.editPropertyRectFreeText(Document.getInstance().transformRect(new RectF(left, top, right, bottom), mPageNumber, getScale(), 0, true));
        drawActiveAnnot();
    }

    /**
     * A custom stamp uses the cached "New" bitmap scaled by zoom, where page width / parent width
     * is 2 at 2x. If it exceeds 90% of the page, it shrinks by the smaller ratio: 1200x300 on a
     * 1080x1400 page has limits of 972x1260, ratios of 0.81 and 4.2, and becomes 972x243. The
     * stamp is centered on the tap point, and no stamp is added if the bitmap is missing.
     */
    public void addNewRubberStamp(PointF point) {
        RectF r = null;
        float scale = 1f;
        if (mParent.drawAnnotation.stamp.equals(Stamp.Custom)) {
            if (Document.getInstance().getBitmapFromCache("New") != null) {
                scale = getWidth() / (mParentSize.x * 1f);
                float stampWidth = Document.getInstance().getBitmapFromCache("New").getWidth() * scale;
                float stampHeight = Document.getInstance().getBitmapFromCache("New").getHeight() * scale;
                float widthPage = getWidth() * 0.9f;
                float heightPage = getHeight() * 0.9f;
                if (stampWidth > widthPage || stampHeight > heightPage) {
                    // Shrink the stamp to fit in the page, keeping its ratio
                    float fitScale;
                    if (widthPage / stampWidth < heightPage / stampHeight) {
                        fitScale = widthPage / stampWidth;
                    } else {
                        fitScale = heightPage / stampHeight;
                    }
                    stampWidth *= fitScale;
                    stampHeight *= fitScale;
                }
                r = new RectF(point.x - stampWidth / 2, point.y - stampHeight / 2, point.x + stampWidth / 2, point.y + stampHeight / 2);
            }

        } else {
            scale = getWidth() / (mParentSize.x * 1f);
            r = FactoryRubberStamp.getRectRubberStamp(mParent.drawAnnotation.stamp, point, scale);
        }
        // Shifts the stamp back inside the page. Left -50 gives +50, and right 1100 on a 1080 page
        // gives -20. The view rect is kept in originalRect so that resizing keeps its aspect
        // ratio.
        if (r != null) {
            RectF page = getPageRect();
            if (!page.contains(r)) {
                float offsetX = Math.max(0.0f, page.left - r.left) + Math.min(0.0f, page.right - r.right);
                float offsetY = Math.max(0.0f, page.top - r.top) + Math.min(0.0f, page.bottom - r.bottom);
                r.offset(offsetX, offsetY);
            }
            mParent.drawAnnotation.originalRect = r;

            r = Document.getInstance().transformRect(r, mPageNumber, getScale(), 0, true);
            pagePDF.addNewRubberStamp(mParent.drawAnnotation.stamp, r);
            drawActiveAnnot();

        }
    }

    /**
     * Resizing keeps the width/height ratio of originalRect. With a ratio of 2 and a right-bottom
     * drag of 300x100 (ratio 3), the width becomes 100 * 2 = 200. A 150x150 drag gives a height of
     * 150 / 2 = 75. Each corner case anchors the edges opposite the handle, and the result applies
     * only if it lies fully inside the page.
     */
    public void editButtonRubberStamp(PointF pressPoint, PointF pointCurrent, PositionStamp position) {
        PointF oldPress = new PointF(pressPoint.x, pressPoint.y);
        PointF newPress = new PointF(pointCurrent.x, pointCurrent.y);
        RectF vRect = new RectF(oldPress.x, oldPress.y, newPress.x, newPress.y);
        float scaleA = vRect.width() / vRect.height();
        float scaleB = mParent.drawAnnotation.originalRect.width() / mParent.drawAnnotation.originalRect.height();
        if (position == PositionStamp.RIGHTBOTTOM) {
            if (scaleA > scaleB) {
                float width = vRect.height() * scaleB;
                vRect = new RectF(oldPress.x, oldPress.y, oldPress.x + width, newPress.y);
            } else {
                float height = vRect.width() / scaleB;
                vRect = new RectF(oldPress.x, oldPress.y, newPress.x, oldPress.y + height);
            }
        } else if (position == PositionStamp.RIGHTTOP) {
            if (scaleA > scaleB) {
                float width = vRect.height() * scaleB;
                vRect = new RectF(oldPress.x, oldPress.y, oldPress.x + width, newPress.y);
            } else {
                float height = vRect.width() / scaleB;
                vRect = new RectF(oldPress.x, newPress.y - height, newPress.x, newPress.y);
            }
        } else if (position == PositionStamp.LEFTTOP) {
            if (scaleA > scaleB) {
                float width = vRect.height() * scaleB;
                vRect = new RectF(newPress.x - width, oldPress.y, newPress.x, newPress.y);
            } else {
                float height = vRect.width() / scaleB;
                vRect = new RectF(oldPress.x, newPress.y - height, newPress.x, newPress.y);
            }
        } else {
            if (scaleA > scaleB) {
                float width = vRect.height() * scaleB;
                vRect = new RectF(newPress.x - width, oldPress.y, newPress.x, newPress.y);
            } else {
                float height = vRect.width() / scaleB;
                vRect = new RectF(oldPress.x, oldPress.y, newPress.x, oldPress.y + height);
            }
        }
        RectF page = getPageRect();
        if (page.contains(vRect)) {
            vRect = Document.getInstance().transformRect(vRect, mPageNumber, getScale(), 0, true);
            editRubberStamp(vRect);
        }
    }

    /**
     * Expects page coordinates and reuses the creation call to replace the stamp's rect.
     */
    public void editRubberStamp(RectF rect) {
        pagePDF.addNewRubberStamp(mParent.drawAnnotation.stamp, rect);
        drawActiveAnnot();
    }

    /**
     * The view-space rect is stored in drawAnnotation before the conversion to page coordinates.
     */
    public void addNewLinkAnnotation(PointF start, PointF end) {
        RectF rectF = new RectF(start.x, start.y, end.x, end.y);
        mParent.drawAnnotation.rectf = rectF;
        rectF = Document.getInstance().transformRect(rectF, mPageNumber, getScale(), 0, true);
        pagePDF.addNewLinkAnnotation(rectF, mParent.drawAnnotation);
        drawActiveAnnot();
    }

    /**
     * Converts the selection's bounding rect to view coordinates because addNewLinkAnnotation
     * converts back itself. It makes a GoTo link to this page, hides the selection and opens the
     * link dialog with a one-based page number.
     */
    public void actionCreateLinkTextSelection() {
        if (!pagePDF.getInstanceTextSelectionView().getListRectF().isEmpty()) {
            mParent.drawAnnotation.linkAction = LinkAction.GoTo;
            mParent.drawAnnotation.destPageNo = mPageNumber;
            RectF rEnd = PDFUtils.boundRectToRect(pagePDF.getInstanceTextSelectionView().getListRectF());
            rEnd = Document.getInstance().transformRect(rEnd, mPageNumber, getScale(), 0, false);
            mParent.drawAnnotation.startPoint = new PointF(rEnd.left, rEnd.top);
            mParent.drawAnnotation.endPoint = new PointF(rEnd.right, rEnd.bottom);
            addNewLinkAnnotation(mParent.drawAnnotation.startPoint, mParent.drawAnnotation.endPoint);
            pagePDF.hideTextSelectionView();
            DialogLink dialog = DialogLink.newInstance(mPageNumber + 1, Document.getInstance().getPageCount());
            dialog.show(mParent.viewPageActivity.getSupportFragmentManager(), "LinkGoto");
        }
    }

    public String getCurrentAnnotationTextContent() {
        return pagePDF.getCurrentAnnotationTextContent();
    }

    public RectF getTransformedFreeTextBound() {
        return pagePDF.getTransformedFreeTextBoundForEditText();
    }

    public int getCurrentAnnotationFlags() {
        return pagePDF.getCurrentAnnotationFlags();
    }

    public BaseAnnotation getCurrentAnnotation() {
        return pagePDF.getCurrentAnnotation();
    }

    public void setAnnotationFlags(int flag) {
        pagePDF.setAnnotationFlags(flag);
        drawActiveAnnot();

    }

    public BaseAnnotation getStyleAnnotation(boolean isActiveInfoAnnot, Type type) {
        return pagePDF.getStyleAnnotation(isActiveInfoAnnot, type);
    }

    /**
     * The freeText parameter hides the field, so this.freeText is the editor. Only a fill change
     * touches the editor: true clears its background, false clears its text color.
     */
    public void setNoColorAnnot(boolean isFillColor, boolean freeText) {
        pagePDF.setNoColorAnnot(isFillColor, freeText);
        if (this.freeText != null && isFillColor) {
            if (freeText) {
                this.freeText.setBackgroundColor(android.R.color.transparent);
            } else {
                this.freeText.setTextColor(android.R.color.transparent);
            }
            requestLayout();
        }
        drawActiveAnnot();

    }

    public void addNewPolygon(ArrayList<PointF> vertices, float width, float opacity, float[] dash, int colorBorder, int colorBackgroud) {
        pagePDF.addNewPolygon(vertices, width, opacity, dash, colorBorder, colorBackgroud);
        drawActiveAnnot();
    }

    public void addNewPolyline(ArrayList<PointF> vertices, final float width, final float opacity, final float[] dash, final int color, final StyleLELine startStyle, final StyleLELine endStyle) {
        pagePDF.addNewPolyline(vertices, width, opacity, dash, color, startStyle, endStyle);
        drawActiveAnnot();
    }

    /**
     * Returns the index of the first rect that contains the point, or -1 if none does. A point
     * inside only rects 2 and 3 returns 2.
     */
    public int zoomTextBook(PointF point, RectF[] originalRect) {
        for (int i = 0; i < originalRect.length; i++) {
            RectF rectF = originalRect[i];
            if (rectF.contains(point.x, point.y)) {
                return i;
            }
        }
        return -1;

    }

    public void undoInk() {
        pagePDF.undoInk();
        drawActiveAnnot();
    }

    public void redoInk() {
        pagePDF.redoInk();
        drawActiveAnnot();
    }

    /**
     * Keeps the live handwriting tool in step with the edited ink properties before the patch
     * re-renders.
     */
    public void editPropertyInk(float thickness, float opacity, float[] dash, int color) {
        HandWriting.INSTANCE.setDrawingProperties(thickness, opacity, dash, color, false);
        pagePDF.editPropertyInk(thickness, opacity, dash, color);
        drawInactiveAnnot();
    }

    /**
     * Loads the page's ink annotations for erasing, then re-renders the patch and repaints the
     * overlay.
     */
    public void activeErasingMode() {
        if (pagePDF != null) {
            pagePDF.retrieveInkAnnotations();
            drawAllAnnot();
        }
    }

    /**
     * The erase radius is 8 times the current scale, about 14.1 at a scale of 1.765.
     */
    public void eraseInkPath(PointF point) {
        pagePDF.eraseInkPath(point, this.getScale() * 8);
        drawActiveAnnot();

    }

    /**
     * Asynchronous path: a forced patch render that paints inactive annotations into the
     * annotation bitmap.
     */
    public void drawInactiveAnnot() {
        addHq(true);
    }

    /**
     * Synchronous path: the overlay is created once, and each call only invalidates it so its
     * onDraw asks the page for the active annotation at the current scale. A software layer is
     * requested through reflection, and any failure leaves the default. The first layout covers
     * the page, and onLayout later fits it to the viewport.
     */
    public void drawActiveAnnot() {
        if (annotationInteractView == null) {
            annotationInteractView = new View(mContext) {
                @Override
                protected void onDraw(Canvas canvas) {
                    pagePDF.drawActiveAnnot(PageView.this, canvas, getScale());
                }
            };
            try {
                // Set a software layer through reflection
                Method setLayerTypeMethod = annotationInteractView.getClass().getMethod("setLayerType", int.class, Paint.class);
                setLayerTypeMethod.invoke(annotationInteractView, View.LAYER_TYPE_SOFTWARE, null);
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            addView(annotationInteractView);
            annotationInteractView.layout(0, 0, getWidth(), getHeight());
            annotationInteractView.bringToFront();
        }
        annotationInteractView.invalidate();
    }

    public void drawAllAnnot() {
        drawInactiveAnnot();
        drawActiveAnnot();
    }

    /**
     * Re-renders the patch only when the page has annotations.
     */
    public void drawForm() {
        if (pagePDF.hasAnnot()) {
            drawInactiveAnnot();
        }
    }

    /**
     * Hands the editor's text, or null, to the page before the editor is removed, then re-renders
     * and relayouts.
     */
    public void onDoneEditForm() {
        if (pagePDF != null) {
            pagePDF.onDoneEditForm(formText == null ? null : formText.getText().toString());
            removeFormTextEditting();
            drawForm();
            requestLayout();
        }
    }

    public void onChoiceToggle(int index, boolean toggle) {
        pagePDF.onChoiceToggle(index, toggle);
        drawActiveAnnot();
    }

    /**
     * Inflated with this as the layout parent but not attached, so addView follows. IME NEXT moves
     * to the next field, and long clicks are consumed so the EditText's own long-click handling
     * does not run.
     */
    private void initFormText() {
        formText = (AutoScaleEditText) LayoutInflater.from(mContext).inflate(R.layout.formtext_editor, this, false);
        formText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mParent.viewPageActivity.fieldNavigate(true);
                    return true;
                }
                return false;
            }
        });
        formText.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                return true;
            }
        });
        formText.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        addView(formText);
    }

    /**
     * A hidden 1x1 editor (see onLayout) that only receives keyboard input. Typing a space toggles
     * the form and re-renders. Every change is wiped: the watcher sets the lock before
     * setText(""), so the wiping change only clears the lock. The lock at the end does the same
     * for the initial clear.
     */
    public void addDummyText() {
        if (formDummy == null) {
            formDummy = (AutoScaleEditText) LayoutInflater.from(mContext).inflate(R.layout.formtext_editor, this, false);
            formDummy.setInputType(InputType.TYPE_CLASS_TEXT);
            formDummy.setImeOptions(Form.INSTANCE.hasSingleField() ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
            formDummy.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        mParent.viewPageActivity.fieldNavigate(true);
                        return true;
                    }
                    return false;
                }
            });
            formDummy.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (lockFormDummyWatcher) {
                        lockFormDummyWatcher = false;
                    } else {
                        if (s.toString().contains(" ")) {
                            mParent.formToggle();
                            drawInactiveAnnot();
                        }
                        lockFormDummyWatcher = true;
                        if (formDummy != null) {
                            formDummy.setText("");
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            addView(formDummy);
        }
        lockFormDummyWatcher = true;
        formDummy.setText("");
        formDummy.requestFocus();
        formDummy.post(new Runnable() {
            @Override
            public void run() {
                mParent.viewPageActivity.showKeyboard(formDummy);
            }
        });

    }

    /**
     * Create editor and show keyboard
     *
     * @param formWidget - WidgetText
     */
    public void addFormTextEditting(final WidgetText formWidget) {
        if (formText == null) {
            initFormText();
        }
        formText.setTypeface(formWidget.getTypeface());
        formText.setTextColor(formWidget.getFontColor());
        formText.setInputType(InputType.TYPE_NULL);
        formText.setSingleLine(!formWidget.multiline());

        if (formWidget.password()) {
            formText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (formWidget.isNumberField()) {
            formText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (formWidget.multiline()) {
            formText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            formText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        if (formWidget.multiline()) {
            formText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        } else if (Form.INSTANCE.hasSingleField()) {
            formText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        } else {
            formText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        }

        lockFormTextWatcher = false;
        if (formTextWatcher != null) {
            formText.removeTextChangedListener(formTextWatcher);
        }

        formText.setAutoFontSize(formWidget.isAutoFontSize());

        RectF rect = new RectF(formWidget.getRect());
        if (!formWidget.multiline()) {
            rect.inset(0, -1);
        }
        formText.setTag(R.string.form_id_rect, rect);
        float fontSize = 0;
        if (!formWidget.isAutoFontSize()) {
            fontSize = SystemUtils.getFontsizeFromPixcel(mContext, formWidget.getFontSize());
        }
        formText.setTag(R.string.form_id_fontsize, fontSize);

        formText.setText(formWidget.getValue());
        formText.setGravity(formWidget.getTextGravity());
        formText.setSelection(formText.getText().length());
        formText.requestFocus();

        mParent.viewPageActivity.showKeyboard(formText);

        // beforeTextChanged records the text and range, and onTextChanged checks the result. With
        // a maxLength of 5, typing "f" after "abcde" gives 6 characters, so "abcde" is restored
        // under the lock with the cursor at 5. Otherwise the keystroke goes through the field's
        // event, and a failed commit restores the old text the same way.
        formTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (lockFormTextWatcher) {
                    lockFormTextWatcher = false;
                } else if (s.length() > formWidget.maxLength()) {
                    lockFormTextWatcher = true;
                    formText.setText(oldText);
                    if (oldTextCount > 0) {
                        formText.setSelection(oldTextStart, oldTextStart + oldTextCount);
                    } else {
                        formText.setSelection(oldTextStart);
                    }
                } else {
                    Event.begin(formWidget.getField());
                    Event.setValue(oldText);
                    Event.setSelEnd(start);
                    Event.setSelStart(start + count);
                    Event.setChange(s.subSequence(start, start + count).toString());

                    formWidget.getField().keyStroked();

                    if (!Event.commit()) {//restore state and cursor
                        lockFormTextWatcher = true;
                        formText.setText(oldText);
                        if (oldTextCount > 0) formText.setSelection(oldTextStart, oldTextStart + oldTextCount);
                        else formText.setSelection(oldTextStart);
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!lockFormTextWatcher) {
                    oldText = s.toString();
                    oldTextStart = start;
                    oldTextCount = count;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        formText.addTextChangedListener(formTextWatcher);

        invalidate();
    }

    /**
     * A combo-box value editor: single line, left and vertically centered, with a 12 px font
     * converted to text size. The keyboard opens 500 ms later, and unlike text fields there is no
     * length limit before the event runs.
     */
    public void addFormCustomChoice(final WidgetChoice formWidget) {
        if (formText == null) {
            initFormText();
        }
        formText.setTypeface(formWidget.getTypeface());

        lockFormTextWatcher = false;
        if (formTextWatcher != null) {
            formText.removeTextChangedListener(formTextWatcher);
        }
        formText.setInputType(InputType.TYPE_NULL);
        formText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        formText.setInputType(InputType.TYPE_CLASS_TEXT);
        formText.setAutoFontSize(false);
        formText.setText(formWidget.getEditedChoice());
        formText.setTag(R.string.form_id_rect, formWidget.getRect());
        formText.setTag(R.string.form_id_fontsize, SystemUtils.getFontsizeFromPixcel(mContext, 12));
        formText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        formText.setSingleLine(true);

        formText.requestFocus();
        formText.setSelection(formText.getText().length());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mParent.viewPageActivity.showKeyboard(formText);
            }
        }, 500);

        formTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (lockFormTextWatcher) {
                    lockFormTextWatcher = false;
                } else {
                    Event.begin(formWidget.getField());
                    Event.setValue(oldText);
                    Event.setSelEnd(start);
                    Event.setSelStart(start + count);
                    Event.setChange(s.subSequence(start, start + count).toString());

                    formWidget.getField().keyStroked();

                    if (!Event.commit()) {//restore state and cursor
                        lockFormTextWatcher = true;
                        formText.setText(oldText);
                        if (oldTextCount > 0) {
                            formText.setSelection(oldTextStart, oldTextStart + oldTextCount);
                        } else {
                            formText.setSelection(oldTextStart);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!lockFormTextWatcher) {
                    oldText = s.toString();
                    oldTextStart = start;
                    oldTextCount = count;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        formText.addTextChangedListener(formTextWatcher);

        invalidate();
    }

    /**
     * Removes the form editor if it exists, otherwise the dummy editor. One call never removes
     * both.
     */
    public void removeFormTextEditting() {
        if (formText != null) {
            mParent.viewPageActivity.hideKeyboard(formText);
            removeView(formText);
            formText = null;
        } else if (formDummy != null) {
            mParent.viewPageActivity.hideKeyboard(formDummy);
            removeView(formDummy);
            formDummy = null;
        }
    }

    public RectF formFieldRect() {
        return pagePDF.formFieldRect();
    }

    /**
     * Field navigation passes the editor's current text, or null, so the page can commit it before
     * moving.
     */
    public boolean formNextField() {
        return pagePDF.nextField(formText == null ? null : formText.getText().toString());
    }

    public boolean formPreviousField() {
        return pagePDF.previousFiled(formText == null ? null : formText.getText().toString());
    }

    public boolean formCurrentFieldIsText() {
        return pagePDF.currentFieldIsText();
    }

    /**
     * A visible editor gets the default value under the lock, so the watcher does not run it as a
     * keystroke, with the cursor at the end. Otherwise the page resets the widget.
     */
    public void formResetField() {
        if (this.formText != null && this.formText.getVisibility() == View.VISIBLE) {
            String str = pagePDF.getFormTextDefaultValue();
            lockFormTextWatcher = true;
            formText.setText(str != null ? str : "");
            formText.setSelection(formText.getText().length());
        } else {
            pagePDF.resetWidget();
        }
    }

    public void setFormTextBeforeRotation(RotationObject rs) {
        if (formText != null) {
            rs.setFormEditingText(formText.getText().toString());
            rs.setFormEditingSelection(formText.getSelectionStart());
        }
    }

    /**
     * The lock keeps the restored text from going through the keystroke event.
     */
    public void setFormTextAfterRotation(RotationObject rs) {
        if (formText != null && rs.getFormEditingText() != null) {
            lockFormTextWatcher = true;
            formText.requestFocus();
            formText.setText(rs.getFormEditingText());
            formText.setSelection(rs.getFormEditingSelection());
        }
    }

    public void setActiveWidget(boolean isActiveWidget) {
        pagePDF.setActiveWidget(isActiveWidget);
    }

    /**
     * Assigned in both constructors and read by the editors' touch listeners.
     */
    private GestureDetector gestureDetector;

    /**
     * The editor is created once, but each call replaces its watcher so the captured freeTextValue
     * is current. The watcher sends trimmed text to the page. When opened with null content, it
     * also grows the box unless the change came from updateFreeTextEditor. The initial text is set
     * before the watcher is added, so it is not sent back.
     */
    public void addFreeTextEditor(String freeTextValue) {
        if (freeText == null) {
            textPaint = null;
            freeText = (EditText) LayoutInflater.from(mContext).inflate(R.layout.freetext_editor, null);
            freeText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            freeText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            freeText.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View arg0) {
                    return true;
                }
            });
            freeText.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
            addView(freeText);
        }
        if (freeTextWatcher != null) {
            freeText.removeTextChangedListener(freeTextWatcher);
        }
        freeTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String freetext = s.toString().trim();
                pagePDF.editFreeTextContent(freetext);
                if (freeTextValue == null && !checkUpdateText) {// Adjust
                    // textfree
                    updateFreeTextEditor(freetext);
                }
                checkUpdateText = false;
            }
        };

        freeText.setGravity(mParent.drawAnnotation.getAlignAnnot() == 0 ? Gravity.LEFT
                : (mParent.drawAnnotation.getAlignAnnot() == 1 ? Gravity.CENTER : Gravity.RIGHT));
        freeText.setBackgroundColor(mParent.drawAnnotation.getColorBackground());
        freeText.setTextColor(mParent.drawAnnotation.getColorAnnot());
        freeText.setTextSize(SystemUtils.getFontsizeFromPixcel(mParent.mContext, mParent.drawAnnotation.getFontSizeAnnot()));
        if (FontUtils.getInstances().getTypeface(mParent.drawAnnotation.getFontTypeAnnot()) != null) {
            freeText.setTypeface(FontUtils.getInstances().getTypeface(mParent.drawAnnotation.getFontTypeAnnot()));
        }
        freeText.setTag(R.string.form_id_rect, pagePDF.getTransformedFreeTextBoundForEditText());
        freeText.setTag(R.string.form_id_fontsize, SystemUtils.getFontsizeFromPixcel(mParent.mContext, mParent.drawAnnotation.getFontSizeAnnot()));
        freeText.setTag(R.string.form_id_fontname, mParent.drawAnnotation.getFontTypeAnnot());
        if (TextUtils.isEmpty(freeTextValue)) {
            freeText.setText("");
        } else {
            freeText.setText(freeTextValue);
            freeText.setSelection(freeTextValue.length());
        }
        freeText.addTextChangedListener(freeTextWatcher);
        freeText.requestFocus();

        mParent.viewPageActivity.showKeyboard(freeText);
    }

    /**
     * Measures the widest line with getTextBounds and the height as line count times line height.
     * The width grows first: a 200-wide box with a 220-wide line gets right += 220 - 200 + 14,
     * making it 234 wide. Otherwise the height grows the same way, each limited to 14 inside the
     * page. The tag's rect is changed in place, so onLayout uses the new bounds.
     */
    public void updateFreeTextEditor(String content) {
        if (freeText != null) {
            int maxWidth = 0, minHeight;
            Rect bounds = new Rect();
            int widthText = 0;
            if (textPaint == null) {
                textPaint = freeText.getPaint();
            }

            String[] str = content.split("\\r?\\n");
            if (str != null && str.length > 0) {
                String maxString = str[0];
                textPaint.getTextBounds(maxString, 0, maxString.length(), bounds);
                maxWidth = bounds.width();

                for (int i = 1; i < str.length; i++) {
                    Rect bounds1 = new Rect();
                    textPaint.getTextBounds(str[i], 0, str[i].length(), bounds1);
                    widthText = bounds1.width();
                    if (widthText > maxWidth) {
                        maxWidth = widthText;

                    }
                }
            }
            minHeight = freeText.getLineCount() * freeText.getLineHeight();

            RectF rect = (RectF) freeText.getTag(R.string.form_id_rect);
            if (maxWidth > rect.width() - 14 && rect.left + maxWidth < getWidth() - 14) {
                rect.right += maxWidth - rect.width() + 14;
                if (pagePDF == null) {
                    pagePDF = Document.getInstance().getPage(mPageNumber);
                    pagePDF.initSubView(mContext, this, mParent);
                }
                pagePDF.editPropertyRectFreeText(Document.getInstance().transformRect(rect, mPageNumber, getScale(), 0, true));
                // The text is reset, which fires the watcher, so this flag keeps that change from
                // growing the box a second time.
                checkUpdateText = true;
                freeText.setText(content);
                freeText.setSelection(content.length());
                invalidate();
            } else if (minHeight > rect.height() - 14 && rect.top + minHeight < getHeight() - 14) {
                rect.bottom += (minHeight - rect.height() + 14);
                if (pagePDF == null) {
                    pagePDF = Document.getInstance().getPage(mPageNumber);
                    pagePDF.initSubView(mContext, this, mParent);
                }
                pagePDF.editPropertyRectFreeText(Document.getInstance().transformRect(rect, mPageNumber, getScale(), 0, true));
                invalidate();
            }
        }
    }

    /**
     * Makes sure the overlay exists, positions the zoom window and shows it. The zoomed background
     * is rendered 100 ms later.
     */
    public void startZoomInWriting(final float x, final float y, boolean isZoon100, boolean operation) {
        drawActiveAnnot();
        getZoomInWritingView().bringToFront();
        getZoomInWritingView().setRect(x, y, isZoon100);
        pagePDF.setShowDrawZoomInWriting(operation);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                drawZoonInBackgroundPage();
            }
        }, 100);

    }

    public void stopZoomInWriting() {
        pagePDF.hideDrawView();
    }

    public void activeZoomInWriting(boolean isActive) {
        pagePDF.setShowDrawZoomInWriting(isActive);
        if (isActive) {
            getZoomInWritingView().bringToFront();
            drawZoonInBackgroundPage();
        }

    }

    /**
     * Last scale seen, so onScale sends the relative change: going from 1.0 to 1.2 passes 0.2.
     */
    float zoomInRectScale = 1;

    public void zoomInWritingOnScale(float scale) {
        getZoomInWritingView().setRectScale((scale - zoomInRectScale) / zoomInRectScale);
        zoomInRectScale = scale;
    }

    public void zoomInWritingOnScaleEnd(float scale) {
        drawZoonInBackgroundPage();
        zoomInRectScale = scale;
    }

    public void zoomInWritingOnScaleBegin(float scale) {
        mParent.viewPageActivity.clearZoominBitmap();
        zoomInRectScale = scale;
    }

    /**
     * Fast preview: copies the existing views instead of rendering the PDF. Scaling by bitmap
     * width / rect width and translating maps the rect's corner to the bitmap origin, then the
     * overlay is drawn at its own offset. The null check is on the static ZoomInWriting.rect.
     */
    public void drawZoomInBackgroundView() {
        RectF rect = getZoomInWritingView().getRect();
        if (ZoomInWriting.rect != null) {
            Canvas canvas = new Canvas(getZoomInPageBitmap());
            try {
                float scale = canvas.getWidth() / rect.width();

                canvas.scale(scale, scale);
                canvas.translate(-rect.left + mEntire.getLeft(), -rect.top + mEntire.getTop());
                mEntire.draw(canvas);

                if (annotationInteractView != null) {
                    canvas.translate(annotationInteractView.getLeft(), annotationInteractView.getTop());
                    annotationInteractView.draw(canvas);
                }
                mParent.viewPageActivity.updateZoomInWritingPage(getZoomInPageBitmap());
            } catch (Exception e) {
                Log.i("error", "cutPageRect: " + e.getMessage());
            }
        }

    }

    /**
     * Full-quality version: scale = ZoomInWriting.width / rect.width, for example 1000 / 250 = 4,
     * so the page is rendered at 4x and the patch is the rect mapped by the same scale. Each call
     * starts a new task, and earlier tasks are not tracked or cancelled.
     */
    public void drawZoonInBackgroundPage() {
        try {
            RectF rect = getZoomInWritingView().getRect();
            if (rect != null) {
                Point patchViewSize;
                Rect patchArea;
                float scale;
                scale = ZoomInWriting.width / rect.width();
                patchViewSize = new Point((int) (getWidth() * scale), (int) (getHeight() * scale));
                RectF rectF = new RectF(rect);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.mapRect(rectF);

                patchArea = new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);

                new ZoomInWritingDrawPath().setRect(rectF).execute(new PatchInfo(patchViewSize, patchArea));
            }
        } catch (Exception e) {
            Log.i("error", "Error getPageArea" + e.getMessage());
        }

    }

    /**
     * Inverse of the zoom mapping: it scales by rect.width / ZoomInWriting.width, adds the rect's
     * corner and the page offset. With a rect at left 100 that is 250 wide and a width of 1000, x
     * = 400 maps to 400 * 0.25 + 100 + getLeft().
     */
    public PointF getZoomInWritingPoint(float x, float y) {
        if (!mParent.isActiveZoomInWriting()) {
            return new PointF(x, y);
        } else {
            RectF rect = getZoomInWritingView().getRect();
            if (rect != null) {
                float scale = rect.width() / ZoomInWriting.width;
                x = x * scale + rect.left + getLeft();
                y = y * scale + rect.top + getTop();
                return new PointF(x, y);
            } else {
                return new PointF(x, y);
            }
        }
    }

    public float getZoomInWritingScale() {
        if (!mParent.isActiveZoomInWriting()) {
            return 1;
        } else {
            RectF rect = getZoomInWritingView().getRect();
            if (rect != null) {
                float scale = ZoomInWriting.width / rect.width();
                return scale;
            } else {
                return 1;
            }
        }
    }

    public DrawZoomInWriting getZoomInWritingView() {
        return pagePDF.getInstanceDrawZoomInWriting();
    }

    /**
     * Renders the zoomed part of the page and all of its annotations into the shared zoom-in
     * bitmap, then passes the bitmap to the activity on the UI thread.
     */
    class ZoomInWritingDrawPath extends AsyncTask<PatchInfo, Void, PatchInfo> {
        private RectF viewAreaRect;

        public ZoomInWritingDrawPath() {
        }

        public ZoomInWritingDrawPath setRect(RectF rectF) {
            viewAreaRect = rectF;
            return this;
        }

        @Override
        protected PatchInfo doInBackground(PatchInfo... params) {
            float scale = params[0].patchViewSize.x / realSize.x;
            try {
                Document.getInstance().drawPartPage(getZoomInPageBitmap(), mPageNumber, scale, params[0].patchViewSize.y, params[0].patchArea.left, params[0].patchArea.top,
                        params[0].patchArea.width(), params[0].patchArea.height());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pagePDF.hasAnnot()) {
                Canvas canvas = new Canvas(getZoomInPageBitmap());
                pagePDF.drawAllAnnot(PageView.this, viewAreaRect, canvas, scale);
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(PatchInfo v) {
            mParent.viewPageActivity.updateZoomInWritingPage(getZoomInPageBitmap());

        }
    }

    public void clearZoominBitmap() {
        mParent.viewPageActivity.clearZoominBitmap();
    }
}
