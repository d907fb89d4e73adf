package com.seldetor.activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.CSyncProcess;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.manager.FileManager;
import com.seldetor.model.CFileItem;
import com.seldetor.model.Document;
import com.seldetor.model.SearchTextItem;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.SearchArrayAdapter;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.util.AppPreferences;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewPageActivity extends SherlockFragmentActivity implements DialogCustomFragment.StickyNoteDialogListener,
        DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener, DialogFontsType.OnClickFontsType,
        CSyncListener, CBaseLogin.CLoginListener, CSyncFileListener, CBaseDownload.CDownloadListener,
        MyProgressDialog.CancelDownloadListener {

    private PDFReader m_vPDF = null;
    private SearchView mSearchView = null;


    private ProgressDialog progressDialog = null;
    private CManager.CServiceType downloadCloudType = null;
    private CFileItem downloadCurrentFileItem = null;
    private CFileItem downloadResultFileItem = null;

    private MyProgressDialog myProgress = null;

    private String fileName;
    private String filePath;
    private int pageIndex = 0;


    /**
     * The dialog cannot be dismissed by back or an outside tap. Its only way out is the neutral
     * button, which cancels through CManager. Progress is set directly as a percentage in
     * onSyncTransferFileProcessing.
     */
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

    private CSyncListener cloudModeListener = null;

    /**
     * Listeners and service type are set before authentication starts. Without a login, the picker
     * and sync are started from onLoginCompleted instead.
     */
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

    @Override
    public void onLoginCompleted(boolean isSuccess) {
        hideProgressDialog();
        if (isSuccess) {
            showDialogTransferFilePicker(CManager.INSTANCE.getServiceType());
            // After a fresh login the cache is cleared before the first sync of this service.
            CManager.INSTANCE.clearCache();
            CManager.INSTANCE.performSync(CManager.INSTANCE.getServiceType());
        } else {
            cancelTransferFileMode();
            Toast.makeText(ViewPageActivity.this, getString(R.string.cloud_authent_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSyncPreparing() {
        if (cloudModeListener != null) {
            cloudModeListener.onSyncPreparing();
        }
    }

    @Override
    public void onSyncProcessing(CManager.CServiceType cType, String path) {

    }

    @Override
    public void onSyncCompleted(boolean isSuccess)
    {
        if (cloudModeListener != null) {
            cloudModeListener.onSyncCompleted(isSuccess);
            // Cleared after forwarding, so a registered listener gets exactly one completion.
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

    @Override
    public void onSyncTransferFileProcessing(final String name, final int percent, final int number, final int total) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // This runs on the UI thread, so runOnUiThread inside prepareTransferFileDialog
                // runs at once and progressDialog is set before the next check.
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


    @Override
    public void onDownloadProgress(long value1, long value2) {
        try {
            // value1 is scaled to a percentage of value2, e.g. 512 of 2048 gives 25. When value2
            // is 0, float division gives Infinity or NaN rather than throwing, and the int cast
            // turns these into Integer.MAX_VALUE or 0.
            int progress = (int) ((value1 * 100f) / value2);
            // Capped at 99 so the bar never shows 100 while the download is still running;
            // onDownloadCompleted dismisses the dialog instead. This cap also turns a huge value
            // from a zero total into 99.
            progress = Math.min(progress, 99);
            myProgress.updateProgress(progress, String.format(getString(R.string.download_status), progress));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDownloadCancel() {

        // The dialog is updated first, then the transfer is cancelled in CManager.
        myProgress.cancelDownload();

        CManager.INSTANCE.cancelDownload();
    }

    @Override
    public void onDownloadCompleted(boolean isSuccess, final CFileItem fileItem,
                                    CBaseDownload.DownloadError error) {
        myProgress.dismiss();

        if (isSuccess) {
            // With a document already open, that document is reopened. Otherwise the downloaded
            // file is recorded as recent and opened on a separate thread, off the UI thread.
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
                    // A successful download without a data file closes the viewer.
                    closeDocument();
                }
            }
        } else {
            // Any error value not listed below keeps this generic message.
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
            // After a failed download an open document returns to its page view. Without one the
            // viewer closes.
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

    @Override
    public void onSyncFileCompleted(CManager.CServiceType cType, CFileItem result,
                                    CFileItem target) {
        // A download is offered only when the remote item exists and its revision differs from the
        // local one.
        if (result != null && !result.getRevision().equals(target.getRevision())) {
            downloadCurrentFileItem = target;
            downloadResultFileItem = result;
            downloadCloudType = cType;
            showDialogDownloadConfirm();
        }
    }

    private void showDialogDownloadConfirm() {
        // Local edits, either in the synced item or in the open document, lead to a choice between
        // overriding and keeping the local copy. Otherwise a plain yes/no is asked.
        // Document.getInstance() must be non-null here.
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

    /**
     * The local data file is deleted and the item takes the remote metadata. Its data is cleared
     * and the database is updated before the download restarts, so the stored record matches what
     * is being fetched.
     */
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

    /**
     * Edits are saved before the rename, so the kept local copy includes them. The local item
     * keeps its data under a duplicate name, and the remote item is added as a new file.
     */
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

        // The added item is read back by file ID, and that stored record is what gets downloaded.
        downloadResultFileItem = CDatabaseManager.INSTANCE.getFileByID(downloadCloudType,
                downloadResultFileItem.getFileID());

        startDownloadFile(downloadCloudType, downloadResultFileItem);
    }

    /**
     * Dropbox files are skipped. A status check starts only when online and the file has a stored
     * item with sync status 0.
     */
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


    /**
     * Background text search over the open document. It publishes results page by page to
     * adapterSearch and can be stopped with destroy().
     */
    class FindTextOnPage extends AsyncTask<Void, Object, Void> {

        /**
         * These fields shadow the activity's pageIndex inside this task.
         */
        private int pageIndex = -1;
        private String key = null;
        private int keyLength = 0;
        private int pageCount = 0;
        private boolean isDestroy = false;
        private boolean isFinish = false;

        // Number of characters of context taken before and after a match
        private static final int CHARACTER_LIMIT = 20;

        /**
         * key must not be null, because its length is read here. pageIndex is the first page
         * searched.
         */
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

        @Override
        protected Void doInBackground(Void... v) {

            // Pages run from the starting index up to pageCount, exclusive. destroy() is checked
            // only once per page, so a stop takes effect between pages.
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
                        // Visits finder indices 0, 2, 4 and so on. With fcnt = 5 it reads matches
                        // at 0, 2 and 4.
                        for (int fcur = 0; fcur < fcnt; fcur += 2) {
                            String firstString = "";
                            String middleString = null;
                            String lastString = "";

                            int cindex = finder.GetFirstChar(fcur);
                            // The match covers characters [cindex, cend), e.g. cindex 100 with a
                            // three-letter key gives cend 103. The highlight rectangles below use
                            // the same range.
                            int cend = cindex + keyLength;
                            middleString = vPage.ObjsGetString(cindex, cend);

                            // Context starts CHARACTER_LIMIT characters before the match, e.g. 80
                            // for cindex 100, and is word-aligned toward the page start (direction
                            // -1). Near the top of a page this start index can be negative.
                            int charIndex = vPage.ObjsAlignWord(cindex - CHARACTER_LIMIT, -1);
                            firstString = vPage.ObjsGetString(charIndex, cindex);
                            // A null from ObjsGetString becomes "" so setText always gets three
                            // non-null parts.
                            if (firstString == null) {
                                firstString = "";
                            }
                            charIndex = vPage.ObjsAlignWord(cend + CHARACTER_LIMIT, 1);
                            // charIndex + 1 makes the end exclusive and still includes the aligned
                            // character, e.g. cend 103 aligned to 125 reads [103, 126).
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
                        // Sends the 1-based page number with this page's matches. A page whose
                        // finder opened but found nothing still publishes an empty list, so the
                        // page counter advances.
                        publishProgress(pageIndex + 1, listSearchTextItem);
                    }
                }
                pageIndex++;
            }
            isFinish = true;
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // values[0] is the 1-based page just searched and values[1] holds its matches.
            txtSearchPageNo.setText(String.format(getString(R.string.searching_on_page), values[0], pageCount));
            adapterSearch.addAll((ArrayList<SearchTextItem>) values[1]);
            adapterSearch.notifyDataSetChanged();
            // Stops searching once results run more than 10 rows past the last visible row, e.g.
            // last visible 5 with 16 results. More pages are then searched only when a new task is
            // started.
            if (listSearchText.getLastVisiblePosition() + 10 < adapterSearch.getCount()) {
                destroy();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // isFinish is true here only when the loop covered every page, so the total is shown
            // only for a complete search. It is then set true either way so isFinish() reports the
            // task as ended.
            if (isFinish) {
                txtSearchPageNo.setText(String.format(getString(R.string.search_result), listTextItem.size()));
            }
            isFinish = true;
        }
    }


    private enum CloudMode {
        UPLOAD, NORMAL
    }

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
            // The null check makes the selection reset run only once per action mode.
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

    private class OnQuerySearchView implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextChange(String newText) {
            // Keywords are trimmed and lower-cased with the device locale, so later searches see
            // the same form whether typed or submitted.
            searchKeyword = newText.trim().toLowerCase(Locale.getDefault());
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            searchKeyword = query.trim().toLowerCase(Locale.getDefault());
            if (mSearchView != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden and focus dropped before searching, so results are not
                // covered by the input method.
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                mSearchView.clearFocus();
            }
            if (m_vPDF != null) {
                m_vPDF.findNext(searchKeyword);
            }
            return false;
        }
    }

    enum Tag {
        CANCEL, DELETE_YES, DELETE_NO, DONE
    }

    class CustomOnItemSelectorOutlineListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            findViewById(R.id.id_add_new_bookmark).setVisibility(View.VISIBLE);
            // Spinner position 0 shows outlines and any other position shows bookmarks.
            // TYPE_OUTLINE records which list is active.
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

    private List<SearchTextItem> listTextItem = null;
    private ListView listSearchText = null;
    private SearchArrayAdapter adapterSearch = null;
    private String searchKeyword = null;
    private int TYPE_OUTLINE = 0;
    private TextView txtSearchPageNo = null;
    private ActionMode actionModePopUp = null;
}
