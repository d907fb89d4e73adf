/*
 * Uploads each local file in a list to one folder of the chosen cloud service and reports per-file
 * progress to CSyncManager. For each file, updateFileFolder first calls exportBookmark, which may
 * swap the item's file for a temporary copy holding the saved document and a bookmark outline. It
 * then derives the cloud title and uploads the file through the service's API. Dropbox uploads
 * block in place, Box and OneDrive uploads are awaited on a CountDownLatch released by their
 * listener, and Google Drive is judged by whether its call returns non-null. Callback fields are
 * shared with the anonymous listeners, so they are reassigned per file.
 */
package com.seldetor.cloud.manager.sync.upload;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.service.box.CBoxAPI;
import com.seldetor.cloud.service.dropbox.CDropBoxAPI;
import com.seldetor.cloud.service.googledrive.CGoogleDriveAPI;
import com.seldetor.cloud.service.onedrive.COneDriveAPI;
import com.seldetor.config.Global;
import com.seldetor.core.engine.CAMOutline;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.database.CAMDatabase;
import com.seldetor.model.BookMark;
import com.seldetor.model.Document;
import com.seldetor.model.FileItem;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.microsoft.live.LiveOperation;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The process will run on background to upload the list of file/folder to cloud
 * storage service
 * 
 * 
 */
public class CSyncUploadFileProcess extends SpiceRequest<Boolean> {
	// --------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	// --------------------------------------------------------------------------------------------
	/**
	 * Default constructor
	 * 
	 * @param cloudServiceType
	 *            Cloud service type
	 * @param listFiles
	 *            List of files to upload
	 * @param parentID
	 *            Cloud parent folder ID
	 * @param isExportBookmark
	 *            Indicate export bookmark to doc file or not
	 * @param hasFileChange
	 *            Indicate if file has change or not
	 */
	public CSyncUploadFileProcess(CManager.CServiceType cloudServiceType, List<FileItem> listFiles, String parentID,
			boolean isExportBookmark, boolean hasFileChange) {
		super(Boolean.class);
		cType = cloudServiceType;
		this.listFiles = listFiles;
		this.parentID = parentID;
		// Taken from the list once, so the "n of total" status stays fixed even though items are
		// later given new files; a null list gives 0.
		totalFiles = (listFiles != null) ? listFiles.size() : 0;
		this.isExportBookmark = isExportBookmark;
		this.hasFileChange = hasFileChange;
	}// CSyncUploadFileProcess

	// --------------------------------------------------------------------------------------------
	// MEMBERS
	// --------------------------------------------------------------------------------------------
	/** Cloud service type */
	private CManager.CServiceType cType;

	/** List of files to upload */
	private List<FileItem> listFiles;

	/** Cloud parent folder ID */
	private String parentID;

	/** Sync result */
	private boolean result = true;

	/** Indicate export bookmark to doc file or not */
	private boolean isExportBookmark = false;

	/** Indicate if file has change or not */
	private boolean hasFileChange = false;

	/** The total files that needs to upload (default: 0) */
	private int totalFiles = 0;

	/** The current upload file at this time (default: 0) */
	private int currentDownloadFile = 0;

	/** The Dropbox upload request */
	private DropboxAPI.UploadRequest requestDropbox = null;

	/** The onedrive result */
	private LiveOperation onedriveResult = null;

	/** The box result */
	private Thread boxResult = null;

	/** The upload box result */
	private boolean uploadResult = false;

	/** The variable wait */
	private CountDownLatch uploadWait = null;

	/** Update file result */
	private boolean isSuccess = false;

	// --------------------------------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------------------------------
	@Override
	public Boolean loadDataFromNetwork() throws Exception {
		return updateFileFolder();
	}// loadDataFromNetwork

