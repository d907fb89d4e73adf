/*
 * Shows a list of file items, each with a thumbnail, a title and a detail line, and tracks a
 * multi-selection of rows. getView recycles row views through a ViewHolder. On every bind it
 * resets the background, title colour, icon and detail visibility, so a reused row never keeps
 * another item's look. Selection is a set of row positions held in checkeds. setChecked, selectAll
 * and selectNone only refresh the list while multiMode is on; toggleChecked and the mode switches
 * always refresh. Because positions are stored rather than items, the set only stays meaningful
 * while the files list keeps the same order.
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

public class CManagerListAdapter extends ArrayAdapter<CFileItem> implements MultiSelectable<CFileItem>
{
	private Activity context;
	
	/**
	 * The list also backs the ArrayAdapter, and every position stored in checkeds indexes into it.
	 */
	private List<CFileItem> files;
	private FileThumbLoader thumbLoader;
	
	private int color;
	
	
	/**
	 * Positions of selected rows. A HashSet means adding a row twice has no effect.
	 */
	private HashSet<Integer> checkeds;
	
	private boolean multiMode;
	
	public CManagerListAdapter(Activity context, FileThumbLoader loader, List<CFileItem> files) 
	{
		this(context, loader, files, false);
	}
	public CManagerListAdapter(Activity context, FileThumbLoader loader, List<CFileItem> files, boolean isGallery) 
	{
		super(context, R.layout.manager_list, files);
		this.context = context;
		this.files = files;

		thumbLoader = loader;
		checkeds = new HashSet<Integer>();
		// The theme preference picks white text when it equals "Dark" and black text otherwise;
		// the undo icon below uses the same test.
		color=AppPreferences.INSTANCE.getThemeView().equals("Dark")?Color.WHITE:Color.BLACK;
		fileFolder = R.drawable.file_picker_folder_icon;
		actionUndo = AppPreferences.INSTANCE.getThemeView().equals("Dark") ? R.drawable.ic_action_undo
				: R.drawable.ic_action_undo_light;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// A new row is inflated and its child views are looked up once, then cached in the tag;
		// recycled rows read them back from the tag.
		if (convertView == null)
		{
			convertView = context.getLayoutInflater().inflate(
					R.layout.manager_list, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.manager_list_thumbnail);
			holder.title = (TextView) convertView
					.findViewById(R.id.manager_list_title);
			holder.detail = (TextView) convertView.findViewById(R.id.manager_list_detail);
			holder.title.setTextColor(color);
			holder.detail.setTextColor(color);
			

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Both branches set a background because a recycled row may still show the selected colour
		// from an earlier position.
		if (checkeds.contains(position))
			convertView.setBackgroundColor(context.getResources().getColor(R.color.theme_background_selected));
		else {
			convertView.setBackgroundResource(R.drawable.manager_list_state);

		}
		
		
		CFileItem fileItem = files.get(position);
		// A sync status of 2 turns the title green and outranks a pending change, which turns it
		// red; every other item gets the theme colour back.
		if(fileItem.getSyncStatus()==2) {
			holder.title.setTextColor(0xff2ECC71);
		}
		else 
		{
			if(fileItem.hasChange()){
				
				holder.title.setTextColor(0xffE74C3C);

			}else {
				holder.title.setTextColor(color);

			}
		
		}
		
		// A row with an empty file ID at position 0 is drawn as the "up" entry, with the undo
		// icon, the up label and the detail line hidden.
		if (TextUtils.isEmpty(fileItem.getFileID()) && position == 0)
		{
			
			holder.thumbnail.setImageResource(actionUndo);

			holder.title.setText(context.getString(R.string.tab_all_files_up));
			holder.detail.setVisibility(View.GONE);
		}
		else
		{
			if (fileItem.isDirectory())
			{
				holder.thumbnail.setImageResource(fileFolder);
				holder.detail.setText(fileItem.getFileDetails());
			}	
			else
			{
				holder.detail.setText(fileItem.getFileDetails());
			// The thumbnail loader is used only when the data path names a file that exists on
			// disk; an empty path or a missing file falls back to a static icon.
			if (!TextUtils.isEmpty(fileItem.getData()))
			{
				File file = new File(fileItem.getData());
				if(file.exists())
					thumbLoader.DisplayImage(file, holder.thumbnail);
				else holder.thumbnail.setImageResource(R.drawable.thumb_pdf_icon);
				
			
		}
			else
				holder.thumbnail.setImageResource(R.drawable.thumb_pdf_icon);

	
}
			// Folders show their full name, while files drop the extension, so "report.pdf" is
			// shown as "report".
			holder.title.setText(fileItem.isDirectory() ? fileItem.getName() : FilenameUtils.removeExtension(fileItem.getName()));
			// This makes the detail line visible again, since a recycled row may have hidden it
			// for the "up" entry.
			holder.detail.setVisibility(View.VISIBLE);

		}

		return convertView;
	}

	private static class ViewHolder
	{
		private ImageView thumbnail;
		private TextView title;
		private TextView detail;
	}
	
	/**
	 * Drawable resource IDs, both set in the constructor.
	 */
	private int fileFolder;
	private int actionUndo;

	public void enterMultiMode()
	{
		multiMode = true;
		notifyDataSetChanged();
	}
	
	public void exitMultiMode()
	{
		checkeds.clear();
		multiMode = false;
		notifyDataSetChanged();
	}
	
	public void setChecked(int pos, boolean checked)
	{
		// Only rows with a non-empty file ID that are folders or hold data can be selected, so the
		// "up" row is left out. Rows that fail this test are left unchanged.
		if (!TextUtils.isEmpty(files.get(pos).getFileID()) && (files.get(pos).isDirectory() || files.get(pos).hasData()))
		{
			if (checked)
				checkeds.add(pos);
			else
				checkeds.remove(pos);

			if (multiMode)
				notifyDataSetChanged();
		}
	}

	public boolean isChecked(int pos)
	{
		return checkeds.contains(pos);
	}

	public void toggleChecked(int pos)
	{
		// The position is boxed once, so contains, remove and add all work on the Integer key
		// rather than on an index.
		Integer key = pos;
		if (checkeds.contains(key))
			checkeds.remove(key);
		else
			checkeds.add(key);

		notifyDataSetChanged();
	}

	/**
	 * Walks positions 0 to size-1, so items come back in list order and any stored position past
	 * the end is skipped.
	 */
	public List<CFileItem> getCheckedItems()
	{
		List<CFileItem> result = new ArrayList<CFileItem>();
		for (int i = 0; i < files.size(); i++)
			if (isChecked(i))
				result.add(files.get(i));

		return result;
	}

	public int getCheckedItemCount()
	{
		return checkeds.size();
	}

	public void selectAll()
	{
		// Uses the same test as setChecked and adds to the current selection instead of replacing
		// it.
		for (int i = 0; i < files.size(); i++)
			if (!TextUtils.isEmpty(files.get(i).getFileID()) && (files.get(i).isDirectory() || files.get(i).hasData()))
				checkeds.add(i);

		if (multiMode)
			notifyDataSetChanged();
	}

	public void selectNone()
	{
		checkeds.clear();

		if (multiMode)
			notifyDataSetChanged();
	}

	public boolean isMultiMode()
	{
		return multiMode;
	}
	
}
