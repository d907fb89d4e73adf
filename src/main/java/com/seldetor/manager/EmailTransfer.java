/*
 * Emails a list of files as one attachment, optionally after writing each file's stored bookmarks
 * into a copy of it as the PDF outline. send shows a choice dialog, and its OK button starts
 * OpenPdfToExportBookmarks, which exports in the background and then starts a plain thread that
 * runs email. email attaches either a single PDF or a zip, checks that some mail app can receive
 * it, and opens a chooser on the UI thread. A FileTransferWatcher, if one is set, hears the
 * preparing, transferring and completed stages.
 */
package com.seldetor.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.seldetor.config.Global;
import com.seldetor.core.engine.CAMOutline;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.database.CAMDatabase;
import com.seldetor.model.BookMark;
import com.seldetor.model.Document;
import com.seldetor.model.FileItem;
import com.mbr.camellia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EmailTransfer {
	
	/**
	 * Shared by all instances and used only to build the zip, so setManager must run before any
	 * send that needs zipping.
	 */
	private static FileManager fileManager;   
	private static final String[] FILE_TYPE = { "Include the custom bookmarks serving as PDF Outline" };
	/**
	 * Static and written by the dialog listener, so a choice made in one send stays as the default
	 * for later sends from any instance.
	 */
	private static final boolean[] FILE_CHOICE = {true};

	private Activity activity;
	private FileTransferWatcher watcher;

	public EmailTransfer(Activity activity) {
		this.activity = activity;
	}
	
	public static void setManager(FileManager fileManager) {
		EmailTransfer.fileManager = fileManager;
	}

	public void setFileStreamingListener() {

	}
	
	public void send(List<FileItem> files) {
		prepare(files);
	}
	
	public void setWatcher(FileTransferWatcher watcher) {
		this.watcher = watcher;
	}
	
	/**
	 * The Cancel button only dismisses, so the watcher gets no callback; a back press or an
	 * outside touch goes through the cancel listener and reports failure.
	 */
	private void prepare(final List<FileItem> files) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Send to Email");
		builder.setIcon(R.drawable.ic_launcher_dialog);
		builder.setMultiChoiceItems(FILE_TYPE, FILE_CHOICE, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				FILE_CHOICE[which] = isChecked;
			}
		});
		
		builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Reads the checkbox state at click time, after any toggles.
				new OpenPdfToExportBookmarks(files, FILE_CHOICE[0]).execute();
			}
		});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(watcher != null) {
					watcher.onTransferCompleted(false);
				}
			}
		});
		builder.create().show();
	}
	
	/**
	 * Runs on a worker thread, so each toast and the chooser are posted with runOnUiThread; every
	 * early return reports failure to the watcher.
	 */
	private void email(List<FileItem> files) {
		
		Intent emailWithAttachment = new Intent(Intent.ACTION_SEND);
		// The type is set before the query so that only apps accepting this kind of attachment are
		// found.
		emailWithAttachment.setType(files.size() == 1 ?  "application/pdf" : "application/zip");

		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> apps = packageManager.queryIntentActivities(emailWithAttachment, 0);
		if(apps.isEmpty()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, activity.getString(R.string.email_clients_not_found), Toast.LENGTH_LONG).show();
				}
			});

			if(watcher != null) {
				watcher.onTransferCompleted(false);
			}
			return;
		}

		String path = "";
		// A single file of up to 3*1024*1024*8 = 25,165,824 bytes is attached as is; several
		// files, or one larger file, are zipped.
		if(files.size() <= 1 && files.get(0).getFile().length() <= 3*1024*1024*8) {
			path = files.get(0).getFile().getPath();
		} else {
			File zipFile = new File(Global.TEMPS_DIR_EMAIL, "CamelliaPDFs.zip");
			// The email folder exists only after a bookmark export, so it is made here as well.
			zipFile.getParentFile().mkdirs();
			fileManager.doZip(files, zipFile);
			path = zipFile.getAbsolutePath();
			emailWithAttachment.setType("application/zip");
			
			// The same 25,165,824-byte limit applies to the zip; a zip over it is not sent.
			if(zipFile.length() > 3*1024*1024*8) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, activity.getString(R.string.attachment_size_exceeded), Toast.LENGTH_LONG).show();
					}
				});

				if(watcher != null) {
					watcher.onTransferCompleted(false);
				}
				return;
			}
		}
		
		boolean emailAppAvailable = false;
		// Counts as a mail app any receiver whose package or activity name contains "mail" in any
		// case.
		for(final ResolveInfo app : apps) {
			// Is there an email app installed?
			if ((app.activityInfo.packageName.toLowerCase(Locale.getDefault()).contains("mail")) ||
				(app.activityInfo.name.toLowerCase(Locale.getDefault()).contains("mail"))) {
				emailAppAvailable = true;
				break;
			}
		}

		if(!emailAppAvailable) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, activity.getString(R.string.email_clients_not_found), Toast.LENGTH_LONG).show();
				}
			});

			if(watcher != null) {
				watcher.onTransferCompleted(false);
			}
			return;
		}

		if(watcher != null) {
			watcher.onTransferring();
		}
		
		emailWithAttachment.putExtra(android.content.Intent.EXTRA_TEXT, "<i>Sent from PDF Max for Android - visit www.vendor.example for more information</i>");
		emailWithAttachment.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		
		final Intent fs = emailWithAttachment;
		
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.startActivity(Intent.createChooser(fs, "Send Email"));
			}
		});

		// Success is reported once the chooser is posted, before the user picks an app or sends
		// anything.
		if(watcher != null) {
			watcher.onTransferCompleted(true);
		}
		
	}

	/**
	 * For each file with stored bookmarks, copies it into the email temp folder, writes the
	 * bookmarks as the copy's outline and points the FileItem at the copy. Files with no
	 * bookmarks, or whose copy fails or does not open as valid, keep their own file.
	 */
	class OpenPdfToExportBookmarks extends AsyncTask<Void, Void, Void> {

		List<FileItem> files;
		ProgressDialog tempDialog;
		boolean exportBookmarks;

		public OpenPdfToExportBookmarks(List<FileItem> files, boolean exportBookmarks) {
			this.exportBookmarks = exportBookmarks;
			this.files = files;

			if(exportBookmarks) {
				// Built on the UI thread during the OK click; ProgressDialog.show already displays
				// it, and it cannot be cancelled, so it stays until onPostExecute.
				tempDialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading));
				tempDialog.setCancelable(false);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(exportBookmarks) {
				tempDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			if(exportBookmarks) {
				for(FileItem file : files) {
					List<BookMark> list = CAMDatabase.INSTANCE.getListBookMark(file.getFile().getPath());
					if (list.isEmpty()) {
						continue;
					}

					if(!(new File(Global.TEMPS_DIR_EMAIL)).exists()) {
						(new File(Global.TEMPS_DIR_EMAIL)).mkdirs();
					}

					// The path is joined by plain concatenation, so TEMPS_DIR_EMAIL must end with
					// a separator; the millisecond stamp keeps repeated exports of one file apart,
					// as "a.pdf" plus the millis plus ".pdf".
					final String exportedFile = Global.TEMPS_DIR_EMAIL + file.getFile().getName() + System.currentTimeMillis() + ".pdf";
					boolean success = FileManager.copyFile(file.getFile().getPath(), exportedFile);
					Document doc = new Document(exportedFile, false);
					if (doc == null || !doc.isValidFile() || !success) {
						continue;
					}

					ArrayList<CAMOutlineItem> bookmarksList = new ArrayList<CAMOutlineItem>();
					// Each bookmark becomes one outline item with its title and target page, in
					// list order.
					for (BookMark mark : list) {
						CAMOutlineItem outline = new CAMOutlineItem();
						outline.title = mark.title;
						outline.setDestPageNo(mark.pageNo);
						bookmarksList.add(outline);
					}

					CAMOutline outline = new CAMOutline(bookmarksList);
					doc.updateOutline(outline, bookmarksList.size());
					doc.writeToFile();
					doc.close();
					// Changes the caller's FileItem, so after sending it refers to the exported
					// copy.
					file.setFile(new File(exportedFile));
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			
		}

		@Override
		protected void onPostExecute(Void result) {
			
			if(exportBookmarks) {
				tempDialog.dismiss();
			}
			
			if(watcher != null) {
				watcher.onPreparingTransfer();
			}
			
			// email zips and queries installed apps, so it runs on a new thread instead of the UI
			// thread that runs onPostExecute.
			new Thread() {
				public void run() {
					email(files);
				}
			}.start();

		}
	}
	
	/**
	 * onPreparingTransfer comes after the export step, onTransferring just before the chooser, and
	 * onTransferCompleted with false on a failure or a dialog cancel, or with true once the
	 * chooser is posted.
	 */
	public interface FileTransferWatcher {
		public void onPreparingTransfer();
		public void onTransferring();
		public void onTransferCompleted(boolean success);
	}
}
