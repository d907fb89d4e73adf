package com.seldetor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.activity.viewfile.subview.ZoominWritingView;
import com.seldetor.ad.AdManager;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.core.engine.CAMMarkupManager;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.core.engine.CAMTextFlow;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.BookMark;
import com.seldetor.model.CFileItem;
import com.seldetor.model.GroupAnnotListItem;
import com.seldetor.model.SearchTextItem;
import com.seldetor.ui.view.AnnotsListViewAdapter;
import com.seldetor.ui.view.BookMarkArrayAdapter;
import com.seldetor.ui.view.ContextMenu;
import com.seldetor.ui.view.DialogCustomComment;
import com.seldetor.ui.view.DialogCustomFragment;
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
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.imagecache.PageThumbLoader;
import com.github.espiandev.showcaseview.ShowcaseViews;
import com.radaee.pdfex.ThumbView;
import com.radaee.reader.PDFReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Reader screen for one document. It receives callbacks from the sticky-note, outline, link and
 * font dialogs, from cloud login, sync and download, and from download cancellation, so all of
 * them run on this activity's state.
 */
public class ViewPageActivity extends SherlockFragmentActivity implements
		DialogCustomFragment.StickyNoteDialogListener,
		DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener,
		DialogFontsType.OnClickFontsType,
		CSyncListener, CBaseLogin.CLoginListener, CSyncFileListener,
		CBaseDownload.CDownloadListener,
		MyProgressDialog.CancelDownloadListener {

	private String fileName;

	private ArrayList<Integer> listTreeOutline;

	private ReaderView mDocView;
	private PDFReader m_vPDF = null;
	private ThumbView m_vThumb = null;

	private List<BookMark> listBookmark;
	private BookMarkArrayAdapter bookmarkAdapter;

	private ContextMenu contextMenu;
	private AlertDialog mGotopageAlert;
	private EditText mGotoPage;

	private MenuItem searchMenuItem;
	private LinearLayout searchView;
	private EditText searchText;

	/**
	 * Static, so a single thumbnail loader is shared by every instance of this activity in the
	 * process.
	 */
	private static PageThumbLoader imageLoader;

	// My Progress Dialog
	private MyProgressDialog myProgress;
	private AlertDialog.Builder mAlertBuilder;
	private EditText mPasswordView;
	// End My Progress Dialog

	private static final String TTS_PAGE_DONE = "This page has read";
	private static final String TTS_SENTENCE_DONE = "This sentence has read";
	private static final String TTS_SELECTION_DONE = "This selection has read";

	// cloud services
	private com.seldetor.cloud.manager.CManager.CServiceType downloadCloudType;
	private com.seldetor.cloud.manager.CManager.CServiceType serviceType;
	private String filePath;
	private CFileItem downloadCurrentFileItem, downloadResultFileItem;
	private ProgressDialog progressDialog;
	/**
	 * Request codes for results from other screens. They must stay distinct from each other and
	 * from REQ_CODE_PAGE_MANAGER to tell results apart.
	 */
	public static final int REQ_CODE_CREATE_STAMP = 0X3A;
	public static final int REQ_CODE_LIVE_CREATE_SIGNATURE = 0XD5;

	private ShowcaseViews showcase;
	AdManager adManager;
	private PhoneStateListener phoneStateListener = null;

	/**
	 * Static flags outlive one activity instance. Their values carry over to the next document
	 * opened in the same process.
	 */
	public static boolean askForBackup;
	public static boolean hasBeenEditedInCamellia = false;

	boolean isSave = false;

	private ArrayList<Integer> listThumbs;
	private ArrayList<CAMOutlineItem> listOutlineClone;

	/** ---- Annotation components ----- */

	private AnnotationFontSize annotFontSize;
	private AnnotationColor annotColor;
	private AnnotationOpacity annotOpacityLine;
	private AnnotationStyle annotStyleLine;
	private AnnotationType annotTypeLine;
	private AnnotationWidth annotWidthLine;

	private boolean hasLoadAnnots = false;
	private boolean mustSyncAnnots = false;

	// 1 and 5 select the annotations, 1 also shows the scanning view;
	// 2 and 4 hide it, 4 also moves the annotation list to its last position
	@SuppressLint("HandlerLeak")
	private final Handler loadAnnot = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Codes 1 and 5 both select annotations. Only code 1 also shows the scanning view.
			if (msg.what == 1 || msg.what == 5) {
				selectedAnnot();
				if (msg.what == 1)
					if (findViewById(R.id.scanningAnnot) != null)
						findViewById(R.id.scanningAnnot).setVisibility(
								View.VISIBLE);
			}
			if (msg.what == 2 || msg.what == 4) {
				// adapterAnnots must already exist when code 4 is posted, because it is not
				// null-checked here.
				if (msg.what == 4)
					adapterAnnots.setLastPos(true);
				// scanningAnnot may be missing from the current layout, so it is looked up and
				// checked before it is hidden.
				if (findViewById(R.id.scanningAnnot) != null)
					findViewById(R.id.scanningAnnot)
							.setVisibility(View.GONE);
			}
		}
	};

	/** ----- End Annotation components ----- */

	/** ---Search component--- */
	private ListView listSearchText;
	private List<SearchTextItem> listTextItem;
	private SearchArrayAdapter adapterSearch;
	private TextView txtSearchPageNo;
	private boolean isSearching = false;
	private String searchKeyword;
	private SearchView mSearchView = null;
	private FindTextOnPage findTextOnPage;

	/** ---End Search component--- */

	/** ---Oultine component--- */
	private ListView listOutlinePage;
	private List<CAMOutlineItem> listOutline;
	private OutlineArrayAdapter adapterOutline;

	/** ---End Oultine component--- */

	private ArrayList<GroupAnnotListItem> groupAnnots;
	private ListView listBookMarkView;
	private ExpandableListView listAnnotPage;
	private AnnotsListViewAdapter adapterAnnots;
	private ListView listThumbnail;
	private ThumbArrayAdapter adapterThumb;
	private TextView tvPageNumber, tvPageReflowNumber;
	private TextView tvSoundDuration; // duration of sound
	private ProgressBar soundProgress;
	private ImageButton imgSoundPlay;

	/**
	 * start zoomin inking
	 */
	private int zoomInWritingPage;
	private LinearLayout zoomInControlView;
	private ZoominWritingView imZoomInInk;
	private View zoomInRootView;

	private ImageView imZoomInPage;
	private boolean activeZoomInWriting;
	private boolean showZoomInWriting;
	private View zoomInLeanHandleView;
	private float leanHandleOffset;

	/** end zoomin inking */

	public static final int REQ_CODE_PAGE_MANAGER = 0x1F;

	private FrameLayout toolbarRight;
	private LinearLayout toolbarLeft;
	private LinearLayout outlineView;

	private View moveRectArea;
	private ImageView moveRectSeekbar;
	private RelativeLayout annotView;
	private RelativeLayout backgroundView;
	private TextView titleAnnot;

	private ActionMode actionModePopUp;

	private ActionBar actionBar;

	// audio
	private CAMTextFlow ttsFlow;

	private String ttsTextToRead;
	private int ttsCharCount;
	private boolean ttsStart;
	private boolean ttsWait;
	private boolean ttsBreak;
	private int ttsSentenceIndex;

	private boolean ttsWithSelection;

	/*********************************/

	private boolean touchLock;
	private boolean colorTypeBackground;

	private int pageIndex = 0;

	private boolean thumbOnclick = false;

	private int TYPE_OUTLINE = 0;

	private Stack<Integer> stNextPage = new Stack<Integer>();
	private Stack<Integer> stPrePage = new Stack<Integer>();
	private float lastLeanHandleOffset = 0;

	private boolean leanHandleCheck = false;
	private long leanHandleTouchTime = 0;
	private boolean isMoveSlideHandle = false;

	private boolean isFirstTime = true;

	private PointF signatureTarget;
	private int signaturePage;

	private boolean leftPanelShown;

	private TextToSpeech tts;

	private ActionMode.Callback onActionModeTextCallBack = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getSupportMenuInflater()
					.inflate(R.menu.viewpage_menu_annot_text, menu);
			// The mask keeps only the size class from screenLayout. The title is set only on large
			// or bigger screens, or in landscape.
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
			switch (item.getItemId()) {
				case R.id.menu_color:
					// The picker edits the non-background color. The field and the picker are both
					// set so that they agree.
					colorTypeBackground = false;
					annotColor.setCurrentType(mDocView.getDrawType());
					annotColor.setShow(true);
					annotColor.setColorTypeBackground(false);
					// The color of the selected annotation is used when there is one. Otherwise
					// the current drawing color is used.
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
					// Opacity is loaded after show(), so the control opens with the view's current
					// value.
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
			// Runs only while actionModePopUp is set, and clears it first, so a second destroy
			// call for the same mode does nothing.
			if (actionModePopUp != null) {
				// The tag must be read before actionModePopUp is cleared. Any close that is not
				// tagged DONE still goes through actionDoneAnnotOnClick, and that includes a
				// missing tag, CANCEL and both DELETE tags.
				Tag actionTag = (Tag) actionModePopUp.getTag();
				actionModePopUp = null;
				showToolbarAnnotation();
				 if (actionTag == null || !actionTag.equals(Tag.DONE))
					 actionDoneAnnotOnClick(null);
			}
		}

	};

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Set only by read aloud. It makes onDestroyActionMode hide the action bar and toolbars
		// instead of restoring the annotation toolbar. It is reset on every destroy so the next
		// mode starts cleared.
		private boolean destroyMode;

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			getSupportMenuInflater()
					.inflate(R.menu.viewpage_menu_actionbar_annot_text, menu);
			final int screenSize = getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			// Same rule as the markup mode: the title shows only on large screens or in landscape.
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

					// Read aloud then uses the selection rather than the whole page.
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
					// The markup is saved only after the backup query is dismissed. The mode stays
					// open until then and is finished inside the callback.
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
				// The draw type is switched to Link before the selection is turned into a link.
				// Then this mode closes and the graphics action mode takes over with all toolbars
				// hidden.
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
				// Unhandled items close the mode and report false. Every handled item reports
				// true.
				default:
					mode.finish(); // Action picked, so close the CAB
					return false;
			}

			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (actionModePopUp != null) {
				// After a normal close, the text selection is hidden if a drawing page exists.
				// After read aloud, the screen is left bare for speech.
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
				// Markup state is recycled on every exit from text selection, whichever branch
				// ran.
				CAMMarkupManager.get().recycle();
				destroyMode = false;
				actionModePopUp = null;
			}
		}
	};

	private ActionMode.Callback onActionModeFormCallback = new ActionMode.Callback() {
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The toggle is offered only when the focused form field is not a text field.
			MenuItem itemToggle = ((MenuItem) menu.findItem(R.id.menu_toggle));
			itemToggle.setVisible(!mDocView.getDisplayedView()
					.formCurrentFieldIsText());
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (actionModePopUp != null) {
				actionModePopUp = null;
				showToolbarAnnotation();
				supportInvalidateOptionsMenu();
				// The form drawing state is reset before the page finishes editing the form.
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

			switch (item.getItemId()) {
				case R.id.menu_previous:
					fieldNavigate(false);
					break;

				case R.id.menu_next:
					fieldNavigate(true);
					break;

				case R.id.menu_reset:
					// After a field changes, the inactive annotations are redrawn so the page
					// shows the new value.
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

	/**
	 * Values stored as an ActionMode tag. Only DONE changes behaviour when the markup mode is
	 * destroyed.
	 */
	static enum Tag {
		CANCEL,
		DELETE_YES,
		DELETE_NO,
		DONE
	}

}
