/*
 * A dialog for choosing a folder in a cloud storage service, listing only directories from
 * CManager's stored file list. The list opens at "/" once setData is called, and tapping a folder
 * or the leading Back row reloads it for that folder. For Box and OneDrive, the dialog also
 * registers with the global CSyncManager. Tapping a folder then asks for a fresh listing, and when
 * the sync completes for that same folder the list is reloaded. OK or Cancel dismisses the dialog,
 * and getSelected then reports the chosen folder ID only if OK was pressed.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldetor.activity.viewfile.subview.CustomImageView;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.manager.sync.folder.CSyncFolderListener;
import com.seldetor.model.CFileItem;
import com.seldetor.util.AppPreferences;
import com.mbr.camellia.R;

import java.util.ArrayList;
import java.util.List;

public class CFolderPickerDialog extends Dialog implements View.OnClickListener,
        CSyncFolderListener {
    private TextView currentTitle;

    private ArrayAdapter<CFileItem> adapter;
    /**
     * ID of the folder currently shown; "/" is the root.
     */
    private String currentFolder;
    /**
     * Backing list shared with the adapter. When the dialog is not at the root, index 0 holds an
     * empty CFileItem that acts as the Back row.
     */
    private List<CFileItem> files = new ArrayList<>();
    /**
     * True only when the last button pressed was OK.
     */
    private boolean success;
    private ListView listView;
    private View progressSync;
    private CServiceType cType;
    private Activity dialogContext;

    public CFolderPickerDialog(final Activity context,
                               final CServiceType serviceType, final int titleId) {
        super(context);
        setTitle(titleId);
        setContentView(R.layout.folder_picker_dialog);
        cType = serviceType;
        findViewById(R.id.file_name).setVisibility(View.GONE);
        findViewById(R.id.file_name_line).setVisibility(View.GONE);
        currentTitle = ((TextView) findViewById(R.id.curent_folder));
        Drawable img = null;
        // Picks the service icon shown beside the path; any other service type shows no icon.
        switch (cType) {
            case DROPBOX:
                img = getContext().getResources().getDrawable(
                        R.drawable.menu_dropbox_icon);
                break;
            case GOOGLEDRIVE:
                img = getContext().getResources().getDrawable(
                        R.drawable.menu_google_drive_icon);
                break;
            case BOX:
                img = getContext().getResources().getDrawable(
                        R.drawable.menu_box_icon);
                break;
            case ONEDRIVE:
                img = getContext().getResources().getDrawable(
                        R.drawable.menu_sky_drive_icon);
                break;
            default:
                break;
        }

        if (img != null) {
            // setCompoundDrawables draws using the drawable's own bounds, so these must be set,
            // here to 60x60 pixels.
            img.setBounds(0, 0, 60, 60);
            currentTitle.setCompoundDrawables(img, null, null, null);
        }
        this.dialogContext = context;
        this.adapter = new ArrayAdapter<CFileItem>(context,
                R.layout.file_picker_dialog_item, files) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(
                            R.layout.file_picker_dialog_item, null);
                }

                CFileItem file = files.get(position);

                // The Back row is recognised by position 0 together with an empty file ID,
                // matching the placeholder inserted by updateData.
                if (position == 0 && TextUtils.isEmpty(file.getFileID())) {
                    ((TextView) convertView.findViewById(R.id.file_name))
                            .setText("Back");
                    ((ImageView) convertView.findViewById(R.id.file_icon)).setImageResource(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? R.drawable.ic_action_undo : R.drawable.ic_action_undo_light);
                    ((CustomImageView) convertView.findViewById(R.id.selected)).setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) convertView.findViewById(R.id.file_name))
                            .setText(file.getName());
                    // updateData fills the list only with directories besides the Back
                    // placeholder, so there is no branch for plain files.
                    if (file.isDirectory()) {
                        ((ImageView) convertView.findViewById(R.id.file_icon))
                                .setImageResource(R.drawable.file_picker_folder_icon);
                        ((CustomImageView) convertView.findViewById(R.id.selected)).setVisibility(View.INVISIBLE);
                    }
                }
                return convertView;
            }
        };
        this.listView = (ListView) findViewById(R.id.list_view);
        this.listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    final int position, long id) {
                CFileItem file = files.get(position);
                if (position == 0 && TextUtils.isEmpty(file.getFileID())) {
                    try {
                        progressSync.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Back moves to the parent of the current folder as reported by CManager.
                    updateData(CManager.INSTANCE
                            .getParrentPath(currentFolder));
                } else if (file.isDirectory()) {
                    try {
                        progressSync.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    updateData(file.getFileID());
                    // These two services also request a fresh listing. When it completes,
                    // onSyncFolderCompleted redraws the list if this folder is still the one
                    // shown.
                    if (cType != null && (cType.equals(CServiceType.BOX) || cType.equals(CServiceType.ONEDRIVE))) {
                        CSyncManager.INSTANCE.performGetListFilesRequest(cType, file.getFileID());

                    }
                }
            }
        });

        ((Button) findViewById(R.id.ok_button)).setOnClickListener(CFolderPickerDialog.this);
        ((Button) findViewById(R.id.cancel_button)).setOnClickListener(this);

        ((Button) findViewById(R.id.ok_button)).setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);
        ((Button) findViewById(R.id.cancel_button)).setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);

        // Assigned after the click listener is installed, but clicks can only arrive once the
        // constructor has finished.
        this.progressSync = findViewById(R.id.progress_container);
        this.progressSync.setVisibility(View.GONE);

        // Only Box and OneDrive dialogs listen for sync events; for the other services the list
        // comes purely from CManager.
        if (cType != null && (cType.equals(CServiceType.BOX) || cType.equals(CServiceType.ONEDRIVE))) {
            CSyncManager.INSTANCE.setSyncFileDialogListener(this);
        }
    }

    /**
     * Must be called after construction to fill the list; until then it is empty and currentFolder
     * is null.
     */
    public void setData() {
        updateData("/");

    }

    /**
     * Returns a folder ID, not a display path, or null after Cancel or any other dismissal.
     */
    public String getSelected() {
        return success ? currentFolder : null;
    }

    @Override
    public void onClick(View v) {
        // Identity comparison with the OK button; any other view counts as cancel.
        success = v == (Button) findViewById(R.id.ok_button);
        this.dismiss();
    }

    /**
     * Updates currentFolder and the path title, then reloads the file list with a false flag. It
     * keeps only directories and, away from the root, prepends the Back placeholder before
     * refreshing the adapter.
     */
    private void updateData(String folder) {
        currentFolder = folder;
        currentTitle.setText(CManager.INSTANCE.getCurrentPath(cType, currentFolder));
        ArrayList<CFileItem> listFiles = CManager.INSTANCE.getListFileByParent(cType, currentFolder, false);
        files.clear();
        for (CFileItem cFileItem : listFiles) {
            if (cFileItem.isDirectory()) {
                files.add(cFileItem);
            }
        }
        if (!currentFolder.equals("/")) {
            files.add(0, new CFileItem());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSyncFolderPreparing() {
        try {
            progressSync.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSyncFolderCompleted(boolean isSuccess,
                                      final CServiceType cType, final String folderID, boolean isShowProgressBar) {
        try {
            progressSync.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Ignores completions for another service or for a folder the user has already left.
        if (isSuccess && cType.equals(this.cType) && folderID.equals(currentFolder)) {
            updateData(currentFolder);
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The listener is cleared on the CSyncManager singleton, so this dialog stops getting
        // callbacks once dismissed; the call runs even when it never registered.
        CSyncManager.INSTANCE.setSyncFileDialogListener(null);
    }
}
