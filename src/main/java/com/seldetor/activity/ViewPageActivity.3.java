package com.seldetor.activity;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.activity.viewfile.subview.ZoominWritingView;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.FileItem;
import com.seldetor.model.ZoomInWriting;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;
import java.util.List;
import java.util.Locale;

public class ViewPageActivity extends SherlockFragmentActivity implements
	DialogCustomFragment.StickyNoteDialogListener, DialogAddOutline.OnUpdateOutline,
	DialogLink.OnCreateLinkListener, DialogFontsType.OnClickFontsType, CSyncListener,
	CBaseLogin.CLoginListener, CSyncFileListener, CBaseDownload.CDownloadListener,
	MyProgressDialog.CancelDownloadListener {

    /**
     * Utterance ids tell the completion listener which kind of reading finished.
     */
    private static final String UTTERANCE_READ_SELECTION_DONE = "This selection has read";
    private static final String UTTERANCE_READ_SENTENCE_DONE = "This sentence has read";
    private static final String UTTERANCE_READ_PAGE_DONE = "This page has read";

    private ReaderView mDocView;
    private ActionBar actionBar;
    private ActionMode actionModePopUp;

    private LinearLayout zoomInControlView;
    private View zoomInRootView;
    private RelativeLayout backgroundView;
    private ImageView imZoomInPage;
    private ZoominWritingView imZoomInInk;

    private View moveRectArea;
    private ImageView moveRectSeekbar;

    private View zoomInLeanHandleView;
    private float lastLeanHandleOffset = 0;
    private boolean leanHandleCheck = false;
    private float leanHandleOffset;
    private long leanHandleTouchTime = 0;
    private boolean touchLock;

    private int zoomInWritingPage;
    private boolean activeZoomInWriting;
    private boolean showZoomInWriting;
    private boolean isMoveSlideHandle = false;
    private boolean isFirstTime = true;
    private TextView tvSoundDuration;
    private ProgressBar soundProgress;
    private ImageButton imgSoundPlay;
    private TextToSpeech tts;
    private boolean ttsBreak;

    private TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
	@Override
	public void onInit(final int status) {
	    if (status == TextToSpeech.SUCCESS) {
		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener()	{
		    @Override
		    public void onUtteranceCompleted(final String utteranceId) {
			// ttsBreak stops the chain. A finished sentence reads the next one, a finished page
			// starts the next page on a new thread, and a finished selection shuts speech down.
			if (!ttsBreak) {
			    if (UTTERANCE_READ_SENTENCE_DONE.equals(utteranceId)) {
				read(false);
			    } else if (UTTERANCE_READ_PAGE_DONE.equals(utteranceId)) {
				new Thread() {
				    public void run() {
					startTts(true);
				    }
				}.start();
			    } else if (UTTERANCE_READ_SELECTION_DONE.equals(utteranceId)) {
				shutDownTts(true, false);
			    }
			}
		    }
		});
		// Only LANG_MISSING_DATA offers an install; every other result, including unsupported,
		// opens the language chooser.
		if ((tts.setLanguage(Locale.getDefault())) == TextToSpeech.LANG_MISSING_DATA) {
		    queryTtsInstall();
		} else {
		    showLanguageChooser();
		}
	    } else if (status == TextToSpeech.ERROR) {
		shutDownTts(true, true);
		// Posted so the Toast is shown on the UI thread whichever thread delivers onInit.
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			Toast.makeText(ViewPageActivity.this, getString(R.string.read_aloud_fail),
				Toast.LENGTH_SHORT).show();
		    }
		});
	    }
	}
    };

    private enum CloudMode {
	UPLOAD, NORMAL
    }

    private boolean hidden = false;

    private CloudMode cloudMode = CloudMode.NORMAL;
    private CSyncListener cloudModeListener = null;
    private CManager.CServiceType currentCloudType = null;
    private List<FileItem> listUploadFiles = null;
    private boolean isExportBookmark = false;

    public void clearZoominBitmap() {
	// Posted so it may be called from any thread.
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		imZoomInInk.refresh();
	    }
	});
    }

    public void initZoomInWriting() {
	tvSoundDuration   = (TextView) findViewById(R.id.soundDuration);
	soundProgress = (ProgressBar) findViewById(R.id.soundProgress);
	imgSoundPlay  = (ImageButton) findViewById(R.id.playSound);
	Point screenSize = SystemUtils.getScreenSize(getApplicationContext());
	// Must run before backgroundView is sized from ZoomInWriting.width and height.
	ZoomInWriting.setSize(screenSize.x, screenSize.y);
	imZoomInPage = (ImageView) findViewById(R.id.zoomin_page);
	imZoomInInk = (ZoominWritingView) findViewById(R.id.zoomin_ink);
	imZoomInInk.setOnTouchDelegate(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(final View v, final MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
		    RectF rect = new RectF(moveRectSeekbar.getLeft(),
					   moveRectSeekbar.getTop(),
					   moveRectSeekbar.getRight(),
					   moveRectSeekbar.getBottom());
		    // A negative inset widens the hit box by 20 px on each side horizontally. The
		    // ACTION_DOWN result decides, for the whole gesture, whether it drags the slide handle
		    // or draws ink.
		    rect.inset(-20.0f, 0.0f);
		    isMoveSlideHandle = rect.contains(event.getX(), event.getY());
		}
		boolean handled = true;
		if (isMoveSlideHandle) {
		    layoutSlideHanlde((int) event.getX());
		} else {
		    handled = mDocView.drawZoomInWriting(event, zoomInWritingPage);
		}
		return handled;
	    }
	});
	// -1 means no page is being written on.
	zoomInWritingPage = -1;
	showZoomInWriting = false;
	setActiveZoomInWriting(false);

	backgroundView = (RelativeLayout) findViewById(R.id.background_view);
	backgroundView.setLayoutParams(new LinearLayout.LayoutParams(
					   (int) ZoomInWriting.width, (int) ZoomInWriting.height));
	if (AppPreferences.INSTANCE.getThemeView().equals("Light")) {
	    findViewById(R.id.toolbar_view).
		setBackgroundResource(R.drawable.zoomin_writing_toolbar_bg_light);
	    backgroundView.setBackgroundColor(getResources().
					      getColor(R.color.theme_light_background));
	} else {
	    findViewById(R.id.toolbar_view).
		setBackgroundResource(R.drawable.zoomin_writing_toolbar_bg);
	    backgroundView.setBackgroundColor(getResources().
					      getColor(R.color.theme_dark_background));
	}
	zoomInRootView = (View) findViewById(R.id.zoomin_writing_view);
	zoomInControlView = (LinearLayout) findViewById(R.id.control_view);
	zoomInLeanHandleView = (View) findViewById(R.id.lean_handle_view);
	moveRectArea = findViewById(R.id.move_rect_area);
	moveRectSeekbar = (ImageView) findViewById(R.id.lean_handle_seekbar);
	findViewById(R.id.lean_handle_control).setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(final View v, final MotionEvent event) {
		boolean handled = true;
		switch (event.getActionMasked()) {
		    case MotionEvent.ACTION_DOWN:
			leanHandleCheck = false;
			leanHandleOffset = event.getY();
			leanHandleTouchTime = System.currentTimeMillis();
			break;
		    case MotionEvent.ACTION_MOVE:
			if (leanHandleCheck) {
			    // Zeroing the touch time makes any later ACTION_UP in this gesture fail the tap
			    // test below.
			    leanHandleTouchTime = 0;
			    // When zoom-in is active the panel is shown, so the control may rise to just under
			    // the action bar. Otherwise it must stay below the action bar plus the panel
			    // height.
			    float topBound = activeZoomInWriting ? actionBar.getHeight() :
					     (actionBar.getHeight() + ZoomInWriting.height);
			    // Only every second ACTION_MOVE gets here, because leanHandleCheck flips on each
			    // move, so the Y change since the last move is doubled. The two terms below clamp
			    // the shift so the control view's top stays at or below topBound and its bottom
			    // stays within mDocView. Example: topBound 100, top 150, raw shift -80 gives
			    // max(0, 100-150+80) = 30, so the shift becomes -50 and the top lands at 100.
			    leanHandleOffset = 2 * (event.getY() - leanHandleOffset);
			    leanHandleOffset += Math.max(0, topBound - zoomInControlView.getTop() -
							 leanHandleOffset)
					+ Math.min(0, mDocView.getHeight() - zoomInControlView.getBottom() -
						   leanHandleOffset);
			    layoutControlView(leanHandleOffset);
			    // Remembers where the control view ended up after a drag.
			    lastLeanHandleOffset = zoomInControlView.getBottom();
			}
			// Flips leanHandleCheck, so moves alternate between sampling Y and applying the shift.
			leanHandleCheck = !leanHandleCheck ? true : false;
			leanHandleOffset = event.getY();
			break;
		    case MotionEvent.ACTION_UP:
			// A release within 300 ms of the press, with no applied move, counts as a tap on the
			// lean handle.
			if (System.currentTimeMillis() - leanHandleTouchTime < 300) {
			    leanHandleTouchTime = 0;
			    zoomInLeanHandleOnclick();
			}
			break;
		    default:
			handled = false;
			break;
		}
		return handled;
	    }
	});
    }

    public void zoomInRestoreState(final int mWritingPage, final boolean mShowZoom,
				   final boolean mActiveZoom) {
	// Screen size is read again so the root view and panel match the current display.
	Point screenSize = SystemUtils.getScreenSize(this);
	ZoomInWriting.setSize(screenSize.x, screenSize.y);
	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);
	zoomInRootView.setLayoutParams(param);
	param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
	param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	zoomInControlView.setLayoutParams(param);
	LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams((int) ZoomInWriting.width,
		(int) ZoomInWriting.height);
	backgroundView.setLayoutParams(lParam);
	// Set so startZoomInWriting lays out the slide handle again.
	isFirstTime = true;
	if (mShowZoom) {
	  float x = 0f;
	  float y = 0f;
	  startZoomInWriting(mWritingPage, x, y, mActiveZoom);
	}
    }

    /**
     * Clamps the handle to [80, width/2] for right-to-left writing and to [width/2, width-80]
     * otherwise. It then sizes moveRectArea to span from the near edge up to the handle. Example,
     * width 800 and left-to-right: posX 900 becomes 720, and the area is 80 px wide at left margin
     * 720.
     */
    private void layoutSlideHanlde(final int posX) {
	// Half the image width, so the seekbar image is centred on newPosX.
	int padding = moveRectSeekbar.getDrawable().getIntrinsicWidth() / 2;
	RelativeLayout.LayoutParams param = null;
	int newPosX = 0;
	if (AppPreferences.INSTANCE.isRightToLeftHandwriting()) {
	    int MIN_SIZE = 80;
	    int MAX_SIZE = (int) (ZoomInWriting.width / 2.0f);
	    newPosX = Math.min(Math.max(posX, MIN_SIZE), MAX_SIZE);

	    param = new RelativeLayout.LayoutParams(moveRectSeekbar.getLayoutParams());
	    param.leftMargin = newPosX - padding;
	    moveRectSeekbar.setLayoutParams(param);
	    int fmHeight = (int) ZoomInWriting.height;
	    RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
		newPosX, fmHeight);
	    lParams.leftMargin = 0;
	    lParams.topMargin = 0;
	    moveRectArea.setLayoutParams(lParams);
	} else {
	    int MIN_SIZE = (int) (ZoomInWriting.width / 2.0f);
	    int MAX_SIZE = (int) (ZoomInWriting.width - 80);
	    newPosX = Math.min(Math.max(posX, MIN_SIZE), MAX_SIZE);
	    param = new RelativeLayout.LayoutParams(moveRectSeekbar.getLayoutParams());
	    param.leftMargin = newPosX - padding;
	    moveRectSeekbar.setLayoutParams(param);
	    int fmWidth = (int) (ZoomInWriting.width - newPosX);
	    int fmHeight = (int) ZoomInWriting.height;
	    RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
		fmWidth, fmHeight);
	    lParams.leftMargin = (int) (ZoomInWriting.width - fmWidth);
	    lParams.topMargin = 0;
	    moveRectArea.setLayoutParams(lParams);
	}
    }

    public void layoutControlView(final float offset) {
	RelativeLayout.LayoutParams param = new RelativeLayout.
	    LayoutParams(zoomInControlView.getLayoutParams());
	// The offset is added to the current top, not set as an absolute position.
	param.topMargin = zoomInControlView.getTop() + (int) offset;
	zoomInControlView.setLayoutParams(param);
	zoomInLeanHandleView.invalidate();
    }

    public RectF getLeanHandleRect() {
	return new RectF(moveRectArea.getLeft(), moveRectArea.getTop(),
			 moveRectArea.getRight(), moveRectArea.getBottom());
    }

    public void startZoomInWriting(final int pageNumber, final float x, final float y,
				   final boolean active) {
	mDocView.setDrawType(BaseAnnotation.Type.Ink);
	actionModePopUp = null;
	supportInvalidateOptionsMenu();
	this.startActionModeCallback(onActionModeGraphicsCallBack);
	this.hideAllToolbar();
	touchLock = false;
	boolean resetActiveZoomInWriting = resetZoomInWritingView(active);
	// Read before setActiveZoomInWriting, which clears isFirstTime when activating.
	boolean firstTime = isFirstTime;
	leanHandleOffset = 0.0f;
	showZoomInWriting = true;
	zoomInWritingPage = pageNumber;
	setActiveZoomInWriting(resetActiveZoomInWriting);
	mDocView.startZoomInWriting(zoomInWritingPage, x, y, true, resetActiveZoomInWriting);
	if (firstTime) {
	    // On first show, the handle is placed 80 px from the edge where writing ends.
	    int slideHandleXPos = AppPreferences.INSTANCE.isRightToLeftHandwriting() ?
				  80 : (int) ZoomInWriting.width - 80;
	    layoutSlideHanlde(slideHandleXPos);
	    moveRectSeekbar.setVisibility(View.VISIBLE);
	}
    }

    /**
     * Returns whether zoom-in should be active. Active is always kept. Inactive stays off on the
     * first show; after that it follows whether the panel is still visible.
     */
    private boolean resetZoomInWritingView(final boolean active) {
	boolean bool = true;
	findViewById(R.id.zoomin_writing_view).setVisibility(View.VISIBLE);
	if (active) {
	    findViewById(R.id.ink_zoomin).setVisibility(View.GONE);
	    findViewById(R.id.ink_zoomout).setVisibility(View.VISIBLE);
	    findViewById(R.id.toolbar_left_view).setVisibility(View.VISIBLE);
	    if (backgroundView.getVisibility() != View.VISIBLE) {
		backgroundView.setVisibility(View.VISIBLE);
		// Moves the control view up by the panel height only when the panel was hidden, so
		// repeated calls do not shift it twice.
		layoutControlView(-ZoomInWriting.height);
	    }
	} else {
	    if (isFirstTime) {
		findViewById(R.id.ink_zoomin).setVisibility(View.VISIBLE);
		findViewById(R.id.ink_zoomout).setVisibility(View.GONE);
		backgroundView.setVisibility(View.GONE);
		findViewById(R.id.toolbar_left_view).setVisibility(View.GONE);
		bool = false;
	    } else {
		if ((backgroundView.getVisibility() != View.VISIBLE)) {
		    bool = false;
		}
	    }
	}
	return bool;
    }

    public void nextPageZoomInWriting(final int pageNumber, final float x, final float y) {
	// Out-of-range pages and pages without a page view are silently ignored.
	if (pageNumber >= 0 && pageNumber < mDocView.getAdapter().getCount()) {
	    if (mDocView.getPageViewAt(pageNumber) != null) {
		if (zoomInWritingPage != pageNumber) {
		    // Ink on the old page is saved before it is stopped; switching pages without this
		    // would drop it.
		    mDocView.saveCurrentZoomInWriting(zoomInWritingPage);
		    mDocView.stopZoomInWriting(zoomInWritingPage);
		    zoomInWritingPage = pageNumber;
		}
		mDocView.startZoomInWriting(zoomInWritingPage, x, y, false, true);
	    }
	}
    }

    public void stopZoomInWriting() {
	findViewById(R.id.zoomin_writing_view).setVisibility(View.GONE);
	mDocView.stopZoomInWriting(zoomInWritingPage);
	showZoomInWriting = false;
	setActiveZoomInWriting(false);
	zoomInWritingPage = -1;
	leanHandleOffset = 0;
	lastLeanHandleOffset = 0;
	leanHandleCheck = false;
	leanHandleTouchTime = 0;
	imZoomInInk.refresh();
    }

    public boolean finishZoomInWriting(final int pageNumber) {
	boolean closePage = false;
	// Only closes when the given page is the one being written on.
	if (isShowZoomInWriting() && pageNumber == zoomInWritingPage) {
	    mDocView.saveCurrentZoomInWriting(zoomInWritingPage);
	    stopZoomInWriting();
	    finishActionMode();
	    closePage = true;
	}
	return closePage;
    }

    public boolean isShowZoomInWriting() {
	return showZoomInWriting;
    }
    public boolean isActiveZoomInWriting() {
	return activeZoomInWriting;
    }
    /**
     * isFirstTime is cleared only here, the first time zoom-in is activated; deactivating does not
     * restore it.
     */
    public void setActiveZoomInWriting(final boolean active) {
	activeZoomInWriting = active;
	if (activeZoomInWriting) {
	    isFirstTime = false;
	}
    }
    public int getZoomInWritingPage() {
	return zoomInWritingPage;
    }
    /**
     * Bitmaps arriving while zoom-in is inactive are dropped.
     */
    public void updateZoomInWritingPage(final Bitmap bitmap) {
	if (this.isActiveZoomInWriting()) {
	    imZoomInPage.setImageBitmap(bitmap);
	}
    }

    public void zoomInLeftOnclick(final View view) {
	imZoomInInk.refresh();
	// When the zoom rect cannot move further, writing goes on in the neighbouring page.
	// Right-to-left writing reverses which page counts as next.
	if (!mDocView.zoomInRectMoveToLeft(zoomInWritingPage)) {
	    if (AppPreferences.INSTANCE.isRightToLeftHandwriting()) {
	      nextPageZoomInWriting(zoomInWritingPage + 1, 100000, 0);
	    } else {
	      nextPageZoomInWriting(zoomInWritingPage - 1, 100000, 100000);
	    }
	}
    }

    public void zoomInRightOnclick(final View view) {
	imZoomInInk.refresh();
	if (!mDocView.zoomInRectMoveToRight(zoomInWritingPage)) {
	    if (AppPreferences.INSTANCE.isRightToLeftHandwriting()) {
	      nextPageZoomInWriting(zoomInWritingPage - 1, 0, 100000);
	    } else {
	      nextPageZoomInWriting(zoomInWritingPage + 1, 0, 0);
	    }
	}
    }

    public void zoomInDownOnclick(final View view) {
	imZoomInInk.refresh();
	if (!mDocView.zoomInRectMoveToDown(zoomInWritingPage)) {
	    if (AppPreferences.INSTANCE.isRightToLeftHandwriting()) {
	      nextPageZoomInWriting(zoomInWritingPage + 1, 100000, 0);
	    } else {
	      nextPageZoomInWriting(zoomInWritingPage + 1, 0, 0);
	    }
	}
    }

    public void zoomInUndoOnclick(final View view) {
	imZoomInInk.refresh();
	mDocView.zoomInUndoOnclick(zoomInWritingPage);
    }

    public void zoomInRedoOnclick(final View view) {
	imZoomInInk.refresh();
	mDocView.zoomInRedoOnclick(zoomInWritingPage);
    }

    public void zoomInZoomOutOnclick(final View view) {
	setActiveZoomInWriting(false);
	mDocView.activeZoomInWriting(zoomInWritingPage, activeZoomInWriting);
	findViewById(R.id.ink_zoomin).setVisibility(View.VISIBLE);
	findViewById(R.id.ink_zoomout).setVisibility(View.GONE);
	leanHandleOffset = ZoomInWriting.height;
	// Fades and shrinks toward the panel's bottom right corner over 150 ms. The panel is hidden
	// and the control view moved down by the panel height only when the animation ends.
	Animation alphaAnim = new AlphaAnimation(1, 0);
	alphaAnim.setInterpolator(new AccelerateInterpolator());
	Animation scaleAnim = new ScaleAnimation(1, 0, 1, 0,
	    ZoomInWriting.width, actionBar.getHeight() + ZoomInWriting.height);
	scaleAnim.setInterpolator(new AccelerateInterpolator());
	AnimationSet animSet = new AnimationSet(false);
	animSet.addAnimation(alphaAnim);
	animSet.addAnimation(scaleAnim);
	animSet.setDuration(150);
	scaleAnim.setAnimationListener(new Animation.AnimationListener() {
	    public void onAnimationEnd(final Animation animation) {
		zoomInControlView.clearAnimation();
		backgroundView.setVisibility(View.GONE);
		findViewById(R.id.toolbar_left_view).setVisibility(View.GONE);
		layoutControlView(leanHandleOffset);
	    }
	    public void onAnimationRepeat(final Animation animation) {}
	    public void onAnimationStart(final Animation animation) { }
	});
	zoomInControlView.startAnimation(animSet);
    }

    public void zoomInZoomOnclick(final View view) {
	setActiveZoomInWriting(true);
	mDocView.activeZoomInWriting(zoomInWritingPage, activeZoomInWriting);
	findViewById(R.id.ink_zoomin).setVisibility(View.GONE);
	findViewById(R.id.ink_zoomout).setVisibility(View.VISIBLE);
	// INVISIBLE rather than GONE keeps the panel's space while the control view is moved up at
	// once; the panel is shown when the animation starts.
	backgroundView.setVisibility(View.INVISIBLE);
	findViewById(R.id.toolbar_left_view).setVisibility(View.INVISIBLE);
	leanHandleOffset = -ZoomInWriting.height;
	layoutControlView(leanHandleOffset);
	Animation alphaAnim = new AlphaAnimation(0, 1);
	alphaAnim.setInterpolator(new AccelerateInterpolator());
	Animation scaleAnim = new ScaleAnimation(0, 1, 0, 1, ZoomInWriting.width,
	    ZoomInWriting.height + actionBar.getHeight());
	scaleAnim.setInterpolator(new AccelerateInterpolator());
	AnimationSet animSet = new AnimationSet(false);
	animSet.addAnimation(alphaAnim);
	animSet.addAnimation(scaleAnim);
	animSet.setDuration(150);
	scaleAnim.setAnimationListener(new Animation.AnimationListener() {
	    public void onAnimationEnd(final Animation animation) {
		zoomInControlView.clearAnimation();
	    }
	    public void onAnimationRepeat(final Animation animation) {}
	    public void onAnimationStart(final Animation animation) {
		backgroundView.setVisibility(View.VISIBLE);
		findViewById(R.id.toolbar_left_view).setVisibility(View.VISIBLE);
	    }
	});
	zoomInControlView.startAnimation(animSet);
    }
}
