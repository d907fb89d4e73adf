package com.seldetor.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mbr.camellia.R;

/**
 * Yes/no question shown as soon as it is constructed. Yes calls btnOkClick and No calls
 * btnNoClick; the dialog closes after either. Closing it with Back calls neither.
 */
public class DialogQuestion {

	public interface DialogQuestionListener {
		void btnOkClick();

		void btnNoClick();
	}

	public DialogQuestion(Context context, String title, String message, DialogQuestionListener listener) {
		this(context, title, message, listener, null);
	}

	/**
	 * The dismiss listener runs whenever the dialog closes, after the button's callback when a
	 * button closed it.
	 */
	public DialogQuestion(Context context, String title, String message, final DialogQuestionListener listener,
			DialogInterface.OnDismissListener dismissListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener != null) {
					listener.btnOkClick();
				}
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener != null) {
					listener.btnNoClick();
				}
			}
		});
		AlertDialog dialog = builder.create();
		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		dialog.show();
	}
}
