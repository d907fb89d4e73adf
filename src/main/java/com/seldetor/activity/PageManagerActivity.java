/*
 * Shows the open document's pages as a grid of thumbnails and turns grid gestures and bottom-bar
 * buttons into page edits on the shared Document singleton: rotate, delete, reorder, copy, paste,
 * insert a template page, extract and send. Two lists stay index-aligned: listThumbs holds
 * thumbnail keys and pageOrderArray holds the per-slot PageManagement state. A pending paste or
 * new page occupies one slot as a SERIAL_INSERT_PAGE key with a null state until the user taps it.
 * Rotate, reorder, insert, paste and delete set contentChanged, and leaving then writes the
 * document, remaps bookmarks in CAMDatabase and returns the saved path. Long work runs on plain
 * threads or an AsyncTask and reports back through runOnUiThread or Handlers.
 */
package com.seldetor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.seldetor.activity.viewfile.subview.DragDropGridView;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.config.Global;
import com.seldetor.database.CAMDatabase;
import com.seldetor.manager.ActivityStackManager;
import com.seldetor.manager.FileManager;
import com.seldetor.model.BookMark;
import com.seldetor.model.Document;
import com.seldetor.model.FileItem;
import com.seldetor.model.PageManagement;
import com.seldetor.ui.view.FolderPickerDialog;
import com.seldetor.ui.view.PageManagerAdapter;
import com.seldetor.ui.view.quickaction.PageManagerAction;
import com.seldetor.ui.view.quickaction.QuickAction;
import com.seldetor.ui.view.quickaction.QuickActionNotifier;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.sound.SoundController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Page management for an opened pdf file: Rotate, Delete, Extract, Copy,
 * Paste and Email pages.
 * <p>
 * Use Rotate Page:
 * <ul>
 * <li>When click on this action, the selected pages will be rotated left or
 * right 90 degree. A message is shown when no page is selected.</li>
 * </ul>
 * <p>
 * Use Extract Page:
 * <ul>
 * <li>When click on this action, the selected pages will be extracted to a new
 * PDF file. The popup {@link FolderPickerDialog} will be shown to help you
 * choose the folder you want to extract the pdf file to.</li>
 * </ul>
 * <p>
 * Use Delete Page:
 * <ul>
 * <li>When click on this action, there is a dialog shown which helps to
 * confirm you want to delete the selected pages.</li>
 * </ul>
 * <p>
 * Use Email Page:
 * <ul>
 * <li>When click on this action, the selected pages will be extracted to a new
 * PDF file which is handed to a send chooser.</li>
 * </ul>
 */
public class PageManagerActivity extends SherlockFragmentActivity implements AbsListView.OnScrollListener {

    /**
     * Message code for failure, shared by pasteHandle, copyHandle and emailHandle. Each handler
     * hides the progress dialog after any message, so a worker sends a message here instead of
     * calling hideProgressDialog itself.
     */
    private static final int ERROR = 0;
    /**
     * Assigned in initManagement, not in onCreate, so it stays null until the deferred
     * initialisation has run. It is later cast to Activity for the backup query and used to build
     * the delete confirmation dialog.
     */
    private Context mContext;

