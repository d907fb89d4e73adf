/*
 * List adapter that shows local files, folders and cloud files as rows with a thumbnail, a title
 * and a detail line, and tracks a set of checked rows for multi-selection. getView chooses among a
 * leading Up row with no file, a cloud file, and a local file or folder, and fills the detail line
 * with cloud details, a date, or size plus date. The date comes from getDateModified, which uses
 * the item's last access time when the adapter was built with useLastAccess and the file's
 * modified time otherwise. Checked rows are positions in checkeds, read by getView for the
 * selected background and changed by the MultiSelectable methods.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.config.Global;
import com.seldetor.model.FileItem;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.imagecache.FileThumbLoader;
import com.mbr.camellia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ManagerListAdapter extends ArrayAdapter<FileItem> implements MultiSelectable<FileItem> {
    private Activity context;
    private List<FileItem> files;
    /**
     * Positions currently checked; each refers to whatever item sits at that index in files.
     */
    private HashSet<Integer> checkeds;
    private FileThumbLoader thumbLoader;
    /**
     * Picks last-access over last-modified time for the date text; the three-argument constructor
     * passes false.
     */
    private boolean useLastAccess;
    private boolean multiMode;

    /**
     * Shared text color for title and detail, white for the Dark theme and black otherwise.
     */
    private int color;
    private int fileFolder;
    private int actionUndo;

    public ManagerListAdapter(Activity context, FileThumbLoader thumbLoader, List<FileItem> files) {
        this(context, thumbLoader, files, false);
    }

    public ManagerListAdapter(Activity context, FileThumbLoader thumbLoader, List<FileItem> files, boolean useLastAccess) {
        super(context, R.layout.manager_list, files);
        this.context = context;
        this.files = files;
        this.thumbLoader = thumbLoader;
        this.useLastAccess = useLastAccess;
        checkeds = new HashSet<Integer>();

        color = AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK;
        fileFolder = R.drawable.file_picker_folder_icon;
        actionUndo = AppPreferences.INSTANCE.getThemeView().equals("Dark") ? R.drawable.ic_action_undo
                : R.drawable.ic_action_undo_light;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Views are inflated and cached in a ViewHolder only for new rows; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.manager_list, parent, false);
            holder = new ViewHolder();

            holder.thumbnail = (ImageView) convertView.findViewById(R.id.manager_list_thumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.manager_list_title);
            holder.detail = (TextView) convertView.findViewById(R.id.manager_list_detail);
            holder.title.setTextColor(color);
            holder.detail.setTextColor(color);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The background is set on every call so a recycled row does not keep another row's
        // selected color.
        if (checkeds.contains(position)) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.theme_background_selected));

        } else {
            convertView.setBackgroundResource(R.drawable.manager_list_state);
        }

        FileItem file = files.get(position);

        // Row 0 with no local file and not from the cloud is the Up entry; it hides the detail
        // line and clears any cloud badge.
        if (position == 0 && file.getFile() == null && !file.isCloudFile()) {
            holder.thumbnail.setImageResource(actionUndo);
            holder.title.setText(context.getString(R.string.tab_all_files_up));
            setCloudIcon(null, holder.title);
            holder.detail.setVisibility(View.GONE);
        } else if (file.isCloudFile()) {
            holder.title.setText(CUtils.getFileNameWithoutExtension(file.getCFileItem().getName()));
            setCloudIcon(file.getCloudType(), holder.title);
            holder.detail.setVisibility(View.VISIBLE);
            holder.detail.setText(file.getCFileItem().getFileDetails());
            File thumbFile = new File(file.getCFileItem().getData());
            if (thumbFile.exists()) {
                this.thumbLoader.DisplayImage(thumbFile, holder.thumbnail);
            } else {
                holder.thumbnail.setImageResource(R.drawable.thumb_pdf_icon);
            }
        } else {
            if (file.getFile().isDirectory()) {
                holder.title.setText(file.getFile().getName());
            } else {
                // remove file type extension
                holder.title.setText(getFileName(file.getFile().getName()));
            }
            // A local path that CManager maps to a cloud service gets that service's badge; a null
            // type clears the badge.
            CManager.CServiceType cloudType = CManager.INSTANCE.getServiceTypeFromFile(file.getFile().getPath());
            setCloudIcon(cloudType, holder.title);

            // Shown again because a recycled row may come from the Up row, which hides it.
            holder.detail.setVisibility(View.VISIBLE);
            if (file.getFile().isDirectory()) {
                holder.detail.setText(getDateModified(file));
                holder.thumbnail.setImageResource(fileFolder);
            } else {
                // Files show their formatted size, a comma and the date; folders show only the
                // date.
                holder.detail.setText(
                        CUtils.formatFileSize(file.getFile().length()) + ", " + getDateModified(file));
                this.thumbLoader.DisplayImage(file.getFile(), holder.thumbnail);
            }
        }

        return convertView;
    }

    /**
     * Puts a small service logo left of the title, or clears it when the type is null or not one
     * of the four handled services.
     */
    private void setCloudIcon(CManager.CServiceType cloudType, TextView titleView) {
        Drawable img = null;
        if (cloudType != null) {
            switch (cloudType) {
            case DROPBOX:
                img = context.getResources().getDrawable(R.drawable.menu_recent_dropbox);
                break;
            case BOX:
                img = context.getResources().getDrawable(R.drawable.menu_recent_box);
                break;
            case GOOGLEDRIVE:
                img = context.getResources().getDrawable(R.drawable.menu_recent_googledrive);
                break;
            case ONEDRIVE:
                img = context.getResources().getDrawable(R.drawable.menu_recent_onedrive);
                break;
            default:
                break;
            }

            if (img != null) {
                // setCompoundDrawables needs explicit bounds; these give a 40 by 38 pixel box
                // shifted 2 pixels down.
                img.setBounds(0, 2, 40, 40);
            }
        }

        titleView.setCompoundDrawables(img, null, null, null);
    }

    @Override
    public void enterMultiMode() {
        multiMode = true;
        notifyDataSetChanged();
    }

    @Override
    public void exitMultiMode() {
        // The selection is cleared on exit so the next multi mode starts empty.
        checkeds.clear();
        multiMode = false;
        notifyDataSetChanged();
    }

    @Override
    public void setChecked(int pos, boolean flag) {
        // Rows without a local file, such as the Up row, cannot be checked through this method,
        // and outside multi mode the change is not redrawn.
        if (files.get(pos).getFile() == null) {
            return;
        }

        // Set the value of the private property for #pos row.
        if (flag) {
            checkeds.add(pos);
        } else {
            checkeds.remove(pos);
        }

        if (multiMode) {
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isChecked(int pos) {
        return checkeds.contains(pos);
    }

    @Override
    public void toggleChecked(int pos) {
        // Unlike setChecked, this neither skips rows without a file nor waits for multi mode; it
        // always redraws.
        if (checkeds.contains(pos)) {
            checkeds.remove(pos);
        } else {
            checkeds.add(pos);
        }
        notifyDataSetChanged();
    }

    @Override
    public List<FileItem> getCheckedItems() {
        List<FileItem> items = new ArrayList<FileItem>();
        // Walks positions in list order, so the result follows display order, and checked
        // positions at or past the list size are left out.
        for (int i = 0; i < files.size(); i++) {
            if (isChecked(i)) {
                items.add(files.get(i));
            }
        }

        return items;
    }

    @Override
    public int getCheckedItemCount() {
        return checkeds.size();
    }

    @Override
    public void selectAll() {
        // Checks every row that has a local file, skipping the Up row, and redraws only in multi
        // mode.
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getFile() != null) {
                checkeds.add(i);
            }
        }
        if (multiMode) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void selectNone() {
        checkeds.clear();
        if (multiMode) {
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isMultiMode() {
        return multiMode;
    }

    private static class ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private TextView detail;
    }

    /**
     * Only names ending in ".pdf", in any letter case, go to CUtils to drop the extension; other
     * names are shown whole.
     */
    private String getFileName(String fullName) {
        if (fullName.toLowerCase().endsWith(".pdf")) {
            return CUtils.getFileNameWithoutExtension(fullName);
        } else {
            return fullName;
        }
    }

    private String getDateModified(FileItem file) {
        // For a local file that no longer exists, File.lastModified returns 0, which is then
        // formatted like any other time.
        long time = useLastAccess ? file.getLastAccess() : file.getFile().lastModified();
        return CUtils.getDateString(Global.DATE_TIME_FORMAT, time);
    }
}
