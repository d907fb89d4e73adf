/*
 * Lets the user browse folders, starting at external storage, and tick any number of files; the
 * ticked files are returned only if OK was pressed. setData must be called first, since it
 * supplies the FileManager that updateData uses to load each folder's listing. The files list and
 * the parallel selecteds list share indexes, and every folder change reloads both, so ticks in a
 * folder are lost on leaving it. A first entry with no File is drawn and handled as a Back row
 * that moves to the parent folder.
 */
package com.seldetor.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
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
import com.seldetor.manager.FileManager;
import com.seldetor.model.FileItem;
import com.seldetor.util.AppPreferences;
import com.mbr.camellia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerDialog extends Dialog implements android.view.View.OnClickListener {
	private List<FileItem> files = new ArrayList<FileItem>();
	/**
	 * Holds one flag per entry in files, at the same index. getView and getSelected both rely on
	 * the two lists having equal length.
	 */
	private List<Boolean> selecteds;
	private ArrayAdapter<FileItem> adapter;
	private FileManager fileManager;
	private File currentFolder;
	private Context dialogContext;
	private ListView listView;
	private boolean success;

	public FilePickerDialog(Context context) {
		super(context);
		this.setContentView(R.layout.file_picker_dialog);
		this.dialogContext = context;
		this.selecteds = new ArrayList<Boolean>();
		// The adapter is rebuilt from a copy of files on every change, so the positions it reports
		// match indexes into the files field.
		adapter = new ArrayAdapter<FileItem>(context,
				R.layout.file_picker_dialog_item, files) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {

				View v = convertView;

				if (v == null) {

					LayoutInflater vi;
					vi = (LayoutInflater) dialogContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.file_picker_dialog_item, null);

				}
				FileItem file = files.get(position);
				// Only index 0 with a null File is the Back row, and it never shows a tick.
				if (position == 0 && file.getFile() == null) {
					((TextView) v.findViewById(R.id.file_name)).setText("Back");
					((ImageView) v.findViewById(R.id.file_icon))
							.setImageResource(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? R.drawable.ic_action_undo : R.drawable.ic_action_undo_light);
					((CustomImageView) v.findViewById(R.id.selected))
							.setVisibility(View.INVISIBLE);
				} else {
					((TextView) v.findViewById(R.id.file_name)).setText(file
							.getFile().getName());
					// Folders never show a tick; files show one when their flag is set.
					if (file.getFile().isDirectory()) {
						((ImageView) v.findViewById(R.id.file_icon))
								.setImageResource(R.drawable.file_picker_folder_icon);
						((CustomImageView) v.findViewById(R.id.selected))
								.setVisibility(View.INVISIBLE);
					} else {
						((ImageView) v.findViewById(R.id.file_icon))
								.setImageResource(R.drawable.thumb_pdf_icon);
						if (selecteds.get(position)) {
							((CustomImageView) v.findViewById(R.id.selected))
									.setVisibility(View.VISIBLE);
						} else {
							((CustomImageView) v.findViewById(R.id.selected))
									.setVisibility(View.INVISIBLE);
						}
					}
				}
				return v;
			}
		};
		listView = (ListView) this.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// A click on a file flips its flag and refreshes the rows, while a click on a
				// folder or on Back navigates instead.
				FileItem file = files.get(index);
				if (index == 0 && file.getFile() == null) {
					updateData(currentFolder.getParentFile());
				} else {
					if (file.getFile().isDirectory()) {
						updateData(file.getFile());
					} else {
						selecteds.set(index, !selecteds.get(index));
						AdapterHelper<FileItem> helper = new AdapterHelper<FileItem>();
						helper.update(adapter, new ArrayList<FileItem>(files));
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		((Button) this.findViewById(R.id.ok_button)).setOnClickListener(this);
		((Button) this.findViewById(R.id.cancel_button))
				.setOnClickListener(this);
		((Button) this.findViewById(R.id.ok_button)).setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);
		((Button) this.findViewById(R.id.cancel_button)).setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);
		this.findViewById(R.id.unlink_button)
				.setVisibility(View.GONE);
		this.findViewById(R.id.separator).setVisibility(View.GONE);
	}

	public void setData(FileManager fileManager) {
		this.fileManager = fileManager;
		// Browsing restarts at the external storage root every time setData is called, which
		// clears earlier ticks.
		updateData(Environment.getExternalStorageDirectory());
	}

	public List<File> getSelected() {
		List<File> result = new ArrayList<File>();
		// Without an OK click the result is empty, whatever was ticked.
		if (success) {
			for (int i = 0; i < selecteds.size(); i++) {
				if (selecteds.get(i)) {
					result.add(files.get(i).getFile());
				}
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// Any click other than OK, including Cancel, leaves success false.
		success = v == ((Button) this.findViewById(R.id.ok_button));
		this.dismiss();
	}

	private void updateData(File folder) {
		this.currentFolder = folder;
		// The listing comes from FileManager with a null second argument. selecteds is then
		// refilled with one false flag for each entry.
		this.files = fileManager.getFileFromStorage(currentFolder, null);
		this.selecteds.clear();
		for (int i = 0; i < this.files.size(); i++) {
			this.selecteds.add(false);
		}
		AdapterHelper<FileItem> helper = new AdapterHelper<FileItem>();
		helper.update(adapter, new ArrayList<FileItem>(files));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Replaces an adapter's contents with the given items by clearing it and adding them in order.
	 */
	private class AdapterHelper<T> {
		public void update(ArrayAdapter<T> arrayAdapter,
				ArrayList<T> listOfObject) {
			arrayAdapter.clear();
			for (T object : listOfObject) {
				arrayAdapter.add(object);
			}

		}
	}
}
