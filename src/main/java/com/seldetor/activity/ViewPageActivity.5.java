package com.seldetor.activity;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.config.Global;
import com.seldetor.manager.FileManager;
import com.seldetor.model.BookMark;
import com.seldetor.model.Document;
import com.seldetor.ui.view.BookMarkArrayAdapter;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.MyProgressDialog;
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
import com.seldetor.util.AppPreferences;
import com.seldetor.util.DownloadFileTask;
import com.seldetor.util.SystemUtils;
import com.github.espiandev.showcaseview.ShowcaseViews;
import com.radaee.pdfex.ThumbView;
import com.radaee.reader.PDFReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Stack;

public class ViewPageActivity extends SherlockFragmentActivity implements
		DialogCustomFragment.StickyNoteDialogListener, DialogAddOutline.OnUpdateOutline,
		DialogLink.OnCreateLinkListener, DialogFontsType.OnClickFontsType, CSyncListener,
		CBaseLogin.CLoginListener, CSyncFileListener, CBaseDownload.CDownloadListener,
		MyProgressDialog.CancelDownloadListener {

	private ShowcaseViews showcase;
	private String filePath;

	private MenuItem searchMenuItem;
	private String fileName;
	private ListView listBookMarkView;
	private BookMarkArrayAdapter bookmarkAdapter;
	private List<BookMark> listBookmark;
	private ActionBar actionBar;
	private ReaderView mDocView;

	private AnnotationType annotTypeLine;
	private AnnotationWidth annotWidthLine;
	private AnnotationStyle annotStyleLine;
	private AnnotationFontSize annotFontSize;
	private AnnotationColor annotColor;
	private AnnotationOpacity annotOpacityLine;
	private boolean colorTypeBackground;
	private LinearLayout toolbarLeft;

	private boolean ttsStart;
	private boolean ttsWithSelection;
	private String searchKeyword;
	private PDFReader m_vPDF = null;
	private ThumbView m_vThumb = null;
	private boolean isSearching = false;
	private Stack<Integer> stNextPage = new Stack<Integer>();
	private Stack<Integer> stPrePage = new Stack<Integer>();
	private TextView tvPageNumber;
	private TextView tvPageReflowNumber;

	/**
	 * Reflow mode is detected by whether reflow_text_view is visible. In that mode searchMenuItem
	 * must already be set.
	 */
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

		if (isModeTextReflow) {
			// This local shadows the isSearching field. It reflects only whether the search action
			// view is expanded.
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

		// In landscape, previous/next are always shown in the bar. Otherwise they are shown only
		// if room allows.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (showcase != null && showcase.hasViews()) {
				showcase.hide();
			}
			// The showcase overlay is hidden before the left toolbar is toggled, which takes the
			// toolbar's current width.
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
		// stPrePage and stNextPage form a back/forward page history. Each move pushes the current
		// index onto the opposite stack. The menu is invalidated so the icons show whether each
		// stack still has entries.
		case R.id.menu_previous:
			if (!stPrePage.isEmpty()) {
				int indexItemReflow = stPrePage.pop();
				stNextPage.push(mDocView.getDisplayedViewIndex());

				mDocView.setDisplayedViewIndex(indexItemReflow);
				supportInvalidateOptionsMenu();
			}
			break;
		case R.id.menu_next:
			if (!stNextPage.isEmpty()) {
				stPrePage.push(mDocView.getDisplayedViewIndex());
				mDocView.setDisplayedViewIndex(stNextPage.pop());
				supportInvalidateOptionsMenu();
			}
			break;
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
			// These flags are read by selectTtsBasedOnAPI. Reading aloud covers the whole text
			// rather than a selection, and the language entry sets ttsStart false so nothing
			// starts reading.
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
		// Always reports the item as handled, including ids matched by no case.
		return (true);
	}

	/**
	 * Hiding also hides the left toolbar and the loading view. Showing never makes those two
	 * visible again.
	 */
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

	/**
	 * Leaving reflow saves the reader's zoom ratio for this file and moves the doc view to the
	 * reader's page. Both happen before close(), while the reader is still usable. m_vPDF is then
	 * nulled so the search and page handlers skip it.
	 */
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

	/**
	 * Switches to reflow mode only if it is not already showing. Any earlier reader and thumbnail
	 * strip are closed before the reader is reopened on the doc view's current page, at the scale
	 * saved for this file.
	 */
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
			m_vPDF.open(Document.getInstance().getRadaeeDoc(), indexPage,
					scale, this);
			m_vThumb.thumbOpen(m_vPDF.get_viewer(), m_vPDF);
			m_vPDF.setViewListener(m_vPDF);
			m_vPDF.set_thumb(m_vThumb);
			// Repeats the page jump 100 ms later on the UI thread, using whatever index the doc
			// view holds at that moment.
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

	/**
	 * Uses android.R.id.home on API 11 and above. Otherwise it looks up ActionBarSherlock's
	 * abs__home id by reflection. If neither is found it returns with no change.
	 */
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
		// Only a parent with exactly two children is handled. Child 0 is taken as the icon unless
		// it is the home view itself, in which case child 1 is used.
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

	/**
	 * annotStyleLine, annotTypeLine, annotWidthLine, annotFontSize and annotOpacityLine must
	 * already exist. Only annotColor is created here.
	 */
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
						// Picking a colour clears the "no colour" state for whichever target,
						// background or annotation, was just set.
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

	/**
	 * The dark theme uses black at alpha 204 (204/255, about 80% opaque). The light theme uses
	 * fully opaque grey.
	 */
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

	/**
	 * Returns the DISPLAY_NAME of the first row. Returns null for a null cursor, an empty result
	 * or any exception.
	 */
	private String getContentName(Uri uri) {
		try {
			String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME };

			Cursor metaCursor = getContentResolver().query(uri, projection,
					null, null, null);
			if (metaCursor == null) {
				return null;
			}

			if (metaCursor.moveToFirst()) {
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

	private void setViewAdapter() {
		listBookMarkView = (ListView) findViewById(R.id.list_bookmark);
		bookmarkAdapter = new BookMarkArrayAdapter(this, listBookmark);
		listBookMarkView.setAdapter(bookmarkAdapter);
		bookmarkAdapter
				.setActionItemBookMark(new BookMarkArrayAdapter.onActionItemBookMark() {

					@Override
					public void onLongItemBookMark(int pageNo, String title,
							RelativeLayout relativelayout) {
						// The popup action mode reference is cleared before the bookmark action
						// mode starts.
						actionModePopUp = null;
						startActionModeCallback(new MyActionModeBookMark(
								pageNo, title, relativelayout));
					}

					@Override
					public void onClickItemBookMark(int pageNo) {
						// A bookmark jump records the current page for "previous" but leaves the
						// forward stack untouched. Clicking the bookmark for the page already
						// shown adds nothing.
						if (mDocView.getDisplayedViewIndex() != pageNo) {
							stPrePage.push(mDocView.getDisplayedViewIndex());
							mDocView.setDisplayedViewIndex(pageNo);
							supportInvalidateOptionsMenu();
						}
					}
				});
		reloadThumbnail();
	}

	private ActionMode actionModePopUp;

	/**
	 * Resolves the intent URI to a readable local file, in this order: the URI path as a file,
	 * then the "_data" column of a content URI, then a copy of the content into the temp Download
	 * folder. Returns false for a null URI or when every step fails. filePath is overwritten at
	 * each step, so on failure it may hold a path that does not exist.
	 */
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
			try {
				InputStream is = getContentResolver().openInputStream(uri);

				File folder = new File(Global.TEMPS_DIR + "/Download");
				if (!folder.exists()) {
					folder.mkdirs();
				}

				// getName() drops any directory part of the display name, so the copy always lands
				// directly inside the Download folder. An existing file with the same name is
				// overwritten.
				File pdfFile1 = new File(folder.getPath() + "/" + new File(fileName).getName());

				OutputStream fos = new FileOutputStream(pdfFile1);
				byte[] buffer = new byte[1024];
				// Copies in 1024-byte chunks until read() returns -1. An empty stream produces an
				// empty file, which still counts as success.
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
			} catch (IOException e) {
			}
		}

		return check;
	}

	/**
	 * Starts an asynchronous download only for URIs whose text starts with "http" in any case,
	 * which includes https. Returns true once the download has been started, not once it has
	 * finished.
	 */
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
				// The last path segment gives the name. When there are no path segments, the
				// current millisecond count plus ".pdf" is used. If the name is already taken, the
				// millisecond count is prefixed instead, so "a.pdf" becomes "<millis>a.pdf".
				String fileName = System.currentTimeMillis() + ".pdf";
				if (!uri.getPathSegments().isEmpty()) {
					fileName = new File(uri.getPathSegments().get(
							uri.getPathSegments().size() - 1)).getName();
				}

				File temp = new File(folder, fileName);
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
}
