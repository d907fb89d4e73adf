/*
 * Lets the user browse folders and pick the current one as a destination, optionally with a file
 * name in save-as mode. setData supplies the FileManager and a filter and loads the starting
 * folder. typePicker turns on save-as mode by showing and prefilling the name field that the
 * constructor hides. Each navigation goes through updateData, which sets the current folder,
 * rewrites the path title and reloads the adapter. getSelected and getFileName return results only
 * after an OK click, and in save-as mode OK first checks the cleaned name.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldetor.activity.viewfile.subview.CustomImageView;
import com.seldetor.config.Global;
import com.seldetor.manager.FileManager;
import com.seldetor.model.FileItem;
import com.seldetor.util.AppPreferences;
import com.mbr.camellia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderPickerDialog extends Dialog implements
		android.view.View.OnClickListener {
	private static final int RESULT_OK = 1;
	private static final int RESULT_CANCEL = -1;

	/**
	 * Becomes RESULT_OK only on a save-as confirmation whose cleaned name passes the check in
	 * onClick; plain folder picks leave it at RESULT_CANCEL.
	 */
	private int result = RESULT_CANCEL;
	private List<FileItem> files = new ArrayList<FileItem>();
	private ArrayAdapter<FileItem> adapter;
	private FileManager fileManager;
	private File currentFolder;
	private TextView currentTitle;
	private Activity dialogContext;
	private ListView listView;
	private boolean success;
	private boolean saveAs;
	private List<FileItem> filter;
	/**
	 * Set by the constructor and used by updateData for the title style and the listing. setData's
	 * own flag only picks the starting folder.
	 */
	private boolean isLibrary;

	public FolderPickerDialog(Activity context, int title, boolean isLibrary) {
		super(context);
		this.setTitle(title);
		this.setContentView(R.layout.folder_picker_dialog);
		this.saveAs = false;
		this.isLibrary = isLibrary;
		// The name field and its underline stay hidden until typePicker is called with saveAs
		// true.
		findViewById(R.id.file_name).setVisibility(View.GONE);
		findViewById(R.id.file_name_line).setVisibility(View.GONE);
		currentTitle = (TextView) this.findViewById(R.id.curent_folder);
		dialogContext = context;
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
				if (position == 0 && file.getFile() == null) {
					((TextView) v.findViewById(R.id.file_name)).setText("Back");
					((ImageView) v.findViewById(R.id.file_icon))
							.setImageResource(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? R.drawable.ic_action_undo : R.drawable.ic_action_undo_light);
					((CustomImageView) v.findViewById(R.id.selected))
							.setVisibility(View.INVISIBLE);
				} else {
					((TextView) v.findViewById(R.id.file_name)).setText(file
							.getFile().getName());
					if (file.getFile().isDirectory()) {
						((ImageView) v.findViewById(R.id.file_icon))
								.setImageResource(R.drawable.file_picker_folder_icon);
						((CustomImageView) v.findViewById(R.id.selected))
								.setVisibility(View.INVISIBLE);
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
				FileItem file = files.get(index);
				// Back moves to the parent of the current folder and a directory opens it; clicks
				// on any other entry do nothing.
				if (index == 0 && file.getFile() == null) {
					updateData(currentFolder.getParentFile());
				} else {
					if (file.getFile().isDirectory()) {
						updateData(file.getFile());
					}
				}
			}
		});
		((Button) this.findViewById(R.id.ok_button)).setOnClickListener(this);
		((Button) this.findViewById(R.id.cancel_button))
				.setOnClickListener(this);
		((Button) this.findViewById(R.id.ok_button)).setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);
		((Button) this.findViewById(R.id.cancel_button)).setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);
		((EditText) this.findViewById(R.id.file_name))
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Done from the keyboard or an Enter key both hide the keyboard and
						// consume the event. Other actions fall through to the default handling.
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							hideKeyboard();
							handled = true;
						}
						return handled;
					}
				});
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public void setData(FileManager fileManager, List<FileItem> filter,
			boolean isLibrary) {
		this.fileManager = fileManager;
		this.filter = filter;
		// Library mode starts at FileManager.root; otherwise browsing starts one level above
		// external storage.
		if (isLibrary) {
			updateData(FileManager.root);
		} else {
			updateData(Environment.getExternalStorageDirectory().getParentFile());
		}
	}

	public void typePicker(boolean saveAs, String name) {
		this.saveAs = saveAs;
		// The whole prefilled name is selected so that typing replaces it. name must be non-null
		// here because its length is read.
		if (saveAs) {
			((EditText) this.findViewById(R.id.file_name)).setText(name);
			((EditText) this.findViewById(R.id.file_name)).setSelection(0,
					name.length());
			findViewById(R.id.file_name).setVisibility(View.VISIBLE);
			findViewById(R.id.file_name_line).setVisibility(View.VISIBLE);
		}
	}

	public File getSelected() {
		// Returns the folder shown when OK was pressed, or null after Cancel or before any button
		// click.
		return success ? currentFolder : null;
	}

	public String getFileName() {
		// Returns null unless OK was pressed in save-as mode. The name is trimmed and then cleaned
		// by validateName.
		return success && saveAs ? validateName(((EditText) this
				.findViewById(R.id.file_name)).getText().toString().trim())
				: null;
	}

	/**
	 * Drops every / \ * : ? " < > character and trims, so "My:File?.pdf" becomes "MyFile.pdf";
	 * blank or null input gives an empty string.
	 */
	private String validateName(String name) {
		String newName = "";
		if (name == null || name.trim().equals("")) {
			return newName;
		}
		String specialChars = "/\\*:?\"<>";
		for (int i = 0; i < name.length(); i++) {
			String charValue = String.valueOf(name.charAt(i));
			if (!specialChars.contains(charValue)) {
				newName += charValue;
			}
		}
		return newName.trim();
	}

	public boolean isResultOk() {
		return result == RESULT_OK;
	}

	@Override
	public void onClick(View v) {
		success = v == ((Button) this.findViewById(R.id.ok_button));
		if (success && saveAs) {
			String fileName = validateName(((EditText) this
					.findViewById(R.id.file_name)).getText().toString()
					.trim());
			// A name that is empty after cleaning, or is exactly ".pdf", is refused and the field
			// is cleared while the dialog stays open. For example, "?.pdf" cleans to ".pdf" and is
			// refused.
			if (TextUtils.isEmpty(fileName) || fileName.equals(".pdf")) {
				Toast.makeText(dialogContext,
						dialogContext.getString(R.string.file_name_empty_error),
						Toast.LENGTH_SHORT).show();
				((TextView) this.findViewById(R.id.file_name)).setText("");
			} else {
				result = RESULT_OK;
				this.dismiss();
			}
		} else {
			this.dismiss();
		}
	}

	private void updateData(File folder) {
		this.currentFolder = folder;
		if (isLibrary) {
			// In library mode the title is the documents label followed by the part of the path
			// after Global.DOCUMENTS_DIR. The folder path must therefore be at least that long, or
			// substring throws.
			String currentPath = currentFolder.getPath().substring(
					Global.DOCUMENTS_DIR.length());
			currentTitle.setText(dialogContext
					.getString(R.string.tab_documents_description)
					+ currentPath);
		} else {
			currentTitle.setText(currentFolder.getPath());
		}

		// Folders are listed by FileManager with the filter from setData and the constructor's
		// library flag, then copied into the adapter so its positions match files.
		this.files = fileManager.getFolderFromStorage(currentFolder, filter,
				isLibrary);
		AdapterHelper<FileItem> helper = new AdapterHelper<FileItem>();
		helper.update(adapter, new ArrayList<FileItem>(files));
		adapter.notifyDataSetChanged();
	}

	private class AdapterHelper<T> {
		public void update(ArrayAdapter<T> arrayAdapter,
				ArrayList<T> listOfObject) {
			arrayAdapter.clear();
			for (T object : listOfObject) {
				arrayAdapter.add(object);
			}

		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) dialogContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(((EditText) this
					.findViewById(R.id.file_name)).getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
