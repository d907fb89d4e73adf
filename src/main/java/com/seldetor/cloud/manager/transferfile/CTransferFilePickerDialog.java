/*
 * Shows a dialog for browsing one cloud service's file tree, where the user opens folders, returns
 * to the parent through a synthetic first row and, when files are shown, toggles files on and off.
 * updateData rebuilds the shared listFiles and a parallel listSelectedFiles of the same length,
 * then refreshes the adapter, so row indices always line up between the two lists. setData loads
 * the root "/". Sync callbacks show or hide the progress view and reload the current folder on
 * success. After dismissal, getSelectedFiles and getCurrentFolder return results only if the OK
 * button closed the dialog.
 */
package com.seldetor.cloud.manager.transferfile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldetor.activity.viewfile.subview.CustomImageView;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.manager.sync.folder.CSyncFolderListener;
import com.seldetor.model.CFileItem;
import com.seldetor.util.AppPreferences;
import com.mbr.camellia.R;

import java.util.ArrayList;
import java.util.List;

public class CTransferFilePickerDialog extends Dialog implements OnClickListener, CSyncFolderListener, CSyncListener {

    /**
     * Backing list of the adapter. When not at root, index 0 holds a placeholder item with an
     * empty file ID that acts as the Back row.
     */
    private List<CFileItem> listFiles;
    private ArrayAdapter<CFileItem> adapter;
    private ListView listView;
    /**
     * True only when the OK button dismissed the dialog through onClick; starts false.
     */
    private boolean success;
    private TextView currentTitle;
    /**
     * Folder ID passed to CManager lookups, "/" for the root.
     */
    private String currentFolder;
    private Activity dialogContext;
    private boolean isShowFile;
    private CServiceType cType;
    private View progressSync;
    private View errorView;
    /**
     * Selection flags indexed exactly like listFiles; updateData replaces the list whenever the
     * listing changes.
     */
    private List<Boolean> listSelectedFiles;


    public CTransferFilePickerDialog(Activity context, CServiceType serviceType, int title, boolean isShowFile) {
        super(context);
        listFiles = new ArrayList<>();
        setTitle(title);
        setContentView(R.layout.folder_picker_dialog);
        cType = serviceType;
        this.isShowFile = isShowFile;
        findViewById(R.id.file_name).setVisibility(View.GONE);
        findViewById(R.id.file_name_line).setVisibility(View.GONE);
        currentTitle = (TextView) findViewById(R.id.curent_folder);
        Drawable img = null;
        // Only the four named services get an icon; any other type leaves img null, so the title
        // gets no drawable.
        switch (cType) {
			case DROPBOX:
				img = getContext().getResources().getDrawable(R.drawable.menu_dropbox_icon);
				break;
			case GOOGLEDRIVE:
				img = getContext().getResources().getDrawable(R.drawable.menu_google_drive_icon);
				break;
			case BOX:
				img = getContext().getResources().getDrawable(R.drawable.menu_box_icon);
				break;
			case ONEDRIVE:
				img = getContext().getResources().getDrawable(R.drawable.menu_sky_drive_icon);
				break;
			default:
				break;
			}

        if (img != null) {
            // setCompoundDrawables draws nothing without bounds, so the icon is fixed at 60x60
            // pixels here.
            img.setBounds(0, 0, 60, 60);
            currentTitle.setCompoundDrawables(img, null, null, null);
        }


        dialogContext = context;
        // The adapter wraps listFiles itself, so clearing or adding to that list followed by
        // notifyDataSetChanged is enough to redraw the rows.
        adapter = new ArrayAdapter<CFileItem>(context, R.layout.file_picker_dialog_item, listFiles) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View ret = convertView;
                // A recycled row is reused as is; every branch below resets the name, icon and
                // marker, so no stale state leaks between positions.
                if (ret == null) {
                    LayoutInflater inflater = (LayoutInflater) dialogContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ret = inflater.inflate(R.layout.file_picker_dialog_item, null);
                }

                CFileItem file = listFiles.get(position);

                // The Back row is recognised by position 0 plus an empty file ID, which matches
                // the placeholder updateData inserts. It never shows a selection marker.
                if (position == 0 && TextUtils.isEmpty(file.getFileID())) {
                    ((TextView) ret.findViewById(R.id.file_name)).setText("Back");

                    ((ImageView) ret.findViewById(R.id.file_icon))
                            .setImageResource(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? R.drawable.ic_action_undo : R.drawable.ic_action_undo_light);
                    ((CustomImageView) ret.findViewById(R.id.selected)).setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) ret.findViewById(R.id.file_name)).setText(file.getName());
                    if (file.isDirectory()) {
                        ((ImageView) ret.findViewById(R.id.file_icon))
                                .setImageResource(R.drawable.file_picker_folder_icon);
                        ((CustomImageView) ret.findViewById(R.id.selected)).setVisibility(View.INVISIBLE);
                    } else {
                        ((ImageView) ret.findViewById(R.id.file_icon))
                                .setImageResource(R.drawable.thumb_pdf_icon);
                        // File rows show the marker from listSelectedFiles at the same position.
                        if (listSelectedFiles.get(position)) {
                            ((CustomImageView) ret.findViewById(R.id.selected)).setVisibility(View.VISIBLE);
                        } else {
                            ((CustomImageView) ret.findViewById(R.id.selected)).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                return ret;
            }

        };

        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                CFileItem file = listFiles.get(position);
                // Back navigates to the parent folder ID computed by CManager.getParrentPath from
                // the current folder.
                if (position == 0 && TextUtils.isEmpty(file.getFileID())) {
                    try {
                        progressSync.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateData(CManager.INSTANCE.getParrentPath(currentFolder));
                } else {
                    if (file.isDirectory()) {
                        try {
                            progressSync.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Cached contents are shown at once. For BOX and ONEDRIVE a fresh listing
                        // is also requested, and its result comes back through
                        // onSyncFolderCompleted, which reloads the folder if the user is still in
                        // it.
                        updateData(file.getFileID());
                        if (cType != null && (cType.equals(CServiceType.BOX) || cType.equals(CServiceType.ONEDRIVE))) {
                            CSyncManager.INSTANCE.performGetListFilesRequest(cType, file.getFileID());
                        }
                    } else if (isShowFile) {
                        // Toggles by removing and re-inserting at the same index, which keeps the
                        // list length and alignment. For example, flags [false, false, true] with
                        // position 1 clicked become [false, true, true].
                        Boolean selectedItem = listSelectedFiles.get(position);
                        listSelectedFiles.remove(position);
                        selectedItem = !selectedItem;
                        listSelectedFiles.add(position, selectedItem);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        ((Button) findViewById(R.id.ok_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.cancel_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.ok_button)).setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);
        ((Button) findViewById(R.id.cancel_button)).setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);
        progressSync = findViewById(R.id.progress_container);
        // The progress view starts visible and stays up until a sync callback or a folder click
        // hides it.
        progressSync.setVisibility(View.VISIBLE);
        errorView = findViewById(R.id.error_view);
        errorView.setVisibility(View.GONE);
        ((Button) findViewById(R.id.retry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Retry asks CManager to sync the whole service again; a completed sync reloads
                // the current folder in onSyncCompleted.
                CManager.INSTANCE.performSync(cType);
            }
        });
        // Only BOX and ONEDRIVE register this dialog with the sync manager; dismiss clears the
        // listener for every type.
        if (cType != null && (cType.equals(CServiceType.BOX) || cType.equals(CServiceType.ONEDRIVE))) {
            CSyncManager.INSTANCE.setSyncFileDialogListener(this);
        }
    }

