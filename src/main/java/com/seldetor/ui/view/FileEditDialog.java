/*
 * Shows a title-less dialog for typing a name, titled for renaming a document or for creating a
 * new PDF or folder. The caller sets the text, icon and title through setData. OK runs the input
 * through validateName, which drops the characters / \ * : ? " < > and trims, and only a non-empty
 * result closes the dialog as accepted. The outcome is read through isResultOk and getFileName.
 * Taps on the title, icon, tip or background hide the soft keyboard, which the window otherwise
 * forces visible.
 */
package com.seldetor.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldetor.util.AppPreferences;
import com.mbr.camellia.R;

public class FileEditDialog extends Dialog implements View.OnClickListener {
	public static final int DIALOG_RENAME_FILE = 0;
	public static final int DIALOG_ADD_NEW_FILE = 1;
	public static final int DIALOG_ADD_NEW_FOLDER = 2;
	private static final int RESULT_OK = 1;
	private static final int RESULT_CANCEL = -1;

	private EditText fileNameInput;
	private LinearLayout parentView;
	private TextView title;
	private ImageView thumb;
	private String fileName;
	private TextView fileNameTip;
	private Button okButton;
	private Button cancelButton;
	private Context dialogContext;

	/**
	 * Stays RESULT_CANCEL unless an OK click produces a non-empty cleaned name.
	 */
	private int result = RESULT_CANCEL;

	public FileEditDialog(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.file_edit_dialog);

		dialogContext = context;
		fileNameInput = (EditText) findViewById(R.id.file_name_input);
		parentView = (LinearLayout) findViewById(R.id.parent_view);
		title = (TextView) findViewById(R.id.title);
		thumb = (ImageView) findViewById(R.id.thumb);
		fileNameTip = (TextView) findViewById(R.id.file_name_tip);
		okButton = (Button) findViewById(R.id.ok_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);

		// Text colours follow the theme preference: white on the "Dark" theme, black on any other
		// value.
		if (AppPreferences.INSTANCE.getThemeView().equals("Dark")) {
			title.setTextColor(Color.WHITE);
			fileNameTip.setTextColor(Color.WHITE);
			okButton.setTextColor(Color.WHITE);
			cancelButton.setTextColor(Color.WHITE);
		} else {
			title.setTextColor(Color.BLACK);
			fileNameTip.setTextColor(Color.BLACK);
			okButton.setTextColor(Color.BLACK);
			cancelButton.setTextColor(Color.BLACK);
		}

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// The dialog is also the click listener for these non-input views, and onClick sends any
		// view other than the two buttons to hideKeyboard.
		parentView.setOnClickListener(this);
		title.setOnClickListener(this);
		thumb.setOnClickListener(this);
		fileNameTip.setOnClickListener(this);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public void setData(boolean isDirectory, String fileName, int dialogType,
			int thumb) {
		this.fileNameInput.setText(fileName);
		this.thumb.setImageResource(thumb);
		// A dialogType outside the three constants leaves the title as the layout sets it.
		switch (dialogType) {
		case FileEditDialog.DIALOG_RENAME_FILE:
			this.title.setText(dialogContext.getString(R.string.rename_document));
			break;
		case FileEditDialog.DIALOG_ADD_NEW_FILE:
			this.title.setText(dialogContext.getString(R.string.new_black_pdf));
			break;
		case FileEditDialog.DIALOG_ADD_NEW_FOLDER:
			this.title.setText(dialogContext.getString(R.string.new_folder));
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			// The cleaned name is stored even when empty, so getFileName returns null before any
			// OK click and an empty string after a rejected one.
			fileName = this.validateName(fileNameInput.getText().toString());
			if (!TextUtils.isEmpty(fileName)) {
				result = RESULT_OK;
				this.dismiss();
			} else {
				Toast.makeText(dialogContext,
						dialogContext.getString(R.string.file_name_empty_error),
						Toast.LENGTH_SHORT).show();
				// Clearing the field keeps the dialog open for another try.
				fileNameInput.setText("");
			}
		} else if (v == cancelButton) {
			result = RESULT_CANCEL;
			this.dismiss();
		} else {
			hideKeyboard();
		}
	}

	public String getFileName() {
		return this.fileName;
	}

	private String validateName(String name) {
		String newName = "";
		// For example, "Report: v2?" loses the colon and question mark to give "Report v2", while
		// "**" leaves nothing and returns an empty string.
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

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) dialogContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.fileNameInput.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void show() {
		super.show();
	}
}
