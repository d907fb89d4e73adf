/*
 * Runs the PDF reading screen. It opens a document from a file path, a content uri, intent extras
 * or an http download, builds the page view, and attaches to it toolbars, side panels, annotation
 * and form action modes, search, outline, bookmarks, read-aloud, magnified ink writing, sound
 * notes, document tabs and cloud sync. Opening runs on a worker thread through verifyUri and
 * openDocument, which post createUI or a password prompt to the UI thread. Most annotation tools
 * ask about a backup, set mDocView's draw type, clear actionModePopUp and start an ActionMode
 * callback; that callback's onDestroyActionMode restores the bars and saves or drops the edit.
 * Closing funnels through closeDocView, closeReflowText and closeEngine.
 */
package com.seldetor.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.seldetor.activity.viewfile.PDFPageAdapter;
import com.seldetor.activity.viewfile.PDFViewHorizontal;
import com.seldetor.activity.viewfile.PDFViewReflow;
import com.seldetor.activity.viewfile.PDFViewVertical;
import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.activity.viewfile.render.BitmapHolder;
import com.seldetor.activity.viewfile.subview.CustomImageButton;
import com.seldetor.activity.viewfile.subview.DrawerStamp;
import com.seldetor.activity.viewfile.subview.ZoominWritingView;
import com.seldetor.ad.AdManager;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.manager.sync.CSyncProcess;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.manager.transferfile.CTransferFilePickerDialog;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.cloud.service.box.CBoxLogin;
import com.seldetor.cloud.service.googledrive.CGoogleDriveLogin;
import com.seldetor.config.Global;
import com.seldetor.core.engine.CAMMarkupManager;
import com.seldetor.core.engine.CAMOutline;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.core.engine.CAMTextFlow;
import com.seldetor.database.CAMDatabase;
import com.seldetor.form.JsCallback;
import com.seldetor.manager.ActivityStackManager;
import com.seldetor.manager.EmailTransfer;
import com.seldetor.manager.FileManager;
import com.seldetor.model.AnnotListItem;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.BookMark;
import com.seldetor.model.CFileItem;
import com.seldetor.model.Document;
import com.seldetor.model.FileItem;
import com.seldetor.model.GroupAnnotListItem;
import com.seldetor.model.RotationObject;
import com.seldetor.model.SearchTextItem;
import com.seldetor.model.ZoomInWriting;
import com.seldetor.model.annotation.FactoryRubberStamp;
import com.seldetor.model.annotation.LinkAnnotation;
import com.seldetor.model.annotation.SoundAnnotation;
import com.seldetor.ui.view.AnnotsListViewAdapter;
import com.seldetor.ui.view.BookMarkArrayAdapter;
import com.seldetor.ui.view.ContextMenu;
import com.seldetor.ui.view.DialogCustomComment;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.DialogQuestion;
import com.seldetor.ui.view.FolderPickerDialog;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.OutlineArrayAdapter;
import com.seldetor.ui.view.SearchArrayAdapter;
import com.seldetor.ui.view.ThumbArrayAdapter;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.ui.view.quickaction.AnnotationColor;
import com.seldetor.ui.view.quickaction.AnnotationFontSize;
import com.seldetor.ui.view.quickaction.AnnotationOpacity;
import com.seldetor.ui.view.quickaction.AnnotationStyle;
import com.seldetor.ui.view.quickaction.AnnotationType;
import com.seldetor.ui.view.quickaction.AnnotationWidth;
import com.seldetor.ui.view.quickaction.QuickAction;
import com.seldetor.ui.view.quickaction.QuickActionNotifier;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.CParserFiles;
import com.seldetor.util.DownloadFileTask;
import com.seldetor.util.PDFUtils;
import com.seldetor.util.SPenSDKUtils;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.imagecache.FileThumbLoader;
import com.seldetor.util.imagecache.PageThumbLoader;
import com.seldetor.util.imagecache.ThumbFile;
import com.seldetor.util.sound.SoundController;
import com.seldetor.util.sound.SoundPlayerListenner;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.github.espiandev.showcaseview.ShowcaseViews;
import com.radaee.pdf.Page;
import com.radaee.pdfex.ThumbView;
import com.radaee.reader.PDFReader;
import com.samsung.spen.lib.multiwindow.SMultiWindowManager;
import com.samsung.spensdk.multiwindow_applistener.SMultiWindowDropListener;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

/**
 * Activity behind the reading screen. Besides its own lifecycle, it receives results from the
 * sticky-note, outline, link and font dialogs, from cloud login, sync, file sync and download
 * progress, and from the cancel button of the download progress dialog. Those services call back
 * into the listener methods near the end of the class.
 */