    private LinearLayout pageManagerTab;
    private ActionBar actionBar;
    /**
     * Built in createUI over listThumbs. finishActivity sets it to null, so nothing may use it
     * after the screen starts finishing.
     */
    private PageManagerAdapter thumbAdapter;
    private DragDropGridView gridViewPage;
    /**
     * One Integer key per grid slot: the original page index for document pages, -indexPage for
     * inserted or pasted pages, and SERIAL_INSERT_PAGE for a pending placeholder. It must keep the
     * same length and order as pageOrderArray, because both lists are always edited at the same
     * index.
     */
    private ArrayList<Integer> listThumbs;
    /**
     * Sentinel written into every cell of getPagesNumber's result before the real indices. Callers
     * test element 0 against it and also test the length, since no pages selected gives an empty
     * array.
     */
    private int EMPTY_ARRAY = -1000;
    // Xac dinh gia tri thay doi
    private boolean isChanged = false;
    /**
     * Set when the document itself is edited in this session, or on entry when the viewer had
     * unsaved edits. Back and home save only when it is set. isChanged is set just before a save,
     * and finishActivity returns RESULT_OK only when isChanged is true.
     */
    private boolean contentChanged = false;
    // Xac dinh xem page co check het hay khong?
    private int selectPage = 1;
    /**
     * Holds the most recent dialog from showProgressDialog. Each call replaces the reference, so
     * hideProgressDialog can dismiss only the newest one.
     */
    private ProgressDialog progressDialog;
    /**
     * Latest state from onScrollStateChanged, read by isScrollCompleted.
     */
    private int currentScrollState;
    private String filePath;
    /**
     * The viewer's current page, from the "pageIndex" intent extra. It is returned clamped to the
     * remaining page count.
     */
    private int pageIndex;
    private PageManagerAction pageManagerAction;
    /**
     * Counter for inserted pages. It is incremented before use, so new slots get the keys -1, -2,
     * -3 and so on. These stay apart from original indices, which are 0 and above.
     */
    private int indexPage = 0;
    /**
     * First visible grid position, kept current by onScroll. Placeholders for paste and new page
     * go in right after it.
     */
    private int firstVisible = 0;
    /**
     * Key for a placeholder slot in listThumbs. onClickPaste and the discard menu item use the
     * same value as the literal -50000.
     */
    public static final int SERIAL_INSERT_PAGE = -50000;
    /**
     * Per-slot page state, handed to the grid and the adapter in createUI. A null entry marks a
     * placeholder, so every loop over it either checks for null or expects none.
     */
    private ArrayList<PageManagement> pageOrderArray;
    /**
     * Refilled from CAMDatabase on each updateBookMark call.
     */
    private List<BookMark> listBookMarks;
    private FileManager fileManager;
    /**
     * Path of the template PDF that newPage copies out of the assets. onActionInsertPage reads it,
     * and the placeholder tap handler then sets it to "".
     */
    private String fileNewPage;
    /**
     * usingPaste and addNewPage record which kind of placeholder is waiting. While either is set,
     * onPrepareOptionsMenu shows only the discard item.
     */
    private boolean usingPaste = false;
    private boolean addNewPage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The loading dialog is shown here, and the thread below only posts straight back to the
        // main thread. As a result, initManagement runs on the main thread in a later message,
        // after onCreate has returned and the dialog exists.
        super.onCreate(savedInstanceState);
        ActivityStackManager.INSTANCE.addToStack(this);
        SystemUtils.forceOverflowMenuButton(this);
        SystemUtils.onActivityCreateSetTheme(this, true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set content view
        setContentView(R.layout.page_manager);

        showProgressDialog(getString(R.string.loading));

        pageOrderArray = new ArrayList<PageManagement>();
        fileManager = new FileManager();

        // Setting Background
        TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground, android.R.attr.textColorPrimary});
        // Only index 0, the theme's background color, is read. 0xFF00FF is the fallback when the
        // theme does not define it. The array must be recycled after reading.
        int backgroundColor = typedArray.getColor(0, 0xFF00FF);
        typedArray.recycle();

        // Set Background for the bottom navigation bar
        pageManagerTab = (LinearLayout) findViewById(R.id.page_manage_tab);
        // The bottom bar takes the theme background so that it matches the current theme.
        pageManagerTab.setBackgroundColor(backgroundColor);

        gridViewPage = (DragDropGridView) findViewById(R.id.grid_view_pages);
        // Ve title
        setTitlePage();

        // The worker does no work itself; it only queues initManagement and the dialog dismissal
        // onto the UI thread, because both touch views.
        new Thread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Khoi tao Management Pages
                        initManagement();
                        hideProgressDialog();
                    }
                });
            }
        }).start();
    }

    private void setTitlePage() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Toggle bottom navigation bar.
     */
    private void toggleNavigation() {
        // hide is true when the bar is showing, so each call flips the bar to the other state.
        final boolean hide = pageManagerTab.getVisibility() == View.VISIBLE;
        final int height = pageManagerTab.getHeight();
        // Slides the grid up by the bar's height when hiding and down by it when showing. The
        // visibility change itself waits for the animation to end.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, hide ? -height : height);
        anim.setDuration(200);
        anim.setInterpolator(new AccelerateInterpolator());

        // Scales the bar vertically from full to nothing when hiding, or the reverse when showing,
        // with the width left unchanged.
        ScaleAnimation scalAnim = new ScaleAnimation(1, 1, (hide) ? 1.0f : 0.0f, (hide) ? 0.0f : 1.0f);
        scalAnim.setDuration(200);
        scalAnim.setInterpolator(new AccelerateInterpolator());
        scalAnim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                // Clears both animations before switching visibility, so the views settle in their
                // final layout without the animation transform still applied.
                gridViewPage.clearAnimation();
                pageManagerTab.clearAnimation();

                if (hide) {
                    pageManagerTab.setVisibility(View.GONE);
                    gridViewPage.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    pageManagerTab.setVisibility(View.VISIBLE);
                    gridViewPage.setBackgroundResource(R.drawable.bg_page_manager);
                }
                // Padding is reset after either branch because the background changes between a
                // drawable and a plain color.
                gridViewPage.setPadding(5, 5, 5, 5);
                // Rebuilds the menu, so onPrepareOptionsMenu swaps the expand and collapse items
                // to match the new bar state.
                supportInvalidateOptionsMenu();
            }
        });

        gridViewPage.startAnimation(anim);
        pageManagerTab.startAnimation(scalAnim);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.page_management_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is consumed, because the method always returns true, including ids it does
        // not handle.
        switch (item.getItemId()) {
            // The home arrow behaves like back: it saves and then finishes when the document
            // changed, and otherwise finishes at once.
            case android.R.id.home:
                if (contentChanged) {
                    isChanged = true;
                    savePagesToFile();
                } else {
                    finishActivity();
                }
                break;
            case R.id.menu_page_management_addnew:
                // Anchors the template quick action to the menu item's view.
                addPageOnClick(findViewById(R.id.menu_page_management_addnew));
                break;
            case R.id.menu_page_management_expand:
            case R.id.menu_page_management_collapse:
                toggleNavigation();
                break;
            case R.id.menu_page_management_discard:
                // Removes the first placeholder slot from both lists at the same index, which
                // keeps them aligned. It then leaves paste mode and refreshes the menu. The
                // discard case runs on into default, which only breaks.
                for (int i = 0; i < listThumbs.size(); i++) {
                    if (listThumbs.get(i) == -50000) {
                        listThumbs.remove(i);
                        pageOrderArray.remove(i);
                        break;
                    }
                }
                usingPaste = false;
                addNewPage = false;
                thumbAdapter.setUsingPaste(false);
                gridViewPage.setUsingPaste(false);
                thumbAdapter.notifyDataSetChanged();
                gridViewPage.calculateAttribute();
                supportInvalidateOptionsMenu();
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The expand item shows while the bar is hidden, and collapse shows while it is visible.
        // While a placeholder is pending, add-new, expand and collapse are all hidden and discard
        // is the only one of these items shown.
        boolean expand = pageManagerTab.getVisibility() == View.GONE;
        menu.findItem(R.id.menu_page_management_expand).setVisible(expand);
        menu.findItem(R.id.menu_page_management_collapse).setVisible(!expand);
        menu.findItem(R.id.menu_page_management_discard).setVisible(false);
        if (usingPaste || addNewPage) {
            menu.findItem(R.id.menu_page_management_addnew).setVisible(false);
            menu.findItem(R.id.menu_page_management_discard).setVisible(true);
            menu.findItem(R.id.menu_page_management_expand).setVisible(false);
            menu.findItem(R.id.menu_page_management_collapse).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs once, on the UI thread, from the runnable posted in onCreate. It fills both lists with
     * one entry per page, then builds the grid and then attaches listeners. createUI must come
     * after the lists are filled, because it reads rotation per slot.
     */
    public void initManagement() {
        mContext = PageManagerActivity.this;
        listBookMarks = new ArrayList<BookMark>();
        // Edits the viewer has not written yet go into the document here and leave its lists, so
        // leaving this screen writes them.
        contentChanged = Document.getInstance().hasEditDocument();
        Document.getInstance().save(false);
        // Both values come from the launching intent. filePath keys the bookmarks, names extracted
        // files, locates page thumbnails and is the source of a whole-file copy.
        pageIndex = getIntent().getIntExtra("pageIndex", 0);
        filePath = getIntent().getStringExtra("filePath");
        listThumbs = new ArrayList<Integer>();
        int pageCount = Document.getInstance().getPageCount();
        // Example: for a 3-page document, listThumbs becomes [0, 1, 2] and each slot has pageNo
        // and pageSrc equal to its index.
        for (int i = 0; i < pageCount; i++) {
            listThumbs.add(i);
            PageManagement pageManagement = new PageManagement();
            pageManagement.pageNo = i;
            pageManagement.pageSrc = i;
            pageOrderArray.add(pageManagement);
        }
        pageManagerAction = new PageManagerAction(this, 8);
        // Khoi tao grid view
        createUI();
        // Khoi tao event
        setListener();
    }

    @Override
    public void onBackPressed() {
        if (contentChanged) {
            isChanged = true;
            savePagesToFile();
        } else {
            finishActivity();
		}
	}

	/**
	 * Unlike savePagesToFile, this writes the document on the calling thread. It also calls finish
	 * without setResult and clears pageOrderArray only when it is non-empty.
	 */
	public void closePageManager() {
        if (contentChanged) {
            isChanged = true;
            updateBookMark();
            if (Document.getInstance() != null) {
                Document.getInstance().writeToFile();
            }
            AppPreferences.INSTANCE.saveEditAnnotPage(true);
        }

        gridViewPage.removeHandler();
        if (pageOrderArray != null && !pageOrderArray.isEmpty()) {
            pageOrderArray.clear();
            pageOrderArray = null;
        }

        // The image loader is shared with ViewPageActivity, so clearing its cache here also drops
        // the thumbnails that the viewer had cached.
        ViewPageActivity.getImgLoader().clearCache();
        Document.getInstance().clearBitmapCache();
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_MENU)) {
                // Show the options menu
                openOptionsMenu();
                return result;
            }
        }
        result = super.onKeyUp(keyCode, event);
        return result;
    }

	private void createUI() {
		// The adapter draws thumbnails from listThumbs through the viewer's shared image loader.
		// The grid gets the same order list, so both work from the same slot states.
		thumbAdapter = new PageManagerAdapter(PageManagerActivity.this, listThumbs,
				ViewPageActivity.getImgLoader());
		gridViewPage.setAdapter(thumbAdapter);
		gridViewPage.initUI();
		gridViewPage.setListPageOrder(pageOrderArray);
		gridViewPage.setOnScrollListener(this);
		thumbAdapter.setParent(gridViewPage);
        thumbAdapter.setPageManagement(pageOrderArray);
        // Seeds each slot's rotate from the document's current rotation of that page. The rotate
        // buttons add or subtract 90 degrees from this starting value.
        int pageSize = listThumbs.size();
        for (int page = 0; page < pageSize; page++) {
            this.pageOrderArray.get(page).rotate = Document.getInstance().pageRotate(page);
        }
	}

    /**
     * Show loading progress bar
     *
     * @param message
     */
    public void showProgressDialog(final String message) {
        // Can be called from worker threads, since the dialog is created on the UI thread. When
        // called on the UI thread, the runnable runs immediately.
        runOnUiThread(new Runnable() {

            public void run() {
                progressDialog = ProgressDialog.show(PageManagerActivity.this, "", message);
            }
        });
    }

    /**
     * Hide the progress bar
     */
    public void hideProgressDialog() {
        // Dismisses only the dialog in progressDialog, and only if it is showing. Extra calls
        // therefore do nothing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Add action different page with template
     *
     * @param view {@link View}
     */
    public void addPageOnClick(View view) {
        // The listener is set again on every call. When a template type is picked, newPage adds a
        // placeholder and the popup closes.
        pageManagerAction.setShow(true);
        pageManagerAction.show(view);
        pageManagerAction.setOnActionPageBlankListener(new QuickAction.onActionPageBlankListener() {

            public void onSetPageBlank(int typePage) {
                newPage(typePage);
                pageManagerAction.setShow(false);
                pageManagerAction.dismiss();
            }
        });
    }

    /**
     * To save pdf file after have some changes
     */
    private void savePagesToFile() {
        // Steps run in a fixed order on a worker thread: remap bookmarks, write the document, set
        // the edit preference, hide the dialog, then finish on the UI thread. Bookmarks must be
        // remapped before finishActivity nulls pageOrderArray.
        showProgressDialog(getString(R.string.saving));

        new Thread(new Runnable() {

            @Override
            public void run() {
                updateBookMark();
                if (Document.getInstance() != null) {
                    Document.getInstance().writeToFile();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }
                    });
                }
                // Sets the same AppPreferences flag that closePageManager and the background
                // autosave set.
                AppPreferences.INSTANCE.saveEditAnnotPage(true);
                hideProgressDialog();
                // finishActivity clears the grid's lists, so it runs on the UI thread, not while
                // the grid lays out.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        finishActivity();
                    }
                });
            }
        }).start();
    }

    /**
     * Remaps stored bookmarks to the new page order. Each bookmark's page number is looked up
     * among the pageSrc values of the document's own pages (inserted pages count pageSrc in their
     * own file), and the matching slot index becomes its new page. If no slot matches, the
     * bookmark is dropped. Example: for pageSrc order [2, 0, 1], a bookmark on page 0 is
     * re-inserted on page 1.
     */
    private void updateBookMark() {
        // Reads the stored bookmarks again for this file each time, instead of reusing the field's
        // earlier contents.
        listBookMarks = CAMDatabase.INSTANCE.getListBookMark(filePath);
        for (int i = 0; i < listBookMarks.size(); i++) {
            String bmName = listBookMarks.get(i).title;
            int pageNo = listBookMarks.get(i).pageNo;
            boolean isExist = false;
            int newPageNo = 0;
            for (int j = 0; j < pageOrderArray.size(); j++) {
                // A paste or new page still to be placed is a null slot.
                if (pageOrderArray.get(j) != null && pageNo == pageOrderArray.get(j).pageSrc && !pageOrderArray.get(j).newPage) {
                    isExist = true;
                    newPageNo = j;
                    break;
                }
            }
            // A bookmark whose source page is no longer present, for example because it was
            // deleted, is removed and not re-inserted.
            if (isExist) {
                CAMDatabase.INSTANCE.ItemRemove(filePath, bmName, pageNo);
                CAMDatabase.INSTANCE.ItemInsert(filePath, bmName, newPageNo);
            } else {
                CAMDatabase.INSTANCE.ItemRemove(filePath, bmName, pageNo);
            }
        }
    }

    /**
     * A static class holding only a weak reference, so a queued paste message does not keep a
     * finished activity alive. If the activity is gone, the message is ignored. It is created
     * while the activity is constructed, so it runs on the main looper.
     */
    private static class InnerHandler extends Handler {

        WeakReference<PageManagerActivity> ref;

        InnerHandler(PageManagerActivity activity) {
            this.ref = new WeakReference<PageManagerActivity>(activity);
        }


        @Override
        public void handleMessage(Message message) {
            PageManagerActivity activity = ref.get();
            if (activity != null) {
                switch (message.what) {
                    case ERROR:
                        // On paste failure, the placeholder has already been removed by the tap
                        // handler. This only leaves paste mode, redraws the grid and reports the
                        // failure.
                        activity.thumbAdapter.setUsingPaste(false);
                        activity.gridViewPage.setUsingPaste(false);
                        activity.thumbAdapter.notifyDataSetChanged();
                        activity.gridViewPage.calculateAttribute();
                        Toast.makeText(activity, "Paste from a Pdf file fails.", Toast.LENGTH_SHORT).show();
                        break;
                }

                activity.hideProgressDialog();
            }
		}
	};

    /**
     * False between onPause and onResume. The delayed autosave reads it to tell whether the user
     * has come back.
     */
    private boolean isInFront = true;

    private boolean isInFront() {
        return isInFront;
    }

    /**
     * Set whether the activity is in front.
     *
     * @param value <code>true</code> if the activity is in front.
     */
    private void setInFront(boolean value) {
        isInFront = value;
    }

    /**
     * Main-thread handler for the delayed autosave, posted from onPause and cancelled from
     * onResume and onDestroy.
     */
    private Handler mHandleAppToForeground = new Handler();
    /**
     * If the screen is still paused and edits are pending when the delay runs out, this saves the
     * same way savePagesToFile does, but on the main thread and without finishing. It sets
     * isChanged, so a later exit still returns RESULT_OK. It clears contentChanged, so the next
     * exit does not write again.
     */
    private Runnable runnableForeground = new Runnable() {

        @Override
        public void run() {
            // Ung dung qua lau, tu dong backup Temp
            if (!isInFront() && contentChanged) {
                updateBookMark();
                if (Document.getInstance() != null) {
                    Document.getInstance().writeToFile();
                }
                AppPreferences.INSTANCE.saveEditAnnotPage(true);
                isChanged = true;
                contentChanged = false;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // The autosave timer is armed only when SoundController is not active. The delay is 10000
        // ms, which is 10 seconds.
        setInFront(false);
        if (!SoundController.getInstance().isActive()) {
            // Set timer
            mHandleAppToForeground.postDelayed(runnableForeground, 10000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning before the delay ends cancels the pending autosave.
        setInFront(true);

        // Cancel timer
        mHandleAppToForeground.removeCallbacks(runnableForeground);
    }

    @Override
    protected void onDestroy() {
        // Cancels the autosave timer before anything else is released, so it cannot fire on a
        // destroyed screen. It then unbinds the grid's references and asks Document to run
        // cleanOpeningDocs.
        super.onDestroy();
        ActivityStackManager.INSTANCE.removeFromStack(this);

        setInFront(true);
        // Cancel timer
        mHandleAppToForeground.removeCallbacks(runnableForeground);

        SystemUtils.unbindReferences(gridViewPage);
        System.gc();
        if (Document.getInstance() != null) {
            Document.getInstance().cleanOpeningDocs();
        }
    }

	/**
	 * Ends the screen with the result. Only a changed document returns RESULT_OK with pageIndex
	 * (the viewer's page, or the last page when fewer remain) and the saved path; otherwise the
	 * result carries no data. Afterwards listThumbs and thumbAdapter are null, so nothing may
	 * touch them.
	 */
	private void finishActivity() {
		Intent returnIntent = new Intent();
		gridViewPage.removeHandler();
		// Example: the viewer was on page 7 and 5 pages remain, so min(7, 4) returns 4, the last
		// page.
		returnIntent.putExtra("pageIndex", Math.min(pageIndex, listThumbs.size() - 1));

        // isChanged is set only by the save paths and by the autosave, so an unedited screen
        // reports RESULT_CANCELED.
        if (isChanged) {
            returnIntent.putExtra("saveToBackUp", Document.getInstance().getNewSavedFilePath());
            setResult(RESULT_OK, returnIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        listThumbs.clear();
        listThumbs = null;
        thumbAdapter = null;
        if (pageOrderArray != null && !pageOrderArray.isEmpty()) {
            pageOrderArray.clear();
			pageOrderArray = null;
		}
		// The cache clearing is wrapped in a try block so that any exception there still lets
		// finish() run.
		try {
			ViewPageActivity.getImgLoader().clearCache();
			Document.getInstance().clearBitmapCache();
		} catch (Exception e) {
		}
		finish();
	}

	private void setListener() {
		gridViewPage
				.setOnRearrangeListener(new DragDropGridView.OnRearrangeListener() {

					@Override
					public void onRearrange(int oldIndex, int newIndex) {
						// Moves the slot object itself. Example: moving index 0 to 2 in [A, B, C]
						// removes A to give [B, C], then adds it at 2 to give [B, C, A].
						pageOrderArray.add(newIndex,
                                pageOrderArray.remove(oldIndex));
                        // The document page is moved only when the key at oldIndex is not a
                        // placeholder. Dragging a pending placeholder therefore reorders the slots
                        // without touching the document.
                        if ((listThumbs.get(oldIndex) != SERIAL_INSERT_PAGE)) {
                            pushPagesFrom(oldIndex, newIndex);
                        }
                    }

                });

        gridViewPage.setActionClickListener(new DragDropGridView.onChildClickListener() {

            @Override
            public void OnChildClick(final int pageNo, boolean isLongClick) {
                // Long clicks do nothing here. A short tap on a placeholder places the pending
                // pages, and any other tap refreshes the selection count.
                if (!isLongClick) {
                    // A placeholder is both a SERIAL_INSERT_PAGE key and a null slot. The viewer's
                    // backup query runs first, and the pages are placed when its dialog is
                    // dismissed.
                    if (listThumbs.get(pageNo) == SERIAL_INSERT_PAGE && pageOrderArray.get(pageNo) == null) {
                        ViewPageActivity.queryUserToBackup((Activity) mContext, new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (usingPaste) {
                                    // The placeholder is removed from both lists first, so the
                                    // pasted pages land exactly at the tapped index.
                                    listThumbs.remove(pageNo);
                                    pageOrderArray.remove(pageNo);
                                    onActionPaste(pageNo);
                                    usingPaste = false;
                                } else if (addNewPage) {
                                    listThumbs.remove(pageNo);
                                    pageOrderArray.remove(pageNo);
                                    // The template page goes in at the tapped index. The template
                                    // path is then cleared so that it is not used twice.
                                    onActionInsertPage(pageNo);
                                    addNewPage = false;
                                    fileNewPage = "";
                                }
                                supportInvalidateOptionsMenu();
                            }
                        }, null);
                    } else {
                        int pagesSelected = 0;
                        for (PageManagement page : pageOrderArray) {
                            if (page != null && page.isChecked) {
                                pagesSelected++;
                            }
                        }
                        // Example: with 3 of 3 slots checked, selectPage becomes 0 and the
                        // large-screen label switches to deselect-all. With 2 of 3 checked, it
                        // stays at 1.
                        if (pagesSelected == pageOrderArray.size()) {
                            selectPage = 0;
                        } else {
                            selectPage = 1;
                        }
                        showPagesNumber(pagesSelected);
                        // The select-all label is updated only when the screen size class is large
                        // or bigger, found by masking screenLayout with SCREENLAYOUT_SIZE_MASK.
                        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            if (selectPage == 0) {
                                ((TextView) findViewById(R.id.txt_select_all)).setText(getString(R.string.page_de_select_all));
                            } else {
                                ((TextView) findViewById(R.id.txt_select_all)).setText(getString(R.string.page_select_all));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwards the new configuration to QuickActionNotifier so that open quick-action popups
        // can react to it.
        super.onConfigurationChanged(newConfig);
        QuickActionNotifier.onConfigurationChanged(this);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Keeps both the grid and firstVisible up to date. newPage and onClickPaste insert their
        // placeholders at firstVisible + 1.
        gridViewPage.setFirstVisibleItem(firstVisibleItem);
        firstVisible = firstVisibleItem;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    private void isScrollCompleted() {
        // Once scrolling stops, the grid is synced again with its actual first visible position,
        // in case the last onScroll value is stale.
        if (currentScrollState == SCROLL_STATE_IDLE) {
            gridViewPage.setFirstVisibleItem(gridViewPage.getFirstVisiblePosition());
        }
    }

    /**
     * Action click button Select all
     *
     * @param view
     */
    public void onClickSelect(View view) {
        // selectPage 1 means the next tap selects every page, and 0 means it clears them. Null
        // placeholder slots are skipped in both branches.
        if (selectPage == 1) {
            for (PageManagement item : pageOrderArray) {
                if (item != null) {
                    item.setChecked(true);
                }
            }
            selectPage = 0;
            Toast.makeText(this, getString(R.string.page_select_all), Toast.LENGTH_SHORT).show();
        } else {
            for (PageManagement item : pageOrderArray) {
                if (item != null) {
                    item.setChecked(false);
                }
            }
            selectPage = 1;
            Toast.makeText(this, getString(R.string.page_de_select_all), Toast.LENGTH_SHORT).show();
        }
        thumbAdapter.notifyDataSetChanged();
        // Shows the list size after selecting all and 0 after clearing. Passing 0 also makes
        // showPagesNumber uncheck everything again and set selectPage to 1.
        showPagesNumber(selectPage == 0 ? pageOrderArray.size() : 0);
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            ((TextView) findViewById(R.id.txt_select_all)).setText((selectPage == 0) ? getString(R.string.page_de_select_all)
                    : getString(R.string.page_select_all));
        }
    }

    private void newPage(int typePage) {
        // Template file in the assets for the chosen page type
        String fileName = "Document.pdf";
        // Types 1 to 6 choose a ruled, musical or squared template, each in portrait or landscape.
        // Type 7 and any other value keep the default Document.pdf.
        switch (typePage) {
            case 1:
                fileName = "ruled-paper-w.pdf";
                break;
            case 2:
                fileName = "ruled-paper-landscape-w.pdf";
                break;
            case 3:
                fileName = "musical-paper-w.pdf";
                break;
            case 4:
                fileName = "musical-paper-landscape-w.pdf";
                break;
            case 5:
                fileName = "squared-paper-w.pdf";
                break;
            case 6:
                fileName = "squared-paper-landscape-w.pdf";
                break;
            case 7:
                fileName = "Document.pdf";
                break;
            default:
                break;
        }
        for (PageManagement item : pageOrderArray) {
            if (item != null) {
                item.setChecked(false);
            }
        }
        // Copies the chosen asset out through SystemUtils.convertFileAssets and keeps the returned
        // path until the placeholder is tapped.
        fileNewPage = SystemUtils.convertFileAssets(this, fileName);
        addNewPage = true;
        pageManagerTab.setVisibility(View.GONE);
        // Example: with firstVisible at 4, the placeholder goes to index 5 in both lists. The bar
        // is hidden and paste mode is turned on, so the grid shows the insert target.
        pageOrderArray.add(firstVisible + 1, null);
        listThumbs.add(firstVisible + 1, SERIAL_INSERT_PAGE);
        thumbAdapter.setUsingPaste(true);
        gridViewPage.setUsingPaste(true);
        thumbAdapter.notifyDataSetChanged();
        gridViewPage.calculateAttribute();
        supportInvalidateOptionsMenu();
    }

    private void onActionInsertPage(final int index) {
        // Only a non-empty template path adds a slot. The slot uses the next negative key, with
        // pageSrc 0 for the template's first page, and the document gets the same page at the same
        // index.
        if (!TextUtils.isEmpty(fileNewPage)) {
            PageManagement page = new PageManagement();
            // Example: the first insertion of the session raises indexPage from 0 to 1, so both
            // the slot's pageNo and its listThumbs key are -1.
            indexPage++;
            page.filePath = fileNewPage;
            page.pageNo = -indexPage;
            page.newPage = true;
            page.pageSrc = 0;
            pageOrderArray.add(index, page);
            listThumbs.add(index, -indexPage);
            insertPagesFromPDFFileAtPath(fileNewPage, index);
        }
        // Paste mode is left even when no template path was set, through a thread that only posts
        // back to the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        thumbAdapter.setUsingPaste(false);
                        gridViewPage.setUsingPaste(false);
                        thumbAdapter.notifyDataSetChanged();
                        gridViewPage.calculateAttribute();
                    }
                });
            }
        }).start();
    }

    /**
     * Action click button Rotate left
     *
     * @param view
     */
    public void onClickRotateLeft(View view) {
        // For each checked slot, rotate drops by 90 and resets to 0 on reaching -360, so it cycles
        // 0, -90, -180, -270 and back to 0. newRotate follows the same cycle separately. The slots
        // are read without a null check.
        boolean rotated = false;
        int pageSize = this.pageOrderArray.size();
        int rotatePageNo;
        for (int page = 0; page < pageSize; page++) {
            PageManagement item = this.pageOrderArray.get(page);
            if (item.isChecked) {
                rotated = true;
                rotatePageNo = item.rotate;
                int rotate = rotatePageNo - 90 <= -360 ? 0 : rotatePageNo - 90;
                item.setRotation(rotate);
                item.setNewRotate(item.newRotate - 90 <= -360 ? 0 : item.newRotate - 90);
                rotatePageAtIndex(item, page);
            }
        }
        if (rotated) {
            thumbAdapter.notifyDataSetChanged();
            gridViewPage.calculateAttribute();
        } else {
            // The toast appears only when no slot was checked, meaning nothing was rotated.
            Toast.makeText(this, getString(R.string.rotate_pdf), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Action click button Rotate right
     *
     * @param view
     */
    public void onClickRotateRight(View view) {
        // For each checked slot, rotate rises by 90 and resets to 0 on reaching 360, so it cycles
        // 0, 90, 180, 270 and back to 0. newRotate is stepped the same way.
        boolean rotated = false;
        int pageSize = this.pageOrderArray.size();
        for (int page = 0; page < pageSize; page++) {
            PageManagement item = this.pageOrderArray.get(page);
            if (item.isChecked) {
                rotated = true;
                int rotate = item.rotate + 90 >= 360 ? 0 : item.rotate + 90;
                item.setRotation(rotate);
                item.setNewRotate(item.newRotate + 90 >= 360 ? 0 : item.newRotate + 90);
                rotatePageAtIndex(item, page);
            }
        }
        if (rotated) {
            thumbAdapter.notifyDataSetChanged();
            gridViewPage.calculateAttribute();
        } else {
            Toast.makeText(this, getString(R.string.rotate_pdf), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Action extract pdf file
     *
     * @param view
     */
    public void onClickExtract(View view) {
        // getPagesNumber also unchecks the slots it returns, so the selection is cleared even
        // before the folder picker opens.
        int[] pagesNumber = getPagesNumber();
        if (pagesNumber == null || pagesNumber.length == 0 || pagesNumber[0] == EMPTY_ARRAY) {
            Toast.makeText(this, getString(R.string.extract_pdf), Toast.LENGTH_SHORT).show();
        } else {
            String extractPathFile = getFilePathExtracted(pagesNumber);
            handleActionModeDuplicate(pagesNumber, extractPathFile);
        }
    }

    /**
     * Delete a page at index
     *
     * @param index
     */
    private void deletePage(int index) {
        // Changes only the document. DeleteTask.onPostExecute removes the matching grid slots
        // afterwards.
        Document.getInstance().deletePage(index);
    }

    /**
     * Rotate left or right a page
     *
     * @param item
     * @param index
     */
    private void rotatePageAtIndex(PageManagement item, int index) {
        // Passes the slot's accumulated rotate value, not the 90-degree step, along with the
        // slot's current index.
        int rotation = item.rotate;
        contentChanged = true;
        // Drops the cached thumbnail for this slot so that the grid draws it again with the new
        // rotation.
        ViewPageActivity.getImgLoader().removeImageFromCache(item);
        Document.getInstance().rotatePageAtIndex(rotation, index);
    }

    /**
     * Insert the page from the external PDF
     *
     * @param filePath     the external PDF file
     * @param insertedIndex at which index will it be inserted at.
     * @return Number of Paste files.
     */
    private int insertPagesFromPDFFileAtPath(String filePath, int insertedIndex) {
        contentChanged = true;
        // Returns the number of pages the document reports as inserted. onActionPaste treats 0 as
        // a failure.
        return Document.getInstance().insertPagesFromPDFFileAtPath(filePath, insertedIndex);
    }

    /**
     * Move the page at src to des in the document
     */
    private void pushPagesFrom(int src, int des) {
        // Moves the document page to match the slot move already made in onRearrange.
        contentChanged = true;
        Document.getInstance().pushPagesFrom(src, des);
    }

    /**
     * Display to user the number of pages selected
     *
     * @param numbers
     */
    private void showPagesNumber(int numbers) {
        // Passing 0 does more than show a number. It also unchecks every slot and resets
        // selectPage to 1, which is how the actions clear the selection when they finish.
        if (numbers == 0) {
            for (PageManagement item : pageOrderArray) {
                if (item != null) {
                    item.setChecked(false);
                }
            }
            selectPage = 1;
        }
        ((TextView) findViewById(R.id.count_page_selection)).setText(String.format("%s", numbers));
    }

    /**
     * Get the pages number selected
     *
     * @return int[] pageNo
     */
    private int[] getPagesNumber() {
        // Returns the positions of the checked slots in list order and unchecks each one as a side
        // effect. Example: with slots 1 and 3 checked, the result is [1, 3] and nothing remains
        // checked. Null placeholder slots are skipped.
        int count = 0;
        for (PageManagement page : pageOrderArray) {
            if (page != null && page.isChecked) {
                count++;
            }
        }
        int[] temp = new int[count];
        if (count > 0) {
            Arrays.fill(temp, EMPTY_ARRAY);
        }
        int i = 0;
        for (PageManagement item : pageOrderArray) {
            if (item != null && item.isChecked) {
                temp[i] = pageOrderArray.indexOf(item);
                i++;
                item.setChecked(false);
            }
        }
        return temp;
    }

    private String getFilePathExtracted(int[] page) {
        // The name is built from the file's base name, then the first two selected pages counted
        // from one, then the last four digits of the current millisecond clock. Example:
        // "Report.pdf" with pages [0, 4, 6] gives "Report, 1, 5 - dddd.pdf". The condition i != 2
        // stops the loop after two pages.
        String file = CUtils.getFileNameWithoutExtension(new File(filePath).getName());
        for (int i = 0; i < page.length && i != 2; i++) {
            file += ", " + (page[i] + 1);
        }
        String timeCur = String.valueOf(System.currentTimeMillis());
        timeCur = timeCur.substring(timeCur.length() - 4, timeCur.length());
        return file + " - " + timeCur + ".pdf";
    }

    /**
     * Action paste
     *
     * @param view
     */
    public void onClickPaste(View view) {
        // Reads the path of the file stored by onClickCopy. Without one, the tap does nothing.
        final String filePath = AppPreferences.INSTANCE.getFilePathCopy();
        if (!TextUtils.isEmpty(filePath)) {
            for (PageManagement item : pageOrderArray) {
                if (item != null) {
                    item.setChecked(false);
                }
            }
            usingPaste = true;
            pageManagerTab.setVisibility(View.GONE);
            pageOrderArray.add(firstVisible + 1, null);
            // Places the placeholder after the first visible slot, as newPage does. The literal
            // equals SERIAL_INSERT_PAGE.
            listThumbs.add(firstVisible + 1, -50000);
            thumbAdapter.notifyDataSetChanged();
            gridViewPage.calculateAttribute();
            thumbAdapter.setUsingPaste(true);
            gridViewPage.setUsingPaste(true);
            supportInvalidateOptionsMenu();
        }
    }

    private void onActionPaste(final int index) {
        // Runs on a worker thread. The stored copy is duplicated to a temp file named with
        // System.nanoTime(), so each paste's slots point at their own file. The pages are then
        // inserted into the document at index.
        Thread lThread = new Thread(new Runnable() {

            public void run() {
                showProgressDialog(getString(R.string.pasting));
                String filePath = AppPreferences.INSTANCE.getFilePathCopy();
                // The page count saved by onClickCopy. It decides how many slots are added, while
                // the document reports its own inserted count.
                final int numberPaste = AppPreferences.INSTANCE.getNumberFileCopy();
                if (!TextUtils.isEmpty(filePath)) {
                    final String fileTempCopy = Global.PDF_TEMP_COPY_FILE + System.nanoTime() + ".pdf";
                    boolean copied = FileManager.copyFile(filePath, fileTempCopy);
                    if (copied) {
                        int totalPastePage = insertPagesFromPDFFileAtPath(fileTempCopy, index);
                        // Zero inserted pages, a failed file copy, and a missing copy path each
                        // send ERROR. pasteHandle then leaves paste mode and shows the failure
                        // toast.
                        if (totalPastePage == 0) {
                            pasteHandle.sendEmptyMessage(ERROR);
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Example: with indexPage at 2, numberPaste 3 and index 5,
                                    // slots go in at 5, 6 and 7 with keys -3, -4 and -5 and
                                    // pageSrc 0, 1 and 2.
                                    for (int i = 0; i < numberPaste; i++) {
                                        indexPage++;
                                        PageManagement page = new PageManagement();
                                        page.filePath = fileTempCopy;
                                        page.pageNo = -indexPage;
                                        page.newPage = true;
                                        page.pageSrc = i;
                                        pageOrderArray.add(index + i, page);
                                        listThumbs.add((index + i), -indexPage);
                                    }
                                    thumbAdapter.setUsingPaste(false);
                                    gridViewPage.setUsingPaste(false);
                                    thumbAdapter.notifyDataSetChanged();
                                    gridViewPage.calculateAttribute();
                                }
                            });
                            hideProgressDialog();
                        }

                    } else {
                        pasteHandle.sendEmptyMessage(ERROR);
                    }
                } else {
                    pasteHandle.sendEmptyMessage(ERROR);
                }
            }
        });
        lThread.start();
    }

    /**
     * Receives paste failures from onActionPaste's worker thread. Because it is an InnerHandler,
     * it holds the activity only weakly.
     */
    private InnerHandler pasteHandle = new InnerHandler(this);

    @SuppressLint("HandlerLeak")
    private final Handler copyHandle = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ERROR:
                    showPagesNumber(0);
                    Toast.makeText(PageManagerActivity.this, getResources().getString(R.string.select_page_copy), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            hideProgressDialog();
        }
    };

    /**
     * Action copy pages selected
     *
     * @param view
     */
    public void onClickCopy(View view) {
        // Runs on a worker thread and writes the chosen pages to Global.PDF_COPY_FILE. It then
        // stores that path and the page count through AppPreferences, and onClickPaste and
        // onActionPaste read them back later.
        Thread lThread = new Thread(new Runnable() {

            @Override
            public void run() {
                showProgressDialog(getString(R.string.copying));
                int[] pagesNumber = getPagesNumber();
                if (pagesNumber == null || pagesNumber.length <= 0 || pagesNumber[0] == EMPTY_ARRAY) {
                    copyHandle.sendEmptyMessage(ERROR);
                } else {
                    // Tao lai Thu Muc luu file
                    if (!new File(Global.TEMPS_DIR).exists()) {
                        new File(Global.TEMPS_DIR).mkdirs();
                    } else {
                        FileManager.deleteChildFile(Global.PDF_COPY_FILE);
                    }
                    // Xoa thong tin lua chon truoc do
                    AppPreferences.INSTANCE.clearFilePathCopy();
                    AppPreferences.INSTANCE.clearNumberFileCopy();

                    boolean result;

                    // When every slot is selected and the document has no edits, the original file
                    // is copied as it is. Otherwise the selected pages are extracted from the
                    // document in its current state.
                    if (pagesNumber.length == pageOrderArray.size() && !contentChanged) {
                        result = FileManager.copyFile(filePath, Global.PDF_COPY_FILE);
                    } else {
                        result = Document.getInstance().extractPages(pagesNumber, Global.PDF_COPY_FILE);
                    }
                    if (result) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Redraws the grid so that the checks getPagesNumber removed are
                                // no longer shown.
                                showPagesNumber(0);
                                thumbAdapter.notifyDataSetChanged();
                            }
                        });

                        AppPreferences.INSTANCE.saveFilePathCopy(Global.PDF_COPY_FILE);
                        AppPreferences.INSTANCE.saveNumberFileCopy(pagesNumber.length);
                        hideProgressDialog();
                        selectPage = 1;
                    } else {
                        copyHandle.sendEmptyMessage(ERROR);
                    }
                }
            }
        });
        lThread.start();
    }

    /**
     * Action click button Delete
     *
     * @param view
     */
    public void onClickDelete(View view) {

        // There are three outcomes: nothing checked shows a hint; every slot checked is refused
        // with a message; anything in between asks for confirmation first.
        boolean isDeleted = false;

        // De kiem tra number page selected
        int totalPagesDeleted = 0;
        for (PageManagement item : pageOrderArray) {
            if (item != null && item.isChecked) {
                isDeleted = true;
                totalPagesDeleted++;
            }
        }

        if (!isDeleted) {
            Toast.makeText(this, getResources().getString(R.string.delete_pdf), Toast.LENGTH_SHORT).show();
        } else if (totalPagesDeleted == pageOrderArray.size()) {
            Toast.makeText(this, getResources().getString(R.string.delete_pdf_confirm), Toast.LENGTH_SHORT).show();
        } else {
            // The count is captured for DeleteTask, which uses it as the divisor for its progress
            // percentage.
            final int pagesToDelete = totalPagesDeleted;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(getString(R.string.page_delete_question));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    DeleteTask lTask = new DeleteTask(PageManagerActivity.this, pagesToDelete);
                    lTask.execute();
                    // Set when the user confirms, immediately after the task starts.
                    contentChanged = true;
                }
            });
            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Deletes the checked pages from the document and their thumbnails in the background, then
     * removes their slots from both lists on the UI thread. The dialog stays indeterminate until
     * the first progress update.
     */
    private class DeleteTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog mProgressDialog;
        int totalPagesDeleted;
        private final List<Integer> deletedIndexes = new ArrayList<Integer>();

        public DeleteTask(Context context, int totalPagesDeleted) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(getString(R.string.deleting));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
            this.totalPagesDeleted = totalPagesDeleted;
        }

        @Override
        protected Void doInBackground(Void... sUrl) {

            // Walks from the last index down, so removing a document page does not shift the
            // indices still to be visited. The lists are trimmed on the UI thread afterwards, in
            // the same order.
            for (int index = pageOrderArray.size() - 1; index >= 0; index--) {


                if (pageOrderArray.get(index).isChecked) {
                    // Each page is deleted from the document first. Its cached image is then
                    // dropped and the thumbnail stored on disk for filePath and the slot's pageNo
                    // is deleted.
                    deletePage(index);
                    ViewPageActivity.getImgLoader().removeImageFromCache(pageOrderArray.get(index));
                    FileManager.deletePageThumb(filePath, pageOrderArray.get(index).pageNo);
                    deletedIndexes.add(index);

                    // Percentage of the confirmed pages removed so far. Example: 4 to delete;
                    // after the first removal, 1 * 100 / 4 =
                    // 25. The divisor is above zero because the task only starts when at least one
                    // page is checked.
                    int progress = deletedIndexes.size() * 100 / totalPagesDeleted;
                    publishProgress(progress);
                }
            }
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            mProgressDialog.setIndeterminate(false);
            // Switches the dialog to a 0 to 100 bar on the first update and shows the percentage
            // that doInBackground computed.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Example: with slots 1 and 3 deleted from five, the indexes were recorded as [3, 1].
            // Removing 3 first leaves index 1 still pointing at the right slot. Both lists are
            // trimmed at each index, which keeps them aligned.
            for (int index : deletedIndexes) {
                pageOrderArray.remove(index);
                listThumbs.remove(index);
            }
            // Update the UI
            thumbAdapter.notifyDataSetChanged();
            gridViewPage.calculateAttribute();
            // Resets the selection counter to 0 and clears any checks that remain.
            showPagesNumber(0);
            mProgressDialog.dismiss();
        }
    }

    /**
     * Handles the case where no pages are selected for sending by email
     */
    @SuppressLint("HandlerLeak")
    private final Handler emailHandle = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ERROR:
                    thumbAdapter.notifyDataSetChanged();
                    gridViewPage.calculateAttribute();
                    showPagesNumber(0);
                    Toast.makeText(PageManagerActivity.this, getResources().getString(R.string.send_email_pdf), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

            hideProgressDialog();
        }
    };

    /**
     * Action email pdf
     *
     * @param view
     */
    public void onClickEmail(View view) {
        // Runs on a worker thread. It takes the selected pages, clearing their checks, then
        // extracts them into Global.TEMPS_DIR_EMAIL under the name built by getFilePathExtracted.
        // It then offers the file through an ACTION_SEND chooser.
        Thread setThread = new Thread(new Runnable() {

            @Override
            public void run() {
                showProgressDialog(getString(R.string.tabs_upload_email));
                int[] pagesNumber = getPagesNumber();
                // No selection sends ERROR and stops here. emailHandle then hides the dialog.
                if (pagesNumber == null || pagesNumber.length <= 0 || pagesNumber[0] == EMPTY_ARRAY) {
                    emailHandle.sendEmptyMessage(ERROR);
                    return;
                }
                String fileEmail = getFilePathExtracted(pagesNumber);
                if (!new File(Global.TEMPS_DIR_EMAIL).exists()) {
                    new File(Global.TEMPS_DIR_EMAIL).mkdirs();
                }
                boolean result = Document.getInstance().extractPages(pagesNumber, Global.TEMPS_DIR_EMAIL + fileEmail);
                // If extraction fails, no chooser opens. The grid refresh below still runs.
                if (result) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("application/pdf");
                    // The PDF is attached as a file Uri from Uri.fromFile, with MIME type
                    // application/pdf.
                    sendIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.fromFile(new File(Global.TEMPS_DIR_EMAIL + fileEmail)));

                    try {
                        startActivity(Intent.createChooser(sendIntent, "Send via Email:"));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(PageManagerActivity.this, getResources().getString(R.string.msg_check_send_email), Toast.LENGTH_SHORT).show();
                    }
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        thumbAdapter.notifyDataSetChanged();
                        gridViewPage.calculateAttribute();
                        showPagesNumber(0);
                    }
                });
                hideProgressDialog();
            }
        });
        setThread.start();
    }

    /**
     * Extract the selected pages to a folder chosen by the user
     *
     * @param pagesNumber
     * @param strFileName
     */
    private void handleActionModeDuplicate(final int[] pagesNumber, final String strFileName) {
        // Keeps the loading dialog up while the picker loads its folder data on a worker thread.
        // The picker is shown on the UI thread once that data is ready.
        showProgressDialog(getString(R.string.loading));
        final FolderPickerDialog picker = new FolderPickerDialog(this, R.string.page_extract, false);
        // When the picker closes, the grid is redrawn and the counter cleared. Extraction runs
        // only if a folder was chosen. Closing without a choice writes nothing.
        picker.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showPagesNumber(0);
                                thumbAdapter.notifyDataSetChanged();
                                gridViewPage.calculateAttribute();
                            }
                        });

                        File destination = picker.getSelected();
                        if (destination != null) {
                            showProgressDialog(getString(R.string.extracting));
                            // Writes the chosen pages to the chosen folder under the name from
                            // getFilePathExtracted, then shows a toast for success or failure.
                            boolean extracted = Document.getInstance().extractPages(pagesNumber, destination.getPath() + "/" + strFileName);
                            if (extracted) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(PageManagerActivity.this, getResources()
                                                .getString(R.string.msg_extract), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(PageManagerActivity.this, getResources()
                                                .getString(R.string.msg_extract_fail), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            hideProgressDialog();
                        }
                    }
                }).start();
            }
        });
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Loads the picker's data with an empty FileItem list. This runs off the UI
                // thread, and the picker is shown only after it returns.
                picker.setData(fileManager, new ArrayList<FileItem>(), true);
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
}