    public void setData() {
        updateData("/");
    }

    @Override
    public void onClick(View v) {
        // Any click that is not the OK button, that is Cancel, sets success to false before
        // closing.
        success = v == (Button) findViewById(R.id.ok_button);
        dismiss();
    }

    private void updateData(String folder) {
        // currentFolder is set first because the title and the listing below both read it.
        currentFolder = folder;
        currentTitle.setText(CManager.INSTANCE.getCurrentPath(cType, currentFolder));
        ArrayList<CFileItem> resultList = CManager.INSTANCE.getListFileByParent(cType, currentFolder, false);
        listFiles.clear();
        for (CFileItem cFileItem : resultList) {
            // With isShowFile false, only directories are kept, so the dialog acts as a folder
            // picker.
            if (isShowFile) {
                listFiles.add(cFileItem);
            } else {
                if (cFileItem.isDirectory()) {
                    listFiles.add(cFileItem);
                }
            }
        }
        // The root has no Back row; every other folder gets the empty placeholder item at index 0.
        if (!currentFolder.equals("/")) {
            listFiles.add(0, new CFileItem());
        }
        // Selections are reset on every reload, so moving to another folder or refreshing after a
        // sync drops earlier choices.
        listSelectedFiles = new ArrayList<>();
        for (int i = 0; i < listFiles.size(); i++) {
            listSelectedFiles.add(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the selected items in listing order, or an empty list when the dialog was not
     * confirmed with OK.
     */
    public List<CFileItem> getSelectedFiles() {
        List<CFileItem> listResult = new ArrayList<>();
        if (success) {
            for (int i = 0; i < listSelectedFiles.size(); i++) {
                if (listSelectedFiles.get(i)) {
                    listResult.add(listFiles.get(i));
                }
            }
        }
        return listResult;
    }

    public String getCurrentFolder() {
        return success ? currentFolder : null;
    }

    @Override
    public void onSyncFolderPreparing() {
        try {
            progressSync.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSyncFolderCompleted(boolean isSuccess, CServiceType cType, String folderID, boolean isShowProgressBar) {
        try {
            progressSync.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isSuccess) {
            // Completions for another service, or for a folder the user has already left, are
            // ignored.
            if (cType.equals(this.cType) && folderID.equals(currentFolder)) {
                updateData(currentFolder);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Unregisters the dialog after closing, so the sync manager stops calling back into it.
        CSyncManager.INSTANCE.setSyncFileDialogListener(null);
    }

    @Override
    public void onSyncPreparing() {
        Log.i("picker", "onSyncPreparing: ");
        try {
            progressSync.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress text, data-change and transfer events are ignored; the dialog reacts only to the
     * preparing and completed events.
     */
    @Override
    public void onSyncProcessing(CServiceType cType, String status) {

    }

    @Override
    public void onSyncCompleted(boolean isSuccess) {
        Log.i("picker", "result: " + isSuccess);
        try {
            progressSync.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isSuccess) {
            // After a successful full sync, the folder the user is viewing is reloaded from the
            // refreshed cache.
            updateData(currentFolder);
        }
    }

    @Override
    public void onSyncDataChange(CServiceType cType) {

    }

    @Override
    public void onSyncTransferFilePreparing() {
    }

    @Override
    public void onSyncTransferFileProcessing(String fileID, int percent, int number, int total) {
    }

    @Override
    public void onSyncTransferFileCompleted(boolean isSuccess) {
    }
}
