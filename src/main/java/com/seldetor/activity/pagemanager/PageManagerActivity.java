/*
 * Shows the open document's pages as a grid of thumbnails that the user can reorder, insert into
 * and select, then returns the new order to the calling screen. onCreate starts a background
 * LoadRunnable, and initialize reads the intent, builds thumbList and calls initPages to bind the
 * adapter. thumbList and pages are parallel per-slot lists. Comparing thumbList with the snapshot
 * originalThumbList decides whether leaving offers to save. finishWithResult packs the result into
 * an Intent and then releases the lists, so nothing may use them after it runs.
 */
package com.seldetor.activity.pagemanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.seldetor.activity.viewfile.ViewPageActivity;
import com.seldetor.activity.viewfile.subview.DragDropGridView;
import com.seldetor.common.PageBounds;
import com.seldetor.db.BookmarkManager;
import com.seldetor.db.BookmarkStore;
import com.seldetor.model.PageManagement;
import com.seldetor.model.SavedPage;
import com.seldetor.ui.adapter.ThumbAdapter;
import com.seldetor.ui.adapter.popup.ActionMenuHelper;

import java.util.ArrayList;
import java.util.List;

public class PageManagerActivity extends SherlockFragmentActivity implements
		AbsListView.OnScrollListener {
	/**
	 * One Integer per grid slot, filled from the intent's listThumbs array. Inserted pages are
	 * stored as their negated type, so type 3 becomes -3. insertPage keeps it aligned index by
	 * index with pages.
	 */
	ArrayList thumbList;
	/**
	 * Snapshot of thumbList taken in initPages before any edit. Its equality with thumbList
	 * decides whether there is anything to save.
	 */
	private ArrayList originalThumbList;
	List savedPages;
	private int scrollState;
	ProgressDialog progressDialog;
	ThumbAdapter adapter;
	Context context;
	ArrayList pages;
	/**
	 * Slot after which insertPage adds a page. -1 means none, and insertPage then uses the last
	 * slot instead.
	 */
	int selectedIndex;
	private ActionBar actionBar;
	private ActionMenuHelper actionMenuHelper;
	BookmarkStore pageDatabase;

	private DragDropGridView pageGrid;
	/**
	 * Picks the result code in finishWithResult. It is set by the save path and by the back
	 * dialog, and goBack clears it.
	 */
	private boolean changed = false;
	/**
	 * Read from the pageIndex extra (default -1) and handed back unchanged in the result.
	 */
	int initialPage;
	String filePath;

	// onCreate
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		android.support.v4.content.a.forceOverflowMenuButton(this);
		setContentView(2130903079);
		showMessage(getString(2131230843));
		pageDatabase = BookmarkManager.getInstance(this);
		actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Loading runs off the UI thread; the progress message is queued before it starts.
		new Thread(new LoadRunnable(this)).start();
	}

	// Inserts a new page after the selected one: a copy of its size (type 7)
	// or a background page of the given type
	static void insertPage(PageManagerActivity activity, int type) {
		PageManagement page = new PageManagement();
		// -1 marks a page with no source page in the document, unlike the indices set in
		// initPages. updateBookmarks therefore treats it as a new page.
		page.setPageNo(-1);
		if (type == 7) {
			page.setRectF(((PageManagement) activity.pages
					.get(activity.selectedIndex)).getRectF());
			page.setRotation(((PageManagement) activity.pages
					.get(activity.selectedIndex)).getRotation());
		} else {
			if (type == 2) {
				page.setRectF(PageBounds.secondaryBox);
				page.setCA(0.1f);
				page.setContent(activity.getResources().getString(2131230744));
			} else if (type == 1) {
				page.setRectF(PageBounds.primaryBox);
				page.setCA(0.1f);
				page.setContent(activity.getResources().getString(2131230743));
			} else if (type == 5) {
				page.setRectF(PageBounds.primaryBox);
				page.setCA(0.1f);
				page.setContent(activity.getResources().getString(2131230745));
			} else if (type == 6) {
				page.setRectF(PageBounds.secondaryBox);
				page.setCA(0.1f);
				page.setContent(activity.getResources().getString(2131230746));
			} else if (type == 3) {
				page.setRectF(PageBounds.primaryBox);
				page.setCA(0.3f);
				page.setContent(activity.getResources().getString(2131230741));
			} else if (type == 4) {
				page.setRectF(PageBounds.secondaryBox);
				page.setCA(0.3f);
				page.setContent(activity.getResources().getString(2131230742));
			}
			page.setBackgroundImage(true);
			// For background pages, the rotation comes from the last page in the list, not from
			// the selected one.
			page.setRotation(((PageManagement) activity.pages
					.get(activity.pages.size() - 1)).getRotation());
			page.setType("ExtGState");
		}
		// With no selection the page is appended: with 10 pages, selectedIndex becomes 9 and the
		// new page lands at slot 10.
		if (activity.selectedIndex == -1) {
			activity.selectedIndex = activity.pages.size() - 1;
		}
		// Both lists get the new entry at the same slot so their indices stay aligned. thumbList
		// gets -type (type 2 gives -2), which keeps inserted slots distinct from non-negative page
		// indices.
		activity.pages.add(activity.selectedIndex + 1, page);
		activity.thumbList.add(activity.selectedIndex + 1,
				Integer.valueOf(-type));
		activity.adapter.notifyDataSetChanged();
	}

	private void initPages() {
		// Must run before any edit, since this copy is the baseline that save and back compare
		// against.
		originalThumbList = new ArrayList(thumbList);
		pages = new ArrayList();
		// One PageManagement per document page, carrying that page's media box and rotation.
		for (int i = 0; i < ViewPageActivity.getDocument().getPageCount(); i++) {
			PageManagement page = new PageManagement(i);
			page.setRectF(ViewPageActivity.getDocument().pageMediaBox(i));
			page.setRotation(ViewPageActivity.getDocument().pageRotate(i));
			pages.add(page);
		}

		// Defaults the insert position to after the last page.
		selectedIndex = pages.size() - 1;
		adapter = new ThumbAdapter(this, thumbList,
				ViewPageActivity.getThumbLoader());
		pageGrid.setAdapter(adapter);
		pageGrid.relayout();
		pageGrid.setOnScrollListener(this);
		adapter.setGridView(pageGrid);

	}

	// showMessage
	private void showMessage(String msg) {
		runOnUiThread(new MessageRunnable(this, msg));
	}

	// Moves the stored entries of this file to the new page positions and
	// removes those whose page no longer exists
	static void updateBookmarks(PageManagerActivity activity) {
		activity.savedPages = activity.pageDatabase
				.getBookmarks(activity.filePath);
		String log = activity.savedPages.size() + " Before";
		for (int i = 0; i < activity.savedPages.size(); i++) {
			SavedPage saved = (SavedPage) activity.savedPages.get(i);
			String name = saved.getName();
			int pageNo = saved.getPageNo();
			// Linear search for the first grid slot whose page number equals the stored one. A
			// bookmark on page 3 that now sits in slot 5 is removed and added back at 5.
			int newIndex = 0;
			boolean found = false;
			for (int j = 0; j < activity.pages.size(); j++) {
				if (pageNo == ((PageManagement) activity.pages.get(j))
						.getPageNo()) {
					newIndex = j;
					found = true;
					break;
				}
			}
			if (found) {
				activity.pageDatabase.removeBookmark(activity.filePath, name,
						pageNo);
				activity.pageDatabase.addBookmark(activity.filePath, name,
						newIndex);
			} else {
				activity.pageDatabase.removeBookmark(activity.filePath, name,
						pageNo);
			}
		}
	}

	// onCreateOptionsMenu
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(2131689475, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// onOptionsItemSelected
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case 2131165430:
			// Saves only when the order actually differs from the snapshot; otherwise it finishes
			// straight away.
			if (!thumbList.equals(originalThumbList)) {
				changed = true;
				saveInBackground();
			} else {
				finishWithResult();
			}
			break;
		case 2131165429:
			findViewById(2131165429);
			// Selection mode is toggled only when there are pages to select.
			if (pages != null && !pages.isEmpty()) {
				adapter.setSelectionMode(!adapter.isSelectionMode());
				adapter.notifyDataSetChanged();
				adapter.setOnFinished(new ScrollToTopRunnable(this));
			}
			break;

		case android.R.id.home:
			goBack();
			break;

		case 2131165428:
			View moreView = findViewById(2131165428);
			actionMenuHelper.setVisible(true);
			actionMenuHelper.anchorTo(moreView);
			actionMenuHelper.setListener(new MenuActionListener(this));
			break;
		default:
			break;
		}

		return true;
	}

	final void goBack() {
		changed = false;
		finishWithResult();
	}

	final void saveInBackground() {
		showMessage(getString(2131230844));
		new Thread(new SaveRunnable(this)).start();
	}

	final void finishWithResult() {
		Intent data = new Intent();
		// commitMove runs before thumbList is read, so a pending drag is part of the packed
		// result.
		pageGrid.commitMove();
		data.putExtra("pageIndex", initialPage);
		// -2 means nothing changed. Otherwise -1 (Activity.RESULT_OK) carries the slot array and
		// the document's new saved-file path.
		if (!changed) {
			setResult(-2, data);
		} else {
			int[] thumbs = new int[thumbList.size()];
			for (int i = 0; i < thumbList.size(); i++) {
				thumbs[i] = ((Integer) thumbList.get(i)).intValue();
			}
			data.putExtra("listThumbs", thumbs);
			data.putExtra("saveToBackUp", ViewPageActivity.getDocument()
					.getNewSavedFilePath());
			setResult(-1, data);
		}
		// The lists are cleared and nulled here, so no other method may touch them after this
		// call.
		thumbList.clear();
		thumbList = null;
		originalThumbList.clear();
		originalThumbList = null;
		adapter = null;
		if ((pages != null) && (!pages.isEmpty())) {
			pages.clear();
			pages = null;
		}
		if (ViewPageActivity.getThumbLoader() != null) {
			ViewPageActivity.getThumbLoader().cancel();
		}
		finish();
	}

	public void onBackPressed() {
		// context is assigned in initialize, so this dialog relies on initialize having run.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("Camellia").setIcon(2130837670);
		dialog.setCancelable(false);
		// Unsaved edits get three choices; an unchanged grid gets a plain yes/no question.
		if (!thumbList.equals(originalThumbList)) {
			changed = true;
			dialog.setMessage(getResources().getString(2131230943));
			dialog.setPositiveButton(
					"Cancel",
					new DiscardClickListener(this));
			dialog.setNeutralButton(
					"Don't save",
					new DontSaveClickListener(this));
			dialog.setNegativeButton("Save",
					new SaveClickListener(this));
		} else {
			changed = false;
			dialog.setMessage(getResources().getString(2131230942));
			dialog.setPositiveButton("Yes",
					new YesClickListener(this));
			dialog.setNegativeButton("No",
					new NoClickListener(this));
		}
		dialog.create().show();
	}

	/**
	 * Order matters: thumbList must be built and pageGrid found before initPages, which snapshots
	 * the list and binds the adapter to the grid.
	 */
	public final void initialize() {
		context = this;
		savedPages = new ArrayList();
		ViewPageActivity.getDocument().saveAnnotationToFile(false);
		initialPage = getIntent().getIntExtra("pageIndex", -1);
		filePath = getIntent().getStringExtra("filePath");
		int[] thumbs = getIntent().getIntArrayExtra("listThumbs");
		thumbList = new ArrayList();
		for (int thumb : thumbs) {
			thumbList.add(Integer.valueOf(thumb));
		}

		actionMenuHelper = new ActionMenuHelper(this, 8);

		pageGrid = (DragDropGridView) findViewById(2131165302);

		initPages();

		pageGrid.setDragListener(new ThumbDragListener(this));

		pageGrid.setScrollListener(new ThumbScrollListener(this));
	}

	public final void updateGrid() {
		runOnUiThread(new RefreshRunnable(this));
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	// Release view references when destroyed
	protected void onDestroy() {
		super.onDestroy();
		android.support.v4.content.a.unbindReferences(findViewById(2131165301));
		System.gc();
	}

	// On back keyPressed event
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only platforms below API 5 route the back key here by hand. Repeat count 0 keeps a held
		// key from opening several dialogs.
		if (Integer.parseInt(Build.VERSION.SDK) < 5
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	// showMenu when user pressed menu button
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isInherit = true;
		// Below API 11 the menu key opens the options menu on key up; other keys go to the default
		// handling.
		if ((Build.VERSION.SDK_INT < 11)
				&& (event.getAction() == KeyEvent.ACTION_UP)
				&& (keyCode == KeyEvent.KEYCODE_MENU)) {
			openOptionsMenu();
		} else {
			isInherit = super.onKeyUp(keyCode, event);
		}
		return isInherit;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// State 0 is SCROLL_STATE_IDLE: once scrolling stops, the grid records the first visible
		// position.
		if (this.scrollState == 0) {
			pageGrid.updateScrollPosition(pageGrid.getFirstVisiblePosition());
		}
	}

	public void onScroll(AbsListView view, int first, int visible, int total) {
		pageGrid.updateScrollPosition(first);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
