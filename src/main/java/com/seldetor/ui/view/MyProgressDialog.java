/*
 * Shows a borderless progress dialog with a file name, a progress wheel and a status line. Back
 * presses and outside touches are turned off, so a double tap on the root view is the only way to
 * cancel. Callers update the dialog through setMessage and the updateProgress overloads. A double
 * tap sets the cancelDownload flag and calls the listener once. setMessage, cancelDownload() or
 * dismiss clears the flag again.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mbr.camellia.R;

public class MyProgressDialog extends Dialog {
	/**
	 * Called at most once per armed period, on the first double tap while the cancelDownload flag
	 * is false.
	 */
	public interface CancelDownloadListener {
		abstract void onDownloadCancel();
	}

	private ProgressWheel progress;
	private TextView message;
	private TextView cancelMessage;
	private long lastClickTime = 0;
	private boolean cancelDownload = false;
	private CancelDownloadListener listener;
	/**
	 * Double tap on this view cancels the download
	 */
	private View rootView;

	private Activity activity;

	public MyProgressDialog(Activity context) {
		super(context);
		this.activity = context;
		// Window features must be requested before content is set, and onCreate sets the content
		// later, so this call has to stay in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog);
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		progress = (ProgressWheel) findViewById(R.id.progressBar);
		rootView = (View) findViewById(R.id.dialogRootView);
		message = (TextView) findViewById(R.id.message);
		cancelMessage = (TextView) findViewById(R.id.cancelMessage);

		rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!cancelDownload) {
					// Two taps less than 500 ms apart count as a double tap. For example, taps at
					// 1000 and 1300 ms are 300 ms apart and fire the cancel. Setting the flag
					// first stops a third quick tap from firing it again.
					if ((System.currentTimeMillis() - lastClickTime) < 500) {
						cancelDownload = true;
						if (listener != null)
							listener.onDownloadCancel();
					}

					// Recorded after the check so the gap is always measured from the previous
					// tap.
					lastClickTime = System.currentTimeMillis();
				}
			}
		});
	}

	public void setListener(CancelDownloadListener listener) {
		this.listener = listener;
	}

	public void setMessage(String fileName, String progressText) {
		message.setText(fileName);
		cancelMessage.setText(" " + progressText + " ");

		cancelDownload = false;
	}

	/**
	 * Set progress percent and text
	 * 
	 * @param percent
	 * @param progressText text shown on the progress wheel
	 */
	public void updateProgress(int percent, String progressText) {
		progress.setText(progressText);
		progress.setProgressInPercent(percent);
	}
	
	public void updateProgress(String message, int progressPercent,
			String progressText) {
		this.message.setText(message);
		progress.setText(progressText);
		progress.setProgressInPercent(progressPercent);
	}

	private void onProgressPause() {
		progress.stopSpinning();
		progress.resetCount();
		cancelDownload = false;
	}

	/**
	 * start progress spin
	 */
	public void startSpin() {
		progress.spin();
	}

	/**
	 * pause progress
	 */
	public void stopSpin() {
		progress.stopSpinning();
	}

	/**
	 * cancel progress
	 */
	public void cancelDownload() {
		// Only the text change is posted to the UI thread; the pause below runs at once on the
		// calling thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelMessage.setText(" "
						+ activity.getResources().getString(
								R.string.cloud_cancel_download_message) + " ");
			}
		});

		onProgressPause();
	}

	@Override
	public void dismiss() {
		onProgressPause();
		super.dismiss();
	}
}
