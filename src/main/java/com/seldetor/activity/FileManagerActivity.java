/*
 * Hosts the app's file browser. A navigation drawer picks a tab (Recent, Documents, AllFiles or
 * one of four cloud services), and each tab is a fragment bound to the list and grid adapters
 * stored on its Mode constant. refreshAdapter rebuilds the rows on the UI thread, from FileManager
 * for local tabs or from CManager for cloud tabs. The field mode names the displayed tab and
 * changes only inside refreshUi and refreshCUi. Cloud login, sync, transfer and download events
 * arrive through the listener interfaces and become dialogs, status text and reloads, while
 * cloudMode sends sync callbacks to a transfer picker during an import or upload.
 */
package com.seldetor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.manager.sync.download.CSyncDownloadFolderListener;
import com.seldetor.cloud.manager.sync.folder.CSyncFolderListener;
import com.seldetor.cloud.manager.transferfile.CTransferFilePickerDialog;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseDownload.DownloadError;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.cloud.service.box.CBoxLogin;
import com.seldetor.cloud.service.googledrive.CGoogleDriveLogin;
import com.seldetor.config.Global;
import com.seldetor.manager.EmailTransfer;
import com.seldetor.manager.EmailTransfer.FileTransferWatcher;
import com.seldetor.manager.FileManager;
import com.seldetor.model.CFileItem;
import com.seldetor.model.FileItem;
import com.seldetor.ui.view.CFolderPickerDialog;
import com.seldetor.ui.view.CManagerGridAdapter;
import com.seldetor.ui.view.CManagerListAdapter;
import com.seldetor.ui.view.FileEditDialog;
import com.seldetor.ui.view.FilePickerDialog;
import com.seldetor.ui.view.FolderPickerDialog;
import com.seldetor.ui.view.LibraryRootChangeDialog;
import com.seldetor.ui.view.ManagerGridAdapter;
import com.seldetor.ui.view.ManagerListAdapter;
import com.seldetor.ui.view.MultiSelectable;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.navigationdrawer.SlidingMenuAdapter;
import com.seldetor.ui.view.navigationdrawer.SlidingMenuGroup;
import com.seldetor.ui.view.navigationdrawer.SlidingMenuItem;
import com.seldetor.ui.view.navigationdrawer.SlidingMenuListener;
import com.seldetor.ui.view.quickaction.PopupMenuSelect;
import com.seldetor.ui.view.quickaction.QuickAction;
import com.seldetor.ui.view.quickaction.QuickActionNotifier;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.CParserFiles;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.imagecache.FileThumbLoader;
import com.crashlytics.android.Crashlytics;
import com.sbstrm.appirater.Appirater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * File manager with several views: Documents (library root folder, see
 * {@link Global#DOCUMENTS_DIR}), All Files (device storage), Recent files and
 * the connected cloud services.
 */
public class FileManagerActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SearchView.OnQueryTextListener, CBaseLogin.CLoginListener, CSyncListener,
        CSyncFolderListener, CBaseDownload.CDownloadListener, SlidingMenuListener,
        MyProgressDialog.CancelDownloadListener, CSyncDownloadFolderListener {
    /**
     * Intent extra keys under which startViewPage passes the opened file's path and file name to
     * ViewPageActivity.
     */
    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_FILE_NAME = "file_name";
    /**
     * Request codes matched in onActivityResult: AUTHENTICATE_REQUEST results go to the BOX login
     * service and GOOGLE_AUTH_REQUEST_CODE results go to the GOOGLEDRIVE login service. Any other
     * code, such as the 0 used for Settings, is ignored there.
     */
    public static final int AUTHENTICATE_REQUEST = 2017;
    public static final int GOOGLE_AUTH_REQUEST_CODE = 2016;

    /**
     * Tab currently shown. init sets it to Recent; after that only refreshUi and refreshCUi assign
     * it, so it follows the last list actually rendered rather than the last drawer click.
     */
    private Mode mode;

    /**
     * Back-press latch for exit(): true for two seconds after the first Back press, or set
     * directly by the Exit menu item so that the next exit() call closes at once.
     */
    private boolean exit;

    /**
     * True between expanding and collapsing the search action view. While it is true,
     * searchKeyword is empty right after expansion and afterwards holds the trimmed query passed
     * to FileManager.getDocuments; outside a search the keyword is null.
     */
    private boolean searching;
    private String searchKeyword;
    private MenuItem searchMenuItem;
    /**
     * Custom title view of the multi-selection action mode. It is created anew in
     * onCreateActionMode and relabeled with the checked count after each toggle, and it stays null
     * until the first action mode starts.
     */
    private Button searchCount;
    /**
     * Shared by the loading, transfer and email dialogs. showProgressDialog and
     * prepareTransferFileDialog each replace the reference, and hideProgressDialog dismisses
     * whichever dialog it names at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Cloud type of the tab that was open when the search began; collapsing the search reopens
     * that tab. It stays null when the search started from a local tab, and only the first
     * expansion of a search sets it.
     */
    private CManager.CServiceType saveSearchCType;

    /**
     * Current folder in All Files mode.
     */
    private File currentFolder;

    /**
     * Holds the Documents library state (current folder and recent list) used by the local tabs.
     * It is created in init and also handed to EmailTransfer.
     */
    private FileManager fileManager;

    // last opened file, its thumbnail is reloaded after annotations were edited
    private String filePath;
    /**
     * Non-null while the multi-selection action mode is open. onItemClick, onBackPressed and the
     * transfer callbacks test it, and onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    /**
     * True when no checked row is a folder. It is recomputed after every selection change and read
     * by onPrepareActionMode to hide actions that only handle files. An empty selection also
     * counts as files-only, because the flag starts true and only a checked folder clears it.
     */
    private boolean multiSelectionFilesOnly;

    /**
     * Refills an ArrayAdapter by calling clear() and then add() for each element in order, so an
     * empty list leaves the adapter empty. The callers in Mode call notifyDataSetChanged
     * afterwards.
     */
    private static class AdapterHelper<T> {

        private void update(ArrayAdapter<T> arrayAdapter, List<T> listOfObject) {
            arrayAdapter.clear();

            for (T t : listOfObject) {
                arrayAdapter.add(t);
            }
        }
    }

    /**
     * Recent tab. Like the other tab fragments, its init stores the fragment on its Mode constant
     * so the refresh methods can reach its status line, and then binds that mode's local list and
     * grid adapters.
     */
    public static class RecentFragment extends ExplorerFragment {
        public RecentFragment() {
            super();
        }

        protected void init() {
            Mode.Recent.view = this;

            listView.setAdapter(Mode.Recent.list);
            gridView.setAdapter(Mode.Recent.grid);
            status.setText(getString(R.string.tab_recent_description));
        }
    }

    /**
     * Documents tab. The status text set here is replaced on each refreshUi, which appends the
     * folder path below the library root.
     */
    public static class DocumentsFragment extends ExplorerFragment {

        public DocumentsFragment() {
            super();
        }

        protected void init() {
            Mode.Documents.view = this;

            listView.setAdapter(Mode.Documents.list);
            gridView.setAdapter(Mode.Documents.grid);
            status.setText(getString(R.string.tab_documents_description));

        }
    }

    /**
     * AllFiles tab. It sets no status here; refreshUi writes the path of currentFolder into it.
     */
    public static class AllFilesFragment extends ExplorerFragment {
        public AllFilesFragment() {
            super();
        }

        protected void init() {
            Mode.AllFiles.view = this;

            listView.setAdapter(Mode.AllFiles.list);
            gridView.setAdapter(Mode.AllFiles.grid);
        }
    }

    /**
     * Box tab. Cloud fragments bind the cloud adapters cList and cGrid rather than the local ones.
     */
    public static class BoxFragment extends ExplorerFragment {
        public BoxFragment() {
            super();
        }

        protected void init() {
            Mode.Box.view = this;

            listView.setAdapter(Mode.Box.cList);
            gridView.setAdapter(Mode.Box.cGrid);

            // CManager.getCurrentPath turns the stored folder path or folder ID into display text
            // for the status line.
            String path = CManager.INSTANCE.getCurrentPath(CServiceType.BOX, Mode.Box.getCurrentPath());
            status.setText(path);
        }

        /**
         * Clears CSyncManager's record of loaded folders when the tab stops. onResume clears it
         * again for BOX and ONEDRIVE before requesting the listing of the stored folder, and
         * onItemClick requests a listing when these two tabs enter a folder.
         */
        @Override
        public void onStop() {
            super.onStop();
            CSyncManager.INSTANCE.clearListFolderLoaded();
        }
    }

    /**
     * OneDrive tab. It works like BoxFragment, including clearing the loaded-folder record in
     * onStop.
     */
    public static class OneDriverFragment extends ExplorerFragment {
        public OneDriverFragment() {
            super();
        }

        protected void init() {
            Mode.OneDriver.view = this;

            listView.setAdapter(Mode.OneDriver.cList);
            gridView.setAdapter(Mode.OneDriver.cGrid);

            String path = CManager.INSTANCE.getCurrentPath(CServiceType.ONEDRIVE, Mode.OneDriver.getCurrentPath());
            status.setText(path);
        }

        @Override
        public void onStop() {
            super.onStop();
            CSyncManager.INSTANCE.clearListFolderLoaded();
        }
    }

    /**
     * Google Drive tab. It is bound like BoxFragment but has no onStop override.
     */
    public static class GoogleDriverFragment extends ExplorerFragment {
        public GoogleDriverFragment() {
            super();
        }

        protected void init() {
            Mode.GoogleDriver.view = this;

            listView.setAdapter(Mode.GoogleDriver.cList);
            gridView.setAdapter(Mode.GoogleDriver.cGrid);

            String path = CManager.INSTANCE.getCurrentPath(CServiceType.GOOGLEDRIVE, Mode.GoogleDriver.getCurrentPath());
            status.setText(path);
        }
    }

    /**
     * Dropbox tab. It is bound like BoxFragment but has no onStop override.
     */
    public static class DropboxFragment extends ExplorerFragment {
        public DropboxFragment() {
            super();
        }

        protected void init() {
            Mode.Dropbox.view = this;

            listView.setAdapter(Mode.Dropbox.cList);
            gridView.setAdapter(Mode.Dropbox.cGrid);

            String path = CManager.INSTANCE.getCurrentPath(CServiceType.DROPBOX, Mode.Dropbox.getCurrentPath());
            status.setText(path);
        }
    }

    /**
     * Base class for every tab. It inflates R.layout.manager, wires both the grid and the list to
     * the activity's click handlers, and then lets the subclass bind adapters in init. Only one of
     * the two views is visible at a time, chosen by the view-by-list preference.
     */
    private static abstract class ExplorerFragment extends Fragment {

        protected TextView status;
        protected GridView gridView;
        protected ListView listView;

        /**
         * Returns null when there is no container, so the fragment has no view and the support
         * library does not call onViewCreated.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return container == null ? null : inflater.inflate(R.layout.manager, container, false);
        }

        /**
         * The cast means these fragments only work when hosted by FileManagerActivity. init runs
         * after the views are found because subclasses set adapters on them. The list or grid
         * choice is applied last, from the stored preference.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            status = (TextView) view.findViewById(R.id.manager_status);
            gridView = (GridView) view.findViewById(R.id.manager_grid);
            listView = (ListView) view.findViewById(R.id.manager_list);
            gridView.setOnItemClickListener((FileManagerActivity) getActivity());
            gridView.setOnItemLongClickListener((FileManagerActivity) getActivity());
            listView.setOnItemClickListener((FileManagerActivity) getActivity());
            listView.setOnItemLongClickListener((FileManagerActivity) getActivity());
            init();

            setViewByList(AppPreferences.INSTANCE.isViewByList());
        }

        /**
         * Shows exactly one of gridView and listView and also stores the choice as the preference.
         * getCurrentAdapter and getCurrentCAdapter read that preference, so they return the
         * adapter of the view now on screen.
         */
        private void setViewByList(boolean list) {
            AppPreferences.INSTANCE.setViewByList(list);

            gridView.setVisibility(list ? View.GONE : View.VISIBLE);
            listView.setVisibility(list ? View.VISIBLE : View.GONE);
        }

        /**
         * Called by refreshUi and refreshCUi to replace the status line of this tab.
         */
        private void invalidateStatus(String status) {
            this.status.setText(status);
        }

        /**
         * Perform initialize operator.
         */
        protected abstract void init();
    }

    /**
     * Per-tab state is kept on enum constants, so it outlives any single fragment or activity.
     * Each constant holds its local rows and adapters, its cloud rows and adapters, a cloud folder
     * position and the fragment last created for the tab. The constructors read
     * AppPreferences.INSTANCE, so that singleton must be usable before Mode is first touched. The
     * boolean marks the cloud tabs, and getCloudType maps them to a CServiceType.
     */
    public enum Mode {
        Recent(false), Documents(false), AllFiles(false), Dropbox(true), Box(true), GoogleDriver(true), OneDriver(true);

        /**
         * Row lists handed to the adapters in init. onItemClick and onItemLongClick index them by
         * row position, so they must hold the same rows that the adapters show.
         */
        private List<FileItem> files = new ArrayList<FileItem>();
        private ManagerListAdapter list;
        private ManagerGridAdapter grid;

        /**
         * Set by the constructor; true for Dropbox, Box, GoogleDriver and OneDriver. It decides
         * whether refreshAdapter, onItemClick, onBackPressed and the action mode use the cloud
         * lists or the local lists.
         */
        private boolean isCloudServices = false;
        private List<CFileItem> cFiles = new ArrayList<CFileItem>();
        private CManagerListAdapter cList;
        private CManagerGridAdapter cGrid;
        /**
         * Cloud folder position: "/" at the root and otherwise the ID of the opened folder,
         * because onItemClick stores getFileID() here. It is persisted through setLastViewedPath
         * so the tab reopens in the same folder.
         */
        private String cCurrentPath;
        /**
         * Fragment that last ran init for this mode; null until then. Nothing resets it when the
         * fragment is replaced, and the refresh methods check it only for null.
         */
        private ExplorerFragment view;

        Mode() {
            isCloudServices = false;
            cCurrentPath = AppPreferences.INSTANCE.getLastViewedPath(this);
            if (TextUtils.isEmpty(cCurrentPath)) {
                cCurrentPath = "/";
            }
        }

        /**
         * Both constructors fall back to "/" when no last viewed path is stored, so a fresh
         * install starts every cloud tab at its root.
         */
        Mode(boolean isCloudServices) {
            this.isCloudServices = isCloudServices;
            cCurrentPath = AppPreferences.INSTANCE.getLastViewedPath(this);
            if (TextUtils.isEmpty(cCurrentPath)) {
                cCurrentPath = "/";
            }
        }

        /**
         * Used after logout. It empties both row lists, forgets the stored path and returns the
         * folder position to "/". The null checks recreate a list only if it is missing.
         */
        private void resetMode() {
            if (files == null) {
                files = new ArrayList<FileItem>();
            }
            files.clear();

            if (cFiles == null) {
                cFiles = new ArrayList<CFileItem>();
            }
            cFiles.clear();

            AppPreferences.INSTANCE.setLastViewedPath(this, null);
            cCurrentPath = "/";
        }

        public void setCurrentPath(String newCurrentPath) {
            this.cCurrentPath = newCurrentPath;
        }

        public String getCurrentPath() {
            return this.cCurrentPath;
        }

        /**
         * Pushes a fresh local row list into both the list and the grid adapter, so switching the
         * view style needs no reload.
         */
        public void update(List<FileItem> files) {
            new AdapterHelper<FileItem>().update(list, files);
            new AdapterHelper<FileItem>().update(grid, files);

            // refresh
            list.notifyDataSetChanged();
            grid.notifyDataSetChanged();
        }

        /**
         * Cloud counterpart of update, filling cList and cGrid.
         */
        public void cUpdate(List<CFileItem> files) {
            new AdapterHelper<CFileItem>().update(cList, files);
            new AdapterHelper<CFileItem>().update(cGrid, files);

            // refresh
            cList.notifyDataSetChanged();
            cGrid.notifyDataSetChanged();
        }

        /**
         * Returns null for the local modes Recent, Documents and AllFiles. Callers such as
         * onResume, startDownloadFolder and menuItemOnclick pass on or test for that null.
         */
        public CServiceType getCloudType() {
            CServiceType cType = null;
            switch (this) {
                case Dropbox:
                    cType = CServiceType.DROPBOX;
                    break;
                case Box:
                    cType = CServiceType.BOX;
                    break;
                case GoogleDriver:
                    cType = CServiceType.GOOGLEDRIVE;
                    break;
                case OneDriver:
                    cType = CServiceType.ONEDRIVE;
                    break;

                case Documents:
                case AllFiles:
                case Recent:
                default:
                    break;
            }
            return cType;
        }

    }

    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;
    /**
     * Exists only when the drawer is not locked open, so every use of it is guarded by
     * isDrawerLocked.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private SlidingMenuAdapter drawerAdapter;
    private ArrayList<SlidingMenuGroup> listMenuItems;
    /**
     * True while the collapse of a search reopens a cloud tab. In that state menuItemOnclick does
     * not call startCloudService, so the return does not start another login or sync.
     */
    private boolean saveSearchDisableSync = false;
    private boolean isDrawerLocked = false;

    /**
     * Builds the navigation drawer and opens the starting tab. It needs fileManager from init
     * because refreshDrawer reads the recent list. It ends with resumeLastTab, so the first
     * fragment is attached here.
     */
    private void initNavigationDrawer(Bundle savedInstanceState) {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_root);
        MarginLayoutParams layoutParams = (MarginLayoutParams) frameLayout.getLayoutParams();

        // The threshold is in pixels and is compared against the content frame's own margin from
        // the layout. When it passes, the drawer draws no scrim and no toggle is created, which is
        // why isDrawerLocked gates every later toggle call.
        if (layoutParams.leftMargin > 10) {
            // content leaves room for the drawer, keep it open
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, mDrawerList);
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
            mDrawerLayout.setFocusableInTouchMode(false); // disable
            isDrawerLocked = true;
        }

        if (!isDrawerLocked) {
            // Home acts as the drawer button only when the drawer can close.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // The icon follows the dark or light theme preference, and both open and close
            // descriptions use the app name.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, AppPreferences.INSTANCE.isDarkTheme() ? R.drawable.abs__ab_navigation_drawer_dark
                    : R.drawable.abs__ab_navigation_drawer_light, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };

            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }

        mDrawerList.setBackgroundColor(getResources().getColor(
                AppPreferences.INSTANCE.isDarkTheme() ? R.color.gray : R.color.theme_light_background));

        // refreshDrawer clears and refills this same list and then notifies the adapter.
        listMenuItems = new ArrayList<SlidingMenuGroup>();
        drawerAdapter = new SlidingMenuAdapter(this, FileManagerActivity.this, listMenuItems);
        mDrawerList.setAdapter(drawerAdapter);

        refreshDrawer();
        resumeLastTab();
    }

    /**
     * Reopens the tab saved by saveLastViewedTab. The library entries are taken by fixed index in
     * the first drawer group (0 is Documents, 1 is All Files). Cloud tabs are found by matching
     * cloud type, and only while that service is still logged in. A stored Documents value, a
     * logged-out service and any unknown value all end in the Documents entry; for example, a
     * saved Dropbox tab after a logout opens Documents.
     */
    private void resumeLastTab() {
        String lastViewedTab = AppPreferences.INSTANCE.getLastViewTab();
        if (TextUtils.isEmpty(lastViewedTab)) {
            // load the first Library tab
            menuItemOnclick(listMenuItems.get(0).getListSlidingMenuItem().get(0));
        } else {
            if (lastViewedTab.equals(Mode.AllFiles.toString())) {
                menuItemOnclick(listMenuItems.get(0).getListSlidingMenuItem().get(1));
                return;
            } else if (lastViewedTab.equals(Mode.Dropbox.toString())) {
                if (CManager.INSTANCE.isLogged(CServiceType.DROPBOX)) {
                    for (SlidingMenuItem menuItem : listMenuItems.get(0).getListSlidingMenuItem()) {
                        if (CServiceType.DROPBOX.equals(menuItem.getCloudType())) {
                            menuItemOnclick(menuItem);
                            return;
                        }
                    }
                    return;
                }
            } else if (lastViewedTab.equals(Mode.GoogleDriver.toString())) {
                if (CManager.INSTANCE.isLogged(CServiceType.GOOGLEDRIVE)) {
                    for (SlidingMenuItem menuItem : listMenuItems.get(0).getListSlidingMenuItem()) {
                        if (CServiceType.GOOGLEDRIVE.equals(menuItem.getCloudType())) {
                            menuItemOnclick(menuItem);
                            return;
                        }
                    }
                    return;
                }

            } else if (lastViewedTab.equals(Mode.Box.toString())) {
                if (CManager.INSTANCE.isLogged(CServiceType.BOX)) {
                    for (SlidingMenuItem menuItem : listMenuItems.get(0).getListSlidingMenuItem()) {
                        if (CServiceType.BOX.equals(menuItem.getCloudType())) {
                            menuItemOnclick(menuItem);
                            return;
                        }
                    }
                    return;
                }
            } else if (lastViewedTab.equals(Mode.OneDriver.toString())) {
                if (CManager.INSTANCE.isLogged(CServiceType.ONEDRIVE)) {
                    for (SlidingMenuItem menuItem : listMenuItems.get(0).getListSlidingMenuItem()) {
                        if (CServiceType.ONEDRIVE.equals(menuItem.getCloudType())) {
                            menuItemOnclick(menuItem);
                            return;
                        }
                    }
                    return;
                }
            }

            // nothing function
            menuItemOnclick(listMenuItems.get(0).getListSlidingMenuItem().get(0));
        }
    }

    /**
     * Rebuilds both drawer groups from the current state. Group 0 always starts with Library and
     * All Files, which resumeLastTab and other callers reach by index, followed by each available
     * cloud service and an Add entry when at least one service is missing. Group 1 holds an All
     * item and up to five recent files. getAvailableCloudServices must contain all four service
     * keys, because each lookup is unboxed.
     */
    private void refreshDrawer() {
        // Rebuild menu
        boolean isDarkTheme = AppPreferences.INSTANCE.isDarkTheme();
        listMenuItems.clear();

        // add Library items
        ArrayList<SlidingMenuItem> listItemContent = new ArrayList<SlidingMenuItem>();
        // Library entries use the dark or light icon per theme, while the cloud icons are the same
        // in both themes.
        listItemContent.add(new SlidingMenuItem(SlidingMenuItem.MenuType.LIBRARY, getString(R.string.tab_documents_description), isDarkTheme ? R.drawable.menu_local_icon : R.drawable.menu_local_light_icon));
        listItemContent.add(new SlidingMenuItem(SlidingMenuItem.MenuType.ALL_FILES, getString(R.string.tab_all_files_description), isDarkTheme ? R.drawable.menu_local_icon : R.drawable.menu_local_light_icon));

        // check available cloud services
        boolean showAddNewCloud = false;
        HashMap<CManager.CServiceType, Boolean> listAvailableCloud = CManager.INSTANCE.getAvailableCloudServices();
        // A service whose map value is true gets its own entry; any false value adds the Add
        // entry, which appears once however many services are missing.
        if (listAvailableCloud.get(CManager.CServiceType.DROPBOX).booleanValue()) {
            listItemContent.add(new SlidingMenuItem(SlidingMenuItem.MenuType.DROPBOX, getString(R.string.tab_dropbox), R.drawable.menu_dropbox_icon));
        } else {
            showAddNewCloud = true;
        }

        if (listAvailableCloud.get(CManager.CServiceType.GOOGLEDRIVE).booleanValue()) {
            listItemContent.add(new SlidingMenuItem(SlidingMenuItem.MenuType.GOOGLEDRIVE, getString(R.string.tab_googledrive), R.drawable.menu_google_drive_icon));
        } else {
            showAddNewCloud = true;
        }

        if (listAvailableCloud.get(CManager.CServiceType.BOX).booleanValue()) {
            listItemContent.add(new SlidingMenuItem(SlidingMenuItem.MenuType.BOX, getString(R.string.tab_box), R.drawable.menu_box_icon));
        } else {
            showAddNewCloud = true;
        }

        if (listAvailableCloud.get(CManager.CServiceType.ONEDRIVE).booleanValue()) {
            listItemContent.add(new SlidingMenuItem(SlidingMenuItem.MenuType.ONEDRIVE, getString(R.string.tab_onedrive), R.drawable.menu_sky_drive_icon));
        } else {
            showAddNewCloud = true;
        }

        if (showAddNewCloud) {
            listItemContent.add(new SlidingMenuItem(SlidingMenuItem.MenuType.ADD_NEW, "Add cloud service", isDarkTheme ? R.drawable.ic_action_new : R.drawable.ic_action_new_light));
        }

        SlidingMenuGroup contentGroup = new SlidingMenuGroup("DOCUMENTS", listItemContent, -1);
        listMenuItems.add(contentGroup);

        // add Recents items
        ArrayList<SlidingMenuItem> listItemSetting = new ArrayList<SlidingMenuItem>();
        listItemSetting.add(new SlidingMenuItem(SlidingMenuItem.MenuType.RECENT_ALL, "All", isDarkTheme ? R.drawable.menu_recents_icon : R.drawable.menu_recents_light_icon));

        List<FileItem> listRecents = fileManager.getRecent();
        // Caps the recent entries at five. With eight recent files only the first five returned by
        // getRecent appear; with two files, both appear.
        int maxFile = Math.min(listRecents.size(), 5);
        for (int i = 0; i < maxFile; i++) {
            FileItem fileItem = listRecents.get(i);

            // Each recent entry keeps its File, so a tap opens it directly through the RECENT_ITEM
            // branch of menuItemOnclick.
            SlidingMenuItem menuItem = new SlidingMenuItem(SlidingMenuItem.MenuType.RECENT_ITEM, fileItem.getFile().getName(), R.drawable.menu_pdf_icon);
            menuItem.setFile(fileItem.getFile());
            listItemSetting.add(menuItem);
        }

        SlidingMenuGroup settingGroup = new SlidingMenuGroup("RECENT", listItemSetting, -1);
        listMenuItems.add(settingGroup);
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Drawer click handler and the common way to switch tabs. Choosing the tab already shown only
     * closes the drawer. Otherwise it may start the cloud service, refreshes the target mode,
     * swaps in a new fragment, sets the title and account subtitle, stores the tab unless it is
     * Recent, and closes the drawer 100 ms later. ADD_NEW and RECENT_ITEM open a dialog or a file
     * without switching tabs.
     */
    @Override
    public void menuItemOnclick(SlidingMenuItem menuItem) {
        // The highlight moves to the clicked item before any early return, so even a click on the
        // tab already open marks it as selected again.
        drawerAdapter.setSelectedItem(menuItem.getMenuType());
        drawerAdapter.notifyDataSetChanged();

        boolean isShowGetListFilesProgressBar = false;
        Fragment fragment;
        switch (menuItem.getMenuType()) {
            case LIBRARY:
                if (mode.equals(Mode.Documents)) {
                    if (!isDrawerLocked) {
                        mDrawerLayout.closeDrawers();
                    }
                    return;
                }

                fragment = new DocumentsFragment();
                // Refreshing before the fragment exists fills the mode's adapters and updates
                // mode; the new fragment then binds those filled adapters in its init.
                refreshAdapter(Mode.Documents);
                break;
            case ALL_FILES:
                if (mode.equals(Mode.AllFiles)) {
                    if (!isDrawerLocked) {
                        mDrawerLayout.closeDrawers();
                    }
                    return;
                }

                fragment = new AllFilesFragment();
                refreshAdapter(Mode.AllFiles);
                break;
            case DROPBOX:
                if (mode.equals(Mode.Dropbox)) {
                    if (!isDrawerLocked) {
                        mDrawerLayout.closeDrawers();
                    }
                    return;
                }

                // Skipped while the collapse of a search is restoring this tab, so returning from
                // a search does not start a new login or sync.
                if (!saveSearchDisableSync) {
                    startCloudService(CServiceType.DROPBOX);
                }
                fragment = new DropboxFragment();
                refreshAdapter(Mode.Dropbox);
                break;
            case BOX:
                if (mode.equals(Mode.Box)) {
                    if (!isDrawerLocked) {
                        mDrawerLayout.closeDrawers();
                    }
                    return;
                }

                if (!saveSearchDisableSync) {
                    startCloudService(CServiceType.BOX);
                }
                fragment = new BoxFragment();
                refreshAdapter(Mode.Box);
                break;
            case GOOGLEDRIVE:
                if (mode.equals(Mode.GoogleDriver)) {
                    if (!isDrawerLocked) {
                        mDrawerLayout.closeDrawers();
                    }
                    return;
                }

                if (!saveSearchDisableSync) {
                    startCloudService(CServiceType.GOOGLEDRIVE);
                }
                fragment = new GoogleDriverFragment();
                refreshAdapter(Mode.GoogleDriver);
                break;

            case ONEDRIVE:
                if (mode.equals(Mode.OneDriver)) {
                    if (!isDrawerLocked) {
                        mDrawerLayout.closeDrawers();
                    }
                    return;
                }

                if (!saveSearchDisableSync) {
                    startCloudService(CServiceType.ONEDRIVE);
                }
                fragment = new OneDriverFragment();
                refreshAdapter(Mode.OneDriver);
                break;

            // Add opens the service chooser after closing the drawer and leaves the current
            // fragment in place.
            case ADD_NEW:
                if (!isDrawerLocked) {
                    mDrawerLayout.closeDrawers();
                }

                showAddNewCloudeDialog();
                return;
            case RECENT_ALL:
                if (mode.equals(Mode.Recent)) {
                    if (!isDrawerLocked) {
                        mDrawerLayout.closeDrawers();
                    }
                    return;
                }

                fragment = new RecentFragment();
                refreshAdapter(Mode.Recent);
                break;
            // A recent file entry opens the viewer directly; no fragment is replaced and the
            // stored tab is unchanged.
            case RECENT_ITEM:
                File file = menuItem.getFile();
                if (file != null) {
                    startViewPage(file);
                }
                return;

            default:
                return;
        }

        // The flag is never set to true in this method, so every tab switch hides the folder-sync
        // progress bar.
        if (!isShowGetListFilesProgressBar) {
            setShowSyncFolderProgressBar(false);
        }

        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // commitAllowingStateLoss lets the swap happen even after the activity state was saved; in
        // that case the replacement is not kept if the activity is recreated from the saved state.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        // Set action bar title
        setTitle(menuItem.getTitle());
        // When this runs on the UI thread, refreshAdapter has already updated mode, so the
        // subtitle names the new tab's account. Local tabs pass a null cloud type, and setSubtitle
        // drops an empty name.
        setSubtitle(CManager.INSTANCE.getCloudAccountName(mode.getCloudType()));

        // Recent is never stored, so a restart after viewing Recent resumes the tab that was
        // stored before.
        if (!mode.equals(Mode.Recent)) {
            AppPreferences.INSTANCE.saveLastViewedTab(mode);
        }

        // Close the drawer
        if (!isDrawerLocked) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.closeDrawers();
                }
            }, 100);

        }
    }

    /**
     * Drawer settings action for a cloud service. It asks for confirmation and logs out of the
     * item's service only on Yes; the dialog cannot be dismissed with Back.
     */
    @Override
    public void menuSettingOnclick(SlidingMenuItem menuItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this);
        builder.setMessage(getString(R.string.sync_logout_confirm)).setIcon(R.drawable.ic_launcher_dialog)
                .setTitle(R.string.app_name).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logout(menuItem.getCloudType());
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Logs out, rebuilds the drawer without that service and switches to Documents. It then clears
     * the stored folder and resets the service's Mode, so a later login starts at "/" with empty
     * rows. A null type skips the reset.
     */
    public void logout(CServiceType cType) {
        CManager.INSTANCE.logout(cType);

        refreshDrawer();
        menuItemOnclick(listMenuItems.get(0).getListSlidingMenuItem().get(0));

        if (cType != null) {
            switch (cType) {
                case DROPBOX:
                    AppPreferences.INSTANCE.setLastViewedPath(Mode.Dropbox, null);
                    Mode.Dropbox.resetMode();
                    break;
                case GOOGLEDRIVE:
                    AppPreferences.INSTANCE.setLastViewedPath(Mode.GoogleDriver, null);
                    Mode.GoogleDriver.resetMode();
                    break;
                case BOX:
                    AppPreferences.INSTANCE.setLastViewedPath(Mode.Box, null);
                    Mode.Box.resetMode();
                    break;
                case ONEDRIVE:
                    AppPreferences.INSTANCE.setLastViewedPath(Mode.OneDriver, null);
                    Mode.OneDriver.resetMode();
                    break;
            }
        }
    }

    /**
     * Skipped when the drawer is locked open, because then no toggle was created.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (!isDrawerLocked) {
            mDrawerToggle.syncState();
        }

    }

    public void fragmentClick(View v) {
    }

    /**
     * Routes the title to the ActionBarSherlock action bar.
     */
    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Null and empty strings both remove the subtitle.
     */
    public void setSubtitle(String subtitle) {
        getSupportActionBar().setSubtitle(TextUtils.isEmpty(subtitle) ? null : subtitle);
    }

    /**
     * Back handling in priority order. First it closes the action mode. In AllFiles it climbs to
     * the parent while fileManager allows it, in Documents it climbs until the library root, and
     * in a cloud tab it climbs until "/" and persists the new position. Otherwise it calls exit(),
     * which needs a second press within two seconds.
     */
    @Override
    public void onBackPressed() {
        if (actionMode != null) {
            actionMode.finish();
        } else if (mode == Mode.AllFiles && fileManager.uppable(currentFolder) && currentFolder.getParentFile() != null) {
            currentFolder = currentFolder.getParentFile();
            AppPreferences.INSTANCE.setLastViewedPath(Mode.AllFiles, currentFolder.getPath());
            refreshAdapter(mode);
        } else if (mode == Mode.Documents && !fileManager.isRoot()) {
            fileManager.setCurrent(fileManager.getCurrent().getParentFile());
            refreshAdapter(mode);
        } else if (mode.isCloudServices && !mode.getCurrentPath().equals("/")) {
            // go to parent folder
            mode.setCurrentPath(CManager.INSTANCE.getParrentPath(mode.getCurrentPath()));
            setShowSyncFolderProgressBar(false);

            // save lastViewedPath AppPreferences
            AppPreferences.INSTANCE.setLastViewedPath(mode, mode.cCurrentPath);

            refreshAdapter(mode);
        } else {
            exit();
        }
    }

    /**
     * On API levels below 11, releasing the hardware Menu key opens the options menu here and
     * consumes the event; newer levels take the default path.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < 11) { // force show menu-overflow button
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
                openOptionsMenu();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds the menu and the search view. Expanding the search always works on the Documents tab;
     * a cloud tab is left by opening the first drawer entry. Collapsing returns to the cloud tab
     * that was open before, with saveSearchDisableSync set so the return does not start a new
     * sync.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.manager, menu);

        // Initialize and invokeListener search-func items
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.menu_search_hint));
        searchView.setOnQueryTextListener(this);
        searchMenuItem = menu.findItem(R.id.menu_manager_search);
        searchMenuItem.setActionView(searchView);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Only the first expansion records the tab, so expanding again during a search
                // keeps the original cloud type.
                if (!searching) {
                    saveSearchCType = mode.getCloudType();
                }
                searching = true;
                searchKeyword = "";

                // Posted, so the tab switch runs after this expand callback has returned rather
                // than inside it.
                new Handler().post(new Runnable() {
                    public void run() {
                        // Searching only filters Documents. A cloud tab is left by clicking the
                        // first drawer entry, which also updates the drawer selection and the
                        // title; from Documents the rows are just reloaded.
                        if (mode.isCloudServices) {
                            menuItemOnclick(listMenuItems.get(0).getListSlidingMenuItem().get(0));
                        } else {
                            refreshAdapter(Mode.Documents);
                        }
                    }
                });

                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searching) {
                    // The matching drawer item is clicked in a posted runnable, so the synchronous
                    // refreshAdapter(Mode.Documents) below runs first, with searchKeyword already
                    // null, and the cloud tab replaces it afterwards. saveSearchDisableSync is
                    // cleared only after that click.
                    if (saveSearchCType != null) {
                        saveSearchDisableSync = true;

                        for (final SlidingMenuItem menuItem : listMenuItems.get(0).getListSlidingMenuItem()) {
                            if (saveSearchCType.equals(menuItem.getCloudType())) {
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        menuItemOnclick(menuItem);
                                        saveSearchDisableSync = false;
                                    }
                                });
                                break;
                            }
                        }
                    }
                    // The search state is reset before the Documents reload, so Documents is
                    // listed without a keyword.
                    saveSearchCType = null;
                    searching = false;
                    searchKeyword = null;
                    refreshAdapter(Mode.Documents);
                }
                return true;
            }
        });

        return true;
    }

    /**
     * Search and new-label are shown only on Documents or a cloud tab; clear only on Recent;
     * refresh only on AllFiles. The SD card and cloud import items and the library change item
     * appear only on Documents, folder download only on cloud tabs, and manual sync only on a
     * cloud tab when the cloud sync preference is "Disable". refreshUi and refreshCUi call
     * supportInvalidateOptionsMenu when mode changes, so these rules are applied again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(AppPreferences.INSTANCE.isViewByList() ? R.id.menu_manager_viewas_list : R.id.menu_manager_viewas_icon).setChecked(true);
        menu.findItem(AppPreferences.INSTANCE.isSortByName(mode) ? R.id.menu_manager_sort_byname : R.id.menu_manager_sort_bydate).setChecked(true);

        menu.findItem(R.id.menu_manager_search).setVisible(mode == Mode.Documents || mode.isCloudServices);
        menu.findItem(R.id.menu_manager_clear).setVisible(mode == Mode.Recent);
        menu.findItem(R.id.menu_manager_refresh).setVisible(mode == Mode.AllFiles);
        menu.findItem(R.id.id_add_new_label).setVisible(mode == Mode.Documents || mode.isCloudServices);

        menu.findItem(R.id.menu_manager_import_sd).setVisible(mode == Mode.Documents);
        menu.findItem(R.id.menu_manager_import_dropbox).setVisible(mode == Mode.Documents);
        menu.findItem(R.id.menu_manager_download).setVisible(mode.isCloudServices);
        menu.findItem(R.id.menu_manager_library_change).setVisible(mode == Mode.Documents);

        menu.findItem(R.id.menu_manager_sync)
                .setVisible(mode.isCloudServices && AppPreferences.INSTANCE.getCloudSyncMode().equals("Disable"));

        return true;
    }

    /**
     * Dispatches toolbar and overflow actions; every branch returns true, including item ids not
     * listed here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home toggles the drawer only when it can close; when the drawer is locked open the
            // press does nothing.
            case android.R.id.home:
                if (!isDrawerLocked) {
                    if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                        mDrawerLayout.closeDrawer(mDrawerList);
                    } else {
                        mDrawerLayout.openDrawer(mDrawerList);
                    }
                }
                break;
            // perform viewas
            case R.id.menu_manager_viewas_icon:
                item.setChecked(true);
                AppPreferences.INSTANCE.setViewByList(false);
                for (Mode mode : Mode.values()) {
                    if (mode.view != null) {
                        mode.view.setViewByList(false);
                    }
                }
                break;
            case R.id.menu_manager_viewas_list:
                AppPreferences.INSTANCE.setViewByList(true);
                item.setChecked(true);
                for (Mode mode : Mode.values()) {
                    if (mode.view != null) {
                        mode.view.setViewByList(true);
                    }
                }
                break;

            // perform sort
            case R.id.menu_manager_sort_byname:
                AppPreferences.INSTANCE.setSortByName(mode, true);
                item.setChecked(true);
                refreshAdapter(mode);
                break;
            case R.id.menu_manager_sort_bydate:
                AppPreferences.INSTANCE.setSortByName(mode, false);
                item.setChecked(true);
                refreshAdapter(mode);
                break;

            // perform new
            case R.id.menu_manager_new_pdf:
                actionNew(true);
                break;
            case R.id.menu_manager_new_folder:
                actionNew(false);
                break;

            // clear recent list
            case R.id.menu_manager_clear:
                AppPreferences.INSTANCE.clearRecent();
                refreshDrawer();
                refreshAdapter(mode);
                break;

            case R.id.menu_manager_refresh:
                refreshAdapter(mode);
                break;

            case R.id.menu_manager_download:
                startDownloadFolder();
                break;
            case R.id.menu_manager_sync:
                menuHandleSync();
                break;

            // perform import
            case R.id.menu_manager_import_sd:
                // An open search is collapsed first; the collapse handler then reloads Documents
                // without a keyword before the import dialog opens.
                if (searching) {
                    searchMenuItem.collapseActionView();
                }
                menuHandleImportSdcard();
                break;
            case R.id.menu_manager_import_dropbox:
                if (searching) {
                    searchMenuItem.collapseActionView();
                }
                showDialogTransferFileSelectClouds(true, null);
                break;
            case R.id.menu_manager_library_change:
                menuHandleLibraryRootChange();
                break;
            case R.id.menu_manager_settings:
                // Stores the theme in effect before Settings opens in the static typeTheme field.
                typeTheme = AppPreferences.INSTANCE.getThemeView();
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.menu_manager_rate:
                // Appirater gets an editor for its own preferences file, named after the package.
                Appirater.showRateDialog(this, getSharedPreferences(getPackageName() + ".appirater", 0).edit());
                break;
            case R.id.menu_manager_about:
                menuHandleAbout();
                break;
            case R.id.menu_manager_exit:
                // Setting the latch first makes exit() close immediately instead of asking for a
                // second Back press.
                exit = true;
                exit();
                break;
        }
        return true;
    }

    /**
     * Forwards rotation and other configuration changes to the quick-action popups and, when it
     * exists, to the drawer toggle.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        QuickActionNotifier.onConfigurationChanged(FileManagerActivity.this);

        // Pass any configuration change to the drawer toggls
        if (!isDrawerLocked) {
            mDrawerToggle.onConfigurationChanged(config);
        }
    }

    /**
     * Starts the multi-selection action mode on the first long press and puts the visible adapter
     * into multi mode. It then toggles the pressed row through onItemClick, which takes its
     * multi-mode branch because actionMode is now set. Later long presses only toggle rows.
     * Returning true consumes the press, so no ordinary click follows.
     */
    @SuppressWarnings("unchecked")
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        boolean ret = false;

        if (mode.isCloudServices) {
            // The row is read from the mode's own list by position; a null row returns without
            // starting the action mode.
            CFileItem file = mode.cFiles.get(pos);
            if (file == null) {
                return ret;
            }

            if (actionMode == null) {
                actionMode = startActionMode(new ActionModeMultiSelection());
                ((MultiSelectable<CFileItem>) getCurrentCAdapter()).enterMultiMode();
            }
        } else {
            FileItem file = mode.files.get(pos);
            if (file == null) {
                return ret;
            }

            if (actionMode == null) {
                actionMode = startActionMode(new ActionModeMultiSelection());
                ((MultiSelectable<FileItem>) getCurrentAdapter()).enterMultiMode();
            }
        }

        // Select current
        onItemClick(parent, view, pos, id);

        return true;
    }

    /**
     * Outside multi-selection a tap navigates or opens a file. A cloud row may go up, enter a
     * folder, open the downloaded copy or start a download, and local rows do the same per tab.
     * Inside multi-selection the tap toggles the row, recomputes multiSelectionFilesOnly and
     * relabels the counter: 1 checked row gives "1 selected" and 3 give "3 selecteds".
     * actionMode.invalidate then reruns onPrepareActionMode.
     */
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (actionMode == null) {
            // below actions not for multi-mode
            if (mode.isCloudServices) {
                // Positions past the end of the current list are ignored.
                if (mode.cFiles.isEmpty() || pos >= mode.cFiles.size()) {
                    return;
                }

                // Row 0 with an empty file ID is handled as the parent-folder entry. Going up
                // hides the folder progress bar, stores the new position and reloads the rows.
                if (pos == 0 && TextUtils.isEmpty(mode.cFiles.get(0).getFileID())) {
                    // perform back folder
                    // go to parent folder
                    mode.setCurrentPath(CManager.INSTANCE.getParrentPath(mode.getCurrentPath()));
                    setShowSyncFolderProgressBar(false);

                    // save lastViewedPath AppPreferences
                    AppPreferences.INSTANCE.setLastViewedPath(mode, mode.cCurrentPath);

                    refreshAdapter(mode);
                    return;
                }

                CFileItem cSelected = mode.cFiles.get(pos);
                if (cSelected.isDirectory()) {
                    // perform open selected folder
                    setShowSyncFolderProgressBar(false);
                    // For cloud folders the stored position is the folder's ID, not a path;
                    // CManager.getCurrentPath turns it into the status text.
                    mode.setCurrentPath(cSelected.getFileID());

                    // BOX and ONEDRIVE request the folder listing explicitly when a folder is
                    // entered. The other services get no request here, and refreshAdapter shows
                    // the rows CManager already holds.
                    if (mode.getCloudType() != null
                            && (mode.getCloudType().equals(CServiceType.BOX) || mode.getCloudType().equals(
                            CServiceType.ONEDRIVE))) {
                        // request the folder listing
                        CSyncManager.INSTANCE.performGetListFilesRequest(mode.getCloudType(), cSelected.getFileID());
                    }

                    // save lastViewedPath AppPreferences
                    AppPreferences.INSTANCE.setLastViewedPath(mode, mode.cCurrentPath);

                    refreshAdapter(mode);
                    return;
                }

                // download file
                File fileData = cSelected.getDataFile();
                // A cloud file that has a local data copy opens at once. Otherwise a download
                // starts, and onDownloadCompleted opens the file. The download uses CManager's
                // current service type rather than this mode's cloud type.
                if (fileData != null) {
                    // file exist, goto reading page
                    startViewPage(fileData);
                    return;
                }

                // start download
                startDownloadFile(CManager.INSTANCE.getServiceType(), cSelected);
                return;
            }

            if (mode.files.isEmpty() || pos >= mode.files.size()) {
                return;
            }

            // Local tabs: Recent opens the file. Documents may hold cloud entries, which are
            // handled like cloud files but with the entry's own cloud type, a row without a File
            // that climbs to the parent folder, folders to enter and files to open.
            switch (mode) {
                case Recent:
                    startViewPage(mode.files.get(pos).getFile());
                    return;
                case Documents:
                    FileItem selected = mode.files.get(pos);
                    if (selected.isCloudFile()) {
                        // download file
                        File fileData = selected.getCFileItem().getDataFile();
                        if (fileData != null) {
                            // file exist, goto reading page
                            startViewPage(fileData);
                            return;
                        }

                        // start download
                        startDownloadFile(selected.getCloudType(), selected.getCFileItem());
                        return;
                    }

                    // A Documents row without a File is the parent entry; taking it moves
                    // fileManager one folder up.
                    if (selected.getFile() == null) {
                        fileManager.setCurrent(fileManager.getCurrent().getParentFile());
                        refreshAdapter(mode);
                    } else if (selected.getFile().isDirectory()) {
                        fileManager.setCurrent(selected.getFile());
                        refreshAdapter(mode);
                    } else {
                        startViewPage(selected.getFile());
                    }
                    return;
                // AllFiles: a row 0 without a File climbs one level only when currentFolder has a
                // parent. Folders are entered and stored as the last viewed path, and files open
                // in the viewer. A row without a File that cannot climb does nothing.
                case AllFiles:
                    // perform back folder
                    if (pos == 0 && mode.files.get(0).getFile() == null && currentFolder != null
                            && currentFolder.getParentFile() != null) {
                        currentFolder = currentFolder.getParentFile();
                        AppPreferences.INSTANCE.setLastViewedPath(Mode.AllFiles, currentFolder.getPath());
                        refreshAdapter(mode);
                        return;
                    }

                    // perform open selected folder
                    selected = mode.files.get(pos);
                    if (selected.getFile() != null) {
                        if (selected.getFile().isDirectory()) {
                            currentFolder = selected.getFile();
                            AppPreferences.INSTANCE.setLastViewedPath(mode, currentFolder.getPath());
                            refreshAdapter(mode);
                            return;
                        }

                        startViewPage(selected.getFile());
                    }
                    return;
            }
        }

        // view multi-mode
        if (mode.isCloudServices) {
            // The adapter holds the checked state, so toggling, counting and reading the checked
            // rows must all use the same adapter, the one of the visible view.
            MultiSelectable<CFileItem> adapter = (MultiSelectable<CFileItem>) getCurrentCAdapter();
            adapter.setChecked(pos, !adapter.isChecked(pos));

            List<CFileItem> checked = adapter.getCheckedItems();

            // Starts as true and drops to false at the first checked folder; with no rows checked
            // it stays true.
            multiSelectionFilesOnly = true;
            for (CFileItem file : checked) {
                if (file.isDirectory()) {
                    multiSelectionFilesOnly = false;
                    break;
                }
            }

            int c = adapter.getCheckedItemCount();
            searchCount.setText(c + (c > 1 ? " selecteds" : " selected"));
            actionMode.invalidate();
        } else {
            MultiSelectable<FileItem> adapter = (MultiSelectable<FileItem>) getCurrentAdapter();
            adapter.setChecked(pos, !adapter.isChecked(pos));

            List<FileItem> checked = adapter.getCheckedItems();

            multiSelectionFilesOnly = true;
            for (FileItem file : checked) {
                if (file.getFile() != null && file.getFile().isDirectory()) {
                    multiSelectionFilesOnly = false;
                    break;
                }
            }

            int c = adapter.getCheckedItemCount();
            searchCount.setText(c + (c > 1 ? " selecteds" : " selected"));
            actionMode.invalidate();
        }
    }

    /**
     * Returning false leaves submit handling to the SearchView; results already update on each
     * text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Filters on every keystroke, but only while a search is active. The query is trimmed, so "
     * tax " searches for "tax". The refresh targets mode, which is Documents once the expand
     * handler has run.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (searching) {
            searchKeyword = newText.trim();
            refreshAdapter(mode);
        }
        return true;
    }

    /**
     * Order matters here. init builds fileManager, mode and every adapter before the layout is
     * set. The sync status views are looked up before CManager.start, which registers this
     * activity, and the sync callbacks write to those views. initNavigationDrawer runs last
     * because it needs the inflated drawer views, and it opens the first tab.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Crashlytics.start(this);

        SystemUtils.forceOverflowMenuButton(FileManagerActivity.this);

        init();
        // changeTheme is reset before the theme is applied; onResume applies a theme change only
        // when the flag has become true again.
        changeTheme = false;
        SystemUtils.onActivityCreateSetTheme(FileManagerActivity.this, true);
        setContentView(R.layout.file_manager);

        syncStatusView = (TextView) findViewById(R.id.sync_status);
        progressSync = findViewById(R.id.progress_container);

        // Initialize and invokeListener appirater
        Appirater.appLaunched(this);

        CManager.INSTANCE.setContext(this);
        CManager.INSTANCE.start(this, this);

        // Initialize navigation drawer
        initNavigationDrawer(bundle);
    }

    /**
     * Resuming an unfinished Dropbox authentication only completes it and returns, skipping
     * listener setup, sync and reload for this pass. Otherwise, in normal cloud mode, it calls
     * performSyncAllWithPriority with the shown tab's cloud type (null on local tabs) and, for BOX
     * and ONEDRIVE, requests the stored folder's listing again. It then reloads rows and the
     * drawer, whose recent group may have changed while a file was being viewed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // if necessary, resume authentication
        try {
            if (CManager.INSTANCE.getServiceType() != null
                    && CManager.INSTANCE.getServiceType().equals(CServiceType.DROPBOX)
                    && CManager.INSTANCE.isAuthenticating()) {
                CManager.INSTANCE.isAuthenticationSuccessful();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        CManager.INSTANCE.setupListener(this, this);

        // Runs only in NORMAL mode; during an import or upload a resume triggers no sync.
        if (cloudMode.equals(CloudMode.NORMAL)) {
            CManager.INSTANCE.performSyncAllWithPriority(mode.getCloudType());

            if (mode.getCloudType() != null
                    && (mode.getCloudType().equals(CServiceType.BOX) || mode.getCloudType().equals(
                    CServiceType.ONEDRIVE))) {
                // The loaded-folder record is cleared before the listing request for the stored
                // folder.
                CSyncManager.INSTANCE.clearListFolderLoaded();
                CSyncManager.INSTANCE.performGetListFilesRequest(mode.getCloudType(), mode.cCurrentPath);
            }
        }

        refreshAdapter(mode);
        refreshDrawer();

        // Thumbnail loading paused in onPause is allowed again.
        if (FileThumbLoader.INSTANCE != null) {
            FileThumbLoader.INSTANCE.setExitTasksEarly(false);
        }

        // Re-load thumb of file
        if (FileThumbLoader.INSTANCE != null && filePath != null && AppPreferences.INSTANCE.isEditAnnotPage()) {
            try {
                FileThumbLoader.INSTANCE.removeImageFromCache(filePath);
                AppPreferences.INSTANCE.removeEditAnnotPage();
                filePath = null;
            } catch (Exception e) {
            }
        }

        if (changeTheme) {
            SystemUtils.changeToTheme(FileManagerActivity.this);
        }
    }

    // handle result 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The casts expect the login services registered for GOOGLEDRIVE and BOX to be
        // CGoogleDriveLogin and CBoxLogin; each receives the raw result code and data.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_AUTH_REQUEST_CODE) {
            ((CGoogleDriveLogin) CManager.INSTANCE.getLoginService(CServiceType.GOOGLEDRIVE)).onAuthenticated(
                    resultCode, data);
        } else if (requestCode == AUTHENTICATE_REQUEST) {
            ((CBoxLogin) CManager.INSTANCE.getLoginService(CServiceType.BOX)).onAuthenticated(resultCode, data);
        }
    }

    /**
     * Opens the tab of CManager's current service after a login. The drawer is rebuilt first so
     * that the newly available service has an entry. The item built here carries only a menu type
     * and a name, and menuItemOnclick picks the tab from the menu type.
     */
    private void openCurrentCloudFragment() {
        SlidingMenuItem menuItem = new SlidingMenuItem();
        switch (CManager.INSTANCE.getServiceType()) {
            case DROPBOX:
                menuItem.setMenuType(SlidingMenuItem.MenuType.DROPBOX);
                menuItem.setName(getString(R.string.tab_dropbox));
                break;

            case GOOGLEDRIVE:
                menuItem.setMenuType(SlidingMenuItem.MenuType.GOOGLEDRIVE);
                menuItem.setName(getString(R.string.tab_googledrive));
                break;

            case BOX:
                menuItem.setMenuType(SlidingMenuItem.MenuType.BOX);
                menuItem.setName(getString(R.string.tab_box));
                break;

            case ONEDRIVE:
                menuItem.setMenuType(SlidingMenuItem.MenuType.ONEDRIVE);
                menuItem.setName(getString(R.string.tab_onedrive));
                break;
        }

        refreshDrawer();
        menuItemOnclick(menuItem);
    }

    /**
     * Pauses thumbnail work while the activity is hidden; onResume enables it again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (FileThumbLoader.INSTANCE != null) {
            FileThumbLoader.INSTANCE.setExitTasksEarly(true);
        }
    }

    /**
     * Dismisses a showing progress dialog, so its window is not left attached to the destroyed
     * activity, and closes the thumbnail cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (FileThumbLoader.INSTANCE != null) {
            FileThumbLoader.INSTANCE.setExitTasksEarly(true);
            FileThumbLoader.INSTANCE.closeCache();
        }
    }

    /**
     * One-time setup called from onCreate before the layout is set. It creates the FileManager,
     * gives it to EmailTransfer, starts on Recent, and gives every Mode new adapters bound to this
     * activity, because the enum outlives activity instances. The last adapter argument is true
     * only for Recent. currentFolder resumes the stored AllFiles path if that path still exists,
     * is a directory and is readable; otherwise it is the parent of external storage, which is
     * also where a deleted stored folder falls back.
     */
    private void init() {
        // Disable full screen mode
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fileManager = new FileManager();
        EmailTransfer.setManager(fileManager);

        mode = Mode.Recent;
        for (Mode mode : Mode.values()) {
            mode.cList = new CManagerListAdapter(this, FileThumbLoader.INSTANCE, mode.cFiles,
                    mode == Mode.Recent);
            mode.cGrid = new CManagerGridAdapter(this, FileThumbLoader.INSTANCE, mode.cFiles,
                    mode == Mode.Recent);

            mode.list = new ManagerListAdapter(this, FileThumbLoader.INSTANCE, mode.files,
                    mode == Mode.Recent);
            mode.grid = new ManagerGridAdapter(this, FileThumbLoader.INSTANCE, mode.files,
                    mode == Mode.Recent);
        }

        multiSelectionFilesOnly = false;

        // Init current folder for AllFiles mode
        String lastPath = AppPreferences.INSTANCE.getLastViewedPath(Mode.AllFiles);
        boolean found = false;
        if (!TextUtils.isEmpty(lastPath)) {
            File file = new File(lastPath);
            if (file.exists() && file.isDirectory() && file.canRead()) {
                found = true;
            }
        }
        currentFolder = found ? new File(lastPath) : Environment.getExternalStorageDirectory().getParentFile();
    }

    /**
     * Perform refreshing file list (local file system) based on mode.
     *
     * @param mode
     *            current explorer mode
     * @return list of file
     */
    private List<FileItem> refreshFileList(Mode mode) {
        // Cloud modes reach the default branch and get an empty list, because their rows come from
        // refreshCFileList. AllFiles lists currentFolder with a null second argument. Documents
        // passes searchKeyword, which is null outside a search.
        List<FileItem> files;
        switch (mode) {
            case Recent:
                files = fileManager.getRecent();
                break;
            case Documents:
                files = fileManager.getDocuments(searchKeyword);
                break;
            case AllFiles:
                files = currentFolder != null ? fileManager.getFileFromStorage(currentFolder, null)
                        : Collections.<FileItem> emptyList();
                break;
            default:
                files = Collections.<FileItem> emptyList();
        }
        return files;
    }

    /**
     * Perform refreshing file list (cloud service) based on mode.
     *
     * @param mode
     *            current explorer mode
     * @return list of file
     */
    private List<CFileItem> refreshCFileList(Mode mode) {
        // Lists the children of the mode's stored folder for CManager's current service type,
        // which startCloudService set. Folders sort before files, then by name ignoring case or
        // newest modification first, per the mode's sort preference. Outside the root an empty
        // item is prepended, which onItemClick treats as the parent entry. Example: modification
        // values 200 and 100 give 200 − 100 > 0, so compare returns −1 and the item at 200 comes
        // first.
        ArrayList<CFileItem> listFiles = CManager.INSTANCE.getListFileByParent(CManager.INSTANCE.getServiceType(), mode.getCurrentPath(),
                false);

        Collections.sort(listFiles, new Comparator<CFileItem>() {
            @Override
            public int compare(CFileItem e1, CFileItem e2) {
                if ((e1.isDirectory() && e2.isDirectory()) || (!e1.isDirectory() && !e2.isDirectory())) {
                    // The sort preference is read inside the comparator on every comparison, and
                    // it is stored per mode.
                    if (AppPreferences.INSTANCE.isSortByName(mode)) {
                        return e1.getName().compareToIgnoreCase(e2.getName());
                    }
                    return (e1.getModified() - e2.getModified()) == 0 ? 0 : (e1.getModified() - e2.getModified()) < 0 ? +1 : -1;
                } else if (e1.isDirectory()) {
                    return -1;
                }

                return 1;
            }
        });

        if (!mode.getCurrentPath().equals("/")) {
            // insert Previous folder node
            listFiles.add(0, new CFileItem());
        }

        return listFiles;
    }

    /**
     * Perform refreshing UI based on mode.
     *
     * @param files
     *            file list
     * @param mode
     *            current explorer mode
     */
    private void refreshUi(List<FileItem> files, Mode mode) {
        // The Documents status is the tab description plus the current folder path with the
        // library root prefix removed. With root /lib and current folder /lib/a/b it appends
        // "/a/b"; at the root nothing is appended. Any loading dialog is hidden at the end.
        mode.update(files);
        switch (mode) {
            case Documents:
                if (mode.view != null) {
                    String status = getString(R.string.tab_documents_description);
                    // append current path
                    status += fileManager.isRoot() ? "" : fileManager.getCurrent().getPath()
                            .substring(Global.DOCUMENTS_DIR.length());
                    mode.view.invalidateStatus(status);
                }
                break;
            case AllFiles:
                if (mode.view != null && currentFolder != null) {
                    mode.view.invalidateStatus(currentFolder.getPath());
                }
                break;
            case Dropbox:
            case Box:
            case GoogleDriver:
            case OneDriver:
            case Recent:
            default:
                break;
        }

        // Comparing before assigning keeps the options menu from being rebuilt on every reload of
        // the same tab.
        if (!this.mode.equals(mode)) {
            this.mode = mode;
            supportInvalidateOptionsMenu();
        }

        // Close progress
        hideProgressDialog();
    }

    /**
     * Perform refreshing UI based on mode.
     *
     * @param files
     *            file list
     * @param mode
     *            current explorer mode
     */
    private void refreshCUi(List<CFileItem> files, Mode mode) {
        // Cloud counterpart of refreshUi; the status is CManager's display form of the stored
        // folder path or folder ID.
        mode.cUpdate(files);
        if (mode.view != null) {
            String path = CManager.INSTANCE.getCurrentPath(mode.getCloudType(), mode.getCurrentPath());
            mode.view.invalidateStatus(path);
        }

        if (!this.mode.equals(mode)) {
            this.mode = mode;
            supportInvalidateOptionsMenu();
        }

        // Close progress
        hideProgressDialog();
    }

    /**
     * Perform refreshing UI based on mode.
     *
     * @param mode
     *            current explorer mode
     */
    private void refreshAdapter(final Mode mode) {
        // Every list reload goes through here. Worker threads started after dialogs close call it,
        // so the work is posted to the UI thread. When the caller is already on the UI thread,
        // runOnUiThread runs the work at once, which is why menuItemOnclick sees mode already
        // updated after calling it.
        runOnUiThread(new Runnable() {
                    public void run() {
                        // Check is cloud services or local
                        if (mode.isCloudServices) {
                            List<CFileItem> files = refreshCFileList(mode);
                            refreshCUi(files, mode);
                        } else {
                            List<FileItem> files = refreshFileList(mode);
                            refreshUi(files, mode);
                        }
                    }
        });
    }

    /**
     * Access the active list or grid adapter for local file system.
     *
     * @return activelist or grid adapter
     */
    private MultiSelectable<FileItem> getCurrentAdapter() {
        // Returns the adapter of the visible view, chosen by the same preference that
        // setViewByList stores, so the selection state lives in the adapter the user is tapping.
        return (MultiSelectable<FileItem>) (AppPreferences.INSTANCE.isViewByList() ? mode.list : mode.grid);
    }

    /**
     * Access the active list or grid adapter for cloud services.
     *
     * @return activeCfile list or grid adapter
     */
    private MultiSelectable<CFileItem> getCurrentCAdapter() {
        // Cloud counterpart of getCurrentAdapter, chosen by the same view-by-list preference.
        return (MultiSelectable<CFileItem>) (AppPreferences.INSTANCE.isViewByList() ? mode.cList : mode.cGrid);
    }

    private void startViewPage(File file) {
        // Missing files are ignored. Otherwise the file joins the recent list, and its path is
        // kept in filePath so onResume can drop its thumbnail after annotation edits.
        // ViewPageActivity then starts with the path and name extras.
        if (file != null && file.exists()) {
            // define normal theme when viewing pdf
            changeTheme = false;

            // Add file to recent list
            fileManager.addRecent(file);

            // Start view activity
            filePath = file.getPath();
            Intent intent = new Intent(this, ViewPageActivity.class);
            intent.putExtra(EXTRA_FILE_PATH, filePath);
            intent.putExtra(EXTRA_FILE_NAME, file.getName());
            startActivity(intent);

        }
    }

    /**
     * Perform back action, if continue press back, call graceful close
     * activity.
     */
    private void exit() {
        // The second call empties the temporary email folder, removes the extracted files under
        // the temporary folder, releases app resources and finishes. The process ends only when no
        // sync is running; otherwise CManager.stop is called and the process stays alive.
        if (exit) {
            // clean up temporary folder
            FileManager.deleteChildFile(Global.TEMPS_DIR_EMAIL);
            FileManager.deleteFileExtract(Global.TEMPS_DIR);

            CamelliaApplication.releaseResource();
            finish(); // Finish activity

            if (!CSyncManager.INSTANCE.isRunning()) {
                System.exit(0);
            }

            CManager.INSTANCE.stop();
        } else {
            exit = true;
            Toast.makeText(this, "Press Back again to exit", Toast.LENGTH_SHORT).show();
            // The latch resets after 2000 ms, so two presses further apart only show the toast
            // again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }

            }, 2000);
        }
    }

    /**
     * Show progress dialog with message.
     *
     * @param message
     *            message
     */
    private void showProgressDialog(final String message) {
        // Posted to the UI thread because worker threads call it. The new dialog replaces the
        // reference in progressDialog, and any exception while showing is printed and ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog = ProgressDialog.show(FileManagerActivity.this, "", message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hide progress dialog.
     */
    private void hideProgressDialog() {
        // Dismisses only the dialog that progressDialog names when the runnable runs; the
        // reference itself is kept.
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

    /**
     * Creates a PDF document or a folder from the name entered in FileEditDialog. The work runs on
     * a new thread after the dialog is dismissed, and only when the dialog reports OK. A trailing
     * ".pdf" in any letter case is passed through CUtils.getFileNameWithoutExtension for
     * documents. On a cloud tab the entry is added in the stored folder; locally
     * FileManager.newFile or newFolder creates it.
     */
    private void actionNew(final boolean isFile) {
        // Invoke dialog
        final FileEditDialog fileEditDialog = new FileEditDialog(FileManagerActivity.this);
        fileEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (fileEditDialog.isResultOk()) {
                            String fileName = fileEditDialog.getFileName();

                            if (isFile && fileName.toLowerCase().endsWith(".pdf")) {
                                fileName = CUtils.getFileNameWithoutExtension(fileName);
                            }

                            if (mode.isCloudServices) {
                                // start add new file to store on cloud services
                                CManager.INSTANCE.addNewFile(isFile, fileName, mode.getCurrentPath());
                            } else {
                                if (isFile) {
                                    fileManager.newFile(FileManagerActivity.this.getApplicationContext(), fileName);
                                } else {
                                    fileManager.newFolder(fileName);
                                }
                            }

                            // then refresh content
                            refreshAdapter(mode);
                        }
                    }
                }).start();
            }
        });
        // The first argument is true for folders; the title and icon follow the kind of item being
        // created.
        fileEditDialog.setData(!isFile, getString(isFile ? R.string.new_document : R.string.new_folder), isFile ? 1 : 2, isFile ? R.drawable.thumb_pdf_icon : R.drawable.file_picker_folder_icon);
        fileEditDialog.show();
    }

    /**
     * Lets the user pick a new library root. The picker's data is loaded on a worker thread behind
     * a loading dialog, and the picker is shown on the UI thread. A root is accepted only if it
     * exists, is readable and writable, and differs from Global.DOCUMENTS_DIR; a null selection
     * changes nothing.
     */
    private void menuHandleLibraryRootChange() {
        showProgressDialog(getString(R.string.loading));
        final LibraryRootChangeDialog picker = new LibraryRootChangeDialog(FileManagerActivity.this, R.string.library_root_change_title);
        picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // This invokes task
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File destination = picker.getSelected();

                        if (destination != null && destination.exists() && destination.canRead()
                                && destination.canWrite() && !destination.getPath().equals(Global.DOCUMENTS_DIR)) {
                            // save preference
                            AppPreferences.INSTANCE.saveDocumentDir(destination.getPath());
                            // Global.DOCUMENTS_DIR is read back from the preference just stored
                            // before fileManager re-roots and the rows reload.
                            Global.DOCUMENTS_DIR = AppPreferences.INSTANCE.getDocumenetDir();

                            // re-update
                            fileManager.updateRoot();
                            refreshAdapter(mode);
                        }
                    }
                }).start();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                picker.setData(fileManager);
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

    /**
     * Manual sync for the shown tab. Without a network only a toast appears; on a 3G connection a
     * Yes/No confirmation that cannot be dismissed with Back guards the sync; otherwise it starts
     * at once. setSyncEnableTemporary always comes before performSync.
     */
    private void menuHandleSync() {
        if (!CUtils.isConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                    .show();
        } else if (CUtils.isConnected3G(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this);
            builder.setMessage(getString(R.string.sync_3g_confirm)).setIcon(R.drawable.ic_launcher_dialog)
                    .setTitle(R.string.app_name).setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // start sync temporary if user select logout and
                            // sync enable again
                            CManager.INSTANCE.setSyncEnableTemporary();

                            // start sync
                            CManager.INSTANCE.performSync(mode.getCloudType());
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // start sync temporary if user select logout and sync enable again
            CManager.INSTANCE.setSyncEnableTemporary();

            // start sync
            CManager.INSTANCE.performSync(mode.getCloudType());
        }
    }

    /**
     * Show the file picker for importing from the SD card; its data is set
     * before the dialog is shown.
     */
    private void menuHandleImportSdcard() {
        // The worker thread here only posts back to the UI thread, so setData and show both run on
        // the UI thread. After the picker closes, a worker thread imports a non-empty selection
        // behind a loading dialog and reloads the current tab.
        showProgressDialog(getString(R.string.loading));
        final FilePickerDialog filePickerDialog = new FilePickerDialog(FileManagerActivity.this);
        filePickerDialog.setTitle(getString(R.string.menu_import_select_file));
        filePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // This invokes task
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<File> listResult = filePickerDialog.getSelected();
                        // getSelected must return a list even when nothing was picked; an empty
                        // list skips the import.
                        if (listResult.size() > 0) {
                            showProgressDialog(getString(R.string.loading));
                            fileManager.importFromSdCard(listResult, FileThumbLoader.INSTANCE);
                            refreshAdapter(mode);
                        }
                    }
                }).start();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        filePickerDialog.setData(fileManager);
                        filePickerDialog.show();
                        hideProgressDialog();
                    }
                });
            }
        }).start();
    }

    /**
     * Whether uploads also export bookmarks. It is set to true each time the upload dialog opens,
     * toggled by its checkbox, and read when showDialogTransferFilePicker starts the upload.
     */
    private boolean isExportBookmark = false;

    /**
     * First step of an upload. With a network it offers one pre-checked bookmark export option
     * and, on OK, moves on to choosing the cloud service; Cancel or Back drops the upload. Without
     * a network only a toast is shown.
     */
    private void showDialogTransferExportBookmark(final boolean isImportFile, final List<FileItem> listFiles) {
        if (!CUtils.isConnected(this)) {
            Toast.makeText(FileManagerActivity.this, getString(R.string.network_error_message), Toast.LENGTH_LONG)
                    .show();
        } else {
            final String[] FILE_TYPE = {getString(R.string.export_bookmark)};
            final boolean[] FILE_CHOICE = {true};
            isExportBookmark = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this);
            builder.setTitle(getString(R.string.menu_upload));
            builder.setIcon(R.drawable.ic_launcher_dialog);
            builder.setMultiChoiceItems(FILE_TYPE, FILE_CHOICE, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    isExportBookmark = isChecked;
                }

            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showDialogTransferFileSelectClouds(isImportFile, listFiles);
                }
            });
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    // mode when start import random file (import or upload)
    private enum CloudMode {
        /**
         * NORMAL is the resting state. IMPORT and UPLOAD last from menuHandleTransferFileToCloud
         * until cancelTransferFileMode; while they last, sync callbacks go to cloudModeListener
         * and onResume starts no sync.
         */
        IMPORT, UPLOAD, NORMAL
    }

    private CloudMode cloudMode = CloudMode.NORMAL;
    /**
     * Receives sync callbacks during a transfer. It is set to the open transfer picker and cleared
     * after that picker's first onSyncCompleted or when the transfer mode ends.
     */
    private CSyncListener cloudModeListener = null;

    /**
     * Reuses the add-cloud layout as a service chooser for import or upload and hides its Library
     * and Device rows. All four service buttons are wired whether or not the service is connected;
     * picking one enters IMPORT, with no file list, or UPLOAD, with the chosen files, for that
     * service. Without a network only a toast is shown.
     */
    private void showDialogTransferFileSelectClouds(final boolean isImportFile, final List<FileItem> listFiles) {
        if (!CUtils.isConnected(this)) {
            Toast.makeText(FileManagerActivity.this, getString(R.string.network_error_message), Toast.LENGTH_LONG)
                    .show();
        } else {
            final Dialog dialog = new Dialog(FileManagerActivity.this);
            dialog.setContentView(R.layout.dialog_add_cloud);
            dialog.setTitle(getString(isImportFile ? R.string.folder_picker_import : R.string.folder_picker_upload));

            dialog.findViewById(R.id.btnDialogCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.addDropbox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isImportFile) {
                        menuHandleTransferFileToCloud(CloudMode.IMPORT, CServiceType.DROPBOX, null);
                    } else {
                        menuHandleTransferFileToCloud(CloudMode.UPLOAD, CServiceType.DROPBOX, listFiles);
                    }

                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.addGoogleDrive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isImportFile) {
                        menuHandleTransferFileToCloud(CloudMode.IMPORT, CServiceType.GOOGLEDRIVE, null);
                    } else {
                        menuHandleTransferFileToCloud(CloudMode.UPLOAD, CServiceType.GOOGLEDRIVE, listFiles);
                    }

                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.addBox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isImportFile) {
                        menuHandleTransferFileToCloud(CloudMode.IMPORT, CServiceType.BOX, null);
                    } else {
                        menuHandleTransferFileToCloud(CloudMode.UPLOAD, CServiceType.BOX, listFiles);
                    }
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.addOneDrive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isImportFile) {
                        menuHandleTransferFileToCloud(CloudMode.IMPORT, CServiceType.ONEDRIVE, null);
                    } else {
                        menuHandleTransferFileToCloud(CloudMode.UPLOAD, CServiceType.ONEDRIVE, listFiles);
                    }
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.addLibrary).setVisibility(View.GONE);
            dialog.findViewById(R.id.line).setVisibility(View.GONE);

            dialog.findViewById(R.id.addDevice).setVisibility(View.GONE);
            dialog.findViewById(R.id.line0).setVisibility(View.GONE);

            dialog.show();
        }
    }

    /**
     * Records the transfer kind and the files before calling startCloudService, which either
     * starts a login (onLoginCompleted then opens the picker) or, when already logged in, opens
     * the picker directly.
     */
    private void menuHandleTransferFileToCloud(final CloudMode cMode, final CServiceType cType,
                                               final List<FileItem> listFile) {
        cloudMode = cMode;
        listUploadFiles = listFile;

        startCloudService(cType);
    }

    /**
     * Returns to NORMAL after an import or upload. It forgets the loaded folders, the listener and
     * the pending upload list, and rebuilds the drawer on the UI thread. It does nothing when the
     * mode is already NORMAL.
     */
    private void cancelTransferFileMode() {
        if (!cloudMode.equals(CloudMode.NORMAL)) {
            CSyncManager.INSTANCE.clearListFolderLoaded();

            // clean and refresh UI views
            cloudMode = CloudMode.NORMAL;
            cloudModeListener = null;
            listUploadFiles = null;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDrawer();
                }
            });
        }
    }

    /**
     * Shows the cloud picker for the current transfer and makes it cloudModeListener, so the sync
     * started alongside it reports to the picker. When the picker closes, a worker thread either
     * imports the selected cloud files into fileManager's current folder or uploads
     * listUploadFiles into the picker's current folder with the bookmark flag. An empty selection
     * or an empty folder ID ends the transfer mode; otherwise onSyncTransferFileCompleted ends it.
     */
    private void showDialogTransferFilePicker(final CServiceType cType) {
        showProgressDialog(getString(R.string.loading));
        final CTransferFilePickerDialog picker = new CTransferFilePickerDialog(FileManagerActivity.this, cType,
                cloudMode.equals(CloudMode.IMPORT) ? R.string.folder_picker_import : R.string.folder_picker_upload,
                cloudMode.equals(CloudMode.IMPORT));

        cloudModeListener = picker;
        picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // This invokes task
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (cloudMode.equals(CloudMode.IMPORT)) {
                            List<CFileItem> listSelectedFiles = picker.getSelectedFiles();

                            if (!listSelectedFiles.isEmpty()) {
                                CManager.INSTANCE.startImportFile(cType, listSelectedFiles, fileManager.getCurrent());
                            } else {
                                cancelTransferFileMode();
                            }
                        } else {
                            String parentID = picker.getCurrentFolder();

                            if (!TextUtils.isEmpty(parentID)) {
                                CManager.INSTANCE.startUploadFile(cType, listUploadFiles, parentID, isExportBookmark,
                                        false);
                            } else {
                                cancelTransferFileMode();
                            }
                        }
                    }

                }).start();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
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

    /**
     * Builds a new horizontal progress dialog that Back cannot dismiss, whose Cancel button calls
     * CManager.cancelDownload, and stores it in progressDialog. It runs through runOnUiThread,
     * which executes at once on the UI thread; onSyncTransferFileProcessing relies on that.
     */
    private void prepareTransferFileDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(FileManagerActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.setMessage(getString(R.string.saving));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CManager.INSTANCE.cancelDownload();
                            }
                        });
                progressDialog.show();
            }
        });
    }

    /**
     * Reads the raw about page line by line. readLine drops the line breaks and none are added
     * back, so the lines are joined directly. Each line has the CAM_RELEASE_DATE pattern replaced
     * with a fixed text. On a read error the reader is closed and no dialog appears; otherwise the
     * page loads into a WebView.
     */
    private void menuHandleAbout() {
        BufferedReader buf = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.about)));

        String line;
        StringBuilder text = new StringBuilder();
        try {
            while (true) {
                line = buf.readLine();
                if (line == null)
                    break;
                line = line.replaceAll(CAM_RELEASE_DATE, "4.6.3 (R20151220)");
                text.append(line);
            }
        } catch (IOException e) {
            try {
                buf.close();
            } catch (IOException e1) {
            }
            return;
        }

        try {
            buf.close();
        } catch (IOException e) {
        }

        Dialog about = new Dialog(FileManagerActivity.this, R.style.whiteBackgroundDialog);

        about.requestWindowFeature(Window.FEATURE_NO_TITLE);
        about.setContentView(R.layout.about);
        WebView webView = (WebView) about.findViewById(R.id.about_webview);
        webView.setBackgroundColor(0); // Make page translucent.
        webView.loadData(text.toString(), "text/html", null);

        about.show();
    }

    /**
     * Regular expressions that match the literal placeholders ${CAM_RELEASE_DATE} and
     * ${CAM_FULL_VERSION_URL}; the backslashes escape $, { and }, which are special characters in
     * patterns.
     */
    public static String CAM_RELEASE_DATE = "\\$\\{CAM_RELEASE_DATE\\}";
    public static String CAM_FULL_VERSION_URL = "\\$\\{CAM_FULL_VERSION_URL\\}";
    /**
     * Static, so they are shared by all instances. typeTheme holds the theme read before Settings
     * opens. When changeTheme is true, onResume applies a theme change; onCreate and startViewPage
     * set it to false.
     */
    public static String typeTheme;
    public static boolean changeTheme = false;
    /**
     * Sync status text and the folder-sync progress container. They are looked up in onCreate and
     * updated from sync callbacks, each update running on the UI thread inside a try/catch.
     */
    private TextView syncStatusView;
    private View progressSync;

    /**
     * Offers only the services that are not yet available: each row whose service maps to true in
     * getAvailableCloudServices is hidden along with its divider, the opposite of the copy/move
     * chooser. A visible row starts login or sync for its service through startCloudService.
     */
    private void showAddNewCloudeDialog() {
        final Dialog dialog = new Dialog(FileManagerActivity.this);
        dialog.setContentView(R.layout.dialog_add_cloud);
        dialog.setTitle("Add cloud service");

        dialog.findViewById(R.id.btnDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.addDropbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCloudService(CServiceType.DROPBOX);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.addGoogleDrive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCloudService(CServiceType.GOOGLEDRIVE);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.addBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCloudService(CServiceType.BOX);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.addOneDrive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCloudService(CServiceType.ONEDRIVE);
                dialog.dismiss();
            }
        });

        HashMap<CManager.CServiceType, Boolean> listAvailableCloud = CManager.INSTANCE.getAvailableCloudServices();
        if (listAvailableCloud.get(CManager.CServiceType.DROPBOX).booleanValue()) {
            dialog.findViewById(R.id.addDropbox).setVisibility(View.GONE);
            dialog.findViewById(R.id.line1).setVisibility(View.GONE);
        }

        if (listAvailableCloud.get(CManager.CServiceType.GOOGLEDRIVE).booleanValue()) {
            dialog.findViewById(R.id.addGoogleDrive).setVisibility(View.GONE);
            dialog.findViewById(R.id.line2).setVisibility(View.GONE);
        }

        if (listAvailableCloud.get(CManager.CServiceType.BOX).booleanValue()) {
            dialog.findViewById(R.id.addBox).setVisibility(View.GONE);
            dialog.findViewById(R.id.line3).setVisibility(View.GONE);
        }

        if (listAvailableCloud.get(CManager.CServiceType.ONEDRIVE).booleanValue()) {
            dialog.findViewById(R.id.addOneDrive).setVisibility(View.GONE);
            dialog.findViewById(R.id.line4).setVisibility(View.GONE);
        }

        dialog.show();
    }

    /**
     * Files waiting for upload in UPLOAD mode; null otherwise.
     */
    private List<FileItem> listUploadFiles = null;

    // start cloud SDK
    private void startCloudService(CServiceType serviceType) {
        // The service is set first, because the isLogged and startAuthentication calls after it
        // take no service argument. When not logged in, authentication starts and onLoginCompleted
        // continues the flow. When logged in, transfer mode opens the picker, and a sync runs in
        // every case.
        CManager.INSTANCE.setServiceType(serviceType);

        if (!CManager.INSTANCE.isLogged()) {
            CManager.INSTANCE.startAuthentication(FileManagerActivity.this, this);
        } else {
            if (!cloudMode.equals(CloudMode.NORMAL)) {
                showDialogTransferFilePicker(serviceType);
            }

            CManager.INSTANCE.performSync(serviceType);
        }
    }

    /**
     * Shows a plain progress dialog while authentication starts; onLoginCompleted hides it.
     */
    @Override
    public void onLoginPreparing() {
        showProgressDialog("Authenticating...");
    }

    @Override
    public void onLoginProcessing() {
    }

    /**
     * Continues whatever started the login. In transfer mode, success opens the picker before the
     * cache is cleared and the sync starts, so the picker is already the listener when sync
     * callbacks arrive; failure ends the transfer mode with a toast. Without a transfer, failure
     * returns to the Documents entry with a toast.
     */
    @Override
    public void onLoginCompleted(boolean isSuccess) {
        hideProgressDialog();

        if (!cloudMode.equals(CloudMode.NORMAL)) {
            if (isSuccess) {
                showDialogTransferFilePicker(CManager.INSTANCE.getServiceType());
                CManager.INSTANCE.clearCache();
                CManager.INSTANCE.performSync(CManager.INSTANCE.getServiceType());
            } else {
                cancelTransferFileMode();
                Toast.makeText(FileManagerActivity.this, getString(R.string.cloud_authent_failed), Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            if (isSuccess) {
                // Cleared first: opening the tab starts a sync, whose rows must stay.
                CManager.INSTANCE.clearCache();
                openCurrentCloudFragment();
            } else {
                menuItemOnclick(listMenuItems.get(0).getListSlidingMenuItem().get(0));
                Toast.makeText(FileManagerActivity.this, getString(R.string.cloud_authent_failed), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * In transfer mode the event goes only to the picker; otherwise the sync status line is
     * emptied and shown.
     */
    @Override
    public void onSyncPreparing() {
        if (!cloudMode.equals(CloudMode.NORMAL)) {
            if (cloudModeListener != null) {
                cloudModeListener.onSyncPreparing();
            }
        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        syncStatusView.setText("");
                        syncStatusView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Status text is shown only in NORMAL mode, because transfer progress arrives through the
     * transfer callbacks instead. The service type argument is not used.
     */
    @Override
    public void onSyncProcessing(CServiceType cType, String status) {
        if (cloudMode.equals(CloudMode.NORMAL)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        syncStatusView.setText(status);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * During a transfer the picker receives completion once and the listener is cleared, so later
     * syncs no longer reach it. In NORMAL mode a successful sync on a cloud tab reloads the rows
     * and the account subtitle, and the status line is hidden whether or not the sync succeeded.
     */
    @Override
    public void onSyncCompleted(boolean isSuccess) {
        if (!cloudMode.equals(CloudMode.NORMAL)) {
            if (cloudModeListener != null) {
                cloudModeListener.onSyncCompleted(isSuccess);
                cloudModeListener = null;
            }
        } else {
            if (isSuccess && mode.isCloudServices) {
                refreshAdapter(mode);
                setSubtitle(CManager.INSTANCE.getCloudAccountName(mode.getCloudType()));
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        syncStatusView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * A data change reported by a service starts another sync of that service.
     */
    @Override
    public void onSyncDataChange(CServiceType cType) {
        // perform sync again if necessary
        CManager.INSTANCE.performSync(cType);
    }

    @Override
    public void onSyncTransferFilePreparing() {
        prepareTransferFileDialog();
    }

    /**
     * Creates the transfer dialog if none exists (prepareTransferFileDialog's runOnUiThread runs
     * at once, because this is the UI thread) and shows it again if hidden. The message is the
     * downloading or uploading text, then the file name and "(number/total)", so file 2 of 5 ends
     * in "(2/5)"; percent becomes the progress value.
     */
    @Override
    public void onSyncTransferFileProcessing(final String fileName, final int percent, final int number, final int total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    prepareTransferFileDialog();
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                progressDialog
                        .setMessage(
                                (getString(cloudMode.equals(CloudMode.IMPORT) ? R.string.downloading
                                        : R.string.uploading)) + " " + fileName + " (" + number + "/" + total
                                        + ")");
                progressDialog.setProgress(percent);
            }
        });
    }

    /**
     * Ends a transfer. A toast reports import or upload success or failure, the action mode closes
     * if open, the dialog hides, the mode returns to NORMAL, thumbnail loading resumes and the
     * current tab reloads.
     */
    @Override
    public void onSyncTransferFileCompleted(final boolean isSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cloudMode.equals(CloudMode.IMPORT)) {
                    Toast.makeText(
                            FileManagerActivity.this,
                            isSuccess ? getString(R.string.download_completed)
                                    : getString(R.string.download_corrupted), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(FileManagerActivity.this,
                            isSuccess ? getString(R.string.upload_completed) : getString(R.string.upload_corrupted),
                            Toast.LENGTH_LONG).show();
                }

                if (actionMode != null) {
                    actionMode.finish();
                }

                hideProgressDialog();

                cancelTransferFileMode();

                if (FileThumbLoader.INSTANCE != null) {
                    FileThumbLoader.INSTANCE.setExitTasksEarly(false);
                }

                refreshAdapter(mode);
            }
        });
    }

    /**
     * Shows the small folder-sync progress bar while a folder listing is fetched.
     */
    @Override
    public void onSyncFolderPreparing() {
        setShowSyncFolderProgressBar(true);
    }

    /**
     * A successful listing reloads rows only when cType and folderID match the shown tab's service
     * and stored folder; for example, a listing of folder A that finishes after the user opened
     * folder B is ignored. The bar is hidden only when the callback says it was shown.
     */
    @Override
    public void onSyncFolderCompleted(boolean isSuccess, CServiceType cType, String folderID,
                                      boolean isShowProgressBar) {
        if (isShowProgressBar) {
            setShowSyncFolderProgressBar(false);
        }

        if (isSuccess && cType.equals(mode.getCloudType()) && folderID.equals(mode.getCurrentPath())) {
            refreshAdapter(mode);
        }
    }

    /**
     * Posted to the UI thread; the try/catch also covers a call made before progressSync is looked
     * up in onCreate.
     */
    public void setShowSyncFolderProgressBar(final boolean isShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressSync.setVisibility(isShow ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One progress dialog serves file and folder downloads; it is created on first use with this
     * activity as its cancel listener.
     */
    private MyProgressDialog myProgress;

    /**
     * Downloads the stored folder of the shown cloud tab; on a local tab there is no cloud type
     * and nothing happens.
     */
    private void startDownloadFolder() {
        CServiceType cType = mode.getCloudType();
        if (cType != null) {
            CManager.INSTANCE.startDownloadFolder(cType, this, mode.cCurrentPath);
        }
    }

    /**
     * Creates the dialog on first use, then shows it with a metadata-check message at 0% and
     * starts its spinner. startSpin is called on the calling thread, not inside the posted
     * runnable.
     */
    @Override
    public void onDownloadFolderPreparing() {
        if (myProgress == null) {
            myProgress = new MyProgressDialog(this);
            myProgress.setListener(this);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myProgress.show();
                myProgress.setMessage("Checking latest metadata...", "");
                myProgress.updateProgress(0, "");
            }
        });

        myProgress.startSpin();
    }

    /**
     * The confirmation is shown on the UI thread and receives the CountDownLatch, which it must
     * release.
     */
    @Override
    public void onDownloadFolderConfirm(final int totalFile, final CountDownLatch countDown) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogDownloadConfirm(totalFile, countDown);
            }
        });
    }

    /**
     * Hides the progress dialog while asking whether to download totalFile files. Yes shows the
     * dialog again and counts the latch down; No first cancels the download and then counts down,
     * so a thread waiting on the latch resumes in both cases and, after No, finds the download
     * cancelled. Back cannot dismiss this dialog, so one of the two buttons must be chosen.
     */
    private void showDialogDownloadConfirm(int totalFile, final CountDownLatch countDown) {
        myProgress.hide();
        String message = String.format(getString(R.string.download_folder_confirm), totalFile);

        AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this);
        builder.setMessage(message).setIcon(R.drawable.ic_launcher_dialog).setTitle(R.string.app_name)
                .setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        myProgress.show();

                        if (countDown != null) {
                            countDown.countDown();
                        }
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        CManager.INSTANCE.cancelDownload();
                        if (countDown != null) {
                            countDown.countDown();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stops the spinner and resets the dialog to the cancel hint at 0%.
     */
    @Override
    public void onDownloadFolderStart() {
        myProgress.stopSpin();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myProgress.show();
                myProgress.setMessage("", getString(R.string.cloud_cancel_download_hint));
                myProgress.updateProgress(0, String.format(getString(R.string.download_status), 0));
            }
        });
    }

    /**
     * The percentage is value1 divided by value2 times 100, capped at 99, so 100 is never shown
     * before completion dismisses the dialog. For example, 50 of 200 gives 25 and 200 of 200 gives
     * 99.
     */
    @Override
    public void onDownloadFolderProgress(final String fileName, final long value1, final long value2) {
        final int percent = (int) Math.min(100f * value1 / value2, 99);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myProgress.updateProgress(fileName, percent, String.format(getString(R.string.download_status), percent));
            }
        });
    }

    /**
     * Dismisses the dialog and, on failure, shows a toast for NO_NETWORK, CANCELED or any other
     * error. The tab reloads in every case.
     */
    @Override
    public void onDownloadFolderCompleted(boolean isSuccess, DownloadError error) {
        myProgress.dismiss();

        if (!isSuccess) {
            String errorMessage = getString(R.string.download_error_other);
            switch (error) {
                case NO_NETWORK:
                    errorMessage = getString(R.string.download_error_network);
                    break;

                case CANCELED:
                    errorMessage = getString(R.string.download_error_cancel);
                    break;

                case ERROR:
                    errorMessage = getString(R.string.download_error_other);
                    break;
            }

            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAdapter(mode);
            }
        });
    }

    /**
     * Starts a single-file download with this activity as the CBaseDownload listener;
     * onDownloadCompleted opens the result.
     */
    private void startDownloadFile(CServiceType cType, CFileItem fileItem) {
        CManager.INSTANCE.startDownload(cType, this, fileItem);
    }

    /**
     * Uses the same dialog as folder downloads, titled with the file name without its extension
     * and reset to 0%.
     */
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
                myProgress.setMessage(CUtils.getFileNameWithoutExtension(fileName),
                        getString(R.string.cloud_cancel_download_hint));
                myProgress.updateProgress(0, String.format(getString(R.string.download_status), 0));
            }
        });
    }

    /**
     * Uses the same percentage capped at 99 as onDownloadFolderProgress; for example, 3 of 4 gives
     * 75.
     */
    @Override
    public void onDownloadProgress(final long value1, final long value2) {
        final int percent = (int) Math.min(100f * value1 / value2, 99);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myProgress.updateProgress(percent, String.format(getString(R.string.download_status), percent));
            }
        });
    }

    /**
     * Cancel pressed in the progress dialog: the dialog is told first, then CManager stops the
     * download.
     */
    @Override
    public void onDownloadCancel() {
        if (myProgress != null) {
            myProgress.cancelDownload();
        }

        CManager.INSTANCE.cancelDownload();
    }

    /**
     * On success the downloaded data file opens in the viewer and joins the recents through
     * startViewPage. On failure a toast maps NO_NETWORK and CANCELED to their own messages and
     * everything else to the generic message.
     */
    @Override
    public void onDownloadCompleted(boolean isSuccess, CFileItem cFileItem, DownloadError error) {
        if (myProgress != null) {
            myProgress.dismiss();
        }

        if (isSuccess) {
            startViewPage(cFileItem.getDataFile());
        } else {
            String errorMessage = getString(R.string.download_error_other);
            switch (error) {
                case NO_NETWORK:
                    errorMessage = getString(R.string.download_error_network);
                    break;

                case CANCELED:
                    errorMessage = getString(R.string.download_error_cancel);
                    break;

                case ERROR:
                    errorMessage = getString(R.string.download_error_other);
                    break;
            }

            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Multi-selection action mode. Its callbacks take an ActionMode parameter named mode that
     * hides the activity field, so they write FileManagerActivity.this.mode to pick cloud or local
     * handling. Actions either confirm and run on the UI thread, as delete does, or open a picker
     * and run on a worker thread after it closes; they then reload the rows and finish the action
     * mode.
     */
    private class ActionModeMultiSelection implements ActionMode.Callback {

        /**
         * Inflates the multi-select menu and sets a themed Button as the custom title view.
         * Tapping it opens a popup whose action 11 checks every row and action 12 clears them all;
         * afterwards the files-only flag and the counter are recomputed exactly as in onItemClick.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getSupportMenuInflater().inflate(R.menu.manager_multi, menu);
            // A new Button is created for each action mode, so searchCount always refers to the
            // latest one.
            searchCount = new Button(getApplicationContext());
            searchCount.setBackgroundResource(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? R.drawable.spinner_state_background
                    : R.drawable.spinner_state_background_light);
            searchCount.setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);
            searchCount.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mode.setCustomView(searchCount);

            // Popup menu select
            searchCount.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View v) {
                    PopupMenuSelect popupSelect = new PopupMenuSelect(getApplicationContext(), 10);
                    popupSelect.setShow(true);
                    popupSelect.show(v);
                    popupSelect.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(QuickAction source, int pos, int actionId) {
                            if (actionId == 11) {
                                if (FileManagerActivity.this.mode.isCloudServices) {
                                    ((MultiSelectable<CFileItem>) getCurrentCAdapter()).selectAll();
                                } else {
                                    ((MultiSelectable<FileItem>) getCurrentAdapter()).selectAll();
                                }
                            } else if (actionId == 12) {
                                if (FileManagerActivity.this.mode.isCloudServices) {
                                    ((MultiSelectable<CFileItem>) getCurrentCAdapter()).selectNone();
                                } else {
                                    ((MultiSelectable<FileItem>) getCurrentAdapter()).selectNone();
                                }
                            }

                            if (FileManagerActivity.this.mode.isCloudServices) {
                                MultiSelectable<CFileItem> adapter = ((MultiSelectable<CFileItem>) getCurrentCAdapter());
                                List<CFileItem> checked = adapter.getCheckedItems();

                                multiSelectionFilesOnly = true;
                                for (CFileItem file : checked) {
                                    if (file.isDirectory()) {
                                        multiSelectionFilesOnly = false;
                                        break;
                                    }
                                }

                                int c = ((MultiSelectable<CFileItem>) getCurrentCAdapter()).getCheckedItemCount();
                                searchCount.setText(c + (c > 1 ? " selecteds" : " selected"));
                                actionMode.invalidate();
                            } else {
                                MultiSelectable<FileItem> adapter = ((MultiSelectable<FileItem>) getCurrentAdapter());
                                List<FileItem> checked = adapter.getCheckedItems();

                                multiSelectionFilesOnly = true;
                                for (FileItem file : checked) {
                                    if (file.getFile() != null && file.getFile().isDirectory()) {
                                        multiSelectionFilesOnly = false;
                                        break;
                                    }
                                }

                                int c = ((MultiSelectable<FileItem>) getCurrentAdapter()).getCheckedItemCount();
                                searchCount.setText(c + (c > 1 ? " selecteds" : " selected"));
                                actionMode.invalidate();
                            }
                        }
                    });
                }
            });

            return true;
        }

        /**
         * Cloud tabs: delete, move, duplicate and email need at least one checked row and no
         * folders, rename needs exactly one file, upload never appears, and delete-local-copy
         * needs any checked row. Local tabs: delete, move and duplicate need one checked row of
         * any kind, rename exactly one, upload and email only files, and local copies never apply.
         * For example, one checked folder on a local tab shows delete, move, duplicate and rename.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // visible all
            if (FileManagerActivity.this.mode.isCloudServices) {
                menu.findItem(R.id.menu_manager_delete).setVisible(
                        multiSelectionFilesOnly
                                && ((MultiSelectable<CFileItem>) getCurrentCAdapter()).getCheckedItemCount() > 0);
                menu.findItem(R.id.menu_manager_move).setVisible(
                        multiSelectionFilesOnly
                                && ((MultiSelectable<CFileItem>) getCurrentCAdapter()).getCheckedItemCount() > 0);
                menu.findItem(R.id.menu_manager_duplicate).setVisible(
                        multiSelectionFilesOnly
                                && ((MultiSelectable<CFileItem>) getCurrentCAdapter()).getCheckedItemCount() > 0);
                menu.findItem(R.id.menu_manager_rename).setVisible(
                        multiSelectionFilesOnly
                                && ((MultiSelectable<CFileItem>) getCurrentCAdapter()).getCheckedItemCount() == 1);

                menu.findItem(R.id.menu_manager_email).setVisible(
                        multiSelectionFilesOnly
                                && ((MultiSelectable<CFileItem>) getCurrentCAdapter()).getCheckedItemCount() > 0);

                // hide on cloud mode
                menu.findItem(R.id.menu_manager_upload).setVisible(false);
                menu.findItem(R.id.menu_manager_delete_local_copy).setVisible(((MultiSelectable<CFileItem>) getCurrentCAdapter()).getCheckedItemCount() > 0);
            } else {
                menu.findItem(R.id.menu_manager_delete).setVisible(
                        ((MultiSelectable<FileItem>) getCurrentAdapter()).getCheckedItemCount() > 0);
                menu.findItem(R.id.menu_manager_move).setVisible(
                        ((MultiSelectable<FileItem>) getCurrentAdapter()).getCheckedItemCount() > 0);

                menu.findItem(R.id.menu_manager_duplicate).setVisible(
                        ((MultiSelectable<FileItem>) getCurrentAdapter()).getCheckedItemCount() > 0);
                menu.findItem(R.id.menu_manager_rename).setVisible(
                        ((MultiSelectable<FileItem>) getCurrentAdapter()).getCheckedItemCount() == 1);

                menu.findItem(R.id.menu_manager_upload).setVisible(
                        multiSelectionFilesOnly
                                && ((MultiSelectable<FileItem>) getCurrentAdapter()).getCheckedItemCount() > 0);

                menu.findItem(R.id.menu_manager_email).setVisible(
                        multiSelectionFilesOnly
                                && ((MultiSelectable<FileItem>) getCurrentAdapter()).getCheckedItemCount() > 0);

                // on local mode, do not show
                menu.findItem(R.id.menu_manager_delete_local_copy).setVisible(false);
            }
            return true;
        }

        /**
         * Runs the chosen action on the checked rows of the visible adapter, read once at the
         * start. Unknown ids return false so that default handling applies.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (FileManagerActivity.this.mode.isCloudServices) {
                // Cloud
                final List<CFileItem> result = ((MultiSelectable<CFileItem>) getCurrentCAdapter()).getCheckedItems();
                switch (item.getItemId()) {
                    case R.id.menu_manager_delete:
                        handleActionModeCloudDelete(result);
                        break;
                    case R.id.menu_manager_move:
                        showDialogCopyMoveSelectCloud(result, null, false);
                        break;

                    case R.id.menu_manager_duplicate:
                        showDialogCopyMoveSelectCloud(result, null, true);
                        break;

                    case R.id.menu_manager_rename:
                        // The rename dialog is posted to the UI thread and takes the first checked
                        // row; onPrepareActionMode shows rename only when exactly one row is
                        // checked.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleActionModeCloudRename(result.get(0));
                            }
                        });
                        break;

                    case R.id.menu_manager_email:
                        // Cloud rows are sent as their local data files wrapped in FileItem. The
                        // watcher shows a loading dialog that cannot be cancelled while preparing
                        // and hides it when the transfer ends.
                        EmailTransfer emailTransfer = new EmailTransfer(FileManagerActivity.this);
                        // add progress dialog watcher
                        emailTransfer.setWatcher(new FileTransferWatcher() {

                            @Override
                            public void onTransferring() {
                            }

                            @Override
                            public void onTransferCompleted(boolean success) {
                                hideProgressDialog();
                            }

                            @Override
                            public void onPreparingTransfer() {
                                showProgressDialog(getString(R.string.loading));
                                // Needs onPreparingTransfer to be called on the UI thread, where
                                // showProgressDialog assigns progressDialog before this line runs.
                                progressDialog.setCancelable(false);
                            }
                        });

                        List<FileItem> files = new ArrayList<FileItem>();
                        for (CFileItem cFileItem : result) {
                            FileItem fileItem = new FileItem(cFileItem.getDataFile());
                            files.add(fileItem);
                        }

                        emailTransfer.send(files);
                        break;
                    case R.id.menu_manager_delete_local_copy:
                        handleActionModeCloudDeleteLocalCopies(result);
                        break;

                    default:
                        return false;
                }
            } else {
                // Local

                final List<FileItem> result = ((MultiSelectable<FileItem>) getCurrentAdapter()).getCheckedItems();
                switch (item.getItemId()) {
                    case R.id.menu_manager_delete:
                        handleActionModeDelete(result);
                        break;
                    case R.id.menu_manager_move:
                        showDialogCopyMoveSelectCloud(null, result, false);
                        break;

                    case R.id.menu_manager_duplicate:
                        showDialogCopyMoveSelectCloud(null, result, true);
                        break;

                    case R.id.menu_manager_rename:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleActionModeRename(result.get(0).getFile());
                            }
                        });
                        break;

                    case R.id.menu_manager_upload:
                        // An upload goes through the bookmark-export question first.
                        showDialogTransferExportBookmark(false, result);
                        break;

                    case R.id.menu_manager_email:
                        // add progress dialog watcher
                        EmailTransfer emailTransfer = new EmailTransfer(FileManagerActivity.this);
                        emailTransfer.setWatcher(new FileTransferWatcher() {

                            @Override
                            public void onTransferring() {
                            }

                            @Override
                            public void onTransferCompleted(boolean success) {
                                hideProgressDialog();
                            }

                            @Override
                            public void onPreparingTransfer() {
                                showProgressDialog(getString(R.string.loading));
                                progressDialog.setCancelable(false);
                            }
                        });
                        emailTransfer.send(result);
                        break;

                    default:
                        return false;
                }
            }

            return true;
        }

        /**
         * The adapters leave multi mode on the UI thread, and actionMode is cleared, which returns
         * onItemClick and onBackPressed to their normal behavior.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            runOnUiThread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    if (FileManagerActivity.this.mode.isCloudServices) {
                        ((MultiSelectable<CFileItem>) getCurrentCAdapter()).exitMultiMode();
                    } else {
                        ((MultiSelectable<FileItem>) getCurrentAdapter()).exitMultiMode();
                    }
                }
            });
            actionMode = null;
        }

        /**
         * Renames a local file or folder through FileEditDialog, prefilled with the folder name or
         * the file name without its extension. After an OK dismissal a worker thread renames the
         * item, moves the viewer's open-path record to the new path, and then rebuilds the drawer
         * and rows on the UI thread before ending the action mode. A null file does nothing.
         */
        private void handleActionModeRename(final File file) {
            if (file != null) {
                final FileEditDialog fileEditDialog = new FileEditDialog(FileManagerActivity.this);
                fileEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (fileEditDialog.isResultOk()) {
                                    String newName = fileEditDialog.getFileName();
                                    // Only files lose a trailing ".pdf". "Report.pdf" becomes
                                    // "Report", while "x.pdf.pdf" becomes "x.pdf" because
                                    // lastIndexOf finds the last match at 5.
                                    if (!file.isDirectory()) {
                                        int indexOfExtension = newName.lastIndexOf(".pdf");
                                        if (indexOfExtension != -1
                                                && indexOfExtension == newName.length() - ".pdf".length()) {
                                            newName = newName.substring(0, indexOfExtension);
                                        }
                                    }

                                    fileManager.actionRenameFile(file, newName, FileThumbLoader.INSTANCE);

                                    // Update watching files
                                    CParserFiles.removePathOpened(file.getPath(), file.getName());
                                    // The new path is the old path with the old name replaced by
                                    // the new name plus ".pdf"; for example, /docs/Report.pdf
                                    // renamed to Final becomes /docs/Final.pdf.
                                    String path = file.getPath().replace(file.getName(), newName + ".pdf");
                                    CParserFiles.pushPathOpened(path, newName + ".pdf");

                                    // refresh activity
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshDrawer();
                                            refreshAdapter(mode);
                                            actionMode.finish();
                                        }
                                    });
                                }
                            }

                        }).start();
                    }
                });

                String fileName;
                if (file.isDirectory()) {
                    fileName = file.getName();
                } else {
                    // Remove extension
                    fileName = CUtils.getFileNameWithoutExtension(file.getName());
                }

                fileEditDialog.setData(file.isDirectory(), fileName, 0, file.isDirectory() ? R.drawable.file_picker_folder_icon : R.drawable.thumb_pdf_icon);
                fileEditDialog.show();
            }
        }

        /**
         * Moves local files, or local copies of cloud files, to a folder picked in
         * FolderPickerDialog, either in the library or on the device depending on isLibrary. After
         * a choice, a worker thread removes the files from the viewer's open-path list, moves
         * them, updates the cloud records, and then reloads on the UI thread. A null destination
         * changes nothing.
         */
        private void handleActionModeMove(final List<FileItem> files, final CServiceType cType,
                                          final List<CFileItem> listCFileItems, final boolean isLibrary) {
            showProgressDialog(getString(R.string.loading));
            final FolderPickerDialog picker = new FolderPickerDialog(FileManagerActivity.this, R.string.folder_picker_move, isLibrary);
            picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File destination = picker.getSelected();
                            if (destination != null) {
                                showProgressDialog(getString(R.string.loading));
                                // Update watching files
                                for (FileItem item : files) {
                                    // Every item must have a non-null File here.
                                    CParserFiles.removePathOpened(item.getFile().getPath(), item.getFile().getName());
                                }
                                // A false result shows the partial-failure toast after the reload.
                                final boolean result = fileManager.actionMoveFiles(files, destination, FileThumbLoader.INSTANCE);

                                // remove on cloud service too
                                if (listCFileItems != null) {
                                    // For each cloud item, one already in the cloud is marked
                                    // deleted in the database, and one not yet uploaded has its
                                    // local entry removed.
                                    for (CFileItem cFileItem : listCFileItems) {
                                        if (cFileItem.alreadyInTheCloud()) {
                                            CDatabaseManager.INSTANCE.markDeleteFiles(cType, cFileItem);
                                        } else {
                                            // not on the cloud yet, only remove the local entry
                                            CManager.INSTANCE.deleteFileLocal(cType, cFileItem);
                                        }
                                    }
                                }

                                // refresh activity
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshDrawer();
                                        refreshAdapter(mode);
                                        actionMode.finish();

                                        if (!result) {
                                            Toast.makeText(FileManagerActivity.this, "Some files are unable to move", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    picker.setData(fileManager, files, isLibrary);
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

        /**
         * Copies files into a picked local folder. After a choice, a worker thread duplicates the
         * files, reloads through refreshAdapter, which posts to the UI thread, and ends the action
         * mode on the UI thread. A null destination changes nothing.
         */
        private void handleActionModeDuplicate(final List<FileItem> files, final boolean isLibrary) {
            showProgressDialog(getString(R.string.loading));
            final FolderPickerDialog picker = new FolderPickerDialog(FileManagerActivity.this,
                    R.string.folder_picker_copy, isLibrary);
            picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File destination = picker.getSelected();
                            if (destination != null) {
                                showProgressDialog(getString(R.string.loading));
                                fileManager.duplicate(files, destination);

                                // then refresh content
                                refreshAdapter(mode);

                                // Close action
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionMode.finish();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    picker.setData(fileManager, files, isLibrary);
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

        /**
         * Local delete behind a Yes/No confirmation that Back cannot dismiss.
         */
        private void handleActionModeDelete(final List<FileItem> entities) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this);
            builder.setMessage(getString(R.string.delete_file_message)).setIcon(R.drawable.ic_launcher_dialog)
                    .setTitle(R.string.app_name).setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                            // Close view-pdf if necessary
                            for (FileItem item : entities) {
                                // This runs on the UI thread from the dialog click. Items without
                                // a File are skipped. The drawer is refreshed as well, because
                                // deleted files may be among the recents.
                                if (item.getFile() != null) {
                                    CParserFiles.removePathOpened(item.getFile().getPath(), item.getFile().getName());
                                }
                            }

                            // remove files
                            fileManager.actionDeleteFiles(entities, FileThumbLoader.INSTANCE);

                            // refresh UI
                            refreshDrawer();
                            refreshAdapter(mode);
                            actionMode.finish();
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Cloud delete behind a confirmation. It removes downloaded copies from the viewer's
         * open-path list, deletes the local copies through fileManager, and marks the entries for
         * deletion through CManager before reloading the drawer and rows, all on the UI thread.
         */
        private void handleActionModeCloudDelete(final List<CFileItem> entities) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this);
            builder.setMessage(getString(R.string.delete_file_message)).setIcon(R.drawable.ic_launcher_dialog)
                    .setTitle(R.string.app_name).setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                            // Close view-pdf if necessary
                            for (CFileItem item : entities) {
                                if (item.getDataFile() != null) {
                                    CParserFiles.removePathOpened(item.getDataFile().getPath(), item.getDataFile().getName());
                                }
                            }
                            // remove file on local
                            fileManager.deleteCloudFile(entities, FileThumbLoader.INSTANCE);

                            // mark delete files on cloud services
                            CManager.INSTANCE.markDeleteFile(entities);

                            // refresh UI
                            refreshDrawer();
                            refreshAdapter(mode);
                            actionMode.finish();
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Removes only the downloaded copies of the checked cloud entries, after confirmation, and
         * reloads.
         */
        private void handleActionModeCloudDeleteLocalCopies(final List<CFileItem> entities) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this);
            builder.setMessage(getString(R.string.delete_local_copies_message)).setIcon(R.drawable.ic_launcher_dialog)
                    .setTitle(R.string.app_name).setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                            // remove file on local
                            CManager.INSTANCE.deleteLocalCopies(entities);

                            // refresh UI
                            refreshDrawer();
                            refreshAdapter(mode);
                            actionMode.finish();
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Destination chooser for move and duplicate, built on the add-cloud layout. Exactly one
         * of the two lists is non-null: the checked cloud rows or the checked local rows. The
         * Library and Device rows always appear, and a service row appears only when that service
         * is available.
         */
        private void showDialogCopyMoveSelectCloud(final List<CFileItem> listCFileItem, final List<FileItem> listFileItem, final boolean isCopy) {
            final Dialog dialog = new Dialog(FileManagerActivity.this);
            dialog.setContentView(R.layout.dialog_add_cloud);
            dialog.setTitle(getString(isCopy ? R.string.folder_picker_copy : R.string.folder_picker_move));

            dialog.findViewById(R.id.btnDialogCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ImageView addLibraryImageView = (ImageView) dialog.findViewById(R.id.addLibraryImageView);
            addLibraryImageView.setImageResource(AppPreferences.INSTANCE.isDarkTheme() ? R.drawable.menu_local_icon
                    : R.drawable.menu_local_light_icon);

            dialog.findViewById(R.id.addLibrary).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listCFileItem != null) {
                        ArrayList<FileItem> listFileItem = new ArrayList<FileItem>();
                        ArrayList<CFileItem> listLocalCFileItem = new ArrayList<CFileItem>();
                        // Cloud rows without a downloaded data file are skipped and are neither
                        // copied nor moved to local storage; the two lists stay aligned index for
                        // index.
                        for (CFileItem cFileItem : listCFileItem) {
                            if (cFileItem.getDataFile() == null) {
                                continue;
                            }
                            FileItem item = new FileItem(cFileItem.getDataFile());
                            listFileItem.add(item);
                            listLocalCFileItem.add(cFileItem);
                        }

                        // Library and Device differ only in the isLibrary flag passed to the
                        // folder picker.
                        if (isCopy) {
                            handleActionModeDuplicate(listFileItem, true);
                        } else {
                            // A move passes the current tab's cloud type and the matching cloud
                            // items, so handleActionModeMove can update that service's records.
                            handleActionModeMove(listFileItem, mode.getCloudType(), listLocalCFileItem, true);
                        }
                    } else {
                        if (isCopy) {
                            handleActionModeDuplicate(listFileItem, true);
                        } else {
                            // Local rows have no cloud records, so a move passes null for both.
                            handleActionModeMove(listFileItem, null, null, true);
                        }
                    }

                    dialog.dismiss();
                }
            });

            ImageView addDeviceImageView = (ImageView) dialog.findViewById(R.id.addDeviceImageView);
            addDeviceImageView.setImageResource(AppPreferences.INSTANCE.isDarkTheme() ? R.drawable.menu_local_icon
                    : R.drawable.menu_local_light_icon);
            dialog.findViewById(R.id.addDevice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listCFileItem != null) {
                        ArrayList<FileItem> listFileItem = new ArrayList<FileItem>();
                        ArrayList<CFileItem> listLocalCFileItem = new ArrayList<CFileItem>();
                        for (CFileItem cFileItem : listCFileItem) {
                            if (cFileItem.getDataFile() == null) {
                                continue;
                            }
                            FileItem item = new FileItem(cFileItem.getDataFile());
                            listFileItem.add(item);
                            listLocalCFileItem.add(cFileItem);
                        }

                        if (isCopy) {
                            handleActionModeDuplicate(listFileItem, false);
                        } else {
                            handleActionModeMove(listFileItem, mode.getCloudType(), listLocalCFileItem, false);
                        }

                    } else {
                        if (isCopy) {
                            handleActionModeDuplicate(listFileItem, false);
                        } else {
                            handleActionModeMove(listFileItem, null, null, false);
                        }
                    }

                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.addDropbox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listCFileItem != null) {
                        if (isCopy) {
                            handleActionModeCloudDuplicate(CServiceType.DROPBOX, listCFileItem);
                        } else {
                            handleActionModeCloudMove(CServiceType.DROPBOX, listCFileItem);
                        }
                    } else {
                        // Each local file becomes a CFileItem carrying only its path, its name and
                        // setIsDirectory(0); that is all copyTo and moveTo receive for it.
                        ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
                        for (FileItem fileItem : listFileItem) {
                            CFileItem item = new CFileItem();
                            item.setData(fileItem.getFile().getPath());
                            item.setName(fileItem.getFile().getName());
                            item.setIsDirectory(0);
                            listFiles.add(item);
                        }

                        if (isCopy) {
                            handleActionModeCloudDuplicate(CServiceType.DROPBOX, listFiles);
                        } else {
                            handleActionModeCloudMove(CServiceType.DROPBOX, listFiles);
                        }
                    }

                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.addGoogleDrive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listCFileItem != null) {
                        if (isCopy) {
                            handleActionModeCloudDuplicate(CServiceType.GOOGLEDRIVE, listCFileItem);
                        } else {
                            handleActionModeCloudMove(CServiceType.GOOGLEDRIVE, listCFileItem);
                        }
                    } else {
                        ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
                        for (FileItem fileItem : listFileItem) {
                            CFileItem item = new CFileItem();
                            item.setData(fileItem.getFile().getPath());
                            item.setName(fileItem.getFile().getName());
                            item.setIsDirectory(0);
                            listFiles.add(item);
                        }

                        if (isCopy) {
                            handleActionModeCloudDuplicate(CServiceType.GOOGLEDRIVE, listFiles);
                        } else {
                            handleActionModeCloudMove(CServiceType.GOOGLEDRIVE, listFiles);
                        }
                    }

                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.addBox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listCFileItem != null) {
                        if (isCopy) {
                            handleActionModeCloudDuplicate(CServiceType.BOX, listCFileItem);
                        } else {
                            handleActionModeCloudMove(CServiceType.BOX, listCFileItem);
                        }
                    } else {
                        ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
                        for (FileItem fileItem : listFileItem) {
                            CFileItem item = new CFileItem();
                            item.setData(fileItem.getFile().getPath());
                            item.setName(fileItem.getFile().getName());
                            item.setIsDirectory(0);
                            listFiles.add(item);
                        }

                        if (isCopy) {
                            handleActionModeCloudDuplicate(CServiceType.BOX, listFiles);
                        } else {
                            handleActionModeCloudMove(CServiceType.BOX, listFiles);
                        }
                    }

                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.addOneDrive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listCFileItem != null) {
                        if (isCopy) {
                            handleActionModeCloudDuplicate(CServiceType.ONEDRIVE, listCFileItem);
                        } else {
                            handleActionModeCloudMove(CServiceType.ONEDRIVE, listCFileItem);
                        }
                    } else {
                        ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
                        for (FileItem fileItem : listFileItem) {
                            CFileItem item = new CFileItem();
                            item.setData(fileItem.getFile().getPath());
                            item.setName(fileItem.getFile().getName());
                            item.setIsDirectory(0);
                            listFiles.add(item);
                        }

                        if (isCopy) {
                            handleActionModeCloudDuplicate(CServiceType.ONEDRIVE, listFiles);
                        } else {
                            handleActionModeCloudMove(CServiceType.ONEDRIVE, listFiles);
                        }
                    }

                    dialog.dismiss();
                }
            });

            // Unlike the transfer chooser, this dialog shows the Library and Device rows and hides
            // the services that are not available.
            dialog.findViewById(R.id.addLibrary).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.line).setVisibility(View.VISIBLE);

            dialog.findViewById(R.id.addDevice).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.line0).setVisibility(View.VISIBLE);

            HashMap<CManager.CServiceType, Boolean> listAvailableCloud = CManager.INSTANCE.getAvailableCloudServices();
            if (!listAvailableCloud.get(CManager.CServiceType.DROPBOX).booleanValue()) {
                dialog.findViewById(R.id.addDropbox).setVisibility(View.GONE);
                dialog.findViewById(R.id.line1).setVisibility(View.GONE);
            }

            if (!listAvailableCloud.get(CManager.CServiceType.GOOGLEDRIVE).booleanValue()) {
                dialog.findViewById(R.id.addGoogleDrive).setVisibility(View.GONE);
                dialog.findViewById(R.id.line2).setVisibility(View.GONE);
            }

            if (!listAvailableCloud.get(CManager.CServiceType.BOX).booleanValue()) {
                dialog.findViewById(R.id.addBox).setVisibility(View.GONE);
                dialog.findViewById(R.id.line3).setVisibility(View.GONE);
            }

            if (!listAvailableCloud.get(CManager.CServiceType.ONEDRIVE).booleanValue()) {
                dialog.findViewById(R.id.addOneDrive).setVisibility(View.GONE);
                dialog.findViewById(R.id.line4).setVisibility(View.GONE);
            }

            dialog.show();
        }

        /**
         * Copies cloud entries, or wrapped local files, into a folder picked in
         * CFolderPickerDialog for cType. The picker loads on a worker thread behind a loading
         * dialog. After a choice, copyTo runs on a worker thread, the rows reload, and the action
         * mode ends on the UI thread.
         */
        private void handleActionModeCloudDuplicate(final CServiceType cType, final List<CFileItem> files) {
            showProgressDialog(getString(R.string.loading));
            final CFolderPickerDialog picker = new CFolderPickerDialog(FileManagerActivity.this, cType,
                    R.string.folder_picker_copy);
            picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String destination = picker.getSelected();
                            if (destination != null) {
                                showProgressDialog(getString(R.string.loading));
                                CManager.INSTANCE.copyTo(cType, files, destination);

                                // then refresh content
                                refreshAdapter(mode);

                                // Close action
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionMode.finish();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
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

        /**
         * Works like the cloud copy, but first removes downloaded copies from the viewer's
         * open-path list, then calls moveTo, and also rebuilds the drawer.
         */
        private void handleActionModeCloudMove(final CServiceType cType, final List<CFileItem> files) {
            showProgressDialog(getString(R.string.loading));
            final CFolderPickerDialog picker = new CFolderPickerDialog(FileManagerActivity.this, cType,
                    R.string.folder_picker_move);
            picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String destination = picker.getSelected();
                            if (destination != null) {
                                showProgressDialog(getString(R.string.loading));

                                // Update watching files
                                for (CFileItem item : files) {
                                    if (item.getDataFile() != null) {
                                        CParserFiles.removePathOpened(item.getDataFile().getPath(), item.getDataFile().getName());
                                    }
                                }

                                // move to the selected cloud folder
                                CManager.INSTANCE.moveTo(cType, files, destination);

                                // refresh activity
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshDrawer();
                                        refreshAdapter(mode);
                                        actionMode.finish();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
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

        /**
         * Renames a cloud entry through a dialog prefilled with the name without its extension.
         * After OK, a worker thread strips one trailing ".pdf" (so "Plan.pdf" gives "Plan"),
         * removes the old downloaded copy from the viewer's open-path list and calls
         * CManager.renameFile, then reloads on the UI thread. A null entry does nothing.
         */
        private void handleActionModeCloudRename(final CFileItem cFileItem) {
            if (cFileItem != null) {
                final FileEditDialog fileEditDialog = new FileEditDialog(FileManagerActivity.this);
                fileEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (fileEditDialog.isResultOk()) {
                                    String newName = fileEditDialog.getFileName();
                                    int indexOfExtension = newName.lastIndexOf(".pdf");
                                    if (indexOfExtension != -1
                                            && indexOfExtension == newName.length() - ".pdf".length()) {
                                        newName = newName.substring(0, indexOfExtension);
                                    }

                                    // Update watching files
                                    if (cFileItem.getDataFile() != null) {
                                        CParserFiles.removePathOpened(cFileItem.getDataFile().getPath(), cFileItem.getDataFile().getName());
                                    }

                                    CManager.INSTANCE.renameFile(cFileItem, newName);

                                    // The viewer path is registered again using the data file the
                                    // item reports after renameFile, and its old thumbnail is
                                    // dropped from disk and from memory. Items without a data file
                                    // skip this step.
                                    if (cFileItem.getDataFile() != null) {
                                        CParserFiles.pushPathOpened(cFileItem.getDataFile().getPath(), cFileItem.getDataFile().getName());
                                        FileManager.deleteFileThumb(cFileItem.getDataFile().getPath());
                                        FileThumbLoader.INSTANCE.removeImageFromCache(cFileItem.getDataFile().getPath());
                                    }

                                    // refresh activity
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshDrawer();
                                            refreshAdapter(mode);
                                            actionMode.finish();
                                        }
                                    });
                                }
                            }

                        }).start();
                    }
                });

                // Remove extension
                String fileName = CUtils.getFileNameWithoutExtension(cFileItem.getName());
                // The first argument is false because cloud entries are always edited as files
                // here.
                fileEditDialog.setData(false, fileName, 0, R.drawable.thumb_pdf_icon);
                fileEditDialog.show();
            }
        }
    }

}
