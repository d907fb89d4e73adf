/*
 * Shows a single-field dialog for writing or editing a sticky note's text and hands the result to
 * the host activity. The host must implement StickyNoteDialogListener; onAttach enforces this.
 * Done passes the type, the trimmed text and the page view back; Cancel passes the type only. Type
 * 0 opens an empty field, while type 1 fills the field with the current note's text.
 */
package com.seldetor.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.PageView;
import com.seldetor.model.annotation.TextNoteAnnotation;
import com.mbr.camellia.R;

@SuppressLint("ValidFragment")
public class DialogCustomFragment extends SherlockDialogFragment {

	private ViewPageActivity pageActivity;

	private TextNoteAnnotation textNote;
	private PageView pageView;

	/**
	 * Callbacks the host activity gets when the dialog is confirmed or cancelled.
	 */
	public interface StickyNoteDialogListener {
		public void onDoneStikyNote(SherlockDialogFragment dialog, int type, String content, PageView pageView);

		public void onCancelStickyNote(SherlockDialogFragment dialog, int type);
	}

	// Use this instance of the interface to deliver action events
	StickyNoteDialogListener mListener;

	// Fragment type
	private int TYPE_STICKYNOTE = 0;

	public DialogCustomFragment(ViewPageActivity activity, int type, PageView pageView) {
		this.pageActivity = activity;
		this.TYPE_STICKYNOTE = type;
		this.pageView = pageView;
		// The page view's current annotation must be a TextNoteAnnotation or null, or this cast
		// throws.
		this.textNote = (TextNoteAnnotation) pageView.getCurrentAnnotation();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the StickyNoteDialogListener so we can send events to the host
			mListener = (StickyNoteDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(pageActivity);
		View view = pageActivity.getLayoutInflater().inflate(R.layout.stickynote_layout, null);
		final EditText stickynote = (EditText) view.findViewById(R.id.input_stickynote);
		if (TYPE_STICKYNOTE == 0) {
			stickynote.append("");
		} else if (TYPE_STICKYNOTE == 1) {
			// In edit mode an empty or missing note leaves the field blank.
			if (textNote != null) {
				if (!TextUtils.isEmpty(textNote.getCurrentTextContent())) {
					stickynote.append(textNote.getCurrentTextContent());
				}
			}
		}

		stickynote.requestFocus();
		// The keyboard request is posted so that it runs after the field is attached and focused.
		stickynote.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) pageActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(stickynote, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		builder.setView(view).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mListener != null) {
					// The text is trimmed, so "  hi " arrives as "hi". Empty text is passed
					// through as it is, and the host has to handle it.
					mListener.onDoneStikyNote(DialogCustomFragment.this, TYPE_STICKYNOTE, stickynote.getText().toString()
							.trim(), pageView);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mListener != null)
					mListener.onCancelStickyNote(DialogCustomFragment.this, TYPE_STICKYNOTE);
			}
		});
		return builder.create();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
