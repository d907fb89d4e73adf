/*
 * A grid adapter for cloud file items that also tracks a multi-selection by list position. Each
 * cell shows a folder icon, a thumbnail of the local file when one exists, or a generic icon. An
 * item at position 0 with no file ID is shown as an Up entry. Title colour reflects sync state,
 * and checked positions get a highlighted background. Only items with a file ID that are
 * directories or have data can be checked through setChecked or selectAll.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldetor.model.CFileItem;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.imagecache.FileThumbLoader;
import com.mbr.camellia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class CManagerGridAdapter extends ArrayAdapter<CFileItem> implements MultiSelectable<CFileItem> {

    private Activity context;
    private List<CFileItem> files;
    private FileThumbLoader thumbLoader;
    /**
     * Holds positions rather than items, so a checked mark stays with whatever item is at that
     * index.
     */
    private HashSet<Integer> checkeds;
    private boolean multiMode;
    /**
     * color is the theme's text colour, and actionUndo is the Up icon chosen to match the theme.
     */
    private int color, actionUndo;
    private int fileFolder;

    public CManagerGridAdapter(Activity context, FileThumbLoader thumbLoader, List<CFileItem> files, boolean isRecent) {
        super(context, R.layout.manager_grid, files);
        this.context = context;
        this.files = files;
        this.thumbLoader = thumbLoader;
        this.checkeds = new HashSet<>();
        this.color = AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK;

            fileFolder = R.drawable.file_picker_folder_icon;

        this.actionUndo = AppPreferences.INSTANCE.getThemeView().equals("Dark") ? R.drawable.ic_action_undo : R.drawable.ic_action_undo_light;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.manager_grid, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.manager_grid_thumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.manager_grid_title);
            holder.title.setTextColor(this.color);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Checked cells are highlighted even when multi mode is off.
        if (checkeds.contains(position)) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.theme_background_selected));
        } else {
            convertView.setBackgroundResource(R.drawable.manager_list_state);
        }
        CFileItem fileItem = files.get(position);
        // A sync status of 2 turns the title green and takes precedence over a pending change,
        // which turns it red. Otherwise the theme colour is restored, which recycled cells need.
        if (fileItem.getSyncStatus() == 2)
            holder.title.setTextColor(0xff2ECC71);
        else if(fileItem.hasChange())
        	holder.title.setTextColor(0xffE74C3C);
        else
            holder.title.setTextColor(color);
        if (TextUtils.isEmpty(fileItem.getFileID()) && position == 0) {
            holder.thumbnail.setImageResource(actionUndo);
            holder.title.setText(context.getString(R.string.tab_all_files_up));
        } else {
            if (fileItem.isDirectory()) {
                holder.thumbnail.setImageResource(fileFolder);
            } else {
                // getData is treated as a local path; a thumbnail is loaded only when that file
                // exists on disk.
                if (!TextUtils.isEmpty(fileItem.getData())) {
                    File f = new File(fileItem.getData());
                    if (f.exists()) {
                        thumbLoader.DisplayImage(f, holder.thumbnail);
                    } else {
                        holder.thumbnail.setImageResource(R.drawable.thumb_pdf_icon);
                    }
                } else {
                    holder.thumbnail.setImageResource(R.drawable.thumb_pdf_icon);
                }
            }
            // Folder names are shown whole, while file names lose their extension, so "report.pdf"
            // shows as "report".
            holder.title.setText(fileItem.isDirectory() ? fileItem.getName() : FilenameUtils.removeExtension(fileItem.getName()));
        }
        return convertView;

    }

    @Override
    public void enterMultiMode() {
        multiMode = true;
        notifyDataSetChanged();
    }

    @Override
    public void exitMultiMode() {
        checkeds.clear();
        multiMode = false;
        notifyDataSetChanged();
    }

    @Override
    public void setChecked(int pos, boolean checked) {
        // Skips the Up placeholder and any item that is neither a directory nor has data, so those
        // can never be checked this way.
        if (!TextUtils.isEmpty(files.get(pos).getFileID()) && (files.get(pos).isDirectory() || files.get(pos).hasData())) {
            if (checked) {
                checkeds.add(pos);
            }
            else {
                checkeds.remove(pos);
            }
            // Outside multi mode the checked set changes silently, without a redraw.
            if (multiMode) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean isChecked(int pos) {
        return checkeds.contains(pos);
    }

    /**
     * Toggles any position with no eligibility test, and always refreshes, in multi mode or not.
     */
    @Override
    public void toggleChecked(int pos) {
        if (checkeds.contains(pos)) {
            checkeds.remove(pos);
        } else {
            checkeds.add(pos);
        }

        notifyDataSetChanged();
    }

    @Override
    public List<CFileItem> getCheckedItems() {
        List<CFileItem> result = new ArrayList<>();
        for (int i = 0; i < files.size(); ++i) {
            if (isChecked(i)) {
                result.add(files.get(i));
            }
        }
        return result;
    }

    @Override
    public int getCheckedItemCount() {
        return checkeds.size();
    }

    @Override
    public void selectAll() {
        // Uses the same eligibility rule as setChecked, so the Up entry is never selected.
        for (int i = 0; i < files.size(); ++i) {
            if (!TextUtils.isEmpty(files.get(i).getFileID()) && (files.get(i).isDirectory() || files.get(i).hasData())) {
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
    }

}