	/**
	 * Upload the files to the cloud parent folder<br>
	 * 
	 * @return True if success, vice versa
	 */
	private boolean updateFileFolder() {
		// A null list fails at once, while an empty list skips the loop and returns true.
		if (listFiles != null) {
			result = true;
			currentDownloadFile = 0;
			for (FileItem item : listFiles) {
				// Cancellation is checked only between files and ends the whole batch as failed;
				// files already uploaded stay uploaded.
				if (CManager.INSTANCE.isCancelDownload()) {
					return false;
				}

				// One-based index of the file now in transfer, read by the progress listeners
				// below.
				currentDownloadFile++;
				// Must run before the name and length are read, because it may point the item at a
				// temporary copy whose length differs from the original.
				exportBookmark(item);
				final String fileName = CUtils.getFileNameWithoutExtension(item.getFile().getName());
				final String fileTitle = CManager.INSTANCE.validateFileName(cType, parentID, fileName, false);
				final long fileLength = item.getFile().length();
				// Reset per file so a success left from the previous file cannot be counted for
				// this one.
				isSuccess = false;
				// Progress 0 is sent before any service call so the status shows the new file even
				// if no progress callback ever fires.
				CSyncManager.INSTANCE.updateTransferFileStatus(fileTitle, 0, currentDownloadFile, totalFiles);

				switch (cType) {
				case DROPBOX:
					DropboxAPI.Entry result = null;
					FileInputStream in = null;
					try {
						in = new FileInputStream(item.getFile());
						// The Dropbox destination is parentID joined directly to the title, so
						// parentID must already end with a path separator.
						requestDropbox = CDropBoxAPI.addFileAsync(in, item.getFile().length(), parentID + fileTitle,
								new ProgressListener() {
									@Override
									public void onProgress(long done, long total) {
										try {
											if (CManager.INSTANCE.isCancelDownload()) {
												if (requestDropbox != null) {
													requestDropbox.abort();
												}
											} else {
												// Percent is done over total, capped at 99; e.g. 512
												// of 1024 bytes gives 50, and 1024 of 1024 gives 99.
												int progress = Math.min((int) (((float) done * 100) / total), 99);
												CSyncManager.INSTANCE.updateTransferFileStatus(fileTitle, progress,
														currentDownloadFile, totalFiles);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
						// A null request leaves the entry null, so the file counts as failed.
						if (requestDropbox != null) {
							result = requestDropbox.upload();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// Any exception above also leaves the entry null, which marks this file as
					// failed without stopping the loop.
					isSuccess = (result != null);
					break;
				case BOX:
					// A new latch of count 1 per file; the loop blocks until completion or
					// cancellation counts it down.
					uploadWait = new CountDownLatch(1);
					uploadResult = false;
					boxResult = CBoxAPI.addFileAsync(item.getFile(), fileTitle, parentID, new UploadListenr() {
						@Override
						public void onUploadProgess(long done) {
							try {
								if (CManager.INSTANCE.isCancelDownload()) {
									// On cancel the upload thread is interrupted and the latch
									// released, leaving uploadResult false so the file counts as
									// failed.
									boxResult.interrupt();
									uploadWait.countDown();
								} else {
									// Box reports only bytes done, so the percent uses the file
									// length read before the upload started.
									int progress = Math.min((int) (((float) done * 100) / fileLength), 99);
									CSyncManager.INSTANCE.updateTransferFileStatus(fileTitle, progress,
											currentDownloadFile, totalFiles);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onUploadCompeted(boolean result) {
							uploadResult = result;
							uploadWait.countDown();
						}
					});

					try {
						uploadWait.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					isSuccess = uploadResult;
					break;
				case GOOGLEDRIVE:
					// Success here is only that the call returned an object; the completion
					// callback is empty and nothing awaits it, and cancellation only stops
					// progress updates.
					isSuccess = CGoogleDriveAPI.addFileAsync(item.getFile().getPath(), fileTitle, parentID,
							new UploadListenr() {
								@Override
								public void onUploadProgess(long done) {
									try {
										if (!CManager.INSTANCE.isCancelDownload()) {
											int progress = Math.min((int) (((float) done * 100) / fileLength), 99);
											CSyncManager.INSTANCE.updateTransferFileStatus(fileTitle, progress,
													currentDownloadFile, totalFiles);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onUploadCompeted(boolean result) {
								}
							}) != null;
					break;
				case ONEDRIVE:
					uploadWait = new CountDownLatch(1);
					// The returned operation is kept in a field so the progress callback can
					// cancel it.
					onedriveResult = COneDriveAPI.addFileAsync(item.getFile(), fileTitle, parentID, new UploadListenr() {
						@Override
						public void onUploadProgess(long done) {
							try {
								if (CManager.INSTANCE.isCancelDownload()) {
									if (onedriveResult != null) {
										onedriveResult.cancel();
									}
									// Releasing the latch on cancel lets the loop move on with
									// isSuccess still false, unless a completion callback already
									// set it.
									uploadWait.countDown();
								} else {
									int progress = Math.min((int) (((float) done * 100) / fileLength), 99);
									CSyncManager.INSTANCE.updateTransferFileStatus(fileTitle, progress,
											currentDownloadFile, totalFiles);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onUploadCompeted(boolean result) {
							// OneDrive writes isSuccess directly from its completion callback
							// instead of going through a separate flag.
							isSuccess = result;
							uploadWait.countDown();
						}
					});

					try {
						uploadWait.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}

				// One failed file makes the batch result false, but the remaining files are still
				// uploaded.
				if (!isSuccess) {
					result = false;
				}
			}
		} else {
			return false;
		}

		return result;
	}// updateFileFolder

	/**
	 * Export bookmark from PDF file
	 * 
	 * @param item
	 *            The pdf file
	 */
	private void exportBookmark(FileItem item) {
		// Nothing is exported unless the open document has unsaved changes or bookmarks are to be
		// written, so the item keeps its original file.
		if (hasFileChange || isExportBookmark) {
			boolean updateOutline = false;
			final File outputDir = new File(Global.TEMPS_DIR_EMAIL);
			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}
			final File outputFile = new File(outputDir, item.getFile().getName());
			// Any earlier copy with the same name in the temporary folder is removed before the
			// new one is written.
			if (outputFile.exists()) {
				outputFile.delete();
			}

			Document doc = null;
			if (hasFileChange) {
				// Saves the currently open document to the temporary path, which then becomes the
				// file to upload.
				Document.getInstance().saveAs(outputFile.getPath());
				updateOutline = true;
			}

			if (isExportBookmark) {
				boolean isContinue = true;
				List<BookMark> listBookmark = CAMDatabase.INSTANCE.getListBookMark(item.getFile().getPath());
				// With no bookmarks the outline step is skipped, but a copy saved above is still
				// used.
				if (listBookmark == null || listBookmark.isEmpty()) {
					isContinue = false;
				}

				if (isContinue) {
					// When a changed copy was saved, bookmarks are applied to that copy so both
					// edits and outline are uploaded.
					String inputFile = updateOutline ? outputFile.getPath() : item.getFile().getPath();
					doc = new Document(inputFile, false);
					if (doc == null || !doc.isValidFile()) {
						isContinue = false;
					}
				}

				if (isContinue) {
					ArrayList<CAMOutlineItem> thumbnailItems = new ArrayList<CAMOutlineItem>();
					// Each bookmark becomes one outline entry with its title and destination page,
					// in database order.
					for (BookMark item1 : listBookmark) {
						CAMOutlineItem thumbnailItem = new CAMOutlineItem();
						thumbnailItem.title = item1.title;
						thumbnailItem.setDestPageNo(item1.pageNo);
						thumbnailItems.add(thumbnailItem);
					}
					CAMOutline outline = new CAMOutline(thumbnailItems);

					doc.updateOutline(outline, thumbnailItems.size());
					doc.writeToFile();
					updateOutline = true;
				}

				// Closed whenever one was opened, including when it proved invalid.
				if (doc != null) {
					doc.close();
				}
			}

			if (updateOutline) {
				// The item in the caller's list is changed to point at the temporary file, so the
				// upload and its length use that file.
				item.setFile(new File(outputFile.getPath()));
			}
		}
	}// exportBookmark

	/** Upload file listener */
	public interface UploadListenr {
		/**
		 * Receives the number of bytes sent so far; callers turn it into a percent of the file
		 * length.
		 */
		void onUploadProgess(long done);

		/**
		 * Reports the final upload result; Box and OneDrive callers release their latch here.
		 */
		void onUploadCompeted(boolean result);
	}// UploadListenr
}