@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class ViewPageActivity extends SherlockFragmentActivity implements
		DialogCustomFragment.StickyNoteDialogListener,
		DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener,
		DialogFontsType.OnClickFontsType,
		CSyncListener, CBaseLogin.CLoginListener, CSyncFileListener,
		CBaseDownload.CDownloadListener,
		MyProgressDialog.CancelDownloadListener {

	// Display name of the open document. Together with filePath it identifies the current entry in
	// the open-tab list of CParserFiles, so both must change together when the document is
	// switched.
	private String fileName;

	// Index path from the top outline level down to the level the outline list shows now. An empty
	// path means the top level, and updateOutline refreshes the adapter only in that case.
	private ArrayList<Integer> listTreeOutline;

	// Page view built once by createUI from the page-turning preference. It is null before the
	// document opens and after closeDocView, and most handlers dereference it directly, so they
	// work only while a document is shown.
	private ReaderView mDocView;
	private PDFReader m_vPDF = null; // reflow view
	private ThumbView m_vThumb = null; // thumb view for reflow view

	// Bookmarks of filePath as read from CAMDatabase. updateBookmark refills and sorts this same
	// list, so bookmarkAdapter, which holds it, only needs a notify.
	private List<BookMark> listBookmark;
	private BookMarkArrayAdapter bookmarkAdapter;

	// Created on the first long press in showContextMenu and reused afterwards; its item listeners
	// are replaced on every show.
	private ContextMenu contextMenu;
	// Go-to-page dialog and its number field. Both are created on the first goToPageDialog call
	// and reused, so their listeners are installed only once.
	private AlertDialog mGotopageAlert;
	private EditText mGotoPage;

	// Search action item of the reflow reader. onPrepareOptionsMenu reads whether it is expanded
	// to choose between the search arrows and the normal reflow items.
	private MenuItem searchMenuItem;
	private LinearLayout searchView;
	private EditText searchText;

	// Page thumbnail cache for filePath. It is static so other classes reach it through
	// getImgLoader. reloadThumbnail and reloadDocument create it, and closeDocView clears it,
	// closes it and sets it to null.
	private static PageThumbLoader imageLoader;

	// My Progress Dialog
	private MyProgressDialog myProgress;
	// One builder reused for the password, bookmark and go-to-page dialogs. Each create() call
	// returns a new dialog, so a title or view set on one dialog does not carry into the next.
	private AlertDialog.Builder mAlertBuilder;
	// Password input of the latest requestPassword dialog, kept so showKeyboard and hideKeyboard
	// can reach it.
	private EditText mPasswordView;
	// End My Progress Dialog

	private static final String TTS_PAGE_DONE = "This page has read";
	// These texts are the same as the UTTERANCE_ constants further down. The utterance listener
	// compares against those constants, while read() passes literal strings with the same text, so
	// all three places must stay identical.
	private static final String TTS_SENTENCE_DONE = "This sentence has read";
	private static final String TTS_SELECTION_DONE = "This selection has read";

	// cloud services
	private com.seldetor.cloud.manager.CManager.CServiceType downloadCloudType;
	// Cloud service that filePath belongs to, if any. A non-null value switches off the backup
	// question when the file is opened from intent extras.
	private com.seldetor.cloud.manager.CManager.CServiceType serviceType;
	// Path of the open document. It is the key for the saved page number and zoom, bookmarks,
	// thumbnails, the preferred speech language and cloud lookups, and it is replaced on tab
	// switches, reloads and imports.
	private String filePath;
	// Local and remote records of a cloud file whose revision differs. They are kept from
	// onSyncFileCompleted until the user picks a button in showDialogDownloadConfirm.
	private CFileItem downloadCurrentFileItem, downloadResultFileItem;
	// Single shared progress dialog. showProgressDialog replaces the reference each time, so
	// hideProgressDialog dismisses only the most recently shown one; upload progress reuses the
	// same field with a horizontal style.
	private ProgressDialog progressDialog;
	// 0x3A equals the literal 58 that stampToolbarOnClick passes and onActivityResult checks, and
	// 0xD5 equals the 213 used for signatures. The code compares the literals, so a change on one
	// side alone breaks the link.
	public static final int REQ_CODE_CREATE_STAMP = 0X3A;
	public static final int REQ_CODE_LIVE_CREATE_SIGNATURE = 0XD5;

	// First-run hint over the left toolbar. It is hidden by the home button or five seconds after
	// showCase displays it.
	private ShowcaseViews showcase;
	AdManager adManager;
	// Call-state listener registered in onCreate and unregistered in onDestroy. It stops reading
	// aloud or sound playback when the phone rings.
	private PhoneStateListener phoneStateListener = null;

	// Set to true in onCreate and cleared once queryUserToBackup has asked, so the backup question
	// appears at most once per opened screen; it is also cleared for cloud files. It is static so
	// the static queryUserToBackup can read it.
	public static boolean askForBackup;
	// Copied from Document in createUI. While it is true the backup question is never shown.
	public static boolean hasBeenEditedInCamellia = false;

	// Whether closeDocument and reloadTabViewPage save the document before closing it. It is set
	// from the save question, or from hasEditDocument, just before they run.
	boolean isSave = false;

	// Page indices 0 to pageCount-1 that back the thumbnail adapter. refreshListThumbs does
	// nothing while it is null or empty.
	private ArrayList<Integer> listThumbs;
	// Editable copy of the top outline level. updateOutline inserts into it and writes the whole
	// tree back to the document, and DialogAddOutline receives it when an outline entry is added.
	private ArrayList<CAMOutlineItem> listOutlineClone;

	/** ---- Annotation components ----- */

	private AnnotationFontSize annotFontSize;
	// Quick-action popups for annotation styling. onCreate constructs all of them except
	// annotColor, which initQuickAction creates, and initQuickAction binds each one to the
	// matching mDocView setter.
	private AnnotationColor annotColor;
	private AnnotationOpacity annotOpacityLine;
	private AnnotationStyle annotStyleLine;
	private AnnotationType annotTypeLine;
	private AnnotationWidth annotWidthLine;

	// True once annotOnClick has loaded the annotation list. Before that, updateListAnnot cannot
	// patch the list; it only sets mustSyncAnnots, so the loader replays new and deleted
	// annotations when it finishes.
	private boolean hasLoadAnnots = false;
	private boolean mustSyncAnnots = false;

	// 1 and 5 select the annotations, 1 also shows the scanning view;
	// 2 and 4 hide it, 4 also moves the annotation list to its last position
	@SuppressLint("HandlerLeak")
	private final Handler loadAnnot = new Handler() {
		// The handler is created while the activity is constructed, so it runs on the UI thread.
		// The loader thread in annotOnClick sends these codes instead of touching views itself.
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1 || msg.what == 5) {
				selectedAnnot();
				if (msg.what == 1)
					if (findViewById(R.id.scanningAnnot) != null)
						findViewById(R.id.scanningAnnot).setVisibility(
								View.VISIBLE);
			}
			if (msg.what == 2 || msg.what == 4) {
				if (msg.what == 4)
					adapterAnnots.setLastPos(true);
				if (findViewById(R.id.scanningAnnot) != null)
					findViewById(R.id.scanningAnnot)
							.setVisibility(View.GONE);
			}
		}
	};

	/** ----- End Annotation components ----- */

	/** ---Search component--- */
	private ListView listSearchText;
	// Backing list of adapterSearch. It is cleared before each new search, and FindTextOnPage
	// appends to it through the adapter one page at a time.
	private List<SearchTextItem> listTextItem;
	private SearchArrayAdapter adapterSearch;
	private TextView txtSearchPageNo;
	// True while the reflow search item is expanded. It is set on expand so that the menu rebuild
	// which follows shows the search navigation.
	private boolean isSearching = false;
	// Trimmed, lower-cased query used by the reflow reader's find next and find previous.
	private String searchKeyword;
	private SearchView mSearchView = null;
	// Search task that is running or paused. Touching or editing the input stops it, and scrolling
	// near the end of the results replaces a paused task with one that continues.
	private FindTextOnPage findTextOnPage;

	/** ---End Search component--- */

	/** ---Oultine component--- */
	private ListView listOutlinePage;
	// Top outline items shown by adapterOutline. An empty list means the outline has not been
	// loaded yet, which outlineOnClick checks before reading it from the document.
	private List<CAMOutlineItem> listOutline;
	private OutlineArrayAdapter adapterOutline;

	/** ---End Oultine component--- */

	private ArrayList<GroupAnnotListItem> groupAnnots;
	private ListView listBookMarkView;
	private ExpandableListView listAnnotPage;
	private AnnotsListViewAdapter adapterAnnots;
	private ListView listThumbnail;
	private ThumbArrayAdapter adapterThumb; // adapter for thumb view
	private TextView tvPageNumber, tvPageReflowNumber;
	private TextView tvSoundDuration; // duration of sound
	private ProgressBar soundProgress;
	private ImageButton imgSoundPlay;

	/**
	 * start zoomin inking
	 */
	private int zoomInWritingPage;
	// Panel that holds the magnified ink controls. It moves vertically through changes to its top
	// margin in layoutControlView.
	private LinearLayout zoomInControlView;
	// Magnified drawing surface. Its touch delegate either drags the slide handle or forwards
	// strokes to mDocView for zoomInWritingPage.
	private ZoominWritingView imZoomInInk;
	private View zoomInRootView;

	private ImageView imZoomInPage;
	// activeZoomInWriting is whether the magnified panel is expanded, and showZoomInWriting is
	// whether the writing mode is on at all. Enabling the first also clears isFirstTime.
	private boolean activeZoomInWriting;
	private boolean showZoomInWriting;
	private View zoomInLeanHandleView;
	// Reused both as the last touch y of a lean-handle drag and as the vertical shift passed to
	// layoutControlView and the panel animations.
	private float leanHandleOffset;

	/** end zoomin inking */

	public static final int REQ_CODE_PAGE_MANAGER = 0x1F;

	private FrameLayout toolbarRight;
	private LinearLayout toolbarLeft;
	private LinearLayout outlineView;

	// Area that marks the part of the magnified view beside the slide handle. layoutSlideHanlde
	// sizes it, and getLeanHandleRect reports its bounds.
	private View moveRectArea;
	private ImageView moveRectSeekbar;
	private RelativeLayout annotView;
	private RelativeLayout backgroundView;
	private TextView titleAnnot;

	// Current contextual action mode, or null when none is open. startActionModeCallback only
	// finishes an existing mode, so callers that want a new one set this to null first. Each
	// destroy callback checks it so that it acts only once.
	private ActionMode actionModePopUp;

	private ActionBar actionBar;

	// audio
	private CAMTextFlow ttsFlow;

	private String ttsTextToRead;
	// Length of ttsTextToRead, fixed at the start of each page or selection; read() splits
	// sentences only up to this index.
	private int ttsCharCount;
	// True when read-aloud should begin once the engine and language are ready; false when the
	// user only wants to pick a language.
	private boolean ttsStart;
	// set and read by the reading thread and the UI thread
	private volatile boolean ttsWait;
	// Setting ttsBreak stops read() and makes the utterance listener ignore further completions.
	// ttsWait holds startTts while the UI thread turns the page.
	private volatile boolean ttsBreak;
	// Index in ttsTextToRead where the next sentence starts.
	private int ttsSentenceIndex;

	// True when reading the text selection. The selection is spoken without page highlighting, and
	// reading ends instead of turning the page.
	private boolean ttsWithSelection;

	/*********************************/

	private boolean touchLock;
    // Tells the shared annotColor listener whether a picked colour is the fill (true) or the
    // stroke (false). It is set just before the popup is shown.
    private boolean colorTypeBackground;

	// Page to open, 0-based. It is loaded from preferences in openDocument and refreshed in
	// onPause, in onSaveInstanceState and from the page manager result.
	private int pageIndex = 0;

	// Set when a thumbnail tap changed the page, so that the next setPageNumberTitle does not
	// scroll the thumbnail list; it is cleared there.
	private boolean thumbOnclick = false;

	// 0 shows the outline list and 1 shows the bookmark list. The outline spinner sets it, and it
	// is read when adding a bookmark or outline entry.
	private int TYPE_OUTLINE = 0;

	// Forward page history for the next button. menu_previous pushes the page it leaves onto this
	// stack.
	private Stack<Integer> stNextPage = new Stack<Integer>();
	/**
	 * Previously displayed pages
	 */
	private Stack<Integer> stPrePage = new Stack<>();
    // Bottom of the control panel after the last lean-handle drag. A tap on the handle uses it to
    // return the panel there.
    private float lastLeanHandleOffset = 0;

	// Toggles on every move event and is cleared on touch down, so only every second move applies
	// a shift. Example, moves at y 100, 110, 120: the first does nothing, the second shifts by
	// 2*(110-100)=20, the third does nothing.
	private boolean leanHandleCheck = false;
	// Time of the touch down on the lean handle. It is zeroed once a drag applies a shift, so a
	// release counts as a tap only within 300 ms and without any drag.
	private long leanHandleTouchTime = 0;
	// Decided on each touch down on the magnified ink. It is true when the press lands on the
	// slide handle, and then the whole gesture goes to layoutSlideHanlde.
	private boolean isMoveSlideHandle = false;

	// True until magnified writing is first expanded. While it holds, startZoomInWriting lays out
	// the slide handle and resetZoomInWritingView starts the panel collapsed.
	private boolean isFirstTime = true;

	// Point and page of the last long press; a signature returned under request 213 is placed
	// there.
	private PointF signatureTarget;
	private int signaturePage;

	// Whether the left panel was open when hideAllToolbar ran. showToolbarAnnotation and
	// shutDownTts reopen the panel from this value.
	private boolean leftPanelShown;

	private TextToSpeech tts;

	// Action mode for drawing or editing text markup (highlight, underline, strikeout, squiggly).
	// The markup toolbar buttons start it, and so does picking such an annotation in the
	// annotation list.
	private ActionMode.Callback onActionModeTextCallBack = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getSupportMenuInflater()
					.inflate(R.menu.viewpage_menu_annot_text, menu);
			// The mode title is shown only on large screens or in landscape.
			final int screenSize = getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
					|| SystemUtils.lanscapeScreen(getResources())) {
				setTitleAnnot(mDocView.drawAnnotation.type.toString(), mode);
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem discard = menu.findItem(R.id.menu_discard);
			MenuItem comment = menu.findItem(R.id.menu_annot_comment);
			MenuItem undo = menu.findItem(R.id.menu_undo);
			MenuItem redo = menu.findItem(R.id.menu_redo);
			// a new markup can be undone/redone, an existing one can be
			// discarded or commented
			if (!mDocView.drawAnnotation.isModify) {
				discard.setVisible(false);
				comment.setVisible(false);
				undo.setVisible(true);
				redo.setVisible(true);
			} else {
				discard.setVisible(true);
				comment.setVisible(true);
				undo.setVisible(false);
				redo.setVisible(false);
			}
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Every branch returns false. Cancel and unknown items finish the mode; the other
			// items leave it open while their popup or dialog shows.
			switch (item.getItemId()) {
				case R.id.menu_color:
					colorTypeBackground = false;
					annotColor.setCurrentType(mDocView.getDrawType());
					annotColor.setShow(true);
					annotColor.setColorTypeBackground(false);
					// The popup starts from the colour of the selected annotation if there is one,
					// otherwise from the colour new markups are drawn with.
					if (mDocView.getCurrentAnnotation() != null)
						annotColor.setCurrentColor(mDocView.getCurrentAnnotation()
								.getColor());
					else
						annotColor.setCurrentColor(mDocView.drawAnnotation.
								getColorAnnot());
					annotColor.show(findViewById(R.id.menu_color));
					break;
				case R.id.menu_opacity:
					annotOpacityLine.setShow(true);
					annotOpacityLine.show(findViewById(R.id.menu_opacity));
					annotOpacityLine.initOpacity(mDocView.getAnnotOpacity());
					break;
				case R.id.menu_undo:
					mDocView.undoTextMarkup();
					break;
				case R.id.menu_redo:
					mDocView.redoTextMarkup();
					break;
				case R.id.menu_discard:
					showDialogDeleteAnnot(mode);
					break;
				case R.id.menu_annot_comment:
					DialogCustomComment dialogComment = new DialogCustomComment(
							ViewPageActivity.this, mDocView.getDisplayedView(),  mDocView.drawAnnotation);
					dialogComment.show(getSupportFragmentManager(),
							"StickyNoteFragment");
					break;
				// Cancel discards the pending markup first. Finishing then still runs
				// onDestroyActionMode, which calls actionDoneAnnotOnClick because no DONE tag was
				// set.
				case R.id.menu_cancel:
					cancelActionOnclick(null);
					mode.finish();
					break;
				default:
					mode.finish();
					break;
			}

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Acts only if actionModePopUp is still set, so a second destroy does nothing. After
			// the toolbars return, the pending markup is saved through actionDoneAnnotOnClick
			// unless finishActionMode tagged the mode DONE.
			if (actionModePopUp != null) {
				Tag actionTag = (Tag) actionModePopUp.getTag();
				actionModePopUp = null;
				showToolbarAnnotation();
				 if (actionTag == null || !actionTag.equals(Tag.DONE))
					 actionDoneAnnotOnClick(null);
			}
		}

	};

	// Action mode shown over a text selection and handed out by getActionModeCallBack. It reads
	// the selection aloud, copies it, turns it into a markup annotation or starts a link over it.
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Set when read-aloud closes the mode, so onDestroyActionMode keeps the bars hidden for
		// reading instead of restoring them. It is reset at the end of every destroy.
		private boolean destroyMode;

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			getSupportMenuInflater()
					.inflate(R.menu.viewpage_menu_actionbar_annot_text, menu);
			final int screenSize = getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
					|| SystemUtils.lanscapeScreen(getResources())) {
				setTitleAnnot(getString(R.string.text_selection), mode);
			}
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			final PageView pageView = mDocView.getDrawingView();
			switch (item.getItemId()) {
				case R.id.menu_read_aloud:

					// Reads only the selected text; ttsStart makes the engine start speaking as
					// soon as it is ready.
					ttsWithSelection = true;
					ttsStart = true;
					selectTtsBasedOnAPI();
					destroyMode = true;
					mode.finish(); // Action picked, so close the CAB
					break;

				case R.id.menu_copy:
					pageView.actionCopy();
					mode.finish(); // Action picked, so close the CAB
					break;
				case R.id.menu_highlight:
					// The markup is created only after the backup question is answered.
					// queryUserToBackup calls the listener at once when no question is needed, so
					// in that case the mode finishes at once as well.
					queryUserToBackup(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							pageView.actionSaveNewAnnotation(BaseAnnotation.Type.Highlight);
							mode.finish();
							refreshListThumbs();
						}
					});
					break;
				case R.id.menu_underline:
					queryUserToBackup(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							pageView.actionSaveNewAnnotation(BaseAnnotation.Type.Underline);
							mode.finish();
							refreshListThumbs();
						}
					});
					break;
				case R.id.menu_strickeout:
					queryUserToBackup(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							pageView.actionSaveNewAnnotation(BaseAnnotation.Type.StrikeOut);
							mode.finish();
							refreshListThumbs();
						}
					});
					break;
				case R.id.menu_squiggly:
					queryUserToBackup(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							pageView.actionSaveNewAnnotation(BaseAnnotation.Type.Squiggly);
							mode.finish();
							refreshListThumbs();
						}
					});
					break;
				// Turns the selection into a link. The draw type becomes Link, this mode finishes,
				// and actionModePopUp is cleared so that startActionModeCallback opens the
				// graphics mode instead of finishing another mode.
				case R.id.menu_create_link:
					mDocView.setDrawType(BaseAnnotation.Type.Link);
					pageView.actionCreateLinkTextSelection();
					mode.finish();
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
					break;
				default:
					mode.finish(); // Action picked, so close the CAB
					return false;
			}

			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// When the user leaves the mode, the selection is hidden and the toolbars are
			// restored; after read-aloud (destroyMode) the bars stay hidden. Either way the shared
			// markup manager is recycled and actionModePopUp cleared.
			if (actionModePopUp != null) {
				if (!destroyMode) {
					final PageView pageView = mDocView.getDrawingView();
					if (pageView != null) {
						mDocView.getDrawingView().hideTextSelection();
					}
					showToolbarAnnotation();
				} else {
					actionBar.hide();
					hideAllToolbar();
				}
				CAMMarkupManager.get().recycle();
				destroyMode = false;
				actionModePopUp = null;
			}
		}
	};

	// Form-filling action mode opened by startActionModeForm. It offers the previous and next
	// field, reset field, and a toggle that appears only for non-text fields.
	private ActionMode.Callback onActionModeFormCallback = new ActionMode.Callback() {
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem itemToggle = ((MenuItem) menu.findItem(R.id.menu_toggle));
			itemToggle.setVisible(!mDocView.getDisplayedView()
					.formCurrentFieldIsText());
			return true;
		}

		// Clears the form drawing state and tells the page that editing is over. The
		// actionModePopUp guard makes it run once.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (actionModePopUp != null) {
				actionModePopUp = null;
				showToolbarAnnotation();
				supportInvalidateOptionsMenu();
				mDocView.drawForm.reset();
				mDocView.getDrawingView().onDoneEditForm();
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getSupportMenuInflater()
					.inflate(R.menu.viewpage_menu_form, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Field navigation may jump to another page through fieldNavigate. Reset and toggle
			// redraw the inactive annotations so that the change shows at once.
			switch (item.getItemId()) {
				case R.id.menu_previous:
					fieldNavigate(false);
					break;

				case R.id.menu_next:
					fieldNavigate(true);
					break;

				case R.id.menu_reset:
					mDocView.getDisplayedView().formResetField();
					mDocView.getDisplayedView().drawInactiveAnnot();
					break;
				case R.id.menu_toggle:
					mDocView.formToggle();
					mDocView.getDisplayedView().drawInactiveAnnot();
					break;
				default:
					mode.finish();
					break;
			}
			return false;
		}
	};

    // Action mode used while drawing or editing a graphic annotation.
    private ActionMode.Callback onActionModeGraphicsCallBack = new ActionMode.Callback() {

        // Rebuilds item visibility and placement for the current draw type each time the mode is
        // invalidated. Items are first set to defaults, then narrowed for each type, then the
        // eraser rules and the rules for new and existing annotations apply, and last the
        // placement by screen size.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Any tag is cleared here, so only a tag set right before finish (cancel, delete or
            // done) reaches onDestroyActionMode.
            mode.setTag(null);
            MenuItem showEditText = menu.findItem(R.id.menu_grh_edit_text);
            MenuItem showBorderWidth = menu.findItem(R.id.menu_grh_border);
            MenuItem showColorBackground = menu.findItem(R.id.menu_grh_color_background);
            MenuItem showThinkness = menu.findItem(R.id.menu_grh_thickness);
            MenuItem showStyle = menu.findItem(R.id.menu_grh_style);
            MenuItem showOpacity = menu.findItem(R.id.menu_grh_opacity);
            MenuItem showRedo = menu.findItem(R.id.menu_grh_redo);
            MenuItem showUndo = menu.findItem(R.id.menu_grh_undo);
            MenuItem showDiscard = menu.findItem(R.id.menu_annot_discard);
            MenuItem showComment = menu.findItem(R.id.menu_annot_comment);
            MenuItem showLock = menu.findItem(R.id.menu_annot_lock);
            MenuItem showTextAlignment = menu.findItem(R.id.menu_grh_alignment);
            MenuItem showFontSize = menu.findItem(R.id.menu_grh_font_size);
            MenuItem showFontType = menu.findItem(R.id.menu_grh_font_type);
            // Checks the alignment item that matches the stored alignment, compared with
            // Paint.Align ordinals: LEFT (0) is left, CENTER (1) is centre, and any other value is
            // right.
            MenuItem used_item = menu
                    .findItem(mDocView.drawAnnotation
                            .getAlignAnnot() == Paint.Align.LEFT.ordinal() ? R.id.menu_grh_align_text_left
                            : mDocView.drawAnnotation.getAlignAnnot() == Paint.Align.CENTER
                                    .ordinal() ? R.id.menu_grh_align_text_center
                                    : R.id.menu_grh_align_text_right);
            used_item.setChecked(true);
            // Alignment, font size and font type are hidden by default; only the FreeText branch
            // shows them again.
            showTextAlignment.setVisible(false);
            showFontSize.setVisible(false);
            showFontType.setVisible(false);
            mDocView.hideSubView();
            BaseAnnotation.Type type = mDocView.getDrawType();
            // The cloudy border option is off except for Square, Circle and FreeText, which switch
            // it on below.
            annotStyleLine.toggleCloudyOption(false);
            if (type.equals(BaseAnnotation.Type.Line)) {
                showColorBackground.setVisible(false);
                showRedo.setVisible(false);
                showUndo.setVisible(false);
            } else if (type.equals(BaseAnnotation.Type.Square)
                    || type.equals(BaseAnnotation.Type.Circle)
                    || type.equals(BaseAnnotation.Type.FreeText)
                    || type.equals(BaseAnnotation.Type.Ink)) {
                showStyle.setVisible(false);
                if (type.equals(BaseAnnotation.Type.Ink)) {
                    showBorderWidth.setVisible(false);
                    showColorBackground.setVisible(false);
                    annotStyleLine.toggleCloudyOption(false);
                } else {
                    showBorderWidth.setVisible(true);
                    showColorBackground.setVisible(true);
                    annotStyleLine.toggleCloudyOption(true);
                    showRedo.setVisible(false);
                    showUndo.setVisible(false);
                }
                if (type.equals(BaseAnnotation.Type.FreeText)) {
                    showTextAlignment.setVisible(true);
                    showFontSize.setVisible(true);
                    showFontType.setVisible(true);
                }
            } else if (type.equals(BaseAnnotation.Type.Text)) {
                menu.findItem(R.id.menu_grh_thickness).setVisible(false);
                showBorderWidth.setVisible(false);
                showOpacity.setVisible(false);
                showStyle.setVisible(false);
                showColorBackground.setVisible(false);
                showRedo.setVisible(false);
                showUndo.setVisible(false);
            } else if (type.equals(BaseAnnotation.Type.Sound)) {
                menu.findItem(R.id.menu_grh_color).setVisible(false);
                menu.findItem(R.id.menu_grh_thickness).setVisible(false);
                showOpacity.setVisible(false);
                showBorderWidth.setVisible(false);
                showStyle.setVisible(false);
                showColorBackground.setVisible(false);
                showRedo.setVisible(false);
                showUndo.setVisible(false);
            } else if (type.equals(BaseAnnotation.Type.Polygon)
                    || type.equals(BaseAnnotation.Type.PolyLine)) {
                if (type.equals(BaseAnnotation.Type.Polygon)) {
                    showStyle.setVisible(false);
                }
                if (type.equals(BaseAnnotation.Type.PolyLine)) {
                    showColorBackground.setVisible(false);
                }
            } else if (type.equals(BaseAnnotation.Type.Stamp)
                    || type.equals(BaseAnnotation.Type.Link)) {
                showBorderWidth.setVisible(false);
                showOpacity.setVisible(false);
                showStyle.setVisible(false);
                menu.findItem(R.id.menu_grh_color).setVisible(false);
                menu.findItem(R.id.menu_grh_thickness).setVisible(false);
                showColorBackground.setVisible(false);
                showRedo.setVisible(false);
                showUndo.setVisible(false);
            }
            // Editing the note text is offered only for an existing Text annotation.
            if (type.equals(BaseAnnotation.Type.Text) && mDocView.drawAnnotation.isModify) {
                showEditText.setVisible(true);
            } else {
                showEditText.setVisible(false);
            }
            // In eraser mode every styling, history and edit item is hidden, whatever the draw
            // type.
            if (mDocView.isErasing()) {
                showBorderWidth.setVisible(false);
                showOpacity.setVisible(false);
                showStyle.setVisible(false);
                menu.findItem(R.id.menu_grh_color).setVisible(false);
                menu.findItem(R.id.menu_grh_thickness).setVisible(false);
                showColorBackground.setVisible(false);
                showRedo.setVisible(false);
                showUndo.setVisible(false);
                showDiscard.setVisible(false);
                showComment.setVisible(false);
                showLock.setVisible(false);
            }
            // For an existing annotation the lock item shows the action it will perform: unlock
            // when the annotation is locked, lock otherwise.
            if (mDocView.drawAnnotation.isModify) {
                if (mDocView.drawAnnotation.isLock) {
                    showLock.setTitle(R.string.annot_menu_unlock);
                    showLock.setIcon(isDarkTheme() ? R.drawable.annot_unlock
                            : R.drawable.annot_unlock_light);
                } else {
                    showLock.setTitle(R.string.annot_menu_lock);
                    showLock.setIcon(isDarkTheme() ? R.drawable.annot_lock
                            : R.drawable.annot_lock_light);
                }
            }
            // A new annotation cannot yet be discarded, commented or locked; an existing one has
            // no undo or redo.
            if (!mDocView.drawAnnotation.isModify) {
                showDiscard.setVisible(false);
                showComment.setVisible(false);
                showLock.setVisible(false);
            } else {
                showRedo.setVisible(false);
                showUndo.setVisible(false);
                showDiscard.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            // Placement on screens smaller than large. In landscape, opacity stays on the bar, and
            // so do undo and redo for a new Ink, Polygon or PolyLine; in portrait this holds only
            // for Ink. FreeText then moves most items to the overflow and keeps alignment on the
            // bar.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
                if (SystemUtils.lanscapeScreen(getResources())) {
                    showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if ((type.equals(BaseAnnotation.Type.Ink)
                            || type.equals(BaseAnnotation.Type.Polygon) || type
                                .equals(BaseAnnotation.Type.PolyLine))
                            && !mDocView.drawAnnotation.isModify) {
                        if (showRedo != null) {
                            showRedo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                        if (showUndo != null) {
                            showUndo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                    }
                } else {
                    if (type.equals(BaseAnnotation.Type.Ink)) {
                        showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        if (mDocView.drawAnnotation.isModify) {
                            showDiscard.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        } else {
                            showDiscard.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            showRedo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            showUndo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    } else {
                        showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                }
                if (type.equals(BaseAnnotation.Type.FreeText)) {
                    showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showBorderWidth.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showColorBackground.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showThinkness.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showStyle.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showTextAlignment.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            // Placement on large screens. Redo goes to the overflow for Polygon and PolyLine.
            // Cancel goes to the overflow for Polygon, PolyLine, FreeText or an existing
            // annotation, and stays on the bar otherwise.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                if (type.equals(BaseAnnotation.Type.Polygon)
                        || type.equals(BaseAnnotation.Type.PolyLine)) {
                    showRedo.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    showRedo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (type.equals(BaseAnnotation.Type.Ink) && mDocView.drawAnnotation.isModify) {
                    showDiscard.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    showComment.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else if (showComment != null) {
                    showDiscard
                            .setShowAsAction(type.equals(BaseAnnotation.Type.FreeText) ? MenuItem.SHOW_AS_ACTION_IF_ROOM
                                    : MenuItem.SHOW_AS_ACTION_ALWAYS);
                    showComment.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                if (type.equals(BaseAnnotation.Type.Polygon)
                        || type.equals(BaseAnnotation.Type.PolyLine)
                        || type.equals(BaseAnnotation.Type.FreeText) || mDocView.drawAnnotation.isModify) {
                    menu.findItem(R.id.menu_grh_cancel).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    menu.findItem(R.id.menu_grh_cancel).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (type.equals(BaseAnnotation.Type.Ink) && mDocView.drawAnnotation.isModify) {
                    showLock.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else if (showLock != null) {
                    showLock.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                if (type.equals(BaseAnnotation.Type.FreeText)) {
                    showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showColorBackground.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showTextAlignment.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            // An existing stamp keeps discard, comment and lock on the bar on every screen size.
            if (type.equals(BaseAnnotation.Type.Stamp) && mDocView.drawAnnotation.isModify) {
                showDiscard.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                showComment.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                showLock.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getSupportMenuInflater().inflate(
                    R.menu.viewpage_menu_annot_graphics, menu);
            // The title is shown on large screens and in landscape, and always for Stamp, Link,
            // Eraser and Sound.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                    || SystemUtils.lanscapeScreen(getResources()) || mDocView.getDrawType().equals(BaseAnnotation.Type.Stamp) || mDocView.getDrawType().equals(BaseAnnotation.Type.Link) || mDocView.getDrawType().equals(BaseAnnotation.Type.Eraser) || mDocView.getDrawType().equals(BaseAnnotation.Type.Sound)) {
            	setTitleAnnot(mDocView.drawAnnotation.type.toString(), mode);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Decides what the ended mode means. DELETE_YES and DELETE_NO save through
            // actionDoneAnnotOnClick, and CANCEL and DONE do nothing more. An untagged mode saves
            // unless actionModePopUp had been tagged DONE by finishActionMode.
            if (actionModePopUp != null) {
                Tag actionTag = (Tag) actionModePopUp.getTag();
                actionModePopUp = null;
                showToolbarAnnotation();
                Tag tag = (Tag) mode.getTag();
                if (tag != null) {
                    switch (tag) {
                        case DELETE_YES:
                            actionDoneAnnotOnClick(null);
                            break;
                        case DELETE_NO:
                        	actionDoneAnnotOnClick(null);
                            break;
                        case CANCEL:
                            break;
                        case DONE:
                            break;
                        default:
                            break;
                    }
                } else if (actionTag == null || !actionTag.equals(Tag.DONE)) {
                	actionDoneAnnotOnClick(null);
                }
                supportInvalidateOptionsMenu();
            }
        }

        // Returns false in every branch. Only cancel finishes the mode here; discard finishes it
        // from the delete dialog.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_grh_edit_text:
                    mDocView.editTextNoteAnnotationContent();
                    break;
                case R.id.menu_grh_border:
                    annotStyleLine.setShow(true);
                    // On phones a FreeText annotation anchors this popup to the alignment item;
                    // other types, and all types on tablets, anchor to the border item itself.
                    View view = mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText) && !Global.isTablet ? findViewById(R.id.menu_grh_alignment) : findViewById(R.id.menu_grh_border);
                    annotStyleLine.show(view);
                    break;
                case R.id.menu_grh_thickness:
                    float linhWidthSelected = mDocView.getAnnotWidth(), nPadding = -1;
                    if (mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText)) {
                        nPadding = 0;
                    } else if (mDocView.getDrawType()
                            .equals(BaseAnnotation.Type.Ink)) {
                        nPadding = 0.5f;
                    }
                    annotWidthLine.enableZeroSeekbar(nPadding);
                    annotWidthLine.setShow(true);
                    View currentSelected = mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText) && !Global.isTablet ? findViewById(R.id.menu_grh_alignment) : findViewById(R.id.menu_grh_thickness);
                    annotWidthLine.show(currentSelected);
                    if (mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText)
                            || mDocView.getDrawType().equals(BaseAnnotation.Type.Ink)) {
                        annotWidthLine.initWidth((int) linhWidthSelected);

                    } else {
                        annotWidthLine.initWidth((int) linhWidthSelected - 1);
                    }
                    break;
                case R.id.menu_grh_style:
                    annotTypeLine.setShow(true);
                    currentSelected = mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText) && !Global.isTablet ? findViewById(R.id.menu_grh_alignment) : findViewById(R.id.menu_grh_style);
                    annotTypeLine.show(currentSelected);
                    break;
                // Edits the fill colour. The popup opens at the fill of the selected annotation,
                // else at the default fill of new annotations.
                case R.id.menu_grh_color_background:
                    colorTypeBackground = true;
                    annotColor.setCurrentType(mDocView.getDrawType());
                    annotColor.setShow(true);
                    annotColor.setColorTypeBackground(true);
                    BaseAnnotation ba = mDocView.getCurrentAnnotation();
                    if (ba != null)
                        annotColor.setCurrentColor(ba.getColorBackgroud());
                    else
                        annotColor.setCurrentColor(mDocView.drawAnnotation.getColorBackground());
                    currentSelected = !mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText) ? findViewById(R.id.menu_grh_color_background) : findViewById(R.id.menu_grh_alignment);
                    annotColor.show(currentSelected);
                    break;
                case R.id.menu_grh_color:
                    colorTypeBackground = false;
                    annotColor.setCurrentType(mDocView.getDrawType());
                    annotColor.setShow(true);
                    annotColor.setColorTypeBackground(false);
                    ba = mDocView.getCurrentAnnotation();
                    if (ba != null)
                        annotColor.setCurrentColor(ba.getColor());
                    else
                        annotColor.setCurrentColor(mDocView.drawAnnotation.getColorAnnot());
                    currentSelected = findViewById(R.id.menu_grh_color);
                    annotColor.show(currentSelected);
                    break;
                case R.id.menu_grh_font_type:
                    DialogFontsType fontDialog = DialogFontsType.newInstance();
                    fontDialog.setOnClickFontsType(ViewPageActivity.this);
                    fontDialog.show(getSupportFragmentManager(), "DialogFontsType");
                    break;
                case R.id.menu_grh_opacity:
                    annotOpacityLine.setShow(true);
                    currentSelected = !mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText) ? findViewById(R.id.menu_grh_thickness) : findViewById(R.id.menu_grh_alignment);
                    annotOpacityLine.show(currentSelected);
                    float oppacity = mDocView.getAnnotOpacity();
                    annotOpacityLine.initOpacity(oppacity);
                    break;
                case R.id.menu_grh_font_size:
                    float fontzise = mDocView.drawAnnotation.getFontSizeAnnot();
                    annotWidthLine.enableZeroSeekbar(-1);
                    annotFontSize.setShow(true);
                    // Anchors to the font size item when it is on screen, otherwise to the font
                    // type item.
                    currentSelected = findViewById(R.id.menu_grh_font_size).isShown() ? findViewById(R.id.menu_grh_font_size) : findViewById(R.id.menu_grh_font_type);
                    annotFontSize.show(currentSelected);
                    annotFontSize.initFontSize((int) fontzise);
                    break;
                case R.id.menu_grh_redo:
                    mDocView.setRedoAnnot();
                    break;
                case R.id.menu_grh_undo:
                    mDocView.setUndoAnnot();
                    break;
                case R.id.menu_annot_discard:
                    showDialogDeleteAnnot(mode);
                    break;
                case R.id.menu_annot_comment:
                    DialogCustomComment dialogComment = new DialogCustomComment(ViewPageActivity.this, mDocView.getDisplayedView(), mDocView.drawAnnotation);
                    dialogComment.show(getSupportFragmentManager(), "StickyNoteFragment");
                    break;
                case R.id.menu_annot_lock:
                    // Flips the lock from the current annotation's flags, then relabels the item
                    // for the next press.
                    mDocView.setLockAnnot(mDocView.getCurrentAnnotationFlags());
                    if (mDocView.drawAnnotation.isLock) {
                        item.setTitle(R.string.annot_menu_unlock);
                        item.setIcon(isDarkTheme() ? R.drawable.annot_unlock : R.drawable.annot_unlock_light);
                    } else {
                        item.setTitle(R.string.annot_menu_lock);
                        item.setIcon(isDarkTheme() ? R.drawable.annot_lock : R.drawable.annot_lock_light);
                    }
                    break;
                // Alignment values: 0 = left, 1 = center, 2 = right
                case R.id.menu_grh_align_text_left:
                    mDocView.setTextAlignFreeText(0, mDocView.drawAnnotation.getFontSizeAnnot(), mDocView.drawAnnotation.getFontTypeAnnot());
                    item.setChecked(true);
                    break;
                case R.id.menu_grh_align_text_center:
                    mDocView.setTextAlignFreeText(1, mDocView.drawAnnotation.getFontSizeAnnot(), mDocView.drawAnnotation.getFontTypeAnnot());
                    item.setChecked(true);
                    break;
                case R.id.menu_grh_align_text_right:
                    mDocView.setTextAlignFreeText(2, mDocView.drawAnnotation.getFontSizeAnnot(), mDocView.drawAnnotation.getFontTypeAnnot());
                    item.setChecked(true);
                    break;
                // Tagged CANCEL before finish, so onDestroyActionMode does not save the annotation
                // that cancelActionOnclick just dropped.
                case R.id.menu_grh_cancel:
                	cancelActionOnclick(null);
                    mode.setTag(Tag.CANCEL);
                    mode.finish();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    // Utterance ids that the listener in onInitListener matches; read() tags each spoken sentence
    // with one of these texts.
    private static final String UTTERANCE_READ_SELECTION_DONE = "This selection has read";
    private static final String UTTERANCE_READ_SENTENCE_DONE = "This sentence has read";
    private static final String UTTERANCE_READ_PAGE_DONE = "This page has read";

    // When the engine starts, it installs the completion listener and tries the device locale;
    // missing voice data leads to an install offer, any other result to the language chooser. When
    // the engine fails, it is shut down fully and the user is told.
    private TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
	@Override
	public void onInit(final int status) {
	    if (status == TextToSpeech.SUCCESS) {
		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener()	{
		    @Override
		    public void onUtteranceCompleted(final String utteranceId) {
			// Completions after ttsBreak are ignored. A finished sentence starts the next one. A
			// finished page moves on in a new thread, because startTts(true) waits for the UI
			// thread to turn the page. A finished selection ends reading but keeps the engine.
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
		if ((tts.setLanguage(Locale.getDefault())) == TextToSpeech.LANG_MISSING_DATA) {
		    queryTtsInstall();
		} else {
		    showLanguageChooser();
		}
	    } else if (status == TextToSpeech.ERROR) {
		shutDownTts(true, true);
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

    private boolean hidden = false;

	private CloudMode cloudMode = CloudMode.NORMAL;

	// Listener / Callback
	private CSyncListener cloudModeListener = null;

	private CManager.CServiceType currentCloudType = null;

	private List<FileItem> listUploadFiles = null;
	private boolean isExportBookmark = false;

    // Posts the refresh to the UI thread, so any thread may call it.
    public void clearZoominBitmap() {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		imZoomInInk.refresh();
	    }
	});
    }

    // Looks up the magnified-writing and sound views, sizes ZoomInWriting to the screen and
    // installs the touch handlers. It needs the content view, so onCreate calls it after
    // setContentView; the mode starts off.
    public void initZoomInWriting() {
	tvSoundDuration   = (TextView) findViewById(R.id.soundDuration);
	soundProgress = (ProgressBar) findViewById(R.id.soundProgress);
	imgSoundPlay  = (ImageButton) findViewById(R.id.playSound);
	Point screenSize = SystemUtils.getScreenSize(getApplicationContext());
	ZoomInWriting.setSize(screenSize.x, screenSize.y);
	imZoomInPage = (ImageView) findViewById(R.id.zoomin_page);
	imZoomInInk = (ZoominWritingView) findViewById(R.id.zoomin_ink);
	imZoomInInk.setOnTouchDelegate(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(final View v, final MotionEvent event) {
		// On touch down, decides whether this gesture drags the slide handle. The handle rectangle
		// is widened by 20 px on each side, so a 40 px handle gets an 80 px target.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
		    RectF rect = new RectF(moveRectSeekbar.getLeft(),
					   moveRectSeekbar.getTop(),
					   moveRectSeekbar.getRight(),
					   moveRectSeekbar.getBottom());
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
	zoomInWritingPage = -1;
	showZoomInWriting = false;
	setActiveZoomInWriting(false);

	// The background has exactly the size of the magnified area, and its colour follows the theme
	// below.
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
	// Lean-handle gestures: a short tap toggles the panel position through
	// zoomInLeanHandleOnclick, and a drag moves the panel within the space between topBound and
	// the bottom of mDocView.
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
			    leanHandleTouchTime = 0;
			    // While expanded, the panel may rise to just under the action bar; while
			    // collapsed, it must stay below the bar plus the magnified area.
			    float topBound = activeZoomInWriting ? actionBar.getHeight() :
					     (actionBar.getHeight() + ZoomInWriting.height);
			    // Doubled because only every second move event gets here.
			    leanHandleOffset = 2 * (event.getY() - leanHandleOffset);
			    // Clamps the shift. The first term pushes the panel back down if its top would
			    // pass topBound, and the second pulls it back up if its bottom would pass
			    // mDocView. Example: top 100, topBound 150 and shift -80 give -80 + (150-100+80) =
			    // 50, so the top lands on 150.
			    leanHandleOffset += Math.max(0, topBound - zoomInControlView.getTop() -
							 leanHandleOffset)
					+ Math.min(0, mDocView.getHeight() - zoomInControlView.getBottom() -
						   leanHandleOffset);
			    layoutControlView(leanHandleOffset);
			    // Remembers the new bottom for the next handle tap.
			    lastLeanHandleOffset = zoomInControlView.getBottom();
			}
			leanHandleCheck = !leanHandleCheck ? true : false;
			leanHandleOffset = event.getY();
			break;
		    case MotionEvent.ACTION_UP:
			// A release within 300 ms of touch down, with no drag applied, counts as a tap.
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

    // Re-applies the screen-sized layouts after a rotation. If writing was shown, it restarts on
    // the same page at (0, 0) with the saved expanded state; isFirstTime is set so the slide
    // handle is laid out again.
    public void zoomInRestoreState(final int mWritingPage, final boolean mShowZoom,
				   final boolean mActiveZoom) {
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
	isFirstTime = true;
	if (mShowZoom) {
	  float x = 0f;
	  float y = 0f;
	  startZoomInWriting(mWritingPage, x, y, mActiveZoom);
	}
    }

    // Clamps x and places the handle and the area beside it. For right-to-left handwriting, x lies
    // between 80 and half the width and the area covers the left part up to x. Otherwise x lies
    // between half the width and width-80 and the area covers the rest. Example, width 1000: x 950
    // becomes 920, giving an 80 px area at left margin 920.
    private void layoutSlideHanlde(final int posX) {
	// Half the handle image width, so the image is centred on x.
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

    // Moves the panel by offset relative to its current top, so positive values move it down.
    public void layoutControlView(final float offset) {
	RelativeLayout.LayoutParams param = new RelativeLayout.
	    LayoutParams(zoomInControlView.getLayoutParams());
	param.topMargin = zoomInControlView.getTop() + (int) offset;
	zoomInControlView.setLayoutParams(param);
	zoomInLeanHandleView.invalidate();
    }

    // Bounds of moveRectArea in its parent's coordinates, as last laid out.
    public RectF getLeanHandleRect() {
	return new RectF(moveRectArea.getLeft(), moveRectArea.getTop(),
			 moveRectArea.getRight(), moveRectArea.getBottom());
    }

    // Enters magnified ink writing on pageNumber with the Ink draw type, a new graphics action
    // mode and hidden bars. resetZoomInWritingView decides whether the panel starts expanded.
    // isFirstTime is read before setActiveZoomInWriting can clear it, so the slide handle is
    // placed only on first use.
    public void startZoomInWriting(final int pageNumber, final float x, final float y,
				   final boolean active) {
	mDocView.setDrawType(BaseAnnotation.Type.Ink);
	actionModePopUp = null;
	supportInvalidateOptionsMenu();
	this.startActionModeCallback(onActionModeGraphicsCallBack);
	this.hideAllToolbar();
	touchLock = false;
	boolean resetActiveZoomInWriting = resetZoomInWritingView(active);
	boolean firstTime = isFirstTime;
	leanHandleOffset = 0.0f;
	showZoomInWriting = true;
	zoomInWritingPage = pageNumber;
	setActiveZoomInWriting(resetActiveZoomInWriting);
	mDocView.startZoomInWriting(zoomInWritingPage, x, y, true, resetActiveZoomInWriting);
	if (firstTime) {
	    // The handle starts 80 px from the left edge for right-to-left handwriting and 80 px from
	    // the right edge otherwise.
	    int slideHandleXPos = AppPreferences.INSTANCE.isRightToLeftHandwriting() ?
				  80 : (int) ZoomInWriting.width - 80;
	    layoutSlideHanlde(slideHandleXPos);
	    moveRectSeekbar.setVisibility(View.VISIBLE);
	}
    }

    // Shows the writing view and returns whether the panel should be expanded. When asked for
    // active, it expands, and if the background was hidden the panel moves up by the magnified
    // height. Not active on first use: collapsed, and false is returned. Otherwise the current
    // state stays, and true is returned only if the background is already visible.
    private boolean resetZoomInWritingView(final boolean active) {
	boolean bool = true;
	findViewById(R.id.zoomin_writing_view).setVisibility(View.VISIBLE);
	if (active) {
	    findViewById(R.id.ink_zoomin).setVisibility(View.GONE);
	    findViewById(R.id.ink_zoomout).setVisibility(View.VISIBLE);
	    findViewById(R.id.toolbar_left_view).setVisibility(View.VISIBLE);
	    if (backgroundView.getVisibility() != View.VISIBLE) {
		backgroundView.setVisibility(View.VISIBLE);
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

    // Ignores pages outside the document or without a loaded view. Switching pages saves and stops
    // writing on the old page first; the magnifier then restarts at (x, y).
    public void nextPageZoomInWriting(final int pageNumber, final float x, final float y) {
	if (pageNumber >= 0 && pageNumber < mDocView.getAdapter().getCount()) {
	    if (mDocView.getPageViewAt(pageNumber) != null) {
		if (zoomInWritingPage != pageNumber) {
		    mDocView.saveCurrentZoomInWriting(zoomInWritingPage);
		    mDocView.stopZoomInWriting(zoomInWritingPage);
		    zoomInWritingPage = pageNumber;
		}
		mDocView.startZoomInWriting(zoomInWritingPage, x, y, false, true);
	    }
	}
    }

    // Hides the writing view and resets every magnified-writing field to its off state.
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

    // Closes magnified writing only if it is shown for this page. It saves the ink, stops, and
    // finishes the action mode tagged DONE so that the destroy callback does not save again.
    // Returns whether it closed.
    public boolean finishZoomInWriting(final int pageNumber) {
	boolean closePage = false;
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
    public void setActiveZoomInWriting(final boolean active) {
	activeZoomInWriting = active;
	if (activeZoomInWriting) {
	    isFirstTime = false;
	}
    }
    public int getZoomInWritingPage() {
	return zoomInWritingPage;
    }
    // Page bitmap updates reach the preview only while the panel is expanded.
    public void updateZoomInWritingPage(final Bitmap bitmap) {
	if (this.isActiveZoomInWriting()) {
	    imZoomInPage.setImageBitmap(bitmap);
	}
    }

    // When the magnified rectangle cannot move further left, writing continues on the neighbouring
    // page: the next page for right-to-left handwriting, the previous page otherwise, entered at
    // the coordinates given.
    public void zoomInLeftOnclick(final View view) {
	imZoomInInk.refresh();
	if (!mDocView.zoomInRectMoveToLeft(zoomInWritingPage)) {
	    if (AppPreferences.INSTANCE.isRightToLeftHandwriting()) {
	      nextPageZoomInWriting(zoomInWritingPage + 1, 100000, 0);
	    } else {
	      nextPageZoomInWriting(zoomInWritingPage - 1, 100000, 100000);
	    }
	}
    }

    // Mirror of zoomInLeftOnclick: past the right edge, writing continues on the previous page for
    // right-to-left handwriting and on the next page otherwise.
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

    // Past the bottom, writing continues on the next page in both directions; only the x given for
    // the new page differs.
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

    // Refreshes the magnified ink view, then undoes the last stroke on the writing page; redo
    // below follows the same order.
    public void zoomInUndoOnclick(final View view) {
	imZoomInInk.refresh();
	mDocView.zoomInUndoOnclick(zoomInWritingPage);
    }

    public void zoomInRedoOnclick(final View view) {
	imZoomInInk.refresh();
	mDocView.zoomInRedoOnclick(zoomInWritingPage);
    }

    // Collapses the panel. It fades and shrinks toward (width, action bar height + magnified
    // height) over 150 ms, and only when the animation ends does it hide the background and move
    // the panel down by the magnified height.
    public void zoomInZoomOutOnclick(final View view) {
	setActiveZoomInWriting(false);
	mDocView.activeZoomInWriting(zoomInWritingPage, activeZoomInWriting);
	findViewById(R.id.ink_zoomin).setVisibility(View.VISIBLE);
	findViewById(R.id.ink_zoomout).setVisibility(View.GONE);
	leanHandleOffset = ZoomInWriting.height;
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

    // Expands the panel. It moves the panel up by the magnified height at once, then fades and
    // grows it in over 150 ms; the background and left toolbar turn visible when the animation
    // starts.
    public void zoomInZoomOnclick(final View view) {
	setActiveZoomInWriting(true);
	mDocView.activeZoomInWriting(zoomInWritingPage, activeZoomInWriting);
	findViewById(R.id.ink_zoomin).setVisibility(View.GONE);
	findViewById(R.id.ink_zoomout).setVisibility(View.VISIBLE);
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
    
    // Slides the panel without changing the expanded state. If the panel bottom is above the
    // bottom of mDocView, it moves down to it. Otherwise, if a remembered bottom lies inside the
    // view, it moves back there. Otherwise it moves up 200 px and remembers that spot. Example:
    // view 1000 high, panel bottom 900, shift +100.
    public void zoomInDragHandleOnclick(View v)
    { 
        leanHandleOffset = 0f;
        
        if (zoomInControlView.getBottom() < mDocView.getHeight())
        {
            leanHandleOffset = (mDocView.getHeight() - zoomInControlView.getBottom());
        }
        else if (lastLeanHandleOffset > 0 && lastLeanHandleOffset < mDocView.getHeight())
        {
            leanHandleOffset = (lastLeanHandleOffset - zoomInControlView.getBottom());
            zoomInLeanHandleView.layout(0, zoomInControlView.getBottom(), zoomInControlView.getRight(), mDocView.getHeight() - (int)leanHandleOffset);
        }
        else
        {
            lastLeanHandleOffset = zoomInControlView.getBottom() - 200;
            leanHandleOffset = -200.0f;
            zoomInLeanHandleView.layout(0, zoomInControlView.getBottom(), zoomInControlView.getRight(), mDocView.getHeight() - (int)leanHandleOffset);
        }
        
        // The translation only draws the move. fillAfter holds it until onAnimationEnd applies the
        // real shift with layoutControlView.
        Animation anim = new TranslateAnimation(0f, 0, 0, leanHandleOffset);
        anim.setDuration(150);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                zoomInControlView.clearAnimation();
                zoomInLeanHandleView.clearAnimation();
                layoutControlView(leanHandleOffset);
            }
        });
        
        zoomInControlView.startAnimation(anim);
        zoomInLeanHandleView.startAnimation(anim);
    }
    
    // Same three-way shift as zoomInDragHandleOnclick. Afterwards a panel that moved down
    // collapses and one that moved up expands.
    public void zoomInLeanHandleOnclick()
    { 
        leanHandleOffset = 0f;
        
        if (zoomInControlView.getBottom() < mDocView.getHeight())
        {
            leanHandleOffset = (mDocView.getHeight() - zoomInControlView.getBottom());
        }
        else if (lastLeanHandleOffset > 0 && lastLeanHandleOffset < mDocView.getHeight())
        {
            leanHandleOffset = (lastLeanHandleOffset - zoomInControlView.getBottom());
            zoomInLeanHandleView.layout(0, zoomInControlView.getBottom(), zoomInControlView.getRight(), mDocView.getHeight() - (int)leanHandleOffset);
        }
        else
        {
            lastLeanHandleOffset = zoomInControlView.getBottom() - 200;
            leanHandleOffset = -200.0f;
            zoomInLeanHandleView.layout(0, zoomInControlView.getBottom(), zoomInControlView.getRight(), mDocView.getHeight() - (int)leanHandleOffset);
        }
        
        Animation anim = new TranslateAnimation(0f, 0, 0, leanHandleOffset);
        anim.setDuration(150);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                zoomInControlView.clearAnimation();
                zoomInLeanHandleView.clearAnimation();
                layoutControlView(leanHandleOffset);
                // Posted so that the expand or collapse runs after the new layout from
                // layoutControlView.
                new Handler().post(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        if (leanHandleOffset > 0)
                        {
                            if (activeZoomInWriting) zoomInZoomOutOnclick(null);
                        }
                        else
                        {
                            if (!activeZoomInWriting)zoomInZoomOnclick(null);
                        }
                    }
                });
            }
        });
        
        zoomInControlView.startAnimation(anim);
        zoomInLeanHandleView.startAnimation(anim);
    }
    
    // Sets up the window, theme and views, registers the activity and the phone listener, closes
    // any previous document, then opens the new one. An http uri starts a download and returns;
    // otherwise a worker thread resolves the path and calls openDocument.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityStackManager.INSTANCE.addToStack(this);
        
        SystemUtils.forceOverflowMenuButton(this);

        // The theme is applied before setContentView so the inflated views use it.
        SystemUtils.onActivityCreateSetTheme(this, false);
        requestWindowFeature(9L);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (AppPreferences.INSTANCE.isKeepScreen())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.view_page);
        actionBar = getSupportActionBar();
        updateActionBar();
        toolbarLeft = (LinearLayout) findViewById(R.id.toolbarLeft);
        toolbarRight = (FrameLayout) findViewById(R.id.toolbarRight);
        findViewById(R.id.scrollViewLeft).setBackgroundColor(getResources().getColor(isDarkTheme() ? R.color.theme_dark_background : R.color.theme_light_background));
        findViewById(R.id.scrollViewRight).setBackgroundResource(isDarkTheme() ? R.drawable.toolbar_right_annotation_background : R.drawable.toolbar_right_annotation_background_light);
        listThumbnail = (ListView) findViewById(R.id.listview_thubnail);
        outlineView = (LinearLayout) findViewById(R.id.outline_view);
        annotView = (RelativeLayout) findViewById(R.id.annots_view);
        searchView = (LinearLayout) findViewById(R.id.search_view);
        // A pinned toolbar shows the close button, an unpinned one the pin button.
        if (AppPreferences.INSTANCE.isPinToolbar())
        {
            ((CustomImageButton) findViewById(R.id.pin_right)).setVisibility(View.GONE);
            ((CustomImageButton) findViewById(R.id.close_right)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((CustomImageButton) findViewById(R.id.pin_right)).setVisibility(View.VISIBLE);
            ((CustomImageButton) findViewById(R.id.close_right)).setVisibility(View.GONE);
        }
        tvPageNumber = (TextView) findViewById(R.id.page_number);
        tvPageReflowNumber = (TextView) findViewById(R.id.page_reflow_number);
        annotStyleLine = new AnnotationStyle(this, 1);
        annotTypeLine = new AnnotationType(this, 1);
        annotWidthLine = new AnnotationWidth(this, 2);
        annotFontSize = new AnnotationFontSize(this, 6);
        annotOpacityLine = new AnnotationOpacity(this, 3);
        initQuickAction();
        mAlertBuilder = new AlertDialog.Builder(this);
        listTextItem = new ArrayList<SearchTextItem>();
        listOutline = new ArrayList<CAMOutlineItem>();
        groupAnnots = new ArrayList<GroupAnnotListItem>();
        listBookmark = new ArrayList<BookMark>();
        listAnnotPage = (ExpandableListView) findViewById(R.id.list_annots);
        adapterAnnots = new AnnotsListViewAdapter(this, groupAnnots);
        listAnnotPage.setAdapter(adapterAnnots);
        // Needs the views inflated by setContentView above.
        initZoomInWriting();
        pageIndex = 0;
        askForBackup = true;
        JsCallback.assignActivity(this);
        initPhoneStateListener();
        
        /* check sync data */
        CSyncManager.INSTANCE.locFullSync();
        
        /* since this is a new activity, we need to close opened doc */
        if (Document.getInstance() != null)
        {
            // Document is a single shared instance, so a document left open from before is closed
            // before this one opens.
            Document.getInstance().closeInstance();
        }
        
        // For a download, opening continues from onDownloadCompleted.
        if (checkDownloadFile()) return;
        
        /* open document */
        new Thread()
        {
            public void run()
            {
                // showProgressDialog posts to the UI thread, so this worker may call it.
                showProgressDialog(getString(R.string.loading));
                /* fall back to the intent extras when no uri was given */
                if (!verifyUri())
                {
                    // With no usable uri, the path and name come from the extras; a file inside a
                    // cloud folder gets no backup question.
                    filePath = getIntent().getStringExtra("file_path");
                    fileName = getIntent().getStringExtra("file_name");
                    serviceType = CManager.INSTANCE.getServiceTypeFromFile(filePath);
                    if (serviceType != null) askForBackup = false;
                }
                openDocument();
            }
        }.start();
    }
    
    // Flips the fullscreen flag and, with immersive mode on, the hide-navigation and
    // sticky-immersive flags, relative to the current state, so each call undoes the previous one.
    // Below API 18 the current flags are set back unchanged. Nothing happens before a page view
    // exists.
    @TargetApi(19)
    public void toggleHideNavigationBar()
    {
        /* check if is Kindle Fire, do not toggle */
        if (SystemUtils.isKindleFire()) return;
        
        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        if (Build.VERSION.SDK_INT >= 11)
        {
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            int newUiOptions = uiOptions;
            
            /* only for API >= 18 */
            if (Build.VERSION.SDK_INT >= 18)
            {
                // flip the SYSTEM_UI_FLAG_FULLSCREEN bit
                newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
                
                if (AppPreferences.INSTANCE.isUsingImmersiveMode())
                {
                    // flip other bits
                    newUiOptions = (newUiOptions ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) ^ (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
            // This snippet hides the system bars.
            if (mDocView != null)
            {
                mDocView.setSystemUiVisibility(newUiOptions);
            }
        }
    }
    
    // Registers a call-state listener. When the phone rings it stops reading aloud on a worker
    // thread, or, if a sound annotation is playing, stops playback on the UI thread through
    // playSoundOnclick. Failures are logged and ignored.
    private void initPhoneStateListener()
    {
        try
        {
            phoneStateListener = new PhoneStateListener()
            {
                @Override
                public void onCallStateChanged(int state, String incomingNumber)
                {
                    /* currently we do not care about answer or reject incoming call, so we check state only */
                    if (state == TelephonyManager.CALL_STATE_RINGING)
                    {
                        if (tts != null && tts.isSpeaking())
                        {
                            new Thread()
                            {
                              public void run()
                              {
                                  shutDownTts(true, false);
                              }
                            }.start();
                            return;
                        }
                        else if (SoundController.SoundStatus.PLAYING.equals(SoundController.getInstance().getStatus()))
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    playSoundOnclick(null);
                                }
                            });
                        }
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null)
            {
                mgr.listen(phoneStateListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // Unregisters with LISTEN_NONE and drops the reference; called from onDestroy.
    private void removePhoneStateListener()
    {
        try
        {
            if (phoneStateListener != null)
            {
                TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (mgr != null)
                {
                    mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
                phoneStateListener = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        initMultiWindowsWithGalaxy();
        
    }

    // On API 11 and above, where the multi-window library reports split-window support, items
    // dropped onto the root view from another window go to parsingClipData.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initMultiWindowsWithGalaxy()
    {
        if (Build.VERSION.SDK_INT < 11) return;
        try {
            if (SMultiWindowManager.isMultiWindowSupport(this.getApplicationContext())
                    && SMultiWindowManager.isSplitMultiWindowSupport(this.getApplicationContext()))
            {
                SMultiWindowDropListener dl = new SMultiWindowDropListener()
                {
                    @Override
                    public void onDrop(DragEvent event)
                    {
                        parsingClipData(event);
                    }
                };
                View rootView = this.findViewById(R.id.root_view);
                rootView.setOnDragListener(dl);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Handles only the first dropped item. A uri to a valid image becomes a custom stamp at the
    // drop point, and non-empty text becomes a FreeText annotation there. The drop coordinates are
    // made relative to the displayed page by subtracting its left and top.
    @SuppressLint("NewApi")
    private void parsingClipData(DragEvent event)
    {
        ClipData clipData = event.getClipData();
        float fX = event.getX();
        float fY = event.getY();
        if (clipData != null)
        {
            int count = clipData.getItemCount();

            if(count > 0)
            {
                String tmpPath;

                ClipData.Item item = clipData.getItemAt(0);
                if (item.getUri() != null)
                {
                    String type = clipData.getDescription().getMimeType(0);
                    tmpPath = SPenSDKUtils.getRealPathFromURI(this, item.getUri());
                    
                    // For a uri list, only image files (type 1) are checked; for png or jpeg data
                    // the path must be a valid image.
                    if (type.contains("text/uri-list"))
                    {
                        int fileType = SPenSDKUtils.getFileTypeFromPath(tmpPath);
                        /* file type 1: image */
                        if(fileType == 1)
                        {
                            if (!SPenSDKUtils.isValidImagePath(tmpPath))
                            {
                                return;
                            }
                        }
                    }
                    else if(type.contains("image/png") || type.contains("image/jpeg"))
                    {
                            tmpPath = SPenSDKUtils.getRealPathFromURI(this, item.getUri());

                            if (!SPenSDKUtils.isValidImagePath(tmpPath))
                            {
                                return;
                            }
                    }
                    
                    // The image is cached under the key "New", the same key the stamp picker
                    // result uses in onActivityResult.
                    mDocView.drawAnnotation.stamp = FactoryRubberStamp.getRubberStamp("Custom");
                    Bitmap bitmap = SPenSDKUtils.decodeImageFile(tmpPath, SPenSDKUtils.getBitmapSize(tmpPath), false);
                    Document.getInstance().addBitmapToCache(bitmap, "New");
                    /* draw new stamp */
                    mDocView.setDrawType(BaseAnnotation.Type.Stamp);
                    actionModePopUp = null;
                    supportInvalidateOptionsMenu();
                    startActionModeCallback(onActionModeGraphicsCallBack);
                    hideAllToolbar();
                    PageView view = mDocView.getDisplayedView();
                    PointF pointSelected = new PointF(fX - view.getLeft(), fY - view.getTop());
                    view.addNewRubberStamp(pointSelected);
                }
                else if (item.getText() != null)
                {
                    String text = new StringBuffer(item.getText()).toString();
                    if (!TextUtils.isEmpty(text))
                    {
                        SystemUtils.showToast(this, BaseAnnotation.Type.FreeText);
                        /* draw new free text */
                        mDocView.setDrawType(BaseAnnotation.Type.FreeText);
                        actionModePopUp = null;
                        supportInvalidateOptionsMenu();
                        startActionModeCallback(onActionModeGraphicsCallBack);
                        hideAllToolbar();
                        PageView view = mDocView.getDisplayedView();
                        PointF pointSelected = new PointF(fX - view.getLeft(), fY - view.getTop());
                        // The text box is 200 by 100 from the drop point; a drop at (50, 80) gives
                        // the rectangle (50, 80)-(250, 180).
                        RectF bound = new RectF(pointSelected.x, pointSelected.y, pointSelected.x + 200.0f, pointSelected.y + 100.0f);
                        view.addNewFreeText(bound, mDocView.drawAnnotation.getmWidthLine(), mDocView.drawAnnotation.getOpacity(), mDocView.drawAnnotation.getIntervalsDash(),
                                mDocView.drawAnnotation.getColorAnnot(), mDocView.drawAnnotation.getColorBackground(), mDocView.drawAnnotation.isCloudyEnabled(),
                                mDocView.drawAnnotation.getIntensity(), mDocView.drawAnnotation.getAlignAnnot(), mDocView.drawAnnotation.getFontSizeAnnot(),
                                mDocView.drawAnnotation.getFontTypeAnnot(), mDocView.drawAnnotation.type);
                        view.addFreeTextEditor(text);
                    }
                }
            }
        }
    }

    // Inflates the bar and wires up the reflow search view. Expanding sets isSearching and
    // rebuilds the menu on the next loop pass; collapsing ends the reflow find and rebuilds after
    // 100 ms.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.viewpage_menu_actionbar, menu);
        searchMenuItem = menu.findItem(R.id.menu_reflow_search);
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setQueryHint(getString(R.string.menu_search_hint));
        mSearchView.setOnQueryTextListener(new OnQuerySearchView());
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                if (!isSearching)
                {
                    isSearching = true;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run()
                        {
                            supportInvalidateOptionsMenu();
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                isSearching = false;
                if (m_vPDF != null)
                {
                    m_vPDF.findEnd();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        supportInvalidateOptionsMenu();
                    }
                }, 100);

                return true;
            }
        });
        return true;
    }

	// The visibility of the reflow text view picks the menu set. In reflow mode, the search arrows
	// replace the document items while the search field is open. In page mode, the history arrows
	// show filled icons when the matching stack holds pages.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isModeTextReflow = findViewById(R.id.reflow_text_view)
				.getVisibility() == View.VISIBLE;
		menu.findItem(R.id.menu_reflow_search).setVisible(isModeTextReflow);

		menu.findItem(R.id.menu_search).setVisible(!isModeTextReflow);
		menu.findItem(R.id.menu_previous).setVisible(!isModeTextReflow);
		menu.findItem(R.id.menu_next).setVisible(!isModeTextReflow);
		menu.findItem(R.id.menu_read_aloud).setVisible(!isModeTextReflow);
		menu.findItem(R.id.menu_read_aloud_language)
				.setVisible(!isModeTextReflow);
		menu.findItem(
				isModeTextReflow ? R.id.menu_view_mode_reflowed
						: R.id.menu_view_mode_original).setChecked(true);

		// The local isSearching reads the live expanded state of the search item.
		if (isModeTextReflow) {
			boolean isSearching = searchMenuItem.isActionViewExpanded();
			menu.findItem(R.id.menu_search_next).setVisible(isSearching);
			menu.findItem(R.id.menu_search_previous).setVisible(isSearching);
			menu.findItem(R.id.menu_view_mode).setVisible(!isSearching);
			menu.findItem(R.id.menu_bookmark).setVisible(!isSearching);
			menu.findItem(R.id.menu_goto_page).setVisible(!isSearching);
			menu.findItem(R.id.menu_delete).setVisible(!isSearching);
			menu.findItem(R.id.menu_share).setVisible(!isSearching);
			menu.findItem(R.id.menu_dropbox).setVisible(!isSearching);
		} else {
			// icons show whether page history is available
			if (!stPrePage.isEmpty()) {
				menu.findItem(R.id.menu_previous).setIcon(
						isDarkTheme() ? R.drawable.navigation_previous_item_dark
								: R.drawable.navigation_previous_item_light);
			} else {
				menu.findItem(R.id.menu_previous).setIcon(
						isDarkTheme() ? R.drawable.navigation_previous_dark
								: R.drawable.navigation_previous);
			}

			if (!stNextPage.isEmpty()) {
				menu.findItem(R.id.menu_next).setIcon(
						isDarkTheme() ? R.drawable.navigation_next_item_dark
								: R.drawable.navigation_next_item_light);
			} else {
				menu.findItem(R.id.menu_next).setIcon(
						isDarkTheme() ? R.drawable.navigation_next_dark
								: R.drawable.navigation_next);
			}
		}

		// The history arrows stay on the bar in landscape, and in portrait they move to the
		// overflow when there is no room.
		if (SystemUtils.lanscapeScreen(getResources())) {
			menu.findItem(R.id.menu_previous).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.menu_next).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.findItem(R.id.menu_previous).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.findItem(R.id.menu_next).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Returns true for every item, including unknown ones.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (showcase != null && showcase.hasViews()) {
				showcase.hide();
			}
			// Home hides the first-run hint and toggles the left panel by its current width.
			toolbarLeftOnClick(toolbarLeft.getWidth());
			break;
		case R.id.menu_view_mode_original:
			item.setChecked(true);
			actionViewModeOriginal();
			break;
		case R.id.menu_view_mode_reflowed:
			item.setChecked(true);
			actionViewModeReflowed();
			break;
		case R.id.menu_bookmark:
			onClickAddNewBookmark(null);
			break;
		case R.id.menu_search_previous:
			if (m_vPDF != null) {
				m_vPDF.findPrevious(searchKeyword);
			}
			break;
		case R.id.menu_search_next:
			if (m_vPDF != null) {
				m_vPDF.findNext(searchKeyword);
			}
			break;
		case R.id.menu_search:
			actionSearchView();
			break;
		// Back through the history: pops the last page and pushes the current one for forward.
		// Example: from page 0 the user visits 2, then 7; back from 7 goes to 2 and puts 7 on the
		// forward stack.
		case R.id.menu_previous:
			if (!stPrePage.isEmpty()) {
				int indexItemReflow = stPrePage.pop();
				stNextPage.push(mDocView.getDisplayedViewIndex());

				mDocView.setDisplayedViewIndex(indexItemReflow);
				supportInvalidateOptionsMenu();
			}
			break;
		// Forward: pushes the current page back onto the previous stack before jumping.
		case R.id.menu_next:
			if (!stNextPage.isEmpty()) {
				stPrePage.push(mDocView.getDisplayedViewIndex());
				mDocView.setDisplayedViewIndex(stNextPage.pop());
				supportInvalidateOptionsMenu();
			}
			break;
		// Saves on the UI thread, then shows the toast.
		case R.id.menu_save:
			Document.getInstance().save(true);
			Toast.makeText(this, "Save successfully.", Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.menu_save_as:
			saveAs();
			break;
		case R.id.menu_flatten_as:
			flattenAs();
			break;
		case R.id.menu_goto_page:
			goToPageDialog();
			break;
		case R.id.menu_read_aloud:
			ttsWithSelection = false;
			ttsStart = true;
			selectTtsBasedOnAPI();
			break;
		case R.id.menu_read_aloud_language:
			ttsStart = false;
			selectTtsBasedOnAPI();
			break;
		case R.id.menu_delete:
			showDialogDeleteDocument();
			break;
		case R.id.menu_share:
			exportEmail();
			break;
		case R.id.menu_dropbox:
			showDialogTransferExportBookmark();
			break;
		case R.id.menu_file_info:
			showFileInfo();
			break;
		default:
			break;
		}
		return (true);
	}

	// Hiding also hides the left toolbar and the loading view; showing does not bring those back.
	private void setDocViewVisible(int visibility) {
		if (mDocView != null) {
			mDocView.setVisibility(visibility);
		}
		findViewById(R.id.tab_view).setVisibility(visibility);
		findViewById(R.id.page_number).setVisibility(visibility);
		findViewById(R.id.toolbarRight).setVisibility(visibility);

		if (visibility == View.GONE) {
			findViewById(R.id.toolbarLeft).setVisibility(visibility);
			findViewById(R.id.loadingView).setVisibility(visibility);
		}
	}

	// Leaves reflow: saves the reflow zoom for filePath, carries its page over to mDocView, and
	// closes the reflow reader and thumb strip. The menu and action-mode refresh runs even when
	// page mode is already showing.
	private void actionViewModeOriginal() {
		boolean isReading = findViewById(R.id.reflow_text_view).getVisibility() == View.VISIBLE;
		if (isReading) {
			setDocViewVisible(View.VISIBLE);
			findViewById(R.id.reflow_text_view).setVisibility(View.GONE);
			if (m_vThumb != null) {
				m_vThumb.thumbClose();
			}
			if (m_vPDF != null) {
				AppPreferences.INSTANCE.savePageScale(m_vPDF.get_viewer()
						.viewGetRatio(), filePath);
				if (m_vPDF.getCurrentPage() != mDocView
						.getDisplayedViewIndex()) {
					mDocView.setDisplayedViewIndex(m_vPDF.getCurrentPage());
				}
				m_vPDF.set_thumb(null);
				m_vPDF.close();
				m_vPDF = null;
			}
			hideKeyboard();

		}
		supportInvalidateOptionsMenu();
		actionBar.setDisplayHomeAsUpEnabled(true);
		invalidateActionMode();
	}

	// Enters reflow: hides the page view, opens the reflow reader on the current page with the
	// saved zoom, attaches the thumb strip, and repeats the page jump after 100 ms.
	private void actionViewModeReflowed() {

		boolean isReading = findViewById(R.id.reflow_text_view).getVisibility() == View.VISIBLE;
		if (!isReading) {
			setDocViewVisible(View.GONE);
			findViewById(R.id.reflow_text_view).setVisibility(View.VISIBLE);
			hideKeyboard();

			if (m_vThumb != null) {
				m_vThumb.thumbClose();
			}
			if (m_vPDF != null) {
				m_vPDF.set_thumb(null);
				m_vPDF.close();
				m_vPDF = null;
			}

			m_vPDF = (PDFReader) findViewById(R.id.PDFView);
			m_vThumb = (ThumbView) findViewById(R.id.PDFThumb);
			float scale = AppPreferences.INSTANCE.getPageScale(filePath);
			int indexPage = mDocView.getDisplayedViewIndex();
			// The reader opens on the page that mDocView shows, with the zoom saved for this file.
			m_vPDF.open(Document.getInstance().getRadaeeDoc(), indexPage,
					scale, this);
			m_vThumb.thumbOpen(m_vPDF.get_viewer(), m_vPDF);
			m_vPDF.setViewListener(m_vPDF);
			m_vPDF.set_thumb(m_vThumb);
			m_vPDF.postDelayed(new Runnable() {

				@Override
				public void run() {
					m_vPDF.gotoPage(mDocView.getDisplayedViewIndex());
				}
			}, 100);
		}
		supportInvalidateOptionsMenu();
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	// Swaps the home icon for the drawer icon. The home view is found by the platform id, or on
	// older platforms by reading ActionBarSherlock's abs__home id through reflection; nothing
	// happens if neither exists. Of its parent's two children, the icon is the second unless the
	// first is not the home view.
	@SuppressLint("InlinedApi")
	private void showHomeAsUp() {
		int android_home_id = 0;

		if (Build.VERSION.SDK_INT >= 11) {
			android_home_id = android.R.id.home;
		}
		View view = findViewById(android_home_id);
		if (view == null) {
			android_home_id = 0;
			try {
				// ActionBarSherlock's home view id on older platforms
				Class<?> homeId = Class
						.forName("com.actionbarsherlock.R$id");
				android_home_id = homeId.getField("abs__home").getInt(null);
			} catch (Exception e) {
				// ignore
			}
			if (android_home_id == 0) {
				return;
			}
			view = findViewById(android_home_id);
		}
		ViewGroup home = (ViewGroup) view.getParent();
		if (home.getChildCount() == 2) {
			View up = home.getChildAt(0);
			View icon = home.getChildAt(1);
			if (up.getId() != android_home_id) {
				icon = up;
			}
			if (icon instanceof ImageView) {
				((ImageView) icon)
						.setImageResource(isDarkTheme() ? R.drawable.abs__ab_navigation_drawer_dark
								: R.drawable.abs__ab_navigation_drawer_light);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public void previousPageOnclick(View view) {
		if (m_vPDF != null) {
			m_vPDF.previosPage();
		}

	}

	public void nextPageOnclick(View view) {
		if (m_vPDF != null) {
			m_vPDF.nextPage();
		}

	}

	// Connects each styling popup to mDocView: style and type by action id, width, font size and
	// opacity by seekbar value, and colour or no-colour for the stroke or the fill. Font size
	// changes go through setTextAlignFreeText with the current alignment and font type.
	public void initQuickAction() {
		annotStyleLine
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						mDocView.setAnnotStyleLine(actionId);
					}
				});

		annotTypeLine
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						mDocView.setTypeLine(actionId);

					}
				});

		annotWidthLine
				.setOnActionSeekbarListencer(new QuickAction.onActionSeekbarListener() {

					@Override
					public void onProgressChanged(int width) {
						mDocView.setWidthLine(width);
					}
				});

		annotFontSize
				.setOnActionSeekbarListencer(new QuickAction.onActionSeekbarListener() {

					@Override
					public void onProgressChanged(int size) {
						mDocView.setTextAlignFreeText(
								mDocView.drawAnnotation.getAlignAnnot(), size,
								mDocView.drawAnnotation.getFontTypeAnnot());
					}
				});

		annotColor = new AnnotationColor(this, 5);
		annotColor
				.setOnActionSetColorListener(new QuickAction.onActionSetColorLineListener() {

					@Override
					public void onSetColor(int color) {
						if (colorTypeBackground) {
							mDocView.setColorBackgroudAnnotation(color);
						} else {
							mDocView.setColorAnnotation(color);
						}
						// Picking a colour clears the no-colour setting for the same slot.
						mDocView.setNoColorAnnot(false, colorTypeBackground);
					}
				});

		annotColor
				.setOnActionSetNoColorListener(new QuickAction.onActionSetNoColorListener() {

					@Override
					public void onSetNoColor(boolean noColor,
							boolean colorTypeBackground) {
						mDocView.setNoColorAnnot(noColor, colorTypeBackground);
					}
				});

		annotOpacityLine
				.setOnActionSeekbarListencer(new QuickAction.onActionSeekbarListener() {
					@Override
					public void onProgressChanged(int progress) {
						mDocView.setOpacity(progress);
					}
				});
	}

	// The dark theme uses black at 204/255 (80%) opacity and the light theme opaque grey, for the
	// main, split and stacked bars.
	private void updateActionBar() {
		int bg = isDarkTheme() ? Color.argb(204, 0, 0, 0)
				: Color.argb(255, 205, 205, 205);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setSplitBackgroundDrawable(new ColorDrawable(bg));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(bg));
		actionBar.setBackgroundDrawable(new ColorDrawable(bg));
		showHomeAsUp();
	}

	// Returns the display name of a content uri, or null when the query gives no cursor or no row,
	// or throws.
	private String getContentName(Uri uri) {
		try {
			String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME };

			Cursor metaCursor = getContentResolver().query(uri, projection,
					null, null, null);
			if (metaCursor == null) {
				return null;
			}

			if (metaCursor.moveToFirst()) {
				// The projection has one column, so this is the display-name column.
				int nameIndex = metaCursor.getColumnIndex(metaCursor.getColumnNames()[0]);
				if (nameIndex >= 0) {
					String name = metaCursor.getString(nameIndex);
					metaCursor.close();
					return name;
				}
			}
			metaCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void setTitlePage() {
		((TextView) findViewById(R.id.page_reflow_title)).setText(fileName);
		findViewById(R.id.page_reflow_title).setBackgroundResource(
				isDarkTheme() ? R.drawable.page_info_background
						: R.drawable.page_info_background_light);
		tvPageNumber.setVisibility(View.VISIBLE);
		tvPageReflowNumber.setVisibility(View.VISIBLE);
		tvPageNumber.setBackgroundResource(isDarkTheme() ? R.drawable.page_info_background
				: R.drawable.page_info_background_light);
		tvPageReflowNumber
				.setBackgroundResource(!isDarkTheme() ? R.drawable.page_info_background_light
						: R.drawable.page_info_background);
	}

	// Binds the bookmark list. A long press opens the rename/remove action mode, and a tap jumps
	// to the page and pushes the current page onto the history. Then the thumbnails are built or
	// refreshed.
	private void setViewAdapter() {
		listBookMarkView = (ListView) findViewById(R.id.list_bookmark);
		bookmarkAdapter = new BookMarkArrayAdapter(this, listBookmark);
		listBookMarkView.setAdapter(bookmarkAdapter);
		bookmarkAdapter
				.setActionItemBookMark(new BookMarkArrayAdapter.onActionItemBookMark() {

					@Override
					public void onLongItemBookMark(int pageNo, String title,
							RelativeLayout relativelayout) {
						actionModePopUp = null;
						startActionModeCallback(new MyActionModeBookMark(
								pageNo, title, relativelayout));
					}

					@Override
					public void onClickItemBookMark(int pageNo) {
						if (mDocView.getDisplayedViewIndex() != pageNo) {
							stPrePage.push(mDocView.getDisplayedViewIndex());
							mDocView.setDisplayedViewIndex(pageNo);
							supportInvalidateOptionsMenu();
						}
					}
				});
		reloadThumbnail();
	}

	// Resolves the intent uri to a local file, trying in order: the uri path as a file, the _data
	// column of a content uri, then a copy of the content into the temp Download folder under its
	// display name. Sets filePath and fileName and adds the file to the recents; returns false
	// when there is no uri or every step fails.
	private boolean verifyUri() {
		boolean check = false;
		Uri uri = getIntent().getData();
		if (uri == null) {
			return false;
		}

		filePath = uri.getPath();

		File pdfFile = new File(filePath);
		if (pdfFile.exists()) {
			fileName = pdfFile.getName();
			new FileManager().addRecent(pdfFile);
			return true;
		}

		if ("content".equals(uri.getScheme())) {
			try {
				String[] filePathColumn = { "_data" };
				Cursor cursor = getContentResolver().query(uri, filePathColumn,
						null, null, null);
				if (cursor.moveToFirst()) {
					int columnIndex = 0;
					filePath = cursor.getString(columnIndex);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!TextUtils.isEmpty(filePath)) {
				pdfFile = new File(filePath);
				if (pdfFile.exists()) {
					fileName = pdfFile.getName();
					new FileManager().addRecent(pdfFile);
					return true;
				}
			}
		}

		// copy the content into a local temporary file
		fileName = getContentName(uri);
		if (!TextUtils.isEmpty(fileName)) {
			InputStream is = null;
			OutputStream fos = null;
			try {
				is = getContentResolver().openInputStream(uri);

				File folder = new File(Global.TEMPS_DIR + "/Download");
				if (!folder.exists()) {
					folder.mkdirs();
				}

				// new File(name).getName() drops directory parts from the display name, so
				// "a/b.pdf" is saved as "b.pdf".
				File pdfFile1 = new File(folder.getPath() + "/" + new File(fileName).getName());

				fos = new FileOutputStream(pdfFile1);
				// Copies in 1 KB chunks until read returns -1.
				byte[] buffer = new byte[1024];
				int len = is.read(buffer);
				while (len != -1) {
					fos.write(buffer, 0, len);
					len = is.read(buffer);
				}
				is.close();
				fos.flush();
				fos.close();

				filePath = pdfFile1.getPath();
				new FileManager().addRecent(pdfFile1);
				check = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fos != null) fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return check;
	}

	// Starts downloading an http or https uri into the temp download folder and returns true;
	// other uris return false and opening goes on normally.
	private boolean checkDownloadFile() {
		boolean isDownLoading = false;
		Uri uri = getIntent().getData();
		if (uri != null) {
			String url = uri.toString();
			if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("http")) {
				File folder = new File(Global.TEMPS_DIR_DOWNLOAD);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				String fileName = System.currentTimeMillis() + ".pdf";
				// Path segments [docs, x.pdf] name the file x.pdf; a uri without segments keeps
				// the current time in ms plus ".pdf".
				if (!uri.getPathSegments().isEmpty()) {
					fileName = new File(uri.getPathSegments().get(
							uri.getPathSegments().size() - 1)).getName();
				}

				File temp = new File(folder, fileName);
				// A name already taken gets the current time put in front, so a second x.pdf is
				// stored as the millisecond count followed by x.pdf.
				if (temp.exists()) {
					temp = new File(folder, System.currentTimeMillis()
							+ fileName);
				}

				new DownloadFileTask(getApplicationContext()).startDownloadData(
						this, url, temp);

				isDownLoading = true;
			}
		}
		return isDownLoading;
	}

	// Runs on a worker thread. If no document is open, it initializes Document and reads the saved
	// page. For a valid or locked file it records the open tab and posts createUI or the password
	// prompt, plus the title and the progress hide. Any other file shows an error and finishes.
	private void openDocument() {
		if (Document.getInstance() == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TextView) findViewById(R.id.page_reflow_title))
							.setText(fileName);
				}
			});
			pageIndex = AppPreferences.INSTANCE.getPageNumber(filePath);
			Document.init(filePath);
		}

		if (Document.getInstance() != null
				&& (Document.getInstance().isValidFile() || Document
						.getInstance().isLockFile())) {

			boolean isExist = false;
			// A tab is added only if no entry has the same name and path.
			for (CParserFiles.FileDoc file : CParserFiles.getPathOpened()) {
				if (file.fileName.equals(fileName)
						&& file.filePath.equals(filePath)) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				CParserFiles.pushPathOpened(filePath, fileName);
			}

			if (Document.getInstance().isValidFile()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						createUI();
					}
				});
			} else if (Document.getInstance().isLockFile()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestPassword(false);
					}
				});
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setTitlePage();
					hideProgressDialog();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Invalid file!",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	}


	// Asks for the password. A wrong one reopens the dialog with the invalid-password title, and
	// cancel closes the screen; the dialog cannot be dismissed any other way.
	public void requestPassword(final boolean again) {
		mPasswordView = new EditText(this);
		mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mPasswordView.setTransformationMethod(new PasswordTransformationMethod());

		AlertDialog alert = mAlertBuilder.create();
		alert.setTitle(getString(again ? R.string.input_passwrod_invalid
				: R.string.input_password));
		alert.setView(mPasswordView);
		alert.setCancelable(false);
		alert.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hideKeyboard();
						if (Document.getInstance().tryToUnlockWithPassword(
								mPasswordView.getText().toString()))
							createUI();
						else
							requestPassword(true);
					}
				});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alert.show();
	}

	// The first call builds the page view from the page-turning preference: Horizontal and
	// Vertical render at bitmap scale 1, and any other value uses PDFViewReflow at 0.75 on
	// high-resolution devices. Later calls only reset the adapter and the page. Then the tabs, the
	// bookmark and thumbnail adapters and the cloud check are refreshed.
	@SuppressLint("NewApi")
	public void createUI() {
		if (Document.getInstance() != null) {
			hasBeenEditedInCamellia = Document.getInstance()
					.hasBeenEditedInCamellia();
			if (mDocView == null) {
				final String type = AppPreferences.INSTANCE.getPageTurning();
				if (type.equals("Horizontal")) {
					Global.BITMAP_SCALE = 1f;
					mDocView = new PDFViewHorizontal(this, this);
				} else if (type.equals("Vertical")) {
					Global.BITMAP_SCALE = 1f;
					mDocView = new PDFViewVertical(this, this);
				} else {
					Global.BITMAP_SCALE = SystemUtils
							.isHightResolutionDevice(ViewPageActivity.this
									.getApplicationContext()) ? 0.75f : 1f;
					mDocView = new PDFViewReflow(this, this);
				}

				mDocView.setAdapter(new PDFPageAdapter(ViewPageActivity.this
						.getApplicationContext()));
				// The start page is set before the view is attached at index 0 of the root layout,
				// beneath the views already in it.
				mDocView.setDisplayedViewIndex(pageIndex);

				((RelativeLayout) findViewById(R.id.root_view)).addView(
						mDocView, 0);
				showCase();
			} else {
				mDocView.setAdapter(new PDFPageAdapter(ViewPageActivity.this
						.getApplicationContext()));
				mDocView.setDisplayedViewIndex(pageIndex);
			}

			toggleHideNavigationBar();
			initTabViewPage();
			setViewAdapter();
			checkCloudFileStatus(filePath);
		}
	}

	// Codes 2016 and 2017 complete Google Drive and Box sign-in. Any other result first hides the
	// progress dialog and releases touchLock, which the stamp tool leaves set while its picker is
	// open. Then 213 places a signature, 31 reloads after page management and 58 starts placing
	// the picked stamp.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2016) {
			((CGoogleDriveLogin) CManager.INSTANCE
					.getLoginService(CManager.CServiceType.GOOGLEDRIVE))
					.onAuthenticated(resultCode, data);
		} else if (requestCode == 2017) {
			((CBoxLogin) CManager.INSTANCE
					.getLoginService(CManager.CServiceType.BOX))
					.onAuthenticated(resultCode, data);
		} else {
			hideProgressDialog();
			touchLock = false;
			if (requestCode == 213) {
				if (resultCode == RESULT_OK && data != null) {
					String signature = data.getStringExtra("sign_data");
					if (!TextUtils.isEmpty(signature)) {
						int color = data.getIntExtra("sign_color", Color.RED);
						float width = data.getFloatExtra("sign_width", 1);
						// Uses the point and page saved by showContextMenu.
						mDocView.createSignature(signatureTarget.x,
								signatureTarget.y, signaturePage, color, width,
								signature);
					}
				}
			} else if (requestCode == 31) {
				if (resultCode == RESULT_OK && data != null) {
					pageIndex = data.getIntExtra("pageIndex", pageIndex);
					listThumbs.clear();
					for (int i = 0; i < Document.getInstance().getPageCount(); i++) {
						listThumbs.add(i);
					}
					// saveToBackUp, when given, is the path to reopen. listThumbs must already
					// exist, and reloadThumbnail makes sure of that during createUI.
					reloadDocument(data.getStringExtra("saveToBackUp"));
					updateBookmark();
					if (mDocView != null) {
						// The page count may have changed: no layout may ask the reopened
						// document for pages of the old one.
						mDocView.setAdapter(new PDFPageAdapter(getApplicationContext()));
					}
				}
			} else if (requestCode == 58 && resultCode == RESULT_OK) {
				// Standard stamps are looked up by name; a custom stamp is decoded from its file
				// and replaces any cached "New" bitmap.
				boolean isStandard = data.getBooleanExtra("IsStandardStamp",
						true);
				if (isStandard) {
					String typeStamp = data.getStringExtra("nameStamp");
					mDocView.drawAnnotation.stamp = FactoryRubberStamp
							.getRubberStamp(typeStamp);
				} else {
					String pathStamp = data.getStringExtra("file_path_stamp");
					mDocView.drawAnnotation.stamp = FactoryRubberStamp
							.getRubberStamp("Custom");
					Bitmap bitmap = BitmapFactory.decodeFile(pathStamp);
					if (Document.getInstance().getBitmapFromCache("New") != null)
						Document.getInstance().removeBitmapToCache("New");
					Document.getInstance().addBitmapToCache(bitmap, "New");
				}
				mDocView.setDrawType(BaseAnnotation.Type.Stamp);
				actionModePopUp = null;
				supportInvalidateOptionsMenu();
				startActionModeCallback(onActionModeGraphicsCallBack);
				hideAllToolbar();
			}
		}
	}

	// Only refreshes pageIndex; nothing is written to the bundle.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mDocView != null)
			pageIndex = mDocView.getDisplayedViewIndex();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Hands the open Document to the recreated activity after a configuration change.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return Document.getInstance();
	}

	// Skipped entirely while speaking. Otherwise it unlocks touch, hides the loading view and
	// rebinds thumbnail taps.
	@Override
	protected void onResume() {
		super.onResume();
		if (tts == null || !tts.isSpeaking()) {
			touchLock = false;// unlock
			hideLoadingView(true);
			if (adapterThumb != null)
				adapterThumb
						.setActionGoPageListener(new ThumbArrayAdapter.onActionGoPageListener() {
							@Override
							public void onItemClick(final int position) {
								if (mDocView.getDisplayedViewIndex() != position) {
									thumbOnclick = true;
									stPrePage.push(mDocView
											.getDisplayedViewIndex());
									mDocView.setDisplayedViewIndex(position);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mDocView.requestLayout();
										}
									});
									supportInvalidateOptionsMenu();
								}
							}
						});

			try {
				// While a Dropbox sign-in is in progress, this resume completes it and returns
				// before the system bars are toggled.
				if (CManager.INSTANCE.getServiceType() != null
						&& CManager.INSTANCE.getServiceType().equals(
								CManager.CServiceType.DROPBOX)) {
					if (CManager.INSTANCE.isAuthenticating()) {
						CManager.INSTANCE.isAuthenticationSuccessful();
						return;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			toggleHideNavigationBar();
		}
	}

	// Remembers the page for onSaveInstanceState and later reopening.
	@Override
	protected void onPause() {
		super.onPause();
		if (mDocView != null)
			pageIndex = mDocView.getDisplayedViewIndex();
		System.gc();
	}

	// Unregisters the phone listener, unbinds the view tree, empties the temp folders and leaves
	// the activity stack.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removePhoneStateListener();
		SystemUtils.unbindReferences(findViewById(R.id.root_view));
		cleanTmp();

		ActivityStackManager.INSTANCE.removeFromStack(this);
	}

	private void cleanTmp() {
		FileManager.deleteChildFile(Global.TEMPS_DIR_EMAIL);
		FileManager.deleteChildFile(Global.TEMPS_DIR_SOUND);
		FileManager.deleteChildFile(Global.TEMPS_DIR_AP);
		FileManager.deleteChildFile(Global.TEMPS_DIR_STAMP_PDF);
	}

	// Stops speech completely, closes both views and the engine, and frees the magnified-writing
	// buffer before finishing.
	@Override
	public void finish() {
		shutDownTts(true, true);
		closeDocView(false);// close document view
		closeReflowText(false);// close reflow view
		closeEngine();// close engine
		ZoomInWriting.recycle();// clear memory buffer
		super.finish();
	}

	// Closes the views on the UI thread. A worker then releases sound, saves if isSave is set,
	// clears cached bitmaps and drops a stale thumbnail, and finishes on the UI thread. Without a
	// document it finishes at once.
	private void closeDocument() {
		if (isSave)
			showProgressDialog(getString(R.string.saving));
		CSyncManager.INSTANCE.unlockFullSync();

		SoundController.getInstance().getStatus();
		if (Document.getInstance() != null) {
			closeDocView(false);// close document view
			closeReflowText(false);// close reflow view
			new Thread(new Runnable() {
				@Override
				public void run() {
					SoundController.getInstance().release();
					if (isSave)
						Document.getInstance().save(true);
					Document.getInstance().clearBitmapCache();
					if (AppPreferences.INSTANCE.isEditAnnotPage())
						FileManager.deleteFileThumb(filePath);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}).start();
		} else {
			finish();
		}
	}

	// Back, in order of priority: leave reflow; stop reading aloud; ask whether to save edits when
	// auto-save is off; otherwise close, saving only if the document was edited.
	@Override
	public void onBackPressed() {
		if (findViewById(R.id.reflow_text_view).getVisibility() == View.VISIBLE) {
			actionViewModeOriginal();
		} else if (tts != null && tts.isSpeaking()) {
			new Thread() {
				@Override
				public void run() {
					shutDownTts(true, false);
				}
			}.start();
		} else if (Document.getInstance() != null
				&& !AppPreferences.INSTANCE.isAutoSaveAnnotation()
				&& Document.getInstance().hasEditDocument()) {
			new DialogQuestion(this, getString(R.string.app_name),
					getString(R.string.msg_auto_save_annotation),
					new DialogQuestion.DialogQuestionListener() {
						@Override
						public void btnOkClick() {
							isSave = true;
							closeDocument();
						}

						@Override
						public void btnNoClick() {
							isSave = false;
							closeDocument();
						}
					});
		} else {
			if (Document.getInstance() != null
					&& Document.getInstance().hasEditDocument())
				isSave = true;
			else {
				isSave = false;
			}
			closeDocument();
		}
	}

	// Closes the open document with an unconditional save on the calling thread, then finishes.
	public void closeFileIfNeeded() {
		if (Document.getInstance() != null) {
			if (tts != null && tts.isSpeaking()) {
				new Thread() {
					@Override
					public void run() {
						shutDownTts(true, false);
					}
				}.start();
			}

			closeDocView(false);// close document view
			closeReflowText(false);// close reflow view

			SoundController.getInstance().release();
			Document.getInstance().save(true);
			Document.getInstance().clearBitmapCache();

			if (AppPreferences.INSTANCE.isEditAnnotPage())
				FileManager.deleteFileThumb(filePath);
		}

		finish();
	}

	// With switchTab true it closes without storing the reflow page and zoom; the tab-switch
	// callers store them before.
	private void closeReflowText(boolean switchTab) {
		if (m_vThumb != null) {
			m_vThumb.thumbClose();
			m_vThumb = null;
		}
		if (m_vPDF != null) {
			if (!switchTab) {
				if (!TextUtils.isEmpty(filePath)) {
					AppPreferences.INSTANCE.savePageNumber(
							m_vPDF.getCurrentPage(), filePath);
					AppPreferences.INSTANCE.savePageScale(m_vPDF.get_viewer()
							.viewGetRatio(), filePath);
				}
			}
			m_vPDF.set_thumb(null);
			m_vPDF.close();
			m_vPDF = null;
		}

	}

	// Unless switchTab is set, stores the current page for filePath. Then it recycles and detaches
	// the page view and clears and closes the shared thumbnail cache.
	private void closeDocView(boolean switchTab) {
		if (mDocView != null) {
			if (!switchTab) {
				if (!TextUtils.isEmpty(filePath)) {
					AppPreferences.INSTANCE.savePageNumber(mDocView.mCurrent,
							filePath);
				}
			}
			mDocView.recycle(); // close document view
			((RelativeLayout) findViewById(R.id.root_view)).removeView(mDocView);
			mDocView = null;
		}

		if (imageLoader != null) {
			imageLoader.clearCache();
			imageLoader.closeCache();
			imageLoader = null;
		}
	}

	// Closes the Document instance, removes the PDF engine's temp files and destroys the markup
	// manager.
	private void closeEngine() {
		if (Document.getInstance() != null)
			Document.getInstance().closeInstance();
		com.radaee.pdf.Global.RemoveTmp();

		CAMMarkupManager.destroy();
	}

	// Before API 11 the hardware menu key opens the options menu.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		if (Build.VERSION.SDK_INT < 11) {
			if ((event.getAction() == KeyEvent.ACTION_UP)
					&& (keyCode == KeyEvent.KEYCODE_MENU)) {
				openOptionsMenu();
				return result;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	// Asks for the keyboard on the password, search and go-to-page fields alike.
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(mPasswordView, InputMethodManager.SHOW_IMPLICIT);
			imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
			imm.showSoftInput(mGotoPage, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void showKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (searchText != null)
				imm.hideSoftInputFromWindow(searchText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			if (mPasswordView != null)
				imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
			if (mGotoPage != null)
				imm.hideSoftInputFromWindow(mGotoPage.getWindowToken(), 0);
		}
	}

	public void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null && editText != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// A reflow tap toggles the action bar, the tab strip and page labels, and the thumb strip
	// together; the reflow thumb view must be open.
	public void textReflowSingleTabAction() {
		if (actionBar != null) {
			if (actionBar.isShowing()) {
				actionBar.hide();
				hideBookMark();
				m_vThumb.setVisibility(View.INVISIBLE);
			} else {
				actionBar.show();
				showBookMark();
				m_vThumb.setVisibility(View.VISIBLE);
			}
		}
	}

	public float getWidthLeftPanel() {
		return toolbarLeft.getWidth();
	}

	// The panel width plus 100 px when the left panel is visible, else 20; a 300 px panel gives
	// 400.
	public float getRealWidthLeftPanel() {
		return toolbarLeft.getVisibility() == View.VISIBLE ? (toolbarLeft
				.getWidth() + 100) : 20;
	}

	public boolean isShowToolbarLeft() {
		return toolbarLeft.getVisibility() == View.VISIBLE;
	}

	public void hideBookMark() {
		try {
			findViewById(R.id.tab_view).setVisibility(View.GONE);
			findViewById(R.id.page_number).setVisibility(View.GONE);
			findViewById(R.id.page_reflow_title).setVisibility(View.GONE);
			findViewById(R.id.page_reflow_number).setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showBookMark() {
		try {
			findViewById(R.id.tab_view).setVisibility(View.VISIBLE);
			findViewById(R.id.page_number).setVisibility(View.VISIBLE);
			findViewById(R.id.page_reflow_title).setVisibility(View.VISIBLE);
			findViewById(R.id.page_reflow_number).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Slides the right toolbar out by its width over 150 ms and hides it at the end.
	public void hideToolbarRight(View view) {
		if (toolbarRight.getVisibility() == View.VISIBLE) {
			final android.view.animation.Animation anim = new TranslateAnimation(
					0, toolbarRight.getWidth(), 0, 0);
			anim.setDuration(150);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					toolbarRight.setVisibility(View.GONE);
				}
			});
			toolbarRight.startAnimation(anim);
		}
	}

	// Updates the pin buttons. A pinned toolbar already on screen is left alone; otherwise the
	// toolbar slides in over 150 ms and becomes visible when the animation starts.
	public void showToolbarRight(View v) {
		if (AppPreferences.INSTANCE.isPinToolbar()) {
			((CustomImageButton)findViewById(R.id.pin_right)).setVisibility(View.GONE);
			((CustomImageButton)findViewById(R.id.close_right)).setVisibility(View.VISIBLE);
			if (toolbarRight.getVisibility() == View.VISIBLE) {
				return;
			}
		} else {
			((CustomImageButton)findViewById(R.id.pin_right)).setVisibility(View.VISIBLE);
			((CustomImageButton)findViewById(R.id.close_right)).setVisibility(View.GONE);
		}

		Animation anim = new TranslateAnimation(toolbarRight.getWidth(), 0, 0, 0);
		anim.setDuration(150);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				toolbarRight.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		toolbarRight.startAnimation(anim);
	}

	// The panel is set GONE both at the start and at the end of the 300 ms slide; the keyboard is
	// hidden even when the panel was already closed.
	public void hideToolbarLeft(float sizeCustom) {
		if (toolbarLeft.getVisibility() == View.VISIBLE) {

			Animation anim = new TranslateAnimation(0, -sizeCustom, 0, 0);
			anim.setDuration(300);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					toolbarLeft.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					toolbarLeft.setVisibility(View.GONE);
				}
			});
			toolbarLeft.startAnimation(anim);
		}
		hideKeyboard();
	}

	// Pads the panel below the action bar and the tab strip when the tabs are shown.
	public void showToolbarLeft(float sizeCustom) {
		if (findViewById(R.id.tab_view).getVisibility() == View.VISIBLE) {
			LinearLayout tabView = (LinearLayout) findViewById(R.id.tab_view);
			int height = tabView.getHeight();
			toolbarLeft.setPadding(0, actionBar.getHeight() + height, 0, 0);
		} else {
			toolbarLeft.setPadding(0, 0, 0, 0);
		}
		// A zero or negative distance, as getWidth gives before layout, becomes 200 px.
		if (sizeCustom <= 0) {
			sizeCustom = 200;
		}
		Animation anim = new TranslateAnimation(-sizeCustom, 0, 0, 0);
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				toolbarLeft.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		toolbarLeft.startAnimation(anim);
	}

	// Toggles the left panel after padding it below the action bar when the bar shows.
	public void toolbarLeftOnClick(float sizeCustom) {
		if (actionBar.isShowing()) {
			LinearLayout tabView = (LinearLayout) findViewById(R.id.tab_view);
			int height = tabView.getHeight();
			toolbarLeft.setPadding(0, actionBar.getHeight() + height, 0, 0);

		} else {
			toolbarLeft.setPadding(0, 0, 0, 0);
		}
		if (toolbarLeft.getVisibility() == View.VISIBLE) {
			hideToolbarLeft(sizeCustom);
		} else {
			showToolbarLeft(sizeCustom);
		}
	}

	private void singleTapHide() {
		hideBookMark();
		actionBar.hide();
		hideToolbarLeft(toolbarLeft.getWidth());
		hideKeyboard();
	}

	public void singleTapShow() {
		showBookMark();
		actionBar.show();
		if (toolbarLeft.getVisibility() == View.VISIBLE) {
			LinearLayout tabView = (LinearLayout) findViewById(R.id.tab_view);
			int height = tabView.getHeight();
			toolbarLeft.setPadding(0, actionBar.getHeight() + height, 0, 0);
		}
		showToolbarRight(null);
	}

	// The tab strip's visibility stands for the state of all bars. If it is visible, everything is
	// hidden, the right toolbar too unless it is pinned; if not, everything is shown.
	public void singleTapToolbar() {
		if (findViewById(R.id.tab_view).getVisibility() == View.VISIBLE) {
			singleTapHide();
			if (!AppPreferences.INSTANCE.isPinToolbar()) {
				hideToolbarRight(null);
			}
			return;
		}
		singleTapShow();
	}

	// Restores the bars after an action mode ends; the left panel returns only if hideAllToolbar
	// found it open.
	public void showToolbarAnnotation() {
		showToolbarRight(null);
		actionBar.show();
		showBookMark();
		if (leftPanelShown) {
			toolbarLeft.setVisibility(View.VISIBLE);
		}
	}

	// Records whether the left panel was open before hiding it, for showToolbarAnnotation and
	// shutDownTts.
	public void hideAllToolbar() {
		leftPanelShown = toolbarLeft.getVisibility() == View.VISIBLE;
		hideToolbarLeft(toolbarLeft.getWidth());
		if (toolbarRight.getVisibility() == View.VISIBLE) {
			hideToolbarRight(null);
		}
		hideBookMark();
	}

	// Flips the pin preference and hides every bar except the right toolbar; touchLock guards only
	// this call.
	public void pinToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			boolean isPin = AppPreferences.INSTANCE.isPinToolbar();
			((CustomImageButton)findViewById(R.id.pin_right)).setVisibility(View.GONE);
			((CustomImageButton)findViewById(R.id.close_right)).setVisibility(View.VISIBLE);
			hideBookMark();
			actionBar.hide();
			hideToolbarLeft(toolbarLeft.getWidth());
			hideKeyboard();
			AppPreferences.INSTANCE.savePinToolbar(!isPin);
			touchLock = false;
		}
	}

	// Flips the pin preference and hides every bar, the right toolbar included.
	public void closeToolbarOnClick (View v){
		if (!touchLock) {
			touchLock = true;
			boolean isPin = AppPreferences.INSTANCE.isPinToolbar();
			((CustomImageButton) findViewById(R.id.pin_right)).setVisibility(View.VISIBLE);
			((CustomImageButton) findViewById(R.id.close_right)).setVisibility(View.GONE);
			hideToolbarRight(null);
			hideBookMark();
			actionBar.hide();
			hideToolbarLeft(toolbarLeft.getWidth());
			hideKeyboard();
			AppPreferences.INSTANCE.savePinToolbar(!isPin);
			touchLock = false;
		}
	}

	// touchLock blocks further tool buttons until the backup question is settled and the markup
	// mode is open. The draw type is set before the mode starts because its create callback reads
	// it for the title.
	public void highlightToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Highlight);
					mDocView.setDrawType(BaseAnnotation.Type.Highlight);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeTextCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Same flow as the highlight button, with the Underline type.
	public void underlineToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Underline);
					mDocView.setDrawType(BaseAnnotation.Type.Underline);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeTextCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Same flow as the highlight button, with the StrikeOut type.
	public void strikethroughToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.StrikeOut);
					mDocView.setDrawType(BaseAnnotation.Type.StrikeOut);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeTextCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Same flow as the highlight button, with the Squiggly type.
	public void squigglyToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Squiggly);
					mDocView.setDrawType(BaseAnnotation.Type.Squiggly);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeTextCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Line drawing uses the graphics mode, whose prepare callback hides fill, undo and redo for
	// lines.
	public void lineToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Line);
					mDocView.setDrawType(BaseAnnotation.Type.Line);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Square uses the graphics mode with border width, fill and the cloudy option.
	public void squareToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Square);
					mDocView.setDrawType(BaseAnnotation.Type.Square);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Circle follows the same path as Square.
	public void ovalToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Circle);
					mDocView.setDrawType(BaseAnnotation.Type.Circle);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Ink opens magnified writing on the displayed page, collapsed on first use;
	// startZoomInWriting releases touchLock.
	public void inkToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					startZoomInWriting(mDocView.getDisplayedViewIndex(), 0, 0, false);
				}
			});
		}
	}

	// FreeText uses the graphics mode, which adds alignment, font size and font type items.
	public void textToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.FreeText);
					mDocView.setDrawType(BaseAnnotation.Type.FreeText);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Text notes use the graphics mode without styling items; editing the text is offered once a
	// note exists.
	public void noteToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Text);
					mDocView.setDrawType(BaseAnnotation.Type.Text);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Eraser mode takes the place of a draw type; the graphics mode checks isErasing and hides all
	// styling items.
	public void eraserToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					mDocView.activeErasingMode();
					Toast.makeText(ViewPageActivity.this, "Touch to erase InkAnnotation", Toast.LENGTH_LONG).show();
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Sound annotations use the graphics mode without colour or styling items.
	public void soundToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Sound);
					mDocView.setDrawType(BaseAnnotation.Type.Sound);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});

		}
	}

	// State machine of the play button. Playing stops, and the bar hides unless an annotation is
	// being drawn. Recording stops and hides. Stopped starts playback: a spinner shows while the
	// sound is extracted, then the elapsed time while it plays, and when done the bar returns to
	// stopped or hidden.
	public void playSoundOnclick(View v){
		switch (SoundController.getInstance().getStatus()) {
		case PLAYING:
			//Turn playing to stop mode
			setupSoundView(SoundController.SoundStatus.STOP);
			if (!mDocView.drawAnnotation.isDrawing) {
				setupSoundView(SoundController.SoundStatus.NONE);
			}
			break;

		case RECORDING:
			//Turn recording to none mode
			SoundController.getInstance().setAction(SoundController.SoundAction.STOP_RECORD, ViewPageActivity.this, null, null);
			setupSoundView(SoundController.SoundStatus.NONE);
			break;

		case STOP:
			//Turn stop mode to playing
			setupSoundView(SoundController.SoundStatus.PLAYING);
			SoundController.getInstance().playSound(ViewPageActivity.this, new SoundPlayerListenner() {

				@Override
				public void onStartExtractSound() {
					soundProgress.setVisibility(View.VISIBLE);
					imgSoundPlay.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onFinishExtractSound() {
					soundProgress.setVisibility(View.GONE);
					imgSoundPlay.setVisibility(View.VISIBLE);
				}

				@Override
				public void onRecording(String duration, boolean requireUpdate) {

				}

				@Override
				public void onPlaying(String duration) {
					tvSoundDuration.setText(duration);
				}

				@Override
				public void onCompleted(String duration) {
					tvSoundDuration.setText(duration);
					//Turn playing to stop mode
					setupSoundView(SoundController.SoundStatus.STOP);
					if (!mDocView.drawAnnotation.isDrawing) {
						setupSoundView(SoundController.SoundStatus.NONE);
					}
				}
			});
			break;
		default:
			break;
		}
	}

	// Shows the sound bar stopped, ready to play.
	public void playSound() {
		setupSoundView(SoundController.SoundStatus.STOP);
	}

	// Records into soundAnno; the listener shows the duration only when requireUpdate is set.
	public void startSoundRecord(SoundAnnotation soundAnno) {
		SoundController.getInstance().setAction(SoundController.SoundAction.RECORD_SOUND, ViewPageActivity.this, soundAnno, new SoundPlayerListenner() {

			@Override
			public void onStartExtractSound() {
			}

			@Override
			public void onFinishExtractSound() {
			}

			@Override
			public void onRecording(String duration, boolean requireUpdate) {
				tvSoundDuration.setVisibility(requireUpdate ? View.VISIBLE : View.INVISIBLE);
				tvSoundDuration.setText(duration);
			}

			@Override
			public void onPlaying(String duration) {
			}

			@Override
			public void onCompleted(String duration) {
			}
		});
		setupSoundView(SoundController.SoundStatus.RECORDING);
	}

	// Stores the state in SoundController first, so getStatus matches the bar, then updates the
	// bar.
	public void setupSoundView(SoundController.SoundStatus soundStatus){
		SoundController.getInstance().setStatus(soundStatus);
		switch (soundStatus) {
		case NONE:
			findViewById(R.id.soundController).setVisibility(View.GONE);
			break;
		case PLAYING:
			findViewById(R.id.soundController).setVisibility(View.VISIBLE);
			tvSoundDuration.setVisibility(View.VISIBLE);
			tvSoundDuration.setText("--:--");
			imgSoundPlay.setImageResource(R.drawable.annot_sound_stop);
			break;
		case STOP:
			findViewById(R.id.soundController).setVisibility(View.VISIBLE);
			tvSoundDuration.setVisibility(View.VISIBLE);
			tvSoundDuration.setText("--:--");
			imgSoundPlay.setImageResource(R.drawable.annot_sound_play);
			break;
		case RECORDING:
			findViewById(R.id.soundController).setVisibility(View.VISIBLE);
			imgSoundPlay.setImageResource(R.drawable.annot_sound_record);
			break;
		default:
			break;
		}
	}

	// Stops whatever sound is active and always ends with the bar hidden.
	public void checkSoundController() {
		switch (SoundController.getInstance().getStatus()) {
		case PLAYING:
			//Turn playing to stop mode
			setupSoundView(SoundController.SoundStatus.STOP);
			break;

		case RECORDING:
			//Turn recording to none mode
			SoundController.getInstance().setAction(SoundController.SoundAction.STOP_RECORD, ViewPageActivity.this, null, null);
			setupSoundView(SoundController.SoundStatus.NONE);
			break;
		default:
			break;
		}
		setupSoundView(SoundController.SoundStatus.NONE);
	}

	// Polygon uses the graphics mode without the line style item.
	public void polygonToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Polygon);
					mDocView.setDrawType(BaseAnnotation.Type.Polygon);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}
	
	// PolyLine uses the graphics mode without the fill item.
	public void polylineToolbarOnClick(View v) {
		if(!touchLock){
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this,BaseAnnotation.Type.PolyLine);
					mDocView.setDrawType(BaseAnnotation.Type.PolyLine);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}
	
	// Opens the stamp picker under request 58; touchLock stays set until onActivityResult releases
	// it.
	public void stampToolbarOnClick(View v) {
		if(!touchLock){
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Stamp);
					Intent drawerStamp = new Intent(ViewPageActivity.this,DrawerStamp.class);
	    	    	startActivityForResult(drawerStamp, 58);
				}
			});
		}
	}

	// Link uses the graphics mode; the link target comes afterwards through onCreateLink.
	public void linkToolbarOnClick(View v) {
		if(!touchLock){
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this,BaseAnnotation.Type.Link);
					mDocView.setDrawType(BaseAnnotation.Type.Link);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	// Opens signature management without waiting for a result; signatures are placed through the
	// long-press menu.
	public void signatureToolbarOnClick(View v) {
		if(!touchLock){
			touchLock = true;
			Intent sign = new Intent(ViewPageActivity.this, SignatureActivity.class);
			startActivity(sign);
			touchLock = false;
		}
	}

	public void undoToolbarOnClick(View v) {
		mDocView.undoAnnotation();
	}

	public void redoToolbarOnClick(View v) {
		mDocView.redoAnnotation();
	}

	public void annotEditNoteOnClick(View v) {

		if (mDocView.getDrawType().equals(BaseAnnotation.Type.Text)) {
			mDocView.editTextNoteAnnotationContent();
		}
	}

	// Ends magnified writing if it is shown, refreshes the view and saves the pending annotation.
	public void actionDoneAnnotOnClick(View v) {
		if(isShowZoomInWriting()) {
			stopZoomInWriting();
		}
		mDocView.refreshViewOntoScreen();
		mDocView.saveNewAnnotation();
	}
	
	/**
	 * Refreshes the cached thumbnail of the displayed page.
	 */
	public void refreshListThumbs() {
		// Drops only the displayed page's cached thumbnail so that it is rendered again, then
		// reselects that page after 100 ms.
		if (listThumbs != null && !listThumbs.isEmpty()) {
			if (imageLoader != null) {
				ThumbFile thumFile = new ThumbFile(new File(filePath), mDocView.getDisplayedViewIndex());
				imageLoader.removeImageFromCache(thumFile.getKey());
			}

			if (adapterThumb != null) {
				adapterThumb.setImgLoader(imageLoader);
				adapterThumb.updateView(mDocView.getDisplayedViewIndex());
				adapterThumb.notifyDataSetChanged();
				
				listThumbnail.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try {
							listThumbnail.setSelection(mDocView.getDisplayedViewIndex());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 100);
			}
		}
	}

	// Discards the edit in progress: recycles the markup manager, hides the draw overlay, leaves
	// magnified writing, drops the new annotation, resets the draw state and the action-mode flag,
	// then restores the bars.
	public void cancelActionOnclick(View v) {

		CAMMarkupManager.get().recycle();
		mDocView.getDisplayedView().pagePDF.hideDrawView();

		if(isShowZoomInWriting()) {
			stopZoomInWriting();
		}

		mDocView.removeNewAnnotation();

		mDocView.drawAnnotation.reset();

		mDocView.setActiveActionMode(false);
		showToolbarAnnotation();
	}

	// Stops any sound and starts the page manager from a worker thread behind a progress dialog.
	public void pageManagerOnClick(View v) {
		checkSoundController();
		showProgressDialog(getString(R.string.loading));

		Thread taskStartPaman = new Thread(new Runnable() {

			@Override
			public void run() {
				startPageManagementActivity();
			}
		});
		taskStartPaman.start();

	}

	// Clears the thumbnail cache before leaving; the result returns under 31 to onActivityResult.
	public void startPageManagementActivity() {
		if (imageLoader != null) {
			imageLoader.clearCache();
		}

		Intent iPam = new Intent(this, PageManagerActivity.class);
		// The page on the screen: pageIndex is only brought up to date when this screen pauses.
		iPam.putExtra("pageIndex", mDocView.getDisplayedViewIndex());
		iPam.putExtra("filePath", filePath);
		startActivityForResult(iPam, 31);

	}

	// Reopens from disk. It resets the view, closes the Document and switches to reloadFilePath if
	// one is given; the name changes only if that file exists. Then it creates a new thumbnail
	// loader and adapter and runs openDocument on a worker, which calls createUI again.
	public void reloadDocument(String reloadFilePath) {
		if (mDocView != null){
			mDocView.resetView();
		}

		if(Document.getInstance() != null){
			Document.getInstance().closeInstance();
		}

		if (reloadFilePath != null) {
			filePath = reloadFilePath;
			File f = new File(filePath);
			if (f.exists()) {
				fileName = f.getName();
			}
		}

		Document.init(filePath);
		if (imageLoader != null) {
			imageLoader.clearCache();
		}

		imageLoader = new PageThumbLoader(this, filePath);

		// Only an adapter that already has pages is rebuilt here; otherwise reloadThumbnail builds
		// one when createUI runs.
		if (adapterThumb != null && !adapterThumb.isEmpty()) {
			// create listThumbs
			listThumbs = new ArrayList<>();
			for (int i = 0; i < Document.getInstance().getPageCount(); i++) {
				listThumbs.add(i);
			}
			adapterThumb = new ThumbArrayAdapter(ViewPageActivity.this,	listThumbs, imageLoader);
			listThumbnail.setAdapter(adapterThumb);
		}

		// reload document
		new Thread() {

			@Override
			public void run() {
				openDocument();
			}

		}.start();
	}

	// mark the selected tab of the left toolbar
	private void setColorTextToolbarLeft(final int idSelected) {
		// Of the four left-panel tabs, only the indicator of the selected one is shown; the work
		// is posted, so any thread may call this.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int[] idText = { R.id.id_tdThumb, R.id.id_tdOutline,
						R.id.id_tdAnnot, R.id.id_tdsearch };
				for (int id = 0; id < idText.length; id++) {
					if (idText[id] == idSelected) {
						((ImageView) (findViewById(idSelected)))
								.setVisibility(View.VISIBLE);
					} else {
						((ImageView) (findViewById(idText[id])))
								.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	// Builds the loader, the page list and the adapter when no adapter exists or it is empty. In
	// both cases the list scrolls to the current page after 100 ms.
	private void reloadThumbnail() {
		if (adapterThumb == null || adapterThumb.isEmpty()) {
			imageLoader = new PageThumbLoader(this, filePath);

			// create listThumbs
			listThumbs = new ArrayList<>();
			for (int i = 0; i < Document.getInstance().getPageCount(); i++) {
				listThumbs.add(i);
			}

			adapterThumb = new ThumbArrayAdapter(ViewPageActivity.this,
					listThumbs, imageLoader);
			adapterThumb.setActionGoPageListener(new ThumbArrayAdapter.onActionGoPageListener() {

				@Override
				public void onItemClick(int position) {
					if (mDocView.getDisplayedViewIndex() != position) {
						thumbOnclick = true;
						stPrePage.push(mDocView.getDisplayedViewIndex());
						mDocView.setDisplayedViewIndex(position);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mDocView.requestLayout();
							}
						});

						supportInvalidateOptionsMenu();
					}
				}
			});
			adapterThumb.updateView(mDocView.getDisplayedViewIndex());
			listThumbnail.setAdapter(adapterThumb);
			
			listThumbnail.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (listThumbnail != null && mDocView != null) listThumbnail.setSelection(mDocView.getDisplayedViewIndex());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 100);
		} else {
			// An existing adapter only moves its highlight to the current page.
			adapterThumb.updateView(mDocView.getDisplayedViewIndex());
			adapterThumb.notifyDataSetChanged();
			
			listThumbnail.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					listThumbnail.setSelection(mDocView.getDisplayedViewIndex());
				}
			}, 100);
		}
	}

	// Shows the thumbnail list in the left panel and hides the outline, annotations and search.
	public void thumbOnClick(View v) {
		if (listThumbnail.getVisibility() != View.VISIBLE) {
			listThumbnail.setVisibility(View.VISIBLE);
			outlineView.setVisibility(View.GONE);
			annotView.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);

			setColorTextToolbarLeft(R.id.id_tdThumb);
			reloadThumbnail();
		}
	}

	public void deleteBookMark(int pageNo,String title){
		CAMDatabase.INSTANCE.ItemRemove(filePath,title,pageNo);
	}

	// Reloads the bookmarks for filePath sorted by page ascending; the comparator returns the sign
	// of the difference, so pages 3 and 7 give -1. The adapter is notified on the UI thread.
	public void updateBookmark(){
		listBookmark.clear();
		listBookmark.addAll(CAMDatabase.INSTANCE.getListBookMark(filePath));
		if(listBookmark.size()>1){
			Collections.sort(listBookmark,new Comparator<BookMark>() {
				
				@Override
				public int compare(BookMark lhs, BookMark rhs) {
					final int value = lhs.pageNo - rhs.pageNo;
					return value < 0 ? -1:value == 0 ? 0:1 ;
				}
			});
		}
		runOnUiThread(new Runnable() {  
	        @Override
	        public void run() {
	            bookmarkAdapter.notifyDataSetChanged();
	        }
		});
	}

	// pageNo here is 1-based. In bookmark mode the dialog asks for a name and stores page
	// pageNo-1; an empty name reopens the dialog with the retry message. In outline mode
	// DialogAddOutline opens for the page.
	public void onClickAddNewBookmark(View v){
		final int pageNo = getDisplayedViewIndex() + 1;
		if(TYPE_OUTLINE ==1) {
			final EditText mBookMark = new EditText(this);
			mBookMark.setText(getString(R.string.value_bookmark)+" "+pageNo);
			final AlertDialog alert = mAlertBuilder.create();
			alert.setTitle(getString(R.string.bookmark_title));
			if(v != null)
				alert.setMessage(getString(R.string.bookmark_msg));
			else
				alert.setMessage(getString(R.string.bookmark_msg_again));
			alert.setView(mBookMark);
			alert.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	hideKeyboard();
	            	String bmName = mBookMark.getText().toString().trim();
	            	if(!TextUtils.isEmpty(bmName))
	            	{
	            		CAMDatabase.INSTANCE.ItemInsert(filePath,bmName, pageNo-1);
	                	updateBookmark();
	            	}else
	            		onClickAddNewBookmark(null);
	            	
	            }
	        });
	        alert.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.dismiss();
	            }
	        });
	        alert.show();
	        mBookMark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						mBookMark.post(new Runnable() {
							
							@Override
							public void run() {
								InputMethodManager lManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								lManager.showSoftInput(mBookMark, InputMethodManager.SHOW_IMPLICIT);
							}
						});
					}
				}
			});
	        mBookMark.requestFocus();
		}else {
			DialogAddOutline dialogAddOutline = DialogAddOutline.newInstance(listOutlineClone, listOutlineClone, pageNo);
			dialogAddOutline.setOnUpdateOutline(this);
			dialogAddOutline.show(getSupportFragmentManager(),"Dialog_Add_Outline");
		}
	}

	// Shows the outline panel and sets the spinner from TYPE_OUTLINE. The outline is read from the
	// document only while listOutline is empty; later visits only refresh the adapter.
	public void outlineOnClick(View v) {
		if (outlineView.getVisibility() != View.VISIBLE) {
			outlineView.setVisibility(View.VISIBLE);
			listThumbnail.setVisibility(View.GONE);
			annotView.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);

			setColorTextToolbarLeft(R.id.id_tdOutline);
			Spinner spnOutline = (Spinner) findViewById(R.id.spnOutline);
			if(TYPE_OUTLINE == 1){
				spnOutline.setSelection(1);
			}else
				spnOutline.setSelection(0);
			
			spnOutline.setOnItemSelectedListener(new CustomOnItemSelectorOutlineListener());
			// The outline is read on the UI thread while the scanning indicator shows.
			if (listOutline.isEmpty()) {
				findViewById(R.id.outline_scanning).setVisibility(View.VISIBLE);
				setOutlineViewVisible(View.INVISIBLE);
				
				listTreeOutline = new ArrayList<Integer>();

				CAMOutline camOutline = Document.getInstance().getOutlines();

				if(camOutline != null){
					listOutline.addAll(camOutline.getItems());
					listOutlineClone = new ArrayList<CAMOutlineItem>(camOutline.getItems());
					initOutlineView();
				}else{
					listOutlineClone = new ArrayList<CAMOutlineItem>();
				}

				findViewById(R.id.outline_scanning).setVisibility(View.GONE);
				setOutlineViewVisible(View.VISIBLE);
			}else{
				adapterOutline.notifyDataSetChanged();
				findViewById(R.id.outline_scanning).setVisibility(View.GONE);
				setOutlineViewVisible(View.VISIBLE);
			}
		}
	}

	// Drilling into an item records its index in listTreeOutline and shows its children. The go
	// listener jumps to the page with history, and moving up rebuilds the parent level from
	// listOutlineClone and drops the last index.
	private void initOutlineView() {
		listOutlinePage = (ListView) findViewById(R.id.list_outline);
		adapterOutline = new OutlineArrayAdapter(this,listOutline,1);
		listOutlinePage.setAdapter(adapterOutline);
		adapterOutline.setOnActionItemClickListener(new OutlineArrayAdapter.OnActionItemClickListener() {

			@Override
			public void onItemClick(ArrayList<CAMOutlineItem> items,
					int position) {
				// Top-level rows map to indices directly; at deeper levels one is subtracted from
				// the row position.
				listTreeOutline.add((listTreeOutline.isEmpty() ? position
						: (position - 1)));
				adapterOutline.addItem(items);
				adapterOutline.setListTree(listTreeOutline);

				adapterOutline.notifyDataSetChanged();
			}
		});
		adapterOutline.setOnActionGotoListener(new OutlineArrayAdapter.onActionGotoListener() {

			@Override
			public void onActionGoto(CAMOutlineItem camOutline, int position) {
				final int pageNo = camOutline.getDestPageNo();
				if (mDocView.getDisplayedViewIndex() != pageNo) {
					stPrePage.push(mDocView.getDisplayedViewIndex());
					mDocView.setDisplayedViewIndex(pageNo);

					supportInvalidateOptionsMenu();
				}
			}
		});
		adapterOutline.setActionMoveUpListener(new OutlineArrayAdapter.onActionMoveUpOutline() {

			@Override
			public void onClickMoveUp(ArrayList<Integer> listTree) {
				// Moving up applies only below the top level.
				if (listTree.size() > 0) {
					List<CAMOutlineItem> list = listOutlineClone;
					adapterOutline.addItem(PDFUtils.loadOutlineQue(list,listTree));
					listTree.remove(listTree.size() - 1);
					adapterOutline.setListTree(listTree);
					adapterOutline.notifyDataSetChanged();
				}
			}
		});
	}
	
	// VISIBLE shows the list that matches TYPE_OUTLINE; any other value makes both lists
	// invisible.
	private void setOutlineViewVisible(int v){
		if(v == View.VISIBLE){
			if(TYPE_OUTLINE == 0) {
				findViewById(R.id.list_outline).setVisibility(View.VISIBLE);
				findViewById(R.id.list_bookmark).setVisibility(View.GONE);
			}else{
				findViewById(R.id.list_outline).setVisibility(View.GONE);
				findViewById(R.id.list_bookmark).setVisibility(View.VISIBLE);
			}	
		}else{
			findViewById(R.id.list_outline).setVisibility(View.INVISIBLE);
			findViewById(R.id.list_bookmark).setVisibility(View.INVISIBLE);
		}
	}

	// Loads the annotation list once on a worker. Every page is scanned and its group added as
	// found, messages 1, 2 and 4 drive the scanning indicator, and changes made before the load
	// finished are replayed. Message 5 then binds the child click handler on every visit.
	public void annotOnClick(View v) {
		if (annotView.getVisibility() != View.VISIBLE) {
			annotView.setVisibility(View.VISIBLE);
			outlineView.setVisibility(View.GONE);
			listThumbnail.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);

			setColorTextToolbarLeft(R.id.id_tdAnnot);
			Thread trdAnnot = new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (!hasLoadAnnots) {
						loadAnnot.sendEmptyMessage(1);
						int pageCount = Document.getInstance().getPageCount();
						CountDownLatch countDown = new CountDownLatch(pageCount);
						for (int page = 0; page < pageCount; page++) {
							GroupAnnotListItem groupAnnot = PDFUtils.loadItemGroupAnnot(page);
				
							if (groupAnnot != null) {
								adapterAnnots.addItemGroup(groupAnnot);
								loadAnnot.sendEmptyMessage(2);
							}

							countDown.countDown();
						}
						try {
							countDown.await();
						} catch (InterruptedException ignored) {
						}
						// Marks the list as loaded, then replays annotations created or deleted
						// during the load if updateListAnnot asked for it.
						hasLoadAnnots = true;
						if (mustSyncAnnots) {
							if (Document.getInstance().getListNewAnnotation() != null
									&& !Document.getInstance().getListNewAnnotation().isEmpty()) {
								PDFUtils.syncListAnnots(adapterAnnots, Document
										.getInstance().getListNewAnnotation(),true);
							}
							if (Document.getInstance().getListDeleteAnnotation() != null
									&& !Document.getInstance().getListDeleteAnnotation().isEmpty()) {
								PDFUtils.syncListAnnots(adapterAnnots, Document
										.getInstance().getListDeleteAnnotation(), false);
							}
							mustSyncAnnots = false;
						}
						loadAnnot.sendEmptyMessage(4);
					}
					// Sent on every opening, loaded or not, to bind the child click handler.
					loadAnnot.sendEmptyMessage(5);
				}
			});
			trdAnnot.start();
		}
	}
	// On a tap it sets the draw type, marks the annotation as existing, jumps to its page and
	// opens the graphics or markup mode. A worker waits for the page, then on the UI thread clones
	// the annotation, scrolls its centre into view and selects it.
	public void selectedAnnot() {

		listAnnotPage.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				final AnnotListItem annotItem = (AnnotListItem) adapterAnnots
						.getChild(groupPosition, childPosition);

				mDocView.setDrawType(annotItem.mTypeAnnot);
				mDocView.drawAnnotation.isModify = true;

				if (mDocView.getDisplayedViewIndex() != annotItem.pageNo) {
					stPrePage.push(mDocView.getDisplayedViewIndex());
					mDocView.setDisplayedViewIndex(annotItem.pageNo);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDocView.requestLayout();
						}
					});
					supportInvalidateOptionsMenu();
				}

				// Polls every 100 ms, for at most about 10 s, until the displayed page reports it
				// is shown; after the limit it goes on anyway.
				new Thread(new Runnable() {
					public void run() {
						int time = 0;
						// Waiting page finish
						while (mDocView.getDisplayedView() == null
								|| !mDocView.getDisplayedView().isShow()) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {}
							time +=100;
							if (time > 10000){
								break;
							}
						}

						runOnUiThread(new Runnable() {
							public void run() {
								
								if (mDocView.getDisplayedView() != null &&
										mDocView.getDisplayedView().pagePDF != null) {
									mDocView.getDisplayedView().pagePDF.getListAnnotation();
								}
								BaseAnnotation annot = mDocView.getDisplayedView()
										.pagePDF
										.cloneAnnotation(annotItem.genAnnot,
												annotItem.numAnnot,
												annotItem.idAnnot,
												annotItem.isNew);
								// Nothing is selected if the clone fails.
								if (annot != null) {
									if (annot.getRect() != null) {
										RectF rect = Document.getInstance()
												.transformRect(
														annot.getRect(),
														mDocView.getDisplayedViewIndex(),
														mDocView.getDisplayedView()
																.getScale(), 0,false);
										PointF point = new PointF(
												(rect.left + rect.right) / 2,
												(rect.top + rect.bottom) / 2);
										mDocView.onScrollToAnnot(point);
										// An annotation wider than the page bitmap is also
										// scrolled to fit its width.
										if (rect.width() > BitmapHolder.getInstance().getWidth()) {
											mDocView.onScrollToAnnotFitWidth(mDocView.getDisplayedView(), rect);
										}
									}
									mDocView.getPosureAnnot(annot, mDocView.getDisplayedView());
									
									mDocView.setCurrentDrawingIndex(annotItem.pageNo);
									mDocView.getDisplayedView().drawActiveAnnot();
								}
							}
						});
					}
				}).start();

				// The mode opens at once, while the worker above is still waiting for the page.
				if (mDocView.drawAnnotation.isDrawGraphic()) {
					// Show Edit Graphic Popup
					startActionModeCallback(onActionModeGraphicsCallBack);
				} else if (mDocView.drawAnnotation.isDrawTextMarkup()) {
					// Show Edit Text Markup Popup
					startActionModeCallback(onActionModeTextCallBack);
				}
				hideAllToolbar();

				return true;
			}
		});

	}
	
	// Before the first load it only flags a replay. After it, a new drawing is added and a deleted
	// annotation (isRepair) removed; on failure the adapter is still notified.
	public void updateListAnnot(final BaseAnnotation annotation) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					if (hasLoadAnnots) {
						if (mDocView.drawAnnotation.isDrawing && !mDocView.drawAnnotation.isModify) {
							PDFUtils.updateListAnnot(adapterAnnots, annotation);
						} else if (mDocView.drawAnnotation.isRepair) {
							PDFUtils.removeListAnnot(adapterAnnots, annotation);
						}
						adapterAnnots.notifyDataSetChanged();
					}else {
						mustSyncAnnots = true;
					}
				} catch (Exception e) {
					adapterAnnots.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Toggles the search panel in the left toolbar and focuses the search input
	 */
	private void actionSearchView() {
		// Hides the panel when search is already showing. Otherwise it opens the search tab and
		// focuses the input.
		if (toolbarLeft.getVisibility() == View.VISIBLE && searchView.getVisibility() == View.VISIBLE) {
			hideToolbarLeft(findViewById(R.id.scrollViewLeft).getWidth());
			hideKeyboard();
		} else {
			initSearchView();
			searchOnClick(null);
			if (toolbarLeft.getVisibility() != View.VISIBLE) {
				showToolbarLeft(findViewById(R.id.scrollViewLeft).getWidth());
			}
			// Focus and keyboard are given only when no search task runs or the last one finished.
			if (findTextOnPage == null || findTextOnPage.isFinish) {
				searchText.setFocusable(true);
				searchText.requestFocus();
				showKeyboard();
			}
		}
	}
	
	// Custom title view coloured for the theme, used as the action mode title.
	private void setTitleAnnot(String text, ActionMode mode){
		titleAnnot = new TextView(getApplicationContext());
		titleAnnot.setTextColor(getResources().getColor(isDarkTheme() ? android.R.color.primary_text_dark : android.R.color.primary_text_light));
		titleAnnot.setText(text);
		titleAnnot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mode.setCustomView(titleAnnot);
	}
	
	// If a mode is open, it is only finished and callBack is not started. Otherwise the new mode
	// starts, is invalidated, and has its done label hidden.
	public void startActionModeCallback(ActionMode.Callback callBack) {
		if (actionModePopUp != null){
			actionModePopUp.finish();
		}else{
			actionModePopUp = startActionMode(callBack);
			invalidateActionMode();
			hideDoneOfCAB();
		}
	}
	
	public boolean isActionModeActivated(){
		return actionModePopUp != null;
	}

	// Builds the search panel once. Touching or typing stops the running search, and the search
	// key starts a new one from page 0. Results arrive in batches, and a stopped task is resumed
	// by a new one from its next page when the list scrolls near its end.
	public void initSearchView(){
		if (listSearchText == null){
			txtSearchPageNo = (TextView) findViewById(R.id.pageCountSearch);
			searchText = (EditText) findViewById(R.id.text_search_input);
			searchText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (findTextOnPage != null) {
						findTextOnPage.destroy();
						findTextOnPage = null;
					}
					return false;
				}
			});
			
			searchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (findTextOnPage != null) {
						findTextOnPage.destroy();
						findTextOnPage = null;
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {

					// Search key from the IME or an Enter key event; an empty query shows a
					// message and is not handled.
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						
						hideKeyboard();
						String keySearch = searchText.getText().toString();

						if (TextUtils.isEmpty(keySearch)) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.search_empty),
									Toast.LENGTH_SHORT).show();
							return false;
						} else {
							if (findTextOnPage != null){
								findTextOnPage.destroy();
								findTextOnPage = null;
							}
							listTextItem.clear();
							findTextOnPage = new FindTextOnPage(keySearch, 0, Document.getInstance().getPageCount());
							findTextOnPage.execute();
							return true;
						}
					}
					return false;
				}
			});

			adapterSearch = new SearchArrayAdapter(this, listTextItem);

			listSearchText = (ListView) findViewById(R.id.list_search);
			listSearchText.setAdapter(adapterSearch);
			listSearchText.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					// When scrolling stops, the UI thread sleeps 500 ms, then pauses the running
					// task.
					if (scrollState == 0 && findTextOnPage != null && !findTextOnPage.isDestroy){
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						findTextOnPage.destroy();	
						
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// Within 10 rows of the end, and with the task paused, a new task continues
					// from the page where the old one stopped; a task paused at pageIndex 12 of 40
					// resumes at page 12.
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 10
							&& findTextOnPage != null
							&& findTextOnPage.isDestroy) {

						findTextOnPage.cancel(true);
						String key = findTextOnPage.getKey();
						int pageNoStart = findTextOnPage.getPageIndex();
						int pageCount = findTextOnPage.getPageCount();
						findTextOnPage = new FindTextOnPage(key, pageNoStart, pageCount);
						findTextOnPage.execute();
					}
				}
			});
			
			listSearchText
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							final SearchTextItem object = (SearchTextItem) listSearchText
									.getItemAtPosition(position);

							// Jumps to the result's page if needed, then highlights its character
							// rectangles; a worker waits up to 10 s for the page before
							// highlighting.
							final ArrayList<RectF> list = object.getRectf();
							if (mDocView.getDisplayedViewIndex() != object
									.getPageNo()) {
								stPrePage.push(mDocView.getDisplayedViewIndex());
								supportInvalidateOptionsMenu();
								mDocView.setDisplayedViewIndex(object.getPageNo());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mDocView.requestLayout();
									}
								});
								new Thread(new Runnable() {
									public void run() {
										try {
											int time = 0;
											// Waiting page finish
											while (mDocView.getDisplayedView() == null
													|| !mDocView
															.getDisplayedView()
															.isShow()) {
												try {
													Thread.sleep(100);
												} catch (Exception e) {}
												time +=100;
												if (time > 10000){
													break;
												}
											}

											runOnUiThread(new Runnable() {
												public void run() {
													try {
														mDocView
														.getDisplayedView()
														.getTextSelectionView()
														.showHighlight(list, true, false);
													} catch (Exception e) {}
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).start();
							} else {
								mDocView.getDisplayedView()
										.getTextSelectionView()
										.showHighlight(list, true, false);
							}
						}
					});

		}
	}

	// Empties the input, which also stops the running search through the text watcher.
	public void clearSearchOnClick(View v) {
		searchText.setText("");
		if (findTextOnPage != null) {
			findTextOnPage.destroy();
		}
	}
	
	// Opens the search tab of the left panel and builds the panel on first use.
	public void searchOnClick(View v) {
		initSearchView();
		if (searchView.getVisibility() != View.VISIBLE) {
			searchView.setVisibility(View.VISIBLE);
			outlineView.setVisibility(View.GONE);
			listThumbnail.setVisibility(View.GONE);
			annotView.setVisibility(View.GONE);
			setColorTextToolbarLeft(R.id.id_tdsearch);
		}
	}

	// Posts to the UI thread so workers may call it. The new dialog replaces progressDialog, and
	// errors such as a closed window are logged.
	public void showProgressDialog(final String message) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog = ProgressDialog.show(ViewPageActivity.this, "", message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	

	// Dismisses the latest progress dialog if it is showing; the work is posted, so workers may
	// call this.
	public void hideProgressDialog() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	public void showLoadingView(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (findViewById(R.id.loadingView) != null){
					findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	// While speaking, the loading view is hidden only when force[0] is true.
	public void hideLoadingView(final boolean... force){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (tts == null || !tts.isSpeaking() || (force.length > 0 && force[0]) ){
					if (findViewById(R.id.loadingView) != null){
						findViewById(R.id.loadingView).setVisibility(View.GONE);
					}
				}
			}
		});
		
	}
	
	// While speaking, taps on this view only show a message.
	public void bindOnclick(View v) {
		if (tts != null && tts.isSpeaking()) {
			Toast.makeText(this, getString(R.string.read_aloud_stop),
					Toast.LENGTH_SHORT).show();
		}
	}

	public static PageThumbLoader getImgLoader(){
		return imageLoader;
	}

	// Shows "current of count", for example "3 of 12", in both labels. 50 ms later it highlights
	// the page in the visible thumbnail list, scrolling to it unless the change came from a
	// thumbnail tap.
	public void setPageNumberTitle(int lastNumber, int currentNumber) {
		String pageNumber = currentNumber + " of " + mDocView.getAdapter().getCount();
		tvPageNumber.setText(pageNumber);
		tvPageReflowNumber.setText( pageNumber );
		
		if (listThumbnail.getVisibility() == View.VISIBLE && listThumbnail != null && adapterThumb != null ) {
			listThumbnail.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						adapterThumb.updateView(mDocView
								.getDisplayedViewIndex());
						adapterThumb.notifyDataSetChanged();
						if (!thumbOnclick)
							listThumbnail.setSelection(mDocView
									.getDisplayedViewIndex());
						thumbOnclick = false;
					} catch (Exception e) {
					}
				}
			}, 50);
			
		}
	}

	// Records the view state in a RotationObject before the new layout: position ratios, scale,
	// text selection glyphs, magnified-writing state and form text. It applies that state once at
	// the next global layout.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onContentChanged();
		if (mDocView != null) {
			final PageView pv = mDocView.getDisplayedView();
			if (pv != null) {
				int lastTop = -1;
				// On page index 1, the top of page 0 is used instead when page 0 starts at most 50
				// px from the top.
				if (mDocView.getDisplayedViewIndex() == 1) {
					PageView lastPv = mDocView.getPageViewAt(0);
					if (lastPv != null) {
						lastTop = lastPv.getTop();
						int offset_top = 50;

						if (lastTop > offset_top) {
							lastTop = -1;
						}
					}
				}

				final RotationObject rsObject = new RotationObject();

				boolean rotateFlag = mDocView.getDrawingView() != null && mDocView.getDrawingView()
						.getTextSelectionView().isShow();
				rsObject.setShowQuickAction(rotateFlag);
				// Position as a fraction of the page size; left -200 on an 800 px page gives
				// -0.25.
				rsObject.setxRatio(pv.getLeft() / (double) pv.getMeasuredWidth());
				rsObject.setyRatio(pv.getTop() / (double) pv.getMeasuredHeight());
				rsObject.setScale(mDocView.mScale);

				rsObject.setLeft(pv.getLeft());
				rsObject.setTop(lastTop < 0 ? pv.getTop() : lastTop);
				rsObject.setOrientation(true);
				rsObject.setShowZoomInWriting(isShowZoomInWriting());
				rsObject.setActiveZoomInWriting(isActiveZoomInWriting());
				rsObject.setZoomInWritingPage(zoomInWritingPage);

				if (rotateFlag) {
					PageView drawingPv = mDocView.getDrawingView();
					rsObject.setStartPage(drawingPv.getTextSelectionView()
							.getTextSelectEngine().getStartPage());
					rsObject.setEndPage(drawingPv.getTextSelectionView()
							.getTextSelectEngine().getEndPage());
					rsObject.setStartGlyph(drawingPv.getTextSelectionView()
							.getTextSelectEngine().getStartGlyph());
					rsObject.setEndGlyph(drawingPv.getTextSelectionView()
							.getTextSelectEngine().getEndGlyph());
				}

				// Text in an open form field is copied into rsObject, and its editor removed,
				// before the relayout.
				if (mDocView.drawForm.isDrawing()) {
					mDocView.getDrawingView().setFormTextBeforeRotation(rsObject);
					mDocView.getDrawingView().removeFormTextEditting();
				}

				// The saved state is applied once, after the first layout pass that follows the
				// change, and the listener then removes itself.
				final View view = findViewById(R.id.root_view);
				ViewTreeObserver observer = view.getViewTreeObserver();
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							@Override
							public void onGlobalLayout() {
								if (mDocView != null && mDocView.getDisplayedView() != null) {
									mDocView.resetLayout(rsObject);
									supportInvalidateOptionsMenu();
								}
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
									view.getViewTreeObserver().removeGlobalOnLayoutListener(
											this);
								} else {
									view.getViewTreeObserver().removeOnGlobalLayoutListener(
											this);
								}
								QuickActionNotifier.onConfigurationChanged(ViewPageActivity.this);
							}
						});

			}

		}

	}

    // Tags the mode DONE before finishing, so its destroy callback does not save again.
    public void finishActionMode() {
        if (actionModePopUp != null) {
            actionModePopUp.setTag(Tag.DONE);
            actionModePopUp.finish();
        }
    }

    public ActionMode.Callback getActionModeCallBack() {
        return mActionModeCallback;
    }

    public ActionMode.Callback getActionModeTextCallBack() {
        return onActionModeTextCallBack;
    }

    public ActionMode.Callback getActionModeGraphicsCallBack() {
        return onActionModeGraphicsCallBack;
    }

    public void startActionModeForm() {
        startActionModeCallback(onActionModeFormCallback);
    }

    public void invalidateActionMode() {
        if (actionModePopUp != null) {
            actionModePopUp.invalidate();
        }
    }

    // Moves to the next or previous form field on the page. When none is left, a worker finds the
    // nearest page with a field and activates it on the UI thread.
    public void fieldNavigate(final boolean next) {
        if (next ? !mDocView.formNextField() : !mDocView.formPreviousField()) {
            showProgressDialog(getString(R.string.loading));
            new Thread() {
                @Override
                public void run() {
                    final int target = next ? PDFUtils.getNearestNextPageWithFormField(mDocView.getDisplayedViewIndex())
                            : PDFUtils.getNearestPrevPageWithFormField(mDocView.getDisplayedViewIndex());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mDocView.setActiveWidget(next, target);
                            hideProgressDialog();
                        }
                    });
                }
            }.start();
        } else {
            mDocView.setFormOnclick();
            actionModePopUp.invalidate();
        }
    }

    // Sends the open file by email, showing progress while it is prepared.
    public void exportEmail() {
        List<FileItem> files = new ArrayList<FileItem>();
        files.add(new FileItem(new File(filePath)));
        EmailTransfer transfer = new EmailTransfer(this);
        transfer.setWatcher(new EmailTransfer.FileTransferWatcher() {

            public void onTransferring() {
            }

            @Override
            public void onTransferCompleted(boolean result) {
                hideProgressDialog();
            }

            @Override
            public void onPreparingTransfer() {
                showProgressDialog(getString(R.string.loading));
            }
        });
        transfer.send(files);
    }

    // After deleting, it runs the back handling to close the screen.
    private void showDialogDeleteDocument() {
        new DialogQuestion(this, getString(R.string.app_name), getString(R.string.delete_file_tabbar), new DialogQuestion.DialogQuestionListener() {

            public void btnOkClick() {
                deleteFileProcess();
                onBackPressed();
            }

            public void btnNoClick() {
            }
        });
    }

    // Removes the tab entry, then deletes the file through FileManager.
    private void deleteFileProcess() {
        File file = new File(this.filePath);
        CParserFiles.removePathOpened(file.getPath(), file.getName());
        FileItem fileItem = new FileItem(file);
        ArrayList<FileItem> listFiles = new ArrayList<FileItem>();
        listFiles.add(fileItem);
        FileManager fileManager = new FileManager();
        fileManager.actionDeleteFiles(listFiles, FileThumbLoader.INSTANCE);
    }

    // Both answers finish the mode with a DELETE tag, so onDestroyActionMode saves either way. Yes
    // first sets isRepair, deletes the annotation and refreshes the thumbnail.
    private void showDialogDeleteAnnot(final ActionMode mode) {
        new DialogQuestion(this, getString(R.string.app_name), getString(R.string.line_delete), new DialogQuestion.DialogQuestionListener() {

            public void btnOkClick() {
                Toast.makeText(getApplicationContext(), "Annotation Deleted", Toast.LENGTH_LONG).show();
                mDocView.drawAnnotation.isRepair = true;
                mDocView.deleteAnnotation();
                refreshListThumbs();
                mode.setTag(Tag.DELETE_YES);
                mode.finish();
            }

            public void btnNoClick() {
                mode.setTag(Tag.DELETE_NO);
                mode.finish();
            }
        });
    }

    // Removes the bookmark only after confirmation, then reloads the list.
    private void showDialogRemoveBookMark(final int pageNo, final String title) {
        new DialogQuestion(this, getString(R.string.app_name), getString(R.string.bookmark_question_remove),
                new DialogQuestion.DialogQuestionListener() {

                    public void btnOkClick() {
                        deleteBookMark(pageNo, title);
                        updateBookmark();
                    }

                    public void btnNoClick() {
                    }
                });
    }

    // Renaming deletes the old entry and inserts one with the new name on the same page; an empty
    // name reopens the dialog with the retry message.
    private void showDialogEditBookMark(final int pageNo, final String title, boolean isAgain) {
        final EditText mBookMark = new EditText(this);
        mBookMark.setText(title);
        mBookMark.requestFocus();

        final AlertDialog alert = this.mAlertBuilder.create();
        alert.setTitle(getString(R.string.bookmark_title_rename));
        if (!isAgain) {
            alert.setMessage(getString(R.string.bookmark_msg_rename));
        } else {
            alert.setMessage(getString(R.string.bookmark_msg_rename_again));
        }

        alert.setView(mBookMark);
        this.showKeyboard();
        alert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
                String bmName = mBookMark.getText().toString().trim();
                if (TextUtils.isEmpty(bmName) == false) {
                    //Delete current bookmark
                    deleteBookMark(pageNo, title);
                    //Insert new bookmark
                    CAMDatabase.INSTANCE.ItemInsert(filePath, bmName, pageNo);
                    updateBookmark();
                } else {
                    showDialogEditBookMark(pageNo, title, true);
                }
            }
        });
        alert.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    // talk to user about backup
    private void queryUserToBackup(DialogInterface.OnDismissListener listener) {
        queryUserToBackup(this, listener, this);
    }

    // After a backup, the title shows the file name of the new saved path.
    private void updateFileTitle() {
        File file = new File(Document.getInstance().getNewSavedFilePath());
        ((TextView) findViewById(R.id.page_reflow_title)).setText(file.getName());
    }

    // Asks about a backup at most once while askForBackup holds, and only with backups enabled and
    // a document not already edited here. The listener runs when the question is dismissed,
    // whichever the answer; otherwise it runs at once. Yes calls setSaveToBackup and updates the
    // title.
    public static void queryUserToBackup(final Activity context, final DialogInterface.OnDismissListener listener, final ViewPageActivity viewPageActivity) {
        if (AppPreferences.INSTANCE.isBackupEnabled() && !hasBeenEditedInCamellia && askForBackup) {
            askForBackup = false;
            context.runOnUiThread(new Runnable() {

                public void run() {
                    new DialogQuestion(context, context.getString(R.string.app_name), "Do you want to backup document first?", new DialogQuestion.DialogQuestionListener() {

                        public void btnOkClick() {
                            if (Document.getInstance() != null) {
                                Document.getInstance().setSaveToBackup();
                            }
                            if (viewPageActivity != null) {
                                viewPageActivity.updateFileTitle();
                            }
                        }

                        public void btnNoClick() {
                        }
                    }, listener);
                }
            });
        } else {
            // The dialog argument is null here, so listeners must not use it.
            listener.onDismiss(null);
        }
    }

    // The dialog and field are built once. Go on the keyboard and OK both accept 1 to pageCount;
    // in a 20-page file, 0 or 999 shows the range error and resets the field to the current page.
    private void goToPageDialog() {
        if (mGotoPage == null) {
            mGotoPage = new EditText(this);

            mGotoPage.setInputType(InputType.TYPE_CLASS_NUMBER);
            mGotoPage.setImeOptions(EditorInfo.IME_ACTION_GO);
            mGotoPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        String page = mGotoPage.getText().toString().trim();
                        int pageNumber = -1;
                        if (!TextUtils.isEmpty(page) && TextUtils.isDigitsOnly(page)) {
                            try {
                                pageNumber = Integer.valueOf(page);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (pageNumber >= 1 && pageNumber <= Document.getInstance().getPageCount()) {
                            setDisplayViewIndex(pageNumber);
                            if (mGotopageAlert != null) {
                                mGotopageAlert.dismiss();
                            }
                        } else {
                            Toast.makeText(ViewPageActivity.this, "Page number is out of range", Toast.LENGTH_SHORT).show();
                            mGotoPage.setText("" + (getDisplayedViewIndex() + 1));
                            mGotoPage.selectAll();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        if (mGotopageAlert == null) {
            mGotopageAlert = mAlertBuilder.create();

            mGotopageAlert.setTitle("Go to page");
            mGotopageAlert.setMessage("Page (" + "1" + "-"
                    + Document.getInstance().getPageCount() + ") :");
            mGotopageAlert.setView(mGotoPage);
            mGotopageAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mGotopageAlert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            mGotopageAlert.setOnShowListener(new DialogInterface.OnShowListener() {

                public void onShow(final DialogInterface dialog) {
                    // OK's listener is replaced after show, so bad input keeps the dialog open.
                    Button okButton = mGotopageAlert.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            String page = mGotoPage.getText().toString().trim();
                            int pageNumber = -1;
                            if (!TextUtils.isEmpty(page) && TextUtils.isDigitsOnly(page)) {
                                try {
                                    pageNumber = Integer.valueOf(page);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (pageNumber >= 1 && pageNumber <= Document.getInstance().getPageCount()) {
                                dialog.dismiss();
                                setDisplayViewIndex(pageNumber);
                            } else {
                                Toast.makeText(ViewPageActivity.this, "Page number is out of range", Toast.LENGTH_SHORT).show();
                                mGotoPage.setText("" + (getDisplayedViewIndex() + 1));
                                mGotoPage.selectAll();
                            }

                        }
                    });
                }
            });
        }

        mGotopageAlert.show();
        mGotoPage.setText("" + (getDisplayedViewIndex() + 1));
        mGotoPage.selectAll();
    }

    // 0-based page of whichever view is showing: the reflow reader while it is open and visible,
    // else mDocView.
    public int getDisplayedViewIndex() {
        return (m_vPDF != null && findViewById(R.id.reflow_text_view).getVisibility() == View.VISIBLE) ? m_vPDF.getCurrentPage()
                : mDocView.getDisplayedViewIndex();
    }

    // Takes a 1-based number, so 5 opens index 4; the current page is left alone.
    public void setDisplayViewIndex(int pageNumber) {
        if (pageNumber - 1 != getDisplayedViewIndex()) {
            if (m_vPDF != null && findViewById(R.id.reflow_text_view).getVisibility() == View.VISIBLE) {
                m_vPDF.gotoPage(pageNumber - 1);
            } else {
                mDocView.setDisplayedViewIndex(pageNumber - 1);
            }
        }
    }

    // Locks the orientation, then either starts reading through initTts or offers a choice: the
    // language before ICS, the engine from ICS on, creating a temporary engine on a worker thread
    // if none exists.
    private void selectTtsBasedOnAPI() {
        SystemUtils.lockScreenOrientation(this);
        if (ttsStart) {
            initTts();
        } else {
            showProgressDialog(getString(R.string.loading));

            if (tts == null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    initTts();
                } else {
                    // init Android Engine
                    // choose Engine
                    new Thread() {
                        @Override
                        public void run() {
                            tts = new TextToSpeech(ViewPageActivity.this, new TextToSpeech.OnInitListener() {

                                public void onInit(int status) {
                                    if (status == TextToSpeech.SUCCESS) {
                                        showEngineChooser();
                                    } else if (status == TextToSpeech.ERROR) {
                                        shutDownTts(true, true);
                                        runOnUiThread(new Runnable() {

                                            public void run() {
                                                Toast.makeText(ViewPageActivity.this,
                                                        getString(R.string.read_aloud_fail),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });

                        }

                    }.start();

                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    showLanguageChooser();
                } else {
                    showEngineChooser();
                }
            }
        }

    }

    // Shows progress when creating the engine or when only choosing a language; reading hides the
    // bars. An existing engine goes straight to the language chooser, and a new one continues in
    // onInitListener.
    private void initTts() {
        if (tts == null || !ttsStart) {
            showProgressDialog(getString(R.string.loading));
        }
        if (ttsStart) {
            actionBar.hide();
            showLoadingView();
            hideAllToolbar();
        }
        if (tts != null) {
            showLanguageChooser();
        } else {
            tts = new TextToSpeech(ViewPageActivity.this, onInitListener);
        }
    }

    // Used after an engine was chosen. An existing engine starts reading on a worker or opens the
    // language chooser; otherwise a new engine with that name continues in onInitListener.
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initTts(String engine) {
        if (tts == null || !ttsStart) {
            showProgressDialog(getString(R.string.loading));
        }
        if (ttsStart) {
            actionBar.hide();
            showLoadingView();
            hideAllToolbar();
        }
        if (tts != null) {
            if (ttsStart) {
                new Thread() {
                    @Override
                    public void run() {
                        startTts(false);
                    }
                }.start();
            } else {
                showLanguageChooser();
            }
        } else {
            tts = new TextToSpeech(ViewPageActivity.this, onInitListener, engine);
        }
    }

    // Offers to install voice data; either answer stops reading without shutting the engine down.
    private void queryTtsInstall() {
        hideProgressDialog();
        new DialogQuestion(this, getString(R.string.app_name), getString(R.string.read_aloud_no_data), new DialogQuestion.DialogQuestionListener() {

            public void btnOkClick() {
                shutDownTts(true, false);

                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(intent);
            }

            public void btnNoClick() {
                shutDownTts(true, false);
            }
        });
    }

    // Sets the stop flags first so the reading loops end, then posts the selection and bar
    // cleanup. It stops speech, and with shutDown it also shuts the engine and frees the page
    // text. clearUI restores the bars, and the orientation is unlocked.
    private void shutDownTts(final boolean clearUI, final boolean shutDown) {
        runOnUiThread(new Runnable() {

            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        ttsBreak = true;
        ttsStart = false;
        ttsWait = false;
        runOnUiThread(new Runnable() {

            public void run() {
                if (mDocView != null && actionModePopUp == null) {
                    PageView drawingView = mDocView.getDrawingView();
                    if (drawingView != null) {
                        mDocView.getDrawingView().hideTextSelection();
                    }
                }
                if (clearUI) {
                    hideProgressDialog();
                    hideLoadingView(true);
                    if (leftPanelShown) {
                        toolbarLeft.setVisibility(View.VISIBLE);
                    }
                    singleTapShow();
                }
            }
        });
        // stop always interrupts speech. shutdown happens only when requested; tts is then null,
        // and the next read creates a new engine.
        if (tts != null) {
            tts.stop();
            if (shutDown) {
                tts.shutdown();
                tts = null;
            }
        }
        if (shutDown) {
            if (ttsFlow != null) {
                ttsFlow.recyle();
                ttsFlow = null;
            }
        }
        ttsTextToRead = null;
        SystemUtils.unlockScreenOrientation(this);
    }

    /*
     * Starts reading aloud either the current text selection or the text of
     * the displayed page; with nextPage set, it first moves to the next page.
     * Pages without text are skipped.
     */
    private void startTts(boolean nextPage) {
        if (tts != null) {
            runOnUiThread(new Runnable() {

                public void run() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            // Cleared so that read() and the utterance listener continue.
            ttsBreak = false;
            if (ttsWithSelection) // for selection
            {
                ttsTextToRead = mDocView.getDisplayedView().getTextSelection();
                // No selection, or an engine that is still speaking, ends reading.
                if (ttsTextToRead == null || tts.isSpeaking()) {
                    shutDownTts(true, false);
                } else {
                    read(true);
                }
            } else {
                final int currentPage = mDocView.getDisplayedViewIndex();
                // The page turn runs on the UI thread, and this thread waits for its answer; if
                // there is no next page, ttsBreak makes the loop end reading.
                if (nextPage) {
                    ttsWait = true;
                    runOnUiThread(new Runnable() {

                        public void run() {
                            boolean next = mDocView.setDisplayedViewIndex(currentPage + 1);
                            if (next) {
                                ttsWait = false;
                            } else {
                                ttsBreak = true;
                            }
                        }
                    });
                    // Loops on the volatile flags: ttsWait cleared means the page turned, and
                    // ttsBreak set means there was no next page.
                    while (true) {
                        if (ttsWait) {
                            if (ttsBreak) {
                                shutDownTts(true, false);
                                return;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (ttsFlow != null) {
                    ttsFlow.recyle();
                    ttsFlow = null;
                }
                // Pages without text, or whose extraction fails, are skipped by recursing to the
                // next page.
                ttsFlow = Document.getInstance().extractTextFromPage(mDocView.getDisplayedViewIndex(), "");
                if (ttsFlow == null) {
                    startTts(true);
                } else {
                    ttsTextToRead = ttsFlow.getText();
                    if (TextUtils.isEmpty(ttsTextToRead)) {
                        startTts(true);
                    } else {
                        read(true);
                    }
                }
            }
        }
    }

    /*
     * Speaks the next sentence of ttsTextToRead and, when reading a page,
     * highlights that sentence on the page.
     */
    private void read(boolean pageStart) {
        // Scans from ttsSentenceIndex to the end of a sentence. '?' or a newline ends it, '.' or
        // ':' ends it only when followed by whitespace, and otherwise the text end does. Example:
        // "a.b c. d" yields "a.b c." first.
        if (!ttsBreak) {
            if (pageStart) {
                ttsSentenceIndex = 0;
                ttsCharCount = ttsTextToRead.length();
            }
            int tempIndex = ttsSentenceIndex;
            while (true) {
                if (ttsBreak) {
                    return;
                }
                if (tempIndex < ttsCharCount) {
                    final char current = ttsTextToRead.charAt(tempIndex);
                    if (current == '?' || current == '\n') {
                        tempIndex++;
                        break;
                    }
                    if (current == '.' || current == ':') {
                        if (tempIndex < ttsCharCount - 1) {
                            final char next = ttsTextToRead.charAt(tempIndex + 1);
                            if (next == ' ' || next == '\n' || next == '\r'
                                    || next == '\t') {
                                tempIndex++;
                                break;
                            }
                        }
                    }
                    tempIndex++;
                } else {
                    break;
                }
            }
            // The sentence is the span from the previous end to the new one.
            final String sentence = ttsTextToRead.substring(ttsSentenceIndex, tempIndex);
            final ArrayList<RectF> rectfs = ttsWithSelection ? null
                    : new ArrayList<RectF>();

            // Rectangles are copied per character, so the highlight covers exactly the spoken
            // sentence.
            if (!ttsWithSelection) {
                // because tempIndex changed
                for (int i = ttsSentenceIndex; i < tempIndex; i++) {
                    rectfs.add(ttsFlow.getRectCoordinate()[i]);
                }
            }
            ttsSentenceIndex = tempIndex;
            final ArrayList<RectF> overlayRects = rectfs;
            runOnUiThread(new Runnable() {

                public void run() {
                    if (!ttsWithSelection && !ttsBreak && mDocView != null
                            && overlayRects != null) {
                        try {
                            mDocView.drawOverlayRect(overlayRects);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            HashMap<String, String> params = new HashMap<String, String>();
            // The last sentence gets the page or selection done id; the others get the sentence
            // id, which makes the listener read the next sentence.
            if (ttsSentenceIndex == ttsCharCount) {
                params.put(
                        TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        ttsWithSelection ? "This selection has read" : "This page has read");
            } else {
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "This sentence has read");
            }
            // Queued behind anything still speaking.
            tts.speak(sentence, TextToSpeech.QUEUE_ADD, params);
        }
    }

    // Lists the locales the engine supports with their country, and shuts the engine down fully if
    // there are none. A matching stored preference while starting begins reading at once;
    // otherwise a chooser shows with the match preselected, or -1 for none, and saves the pick.
    private void showLanguageChooser() {
        final String pref = CAMDatabase.INSTANCE.getPreferredTtsLanguage(filePath);
        final Locale[] locales = Locale.getAvailableLocales();
        final List<Locale> localeList = new ArrayList<Locale>();
        for (Locale locale : locales) {
            try {
                int res = tts.isLanguageAvailable(locale);

                if (res == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    localeList.add(locale);
                }
            } catch (Exception e) {
            }
        }

        if (localeList.size() == 0) {
            shutDownTts(true, true);
            Toast.makeText(this, getString(R.string.read_aloud_no_voices), Toast.LENGTH_SHORT).show();
        } else {
            int localeIndex = -1;
            if (pref != null) {
                // The stored preference splits into language, country and variant and is matched
                // part by part. "en-US" needs language en and country US, and a preference of
                // language only matches the first locale with that language.
                String[] langCountryVariant = pref.split("\\-");
                for (int i = 0; i < localeList.size(); i++) {
                    if (langCountryVariant.length != 0 && langCountryVariant[0].equals(localeList.get(i).getLanguage())) {
                        if (langCountryVariant.length == 1) {
                            localeIndex = i;
                            break;
                        }

                        if (langCountryVariant[1].equals(localeList.get(i).getCountry())) {
                            if (langCountryVariant.length == 2) {
                                localeIndex = i;
                                break;
                            }

                            if (langCountryVariant[2].equals(localeList.get(i).getVariant())) {
                                if (langCountryVariant.length == 3) {
                                    localeIndex = i;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // A matched preference while starting skips the chooser.
            if (localeIndex > -1 && ttsStart) {
                tts.setLanguage(localeList.get(localeIndex));
                hideProgressDialog();
                new Thread() {
                    public void run() {
                        startTts(false);
                    }
                }.start();
            } else {
                // Display names follow the order of localeList, so the chosen index maps back to
                // the same locale.
                final CharSequence[] cs = new CharSequence[localeList.size()];
                for (int i = 0; i < localeList.size(); i++) {
                    cs[i] = localeList.get(i).getDisplayName();
                }

                hideProgressDialog();
                AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
                alert_box.setCancelable(true).setTitle(R.string.read_aloud_language_chooser)
                        .setIcon(R.drawable.ic_launcher_dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        shutDownTts(true, false);
                    }
                }).setSingleChoiceItems(cs, localeIndex, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int item) {
                        new Thread() {
                            public void run() {
                                CAMDatabase.INSTANCE.setPreferredTtsLanguage(filePath, localeList.get(item));
                            }
                        }.start();
                        tts.setLanguage(localeList.get(item));
                        dialogInterface.dismiss();
                        if (ttsStart) {
                            new Thread() {
                                public void run() {
                                    startTts(false);
                                }
                            }.start();
                        }
                    }
                });
                AlertDialog alert = alert_box.create();
                alert.show();
            }
        }
    }

    // Lists the installed engines. Picking one shuts the current engine down and starts the chosen
    // one through initTts(name); cancel stops reading without clearing the UI.
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void showEngineChooser() {
        final List<TextToSpeech.EngineInfo> engines = tts.getEngines();

        final CharSequence[] cs = new CharSequence[engines.size()];

        for (int i = 0; i < engines.size(); i++) {
            cs[i] = engines.get(i).label;
        }

        hideProgressDialog();
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        alert_box.setCancelable(true).setTitle(R.string.read_aloud_engine_chooser)
                .setIcon(R.drawable.ic_launcher_dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                shutDownTts(false, false);
            }
        }).setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int item) {
                dialogInterface.dismiss();
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                    tts = null;
                }

                initTts(engines.get(item).name);
            }
        });
        AlertDialog alert = alert_box.create();
        alert.show();
    }

    // Sticky note dialog results go straight to the page view.
    @Override
    public void onDoneStikyNote(SherlockDialogFragment dialog, int type, String stickyNote, PageView view) {
        mDocView.onDoneStickNote(type, stickyNote, view);
    }

    @Override
    public void onCancelStickyNote(SherlockDialogFragment dialog, int type) {
        mDocView.onCancelStikyNote(type);
    }

    // Shows the left-toolbar hint on the first three openings and hides it after 5 s.
    private void showCase() {
        int countOpened = AppPreferences.INSTANCE.getCountOpenPage();
        boolean openFirstTime = countOpened < 3;
        if (openFirstTime) {
            AppPreferences.INSTANCE.saveCountOpenPage(++countOpened);

            ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
            co.hideOnClickOutside = true;
            co.block = false;
            co.noButton = true;

            showcase = new ShowcaseViews(this, R.layout.showcase_view_template);
            showcase.addView(new ShowcaseViews.ItemViewProperties(2,
                    R.string.show_case_toolbar_left_title, R.string.show_case_toolbar_left_desc, 0, 0.5f), co);
            showcase.show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showcase != null && showcase.hasViews()) {
                        showcase.hide();
                    }
                }
            }, 5000);
        }
    }

    // Finds the platform's action mode close button by resource name and hides its text children.
    // Once they are hidden, later calls skip the lookup; errors are ignored.
    private void hideDoneOfCAB() {
        if (!hidden) {
            try {
                int x = getResources().getIdentifier("action_mode_close_button", "id", "android");
                if (x != 0) {
                    LinearLayout cabWrapper = (LinearLayout) findViewById(x);
                    if (cabWrapper != null && cabWrapper.getVisibility() == View.VISIBLE) {
                        for (int i = 0; i < cabWrapper.getChildCount(); i++) {
                            View t = cabWrapper.getChildAt(i);
                            if (t != null && t instanceof TextView) {
                                t.setVisibility(View.GONE);
                                hidden = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    // Shows location, size and modification date; files whose path lies outside the documents
    // folder also get an import button.
    private void showFileInfo() {
        String message = "Location: " + formatFilePath(filePath);
        try {
            File file = new File(filePath);
            long fileSize = FileUtils.sizeOf(file);
            message += "\nFile size: " + CUtils.formatFileSize(fileSize);
            message += "\nLast modified date: " + CUtils.getDateString(Global.DATE_TIME_FORMAT, file.lastModified());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(fileName);
        builder.setMessage(message);
        builder.setNegativeButton("Close", null);

        if (!filePath.contains(Global.DOCUMENTS_DIR)) {
            builder.setPositiveButton("Import into Library", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    save();
                }
            });
        }
        final AlertDialog alert = builder.create();
        alert.show();
    }

    // Replaces the storage root with the tab label. Local files under the documents folder keep
    // the part after the label, other local files keep the full path, and cloud files get the
    // label, "/" and the relative path.
    private String formatFilePath(String filePath) {
        final CManager.CServiceType cType = CManager.INSTANCE.getServiceTypeFromFile(filePath);
        String currentPath;
        if (cType == null) {
            if (filePath.startsWith(Global.DOCUMENTS_DIR)) {
                currentPath = filePath.substring(Global.DOCUMENTS_DIR.length());
                filePath = getString(R.string.tab_documents_description) + currentPath;
            } else {
                filePath = getString(R.string.tab_all_files_description) + filePath;
            }
        } else {
            switch (cType) {
                case DROPBOX:
                    currentPath = filePath.substring(Global.CLOUD_DROPBOX_DIR.length());
                    filePath = getString(R.string.tab_dropbox) + "/" + currentPath;
                    break;
                case BOX:
                    currentPath = filePath.substring(Global.CLOUD_BOX_DIR.length());
                    filePath = getString(R.string.tab_box) + "/" + currentPath;
                    break;
                case GOOGLEDRIVE:
                    currentPath = filePath.substring(Global.CLOUD_GOOGLEDRIVER_DIR.length());
                    filePath = getString(R.string.tab_googledrive) + "/" + currentPath;
                    break;
                case ONEDRIVE:
                    currentPath = filePath.substring(Global.CLOUD_ONEDRIVE_DIR.length());
                    filePath = getString(R.string.tab_onedrive) + "/" + currentPath;
                    break;
            }
        }
        return filePath;
    }

    // Closes both views, saves on a worker and imports the file into the library through
    // onSaveDone.
    private void save() {
        showProgressDialog(getString(R.string.saving));
        closeDocView(false);
        closeReflowText(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Document.getInstance().save(true);
                if (AppPreferences.INSTANCE.isEditAnnotPage()) {
                    // delete thumb
                    FileManager.deleteFileThumb(filePath);
                }
                onSaveDone();
            }
        }).start();

    }

    // Runs on the save worker and copies the file into the library. On failure it shows an error
    // and rebuilds the UI for the current file; on success it reloads the imported copy, drops its
    // thumbnail and adds it to the recents.
    private void onSaveDone() {
        if (progressDialog != null && progressDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage("Importing...");
                }
            });
        }

        FileManager fm = new FileManager();
        final String result = fm.importFromSdCard(new File(filePath));
        if (result == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ViewPageActivity.this, "Unable to import this file!", Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                    createUI();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadDocument(result);
                }
            });
            FileManager.deleteFileThumb(result);
            fm.addRecent(new File(result));
            hideProgressDialog();
        }
    }

    // Loads the folder picker on a worker. On dismiss, a worker checks the result: the name gets
    // ".pdf" unless it already ends so, and an existing file gets "(Save as) " in front, so
    // "report" becomes "report.pdf", then "(Save as) report.pdf".
    private void saveAs() {
        final FileManager fileManager = new FileManager();

        showProgressDialog(getString(R.string.loading));

        final FolderPickerDialog picker = new FolderPickerDialog(this, R.string.viewpage_menu_save_as, false);
        picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard();
                                showProgressDialog(getString(R.string.saving));
                            }
                        });

                        File destination = picker.getSelected();

                        if (destination != null && picker.isResultOk()) {

                            // Check if enter the .pdf on file name.
                            boolean addPrefix = false;
                            String filename = picker.getFileName();
                            // Names of four characters or fewer always get the suffix, so ".pdf"
                            // becomes ".pdf.pdf".
                            if (filename.length() > 4) {
                                String extensionFormat = filename.substring(filename.length() - 4, filename.length());
                                if (!extensionFormat.equals(".pdf")) {
                                    addPrefix = true;
                                }
                            } else {
                                addPrefix = true;
                            }

                            if (addPrefix) {
                                filename += ".pdf";
                            }

                            // Check if file exits.
                            File file = new File(destination.getPath() + "/" + filename);
                            // Only one prefix is added, and the prefixed name is not checked
                            // again.
                            if (file.exists()) {
                                filename = String.format("(Save as) %s", filename);
                            }

                            // Save as document
                            Document.getInstance().saveAs(destination.getPath() + "/" + filename);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ViewPageActivity.this, "Save successfully.", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                        }

                        hideProgressDialog();
                    }
                }).start();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                picker.setData(fileManager, new ArrayList<>(), true);
                picker.typePicker(true, CUtils.getFileNameWithoutExtension(fileName));
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        picker.show();
                    }
                });
            }
        }).start();

    }

    // Reads the raw HTML resource line by line, substitutes two placeholders and shows the result
    // in a web view dialog; a read error closes the reader and returns.
    private void introduceProVersion() {
        BufferedReader buf = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.pro)));

        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buf.readLine()) != null) {
                line = line.replaceAll(FileManagerActivity.CAM_RELEASE_DATE, "4.6.3 (R20151220)");
                line = line.replaceAll(FileManagerActivity.CAM_FULL_VERSION_URL, "market://details?id= com.example.reader");

                text.append(line);
            }
        } catch (IOException e) {
            try {
                buf.close();
            } catch (IOException e1) {
            }
            return;
        }

        Dialog about = new Dialog(this, R.style.whiteBackgroundDialog);
        about.requestWindowFeature(Window.FEATURE_NO_TITLE);
        about.setContentView(R.layout.about);
        WebView wv = (WebView) about.findViewById(R.id.about_webview);

        wv.setBackgroundColor(0x00000000);
        wv.loadData(text.toString(), "text/html", null);

        about.show();
    }

    // Like saveAs, but the default name ends in "-flattened" and name collisions are numbered
    // "base (1).pdf", "base (2).pdf" and so on. The empty file is created before the flattened
    // copy is written into it.
    private void flattenAs() {
        final FileManager fileManager = new FileManager();

        showProgressDialog(getString(R.string.loading));

        final FolderPickerDialog picker = new FolderPickerDialog(this, R.string.viewpage_menu_flatten_as, false);
        picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard();
                                showProgressDialog(getString(R.string.saving));
                            }
                        });

                        File destination = picker.getSelected();

                        if (destination != null && picker.isResultOk()) {

                            // Check if enter the .pdf on file name.
                            boolean addPrefix = false;
                            String filename = picker.getFileName();
                            if (filename.length() > 4) {
                                String extensionFormat = filename.substring(filename.length() - 4, filename.length());
                                if (!extensionFormat.equals(".pdf")) {
                                    addPrefix = true;
                                }
                            } else {
                                addPrefix = true;
                            }

                            if (addPrefix) {
                                filename += ".pdf";
                            }

                            // Collision numbering uses the open document's name, not the name
                            // typed in the picker.
                            String fileNameWithoutExt = String.format("%s", CUtils.getFileNameWithoutExtension(fileName));
                            File outputFile = new File(destination.getPath(), filename);
                            if (outputFile.exists()) {
                                int i = 1;
                                while (outputFile.exists()) {
                                    filename = String.format("%s (%d).pdf", fileNameWithoutExt, i++);
                                    outputFile = new File(destination.getPath(), filename);
                                }
                            }

                            // Always true after the loop above; the file is created empty, then
                            // flattenAs writes into it.
                            if (!outputFile.exists()) {
                                try {
                                    outputFile.createNewFile();

                                    // Save as document
                                    final String filePath = outputFile.getPath();
                                    final boolean result = Document.getInstance().flattenAs(filePath, filePath);
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(ViewPageActivity.this, result ? "Flatten successfully." : "Flatten error.", Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    final String errorMessage = e.getMessage();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ViewPageActivity.this, "Can't flatten: " + errorMessage, Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }
                        hideProgressDialog();
                    }
                }).start();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                picker.setData(fileManager, new ArrayList<>(), true);
                String newFileName = String.format("%s-flattened", CUtils.getFileNameWithoutExtension(fileName));
                picker.typePicker(true, newFileName);
                runOnUiThread(new Runnable() {

                    public void run() {
                        hideProgressDialog();
                        picker.show();
                    }
                });
            }
        }).start();
    }

    // Remembers the press point and page for a signature result. Every menu item first goes
    // through the backup question, then through handleContextMenu.
    public void showContextMenu(final float x, final float y, final int page) {
        if (contextMenu == null) {
            contextMenu = new ContextMenu(ViewPageActivity.this);
        }
        signatureTarget = new PointF(x, y);
        signaturePage = page;
        final View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(final View v) {
                // Ask backup file here.
                queryUserToBackup(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        contextMenu.dismiss();
                        handleContextMenu(v.getId(), x, y, page);
                    }
                });
            }
        };
        contextMenu.setOnClickListener(R.id.ctx_menu_sign_mine, listener);
        contextMenu.setOnClickListener(R.id.ctx_menu_sign_customer, listener);
        contextMenu.setOnClickListener(R.id.ctx_menu_zoomed_in_writing, listener);
        contextMenu.show(mDocView.getDisplayedView(), x, y);
    }

    // Own signature: with none saved the drawer opens, exactly one saved is placed at once from
    // {"sign":[{sign_data, sign_width, sign_color}]}, and several, or bad JSON, open the picker. A
    // customer signature always opens the drawer. The last item starts expanded magnified writing
    // at the point.
    private void handleContextMenu(final int viewId, final float x, final float y, final int page) {
        if (viewId == R.id.ctx_menu_sign_mine) {
            String saved = AppPreferences.INSTANCE.getSavedSignature();
            if (TextUtils.isEmpty(saved)) {
                Intent intent = new Intent(ViewPageActivity.this, SignatureDrawerActivity.class);
                intent.putExtra("Signature is Mine", true);
                startActivityForResult(intent, 213);
            } else {
                // A signature is already saved:
                // if there is only one, add it immediately,
                // otherwise let the user pick
                try {
                    JSONArray array = new JSONObject(saved).getJSONArray("sign");
                    if (array.length() == 1) {
                        JSONObject child = array.getJSONObject(0);
                        String data = child.getString("sign_data");
                        float width = (float) child.getDouble("sign_width");
                        int color = child.getInt("sign_color");
                        mDocView.createSignature(x, y, page, color, width, data);
                        return;
                    }
                } catch (JSONException e) {
                }
                Intent intent = new Intent(ViewPageActivity.this, SignatureActivity.class);
                intent.putExtra("Pick or Manage Signature?", true);
                startActivityForResult(intent, 213);
            }
        } else if (viewId == R.id.ctx_menu_sign_customer) {
            Intent intent = new Intent(ViewPageActivity.this, SignatureDrawerActivity.class);
            startActivityForResult(intent, 213);
        } else if (viewId == R.id.ctx_menu_zoomed_in_writing) {
            startZoomInWriting(page, x, y, true);
        }
    }

    // Compares against the exact string "Dark"; any other theme value counts as light.
    private boolean isDarkTheme() {
        return AppPreferences.INSTANCE.getThemeView().equals("Dark");
    }

	// listTree is the path from the top level to the level shown. Example: path [2,0] and position
	// -1 add the entry to the children of item 0 under top item 2. The whole tree is then written
	// back to the document.
	@Override
	public void updateOutline(ArrayList<Integer> listTree, String title,
			int pageDest, int position) {
		if (listOutlineClone != null) {
			CAMOutlineItem newOutline = new CAMOutlineItem();
			newOutline.title = title;
			newOutline.setDestPageNo(pageDest);

			if (!listTree.isEmpty()) {
				CAMOutlineItem item = listOutlineClone.get(listTree.get(0));
				for (int i = 1; i < listTree.size(); i++) {
					item = (CAMOutlineItem) item.getKids().get(listTree.get(i));
				}

				// position picks a row under item. Without children, or with position below 0, the
				// entry is appended to item's children.
				if (position >= 0 && !item.getKids().isEmpty()) {
					if (item.getKids().get(position) != null) {
						((CAMOutlineItem) item.getKids().get(position)).getKids().add(newOutline);
					}
				} else {
					item.getKids().add(newOutline);
				}
			} else {
				if (position >= 0 && !listOutlineClone.isEmpty()) {
					for (int i = 0; i < listOutlineClone.size(); i++) {
						if (i == position) {
							listOutlineClone.get(i).getKids().add(newOutline);
							break;
						}
					}
				} else {
					listOutlineClone.add(newOutline);
				}
			}

			// The adapter is refreshed here only when the outline list shows the top level.
			if (listTreeOutline != null && listTreeOutline.isEmpty()) {
				if (adapterOutline == null) {
					initOutlineView();
				}
				adapterOutline.addItem(listOutlineClone);
				adapterOutline.notifyDataSetChanged();
			}

			// The whole edited tree replaces the document outline, together with the top-level
			// count.
			CAMOutline outline = new CAMOutline(listOutlineClone);
			Document.getInstance()
					.updateOutline(outline, listOutlineClone.size());
		}
	}

	// The action is URI, Named or GoTo depending on the flags; the link spans the start and end
	// points recorded while drawing.
	@Override
	public void onCreateLink(int pageNo, String url, String named,
			boolean visibleRetangle, boolean useURL, boolean useNamed) {

		mDocView.drawAnnotation.visibleRectangle = visibleRetangle;
		mDocView.drawAnnotation.linkAction = useURL ? LinkAnnotation.LinkAction.URI
				: useNamed ? LinkAnnotation.LinkAction.Named : LinkAnnotation.LinkAction.GoTo;

		if (useURL) {
			mDocView.drawAnnotation.URI = url;
		} else if (useNamed) {
			mDocView.drawAnnotation.named = named;
		} else {
			// The dialog counts pages from 1, the document from 0.
			mDocView.drawAnnotation.destPageNo = pageNo - 1;
		}
		mDocView.getDisplayedView().addNewLinkAnnotation(
				mDocView.drawAnnotation.startPoint,
				mDocView.drawAnnotation.endPoint);
	}

	// Closing the link dialog drops the drawn link and ends the mode.
	@Override
	public void onCloseLink() {

		cancelActionOnclick(null);
		if (actionModePopUp != null) {
			actionModePopUp.finish();
		}

	}

	// Keeps the alignment and size and changes only the font.
	@Override
	public void fontsType(String fontType) {
		mDocView.setTextAlignFreeText(mDocView.drawAnnotation.getAlignAnnot(),
				mDocView.drawAnnotation.getFontSizeAnnot(), fontType);
	}

	// One equally weighted tab per open document, below the action bar. The current tab is
	// highlighted and ignores taps; the others switch documents. Every tab has a close button and,
	// for files in a cloud folder, a cloud icon.
	private void initTabViewPage() {
		final List<CParserFiles.FileDoc> pathOpened = CParserFiles.getPathOpened();

		final LinearLayout tabView = (LinearLayout) findViewById(R.id.tab_view);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = actionBar.getHeight();
		tabView.setLayoutParams(layoutParams);
		tabView.removeAllViews();

		for (int i = 0; i < pathOpened.size(); i++) {

			final CParserFiles.FileDoc fileDoc = pathOpened.get(i);
			final int indexOf = i;
			View itemView = getLayoutInflater().inflate(R.layout.tab_view_item,
					null);

			LinearLayout.LayoutParams paramsItemView = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			itemView.setLayoutParams(paramsItemView);

			// The tab of the current document.
			if (fileDoc.fileName.equals(fileName)
					&& fileDoc.filePath.equals(filePath)) {

				((TextView) itemView.findViewById(R.id.title_view_page))
						.setTextColor(getResources().getColor(R.color.black));

				((CustomImageButton) itemView.findViewById(R.id.btn_close_tab_view))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_cancel_light_dark));

				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					itemView.setBackgroundDrawable(getResources()
							.getDrawable(
									pathOpened.size() == 1 ? R.drawable.shadow_border_tab_viewpage_selected
											: R.drawable.btn_tab_viewpage_selector_light_selected));
				} else {
					itemView.setBackground(getResources().getDrawable(
							pathOpened.size() == 1 ? R.drawable.shadow_border_tab_viewpage_selected
									: R.drawable.btn_tab_viewpage_selector_light_selected));
				}

				// A lone tab is shown half transparent: before API 11 through an alpha animation
				// held at 0.5, later through setAlpha.
				if (pathOpened.size() == 1) {
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
						final AlphaAnimation alpha = new AlphaAnimation(0.5F,
								0.5F);
						alpha.setDuration(0);
						alpha.setFillAfter(true);
						itemView.startAnimation(alpha);
					} else {
						itemView.setAlpha(0.5f);
					}
				}

				// The selected tab ignores clicks
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});

				// Cloud
				int resId = getCloudIcon(fileDoc.filePath, true);
				if (resId > 0) {
					((ImageView) itemView.findViewById(R.id.cloud_icon))
							.setImageResource(resId);
				}

			} else {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					itemView.setBackgroundDrawable(getResources().getDrawable(
							isDarkTheme() ? R.drawable.btn_tab_viewpage_selector_dark
									: R.drawable.btn_tab_viewpage_selector));
				} else {
					itemView.setBackground(getResources().getDrawable(
							isDarkTheme() ? R.drawable.btn_tab_viewpage_selector_dark
									: R.drawable.btn_tab_viewpage_selector));
				}

				itemView.findViewById(R.id.divider_tab_height).setVisibility(
						isDarkTheme() ? View.GONE : View.VISIBLE);

				// Inactive tabs draw their background at 153/255, about 60% opacity.
				itemView.getBackground().setAlpha(153);
				((TextView) itemView.findViewById(R.id.title_view_page))
						.setTextColor(getResources()
								.getColor(
										isDarkTheme() ? R.color.theme_light_background
												: R.color.tab_inactive_text));

				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						onClickTabViewPage(indexOf, fileDoc);
					}
				});

				// Cloud
				int resId = getCloudIcon(fileDoc.filePath, false);
				if (resId > 0) {
					((ImageView) itemView.findViewById(R.id.cloud_icon))
							.setImageResource(resId);
				}
			}

			// BEGIN Close
			itemView.findViewById(R.id.btn_close_tab_view)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							onClickCloseTabViewPage(indexOf, fileDoc);
						}
					});
			// END Close

			((TextView) itemView.findViewById(R.id.title_view_page))
					.setText(CUtils.getFileNameWithoutExtension(fileDoc.fileName));

			tabView.addView(itemView);
		}
	}

	// Icon of the file's cloud service, or -1 for local files.
	private int getCloudIcon(final String filePath, boolean isSelected) {
		int resId = -1;
		CManager.CServiceType cType = CManager.INSTANCE.getServiceTypeFromFile(filePath);
		if (cType != null) {
			switch (cType) {
			case DROPBOX:
				resId = R.drawable.menu_recent_dropbox;
				break;
			case BOX:
				resId = R.drawable.menu_recent_box;
				break;
			case ONEDRIVE:
				resId = R.drawable.menu_recent_onedrive;
				break;

			case GOOGLEDRIVE:
				resId = R.drawable.menu_recent_googledrive;
				break;
			}
		}

		return resId;
	}

	// Switches the open document. It closes the views while keeping the saved pages, then on a
	// worker saves if asked, clears caches and closes the engine. Back on the UI thread it reopens
	// filePath at its saved page and resets thumbnails, annotations, outline and bookmarks.
	private void reloadTabViewPage() {
		if (isSave) {
			showProgressDialog(getString(R.string.saving));
		} else {
			showProgressDialog(getString(R.string.loading));
		}

		SoundController.getInstance().getStatus();

		closeDocView(true);
		closeReflowText(true);

		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Release sound
				SoundController.getInstance().release();

				if (isSave) {
					Document.getInstance().save(true);
				}

				Document.getInstance().clearBitmapCache();
				closeEngine();
				ZoomInWriting.recycle();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						pageIndex = AppPreferences.INSTANCE
								.getPageNumber(filePath);

						Document.init(filePath);
						createUI();
						setTitlePage();

						// Null forces reloadThumbnail to build a new adapter for the new document.
						adapterThumb = null;

						hasLoadAnnots = false;

						listOutline.clear();
						updateBookmark();

						adapterAnnots.clearListGroupAnnot();
						adapterAnnots.notifyDataSetChanged();

						if (listThumbnail.getVisibility() == View.VISIBLE) {
							reloadThumbnail();
						} else {
							thumbOnClick(null);
						}

						hideProgressDialog();
					}
				});
			}
		});
		thread.start();
	}

	// Stops speech, then asks whether to save edits when auto-save is off; otherwise it saves only
	// if the document was edited. Either way reloadTabViewPage follows.
	private void reOpenDocument() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						FilenameUtils.getBaseName(filePath), Toast.LENGTH_SHORT).show();
			}
		});

		shutDownTts(true, true);
		if (!AppPreferences.INSTANCE.isAutoSaveAnnotation()
				&& Document.getInstance().hasEditDocument()) {
			new DialogQuestion(ViewPageActivity.this,
					getString(R.string.app_name),
					getString(R.string.msg_auto_save_annotation),
					new DialogQuestion.DialogQuestionListener() {

						@Override
						public void btnOkClick() {

							isSave = true;
							reloadTabViewPage();
						}

						@Override
						public void btnNoClick() {

							isSave = false;
							reloadTabViewPage();
						}
					});

		} else {

			if (Document.getInstance().hasEditDocument()) {
				isSave = true;
			} else {
				isSave = false;
			}

			reloadTabViewPage();
		}
	}

	// Stores the page, the zoom and the stale-thumbnail state for the current file, then opens the
	// tapped file.
	private void onClickTabViewPage(int indexOf, final CParserFiles.FileDoc fileDoc) {
		if (!TextUtils.isEmpty(filePath)) {

			if (mDocView != null) {
				// Save page no.
				AppPreferences.INSTANCE.savePageNumber(
						mDocView.mCurrent, filePath);
			}

			if (m_vPDF != null) {
				// Save the page scale
				AppPreferences.INSTANCE.savePageScale(
						m_vPDF.get_viewer().viewGetRatio(), filePath);
			}

			// Drop the stale thumbnail
			if (AppPreferences.INSTANCE.isEditAnnotPage()) {
				FileManager.deleteFileThumb(filePath);
			}
		}

		// A tab whose file no longer exists is closed instead of opened.
		File file = new File(fileDoc.filePath);
		if (file.exists()) {
			fileName = fileDoc.fileName;
			filePath = fileDoc.filePath;
			reOpenDocument();
			// Cloud
			checkCloudFileStatus(fileDoc.filePath);

		} else {
			onClickCloseTabViewPage(indexOf, fileDoc);
		}
	}

	// Closing the last tab leaves the screen. Closing the current tab opens a neighbour, and
	// closing another tab only redraws the strip.
	private void onClickCloseTabViewPage(int indexOf, final CParserFiles.FileDoc fileDoc) {
		CParserFiles.removePathOpened(fileDoc.filePath, fileDoc.fileName);
		final List<CParserFiles.FileDoc> pathOpened = CParserFiles.getPathOpened();
		if (pathOpened == null || pathOpened.isEmpty()) {
			onBackPressed();
		} else {
			if (fileDoc.fileName.equals(fileName)
					&& fileDoc.filePath.equals(filePath)) {

				if (!TextUtils.isEmpty(filePath)) {
					// Save page no.
					if (mDocView != null) {
						AppPreferences.INSTANCE.savePageNumber(
								mDocView.mCurrent, filePath);
					}

					// Save page scale
					if (m_vPDF != null) {
						AppPreferences.INSTANCE.savePageScale(
								m_vPDF.get_viewer().viewGetRatio(), filePath);
					}

					// Drop the stale thumbnail
					if (AppPreferences.INSTANCE.isEditAnnotPage()) {
						FileManager.deleteFileThumb(filePath);
					}

				}

				// Tabs [A,B,C]: closing A (index 0) opens B, now first; closing B opens A; closing
				// C opens B, index 1 in the shortened list.
				if (indexOf == 0) {
					fileName = pathOpened.get(0).fileName;
					filePath = pathOpened.get(0).filePath;
				} else {
					fileName = pathOpened.get(indexOf - 1).fileName;
					filePath = pathOpened.get(indexOf - 1).filePath;
				}
				reOpenDocument();

			} else {
				initTabViewPage();
			}
		}
	}


	// Needs a network connection. The only option, export bookmarks, starts ticked, and OK goes on
	// to the service picker.
	private void showDialogTransferExportBookmark() {
		// Check Network
		if (!CUtils.isConnected(this)) {
			Toast.makeText(this, getString(R.string.network_error_message),
					Toast.LENGTH_LONG).show();
		} else {

			final String[] FILE_TYPE = { getString(R.string.export_bookmark) };
			final boolean[] FILE_CHOICE = { true };
			isExportBookmark = true;

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.menu_upload));
			alertDialog.setIcon(R.drawable.ic_launcher_dialog);
			alertDialog.setMultiChoiceItems(FILE_TYPE, FILE_CHOICE,
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int type,
								boolean checked) {

							isExportBookmark = checked;
						}
					});
			alertDialog.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});
			alertDialog.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							showDialogTransferFileSelectClouds();
						}
					});
			alertDialog.setCancelable(true);
			alertDialog.create().show();
		}
	}


	/** Show Dialog for Upload **/
	private void showDialogTransferFileSelectClouds() {

		// Lets the user pick a cloud service; the library and device entries are hidden.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_add_cloud);
		dialog.setTitle(getString(R.string.folder_picker_upload));

		// Cancel
		dialog.findViewById(R.id.btnDialogCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();
					}
				});

		// Dropbox
		dialog.findViewById(R.id.addDropbox).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						menuHandleTransferFileToCloud(CloudMode.UPLOAD,
								CManager.CServiceType.DROPBOX);
						dialog.dismiss();
					}
				});

		// GoogleDrive
		dialog.findViewById(R.id.addGoogleDrive).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						menuHandleTransferFileToCloud(CloudMode.UPLOAD,
								CManager.CServiceType.GOOGLEDRIVE);
						dialog.dismiss();
					}
				});

		// Box
		dialog.findViewById(R.id.addBox).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						menuHandleTransferFileToCloud(CloudMode.UPLOAD,
								CManager.CServiceType.BOX);
						dialog.dismiss();
					}
				});

		// OneDrive
		dialog.findViewById(R.id.addOneDrive).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						menuHandleTransferFileToCloud(CloudMode.UPLOAD,
								CManager.CServiceType.ONEDRIVE);
						dialog.dismiss();
					}
				});

		// Hide button
		dialog.findViewById(R.id.addLibrary).setVisibility(View.GONE);
		dialog.findViewById(R.id.line0).setVisibility(View.GONE);
		dialog.findViewById(R.id.addDevice).setVisibility(View.GONE);
		dialog.findViewById(R.id.line).setVisibility(View.GONE);
		dialog.show();
	}

	// Remembers the active service so it can be restored later, queues only the open file, then
	// signs in or syncs.
	private void menuHandleTransferFileToCloud(CloudMode cMode, CManager.CServiceType cType) {
		cloudMode = cMode;
		currentCloudType = CManager.INSTANCE.getServiceType();

		listUploadFiles = new ArrayList<FileItem>();
		listUploadFiles.add(new FileItem(new File(filePath)));
		startCloudService(cType);
	}

	/* Control cloud mode (status) */
	private void cancelTransferFileMode() {
		// Leaves upload mode: restores the previous service and clears the loaded folders, the
		// listener and the upload list.
		if (!cloudMode.equals(CloudMode.NORMAL)) {
			if (currentCloudType != null) {
				CManager.INSTANCE.setServiceType(currentCloudType);
			}
			CSyncManager.INSTANCE.clearListFolderLoaded();
			cloudMode = CloudMode.NORMAL;
			cloudModeListener = null;
			listUploadFiles = null;
		}
	}

	/** Dialog folder picker **/
	private void showDialogTransferFilePicker(final CManager.CServiceType cType) {
		// The picker receives sync events as cloudModeListener. On dismiss, a worker uploads to
		// the chosen folder, or leaves upload mode when none was chosen.
		showProgressDialog(getString(R.string.loading));

		final CTransferFilePickerDialog picker = new CTransferFilePickerDialog(
				this, cType, R.string.folder_picker_upload, false);

		cloudModeListener = picker;

		picker.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {

				new Thread(new Runnable() {

					@Override
					public void run() {

						// An empty folder id means the picker was dismissed without a choice.
						String parentID = picker.getCurrentFolder();
						if (!TextUtils.isEmpty(parentID)) {
							CManager.INSTANCE.startUploadFile(cType,
									listUploadFiles, parentID, isExportBookmark, Document.getInstance().hasEditDocument());
						} else {
							cancelTransferFileMode();
						}

					}
				}).start();

			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Set data for picker
				picker.setData();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						hideProgressDialog();
						picker.show();
					}
				});

			}
		}).start();

	}


    // Horizontal progress dialog for uploads; its cancel button calls CManager.cancelDownload.
    private void prepareTransferFileDialog() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressDialog = new ProgressDialog(ViewPageActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.setMessage(getString(R.string.saving));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            CManager.INSTANCE.cancelDownload();
                    }
                });
                progressDialog.show();
            }
        });
    }

    // Signs in first if needed; onLoginCompleted then opens the picker and starts the sync.
    private void startCloudService(CManager.CServiceType serviceType) {
        CManager.INSTANCE.setupListener(this, this);
        CManager.INSTANCE.setServiceType(serviceType);
        if (!CManager.INSTANCE.isLogged()) {
            CManager.INSTANCE.startAuthentication(this, this);
        } else {
            showDialogTransferFilePicker(serviceType);
            CManager.INSTANCE.performSync(serviceType);
        }
    }

    @Override
    public void onLoginPreparing() {
        showProgressDialog("Authenticating....");
    }

    @Override
    public void onLoginProcessing() {

    }

    // On success it opens the folder picker, clears the cache and syncs; on failure it leaves
    // upload mode and reports the error.
    @Override
    public void onLoginCompleted(boolean isSuccess) {
        hideProgressDialog();
        if (isSuccess) {
            showDialogTransferFilePicker(CManager.INSTANCE.getServiceType());
            CManager.INSTANCE.clearCache();
            CManager.INSTANCE.performSync(CManager.INSTANCE.getServiceType());
        } else {
            cancelTransferFileMode();
            Toast.makeText(ViewPageActivity.this, getString(R.string.cloud_authent_failed), Toast.LENGTH_LONG).show();
        }
    }

    // Forwards sync start to the open picker, if any.
    @Override
    public void onSyncPreparing() {
        if (cloudModeListener != null) {
            cloudModeListener.onSyncPreparing();
        }
    }

    @Override
    public void onSyncProcessing(CManager.CServiceType cType, String path) {

    }

    // Forwards the result once, then drops the listener.
    @Override
    public void onSyncCompleted(boolean isSuccess)
    {
        if (cloudModeListener != null) {
            cloudModeListener.onSyncCompleted(isSuccess);
            cloudModeListener = null;
        }
    }

    @Override
    public void onSyncDataChange(CManager.CServiceType cType) {

    }

    @Override
    public void onSyncTransferFilePreparing() {
        prepareTransferFileDialog();
    }

    // Creates the dialog if it is missing and shows the file name, the file number out of the
    // total, and the percent done.
    @Override
    public void onSyncTransferFileProcessing(final String name, final int percent, final int number, final int total) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog == null) {
                    prepareTransferFileDialog();
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                progressDialog.setMessage(getString(R.string.uploading) + " " + name
                                + " (" + number + "/" + total + ")");
                progressDialog.setProgress(percent);
            }
        });
    }

    // Reports the result and leaves upload mode.
    @Override
    public void onSyncTransferFileCompleted(final boolean isSuccess) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ViewPageActivity.this, isSuccess ? getString(R.string.upload_completed)
                        : getString(R.string.upload_corrupted), Toast.LENGTH_LONG).show();
                hideProgressDialog();
                cancelTransferFileMode();
            }
        });
    }

    private void startDownloadFile(CManager.CServiceType cType, final CFileItem cFileItem) {
        CManager.INSTANCE.startDownload(cType, this, cFileItem);
    }


    // The download dialog is created once and reused.
    @Override
    public void onDownloadPreparing(final String fileName) {
        if (myProgress == null) {
            myProgress = new MyProgressDialog(this);
            myProgress.setListener(this);
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                myProgress.show();
                myProgress.setMessage(fileName, getString(R.string.cloud_cancel_download_hint));
                myProgress.updateProgress(0, String.format(getString(R.string.download_status), 0));
            }
        });

    }


    // Percent of bytes received, capped at 99 until completion: 512 of 1024 gives 50, and 1024 of
    // 1024 gives 99. A zero total with data received gives float infinity, which the cast and the
    // cap turn into 99.
    @Override
    public void onDownloadProgress(long value1, long value2) {
        try {
            int progress = (int) ((value1 * 100f) / value2);
            progress = Math.min(progress, 99);
            myProgress.updateProgress(progress, String.format(getString(R.string.download_status), progress));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDownloadCancel() {

        myProgress.cancelDownload();

        CManager.INSTANCE.cancelDownload();
    }

    // On success it reopens the tab set, or, with no document, opens the downloaded file; without
    // a file the screen closes. On failure it shows the reason and either redraws the tabs or
    // closes.
    @Override
    public void onDownloadCompleted(boolean isSuccess, final CFileItem fileItem,
                                    CBaseDownload.DownloadError error) {
        myProgress.dismiss();

        if (isSuccess) {
            if (Document.getInstance() != null) {
                reOpenDocument();
            } else {
                File file = fileItem.getDataFile();
                if (file != null) {
                    filePath = file.getPath();
                    fileName = file.getName();
                    new FileManager().addRecent(file);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            openDocument();
                        }
                    }).start();
                } else {
                    closeDocument();
                }
            }
        } else {
            String message = getString(R.string.download_error_other);
            switch (error) {
                case NO_NETWORK:
                    message = getString(R.string.download_error_network);
                    break;
                case CANCELED:
                    message = getString(R.string.download_error_cancel);
                    break;
                case ERROR:
                    message = getString(R.string.download_error_other);
                    break;

            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            if (Document.getInstance() != null) {
                initTabViewPage();
            } else {
                closeDocument();
            }
        }
    }

    @Override
    public void onSyncFilePreparing() {

    }

    // A remote revision that differs from the local one leads to the question whether to download.
    @Override
    public void onSyncFileCompleted(CManager.CServiceType cType, CFileItem result,
                                    CFileItem target) {
        if (result != null && !result.getRevision().equals(target.getRevision())) {
            downloadCurrentFileItem = target;
            downloadResultFileItem = result;
            downloadCloudType = cType;
            showDialogDownloadConfirm();
        }
    }

    // With local changes the user may replace the local copy or keep both; without changes, the
    // user chooses whether to download.
    private void showDialogDownloadConfirm() {
        if (downloadCurrentFileItem.hasChange() || Document.getInstance().hasEditDocument()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.download_file_local_changed))
                    .setIcon(R.drawable.ic_launcher_dialog)
                    .setTitle(R.string.app_name)
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.download_file_override_file),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    downloadOverrideLocalCopy();
                                }
                            }
                    )
                    .setNeutralButton(getString(R.string.download_file_keep_file),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    downloadKeepLocalCopy();
                                }
                            }
                    );
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.download_file_local_unchanged))
                    .setIcon(R.drawable.ic_launcher_dialog)
                    .setTitle(R.string.app_name)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    downloadOverrideLocalCopy();
                                }
                            }
                    )
                    .setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    downloadCancel();
                                }
                            }
                    );
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void downloadCancel() {

    }

    // Deletes the local data, copies the remote record's fields and downloads into it.
    private void downloadOverrideLocalCopy() {
        FileManager.deleteFile(downloadCurrentFileItem.getData());
        downloadCurrentFileItem.setBytes(downloadResultFileItem.getBytes());
        downloadCurrentFileItem.setDownloadPath(downloadResultFileItem.getDownloadPath());
        downloadCurrentFileItem.setModified(downloadResultFileItem.getModified());
        downloadCurrentFileItem.setName(downloadResultFileItem.getName());
        downloadCurrentFileItem.setRevision(downloadResultFileItem.getRevision());
        downloadCurrentFileItem.setData(null);

        CDatabaseManager.INSTANCE.updateFileData(downloadCloudType,
                downloadCurrentFileItem);
        startDownloadFile(downloadCloudType, downloadCurrentFileItem);
    }

    // Saves edits and renames the local copy to a duplicate name with an empty revision and sync
    // status 2. It then stores the remote file as a new record, reloads that record to get its
    // stored id, and downloads it.
    private void downloadKeepLocalCopy() {
        if (Document.getInstance().hasEditDocument()) {
            Document.getInstance().save(true);
        }
        String duplicateName = CSyncProcess.getDuplicateName(downloadCurrentFileItem.getName());
        downloadCurrentFileItem.rename(downloadCloudType, duplicateName);
        downloadCurrentFileItem.setRevision("");
        downloadCurrentFileItem.setSyncStatus(2);
        CDatabaseManager.INSTANCE.updateFileData(downloadCloudType,
                downloadCurrentFileItem);
        CDatabaseManager.INSTANCE.addNewFile(downloadCloudType, downloadResultFileItem);

        downloadResultFileItem = CDatabaseManager.INSTANCE.getFileByID(downloadCloudType,
                downloadResultFileItem.getFileID());

        startDownloadFile(downloadCloudType, downloadResultFileItem);
    }

    // Asks the service for the file's remote status when the device is online and the record's
    // sync status is 0; Dropbox files are skipped.
    private void checkCloudFileStatus(String filePath) {
        CManager.CServiceType cType = CManager.INSTANCE.getServiceTypeFromFile(filePath);
        if (CManager.CServiceType.DROPBOX != cType) {
            CFileItem cFileItem = CManager.INSTANCE.getFileItemByFileData(cType, filePath);
            if (CUtils.isConnected(getApplicationContext())
                    && cFileItem != null
                    && cFileItem.getSyncStatus() == 0) {
                CManager.INSTANCE.startGetFileStatus(cType, this, cFileItem);
            }
        }
    }

	// Set on an action mode just before finish to tell onDestroyActionMode how it ended.
	static enum Tag {
		CANCEL,
		DELETE_YES,
		DELETE_NO,
		DONE
	}

	/** Cloud */
	private enum CloudMode {
		UPLOAD, // Transfer file
		NORMAL // Normal mode
	}
    
    // Reflow search: submit hides the keyboard and finds the next match, while typing only stores
    // the keyword.
    private class OnQuerySearchView implements SearchView.OnQueryTextListener
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            searchKeyword = query.trim().toLowerCase(Locale.getDefault());
            if (mSearchView != null)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                mSearchView.clearFocus();
            }
            if (m_vPDF != null)
            {
                m_vPDF.findNext(searchKeyword);
            }
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            searchKeyword = newText.trim().toLowerCase(Locale.getDefault());
            return true;
        }
    }


    // Searches pages from pageIndex up to pageCount in the background and publishes one batch for
    // each page with matches. destroy pauses it before the next page; isFinish is set only after
    // the last page.
    class FindTextOnPage extends AsyncTask<Void, Object, Void> {

        private int pageIndex = -1;
        private String key = null;
        private int keyLength = 0;
        private int pageCount = 0;
        private boolean isDestroy = false;
        private boolean isFinish = false;

        // Number of characters of context taken before and after a match
        private static final int CHARACTER_LIMIT = 20;

        public FindTextOnPage(String key, int pageIndex, int pageCount) {
            this.pageIndex = pageIndex;
            this.key = key;
            this.keyLength = key.length();
            this.pageCount = pageCount;
        }

        public String getKey() {
            return key;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public int getPageCount() {
            return pageCount;
        }

        public void destroy() {
            this.isDestroy = true;
        }

        public boolean isFinish() {
            return isFinish;
        }

        /**
         * For each match it records the matched text, context on each side aligned to word
         * boundaries near CHARACTER_LIMIT characters away, and one rectangle per character.
         */
        @Override
        protected Void doInBackground(Void... v) {

            while (pageIndex < pageCount) {
                if (isDestroy) {
                    return null;
                }
                Page vPage = Document.getInstance().getRadaeePage(pageIndex);
                if (vPage != null) {

                    vPage.ObjsStart();
                    Page.Finder finder = vPage.FindOpen(key, false, false);

                    if (finder != null) {
                        int fcnt = finder.GetCount();
                        float[] fv = new float[4];
                        ArrayList<SearchTextItem> listSearchTextItem = new ArrayList<SearchTextItem>();
                        // Visits every match of the page, in order.
                        for (int fcur = 0; fcur < fcnt; fcur++) {
                            String firstString = "";
                            String middleString = null;
                            String lastString = "";

                            // cend is one past the match: a 3-letter key found at char 40 covers
                            // 40 to 42, and cend is 43.
                            int cindex = finder.GetFirstChar(fcur);
                            int cend = cindex + keyLength;
                            middleString = vPage.ObjsGetString(cindex, cend);

                            // Context starts at a word boundary near 20 characters before the
                            // match and ends at one near 20 after it; the + 1 includes that last
                            // character.
                            int charIndex = vPage.ObjsAlignWord(cindex - CHARACTER_LIMIT, -1);
                            firstString = vPage.ObjsGetString(charIndex, cindex);
                            if (firstString == null) {
                                firstString = "";
                            }
                            charIndex = vPage.ObjsAlignWord(cend + CHARACTER_LIMIT, 1);
                            lastString = vPage.ObjsGetString(cend, charIndex + 1);
                            if (lastString == null) {
                                lastString = "";
                            }

                            ArrayList<RectF> listRectF = new ArrayList<RectF>();
                            for (int fc = cindex; fc < cend; fc++) {
                                vPage.ObjsGetCharRect(fc, fv);
                                listRectF.add(new RectF(fv[0], fv[1], fv[2], fv[3]));
                            }
                            SearchTextItem textItem = new SearchTextItem();
                            textItem.setPageNo(pageIndex);
                            textItem.setRectf(listRectF);
                            textItem.setText(firstString, middleString, lastString);
                            listSearchTextItem.add(textItem);
                        }
                        if (finder != null) {
                            finder.Close();
                        }
                        if (vPage != null) {
                            vPage.Close();
                        }
                        // Pages are published 1-based, with their items.
                        publishProgress(pageIndex + 1, listSearchTextItem);
                    } else {
                        vPage.Close();
                    }
                }
                pageIndex++;
            }
            isFinish = true;
            return null;
        }

        /**
         * Adds the batch and pauses the search once more than 10 results wait beyond the last
         * visible row.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            txtSearchPageNo.setText(String.format(getString(R.string.searching_on_page), values[0], pageCount));
            adapterSearch.addAll((ArrayList<SearchTextItem>) values[1]);
            adapterSearch.notifyDataSetChanged();
            if (listSearchText.getLastVisiblePosition() + 10 < adapterSearch.getCount()) {
                destroy();
            }
        }

        /**
         * A paused task arrives with isFinish still false, so no total is shown; it is then marked
         * finished so that actionSearchView focuses the input again.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (isFinish) {
                txtSearchPageNo.setText(String.format(getString(R.string.search_result), listTextItem.size()));
            }
            isFinish = true;
        }
    }

    // Action mode for one bookmark row: remove or rename; on exit the row is deselected.
    private class MyActionModeBookMark implements ActionMode.Callback {
        private int pageNo;
        private RelativeLayout relativelayout;
        private String title;

        public MyActionModeBookMark(int pageNo, String title, RelativeLayout relativelayout) {
            this.pageNo = pageNo;
            this.relativelayout = relativelayout;
            this.title = title;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            ViewPageActivity.this.getSupportMenuInflater()
                    .inflate(R.menu.bookmark_menu_edit, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_bookmark_remove:
                    showDialogRemoveBookMark(pageNo, title);
                    mode.finish();
                    break;
                case R.id.menu_bookmark_rename:
                    showDialogEditBookMark(pageNo, title, false);
                    mode.finish();
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs only while actionModePopUp is set, then clears it and the row selection.
            if (actionModePopUp != null) {
                actionModePopUp = null;
                relativelayout.setSelected(false);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

    // Position 0 shows the outline; any other position shows the bookmarks after reloading them.
    class CustomOnItemSelectorOutlineListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            findViewById(R.id.id_add_new_bookmark).setVisibility(View.VISIBLE);
            if (arg2 == 0) {
                TYPE_OUTLINE = 0;
                findViewById(R.id.list_outline).setVisibility(View.VISIBLE);
                findViewById(R.id.list_bookmark).setVisibility(View.GONE);
            } else {
                TYPE_OUTLINE = 1;
                findViewById(R.id.list_bookmark).setVisibility(View.VISIBLE);
                findViewById(R.id.list_outline).setVisibility(View.GONE);
                updateBookmark();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

}
