package com.seldetor.activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.activity.viewfile.subview.CustomImageButton;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.manager.transferfile.CTransferFilePickerDialog;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.core.engine.CAMOutline;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.manager.FileManager;
import com.seldetor.model.Document;
import com.seldetor.model.FileItem;
import com.seldetor.model.ZoomInWriting;
import com.seldetor.model.annotation.LinkAnnotation;
import com.seldetor.ui.view.AnnotsListViewAdapter;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.DialogQuestion;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.OutlineArrayAdapter;
import com.seldetor.ui.view.ThumbArrayAdapter;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.CParserFiles;
import com.seldetor.util.sound.SoundController;
import com.radaee.reader.PDFReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.io.FilenameUtils;

public class ViewPageActivity extends SherlockFragmentActivity implements
		DialogCustomFragment.StickyNoteDialogListener,
		DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener,
		DialogFontsType.OnClickFontsType, CSyncListener,
		CBaseLogin.CLoginListener, CSyncFileListener,
		CBaseDownload.CDownloadListener,
		MyProgressDialog.CancelDownloadListener {

	/** pages **/
	private int pageIndex = 0;

	private String filePath;

	private ActionMode actionModePopUp;

	private PDFReader m_vPDF = null;
	/** Bookmark */
	private List<CAMOutlineItem> listOutline;
	private ArrayList<Integer> listTreeOutline;
	private ArrayList<CAMOutlineItem> listOutlineClone;
	private OutlineArrayAdapter adapterOutline;
	/** Annotation */
	private AnnotsListViewAdapter adapterAnnots;
	/** Thumbnail */
	private ThumbArrayAdapter adapterThumb;

	private ListView listThumbnail;

	private ReaderView mDocView;

	boolean isSave = false;

	private ActionBar actionBar;
	private boolean hasLoadAnnots = false;

	/** Cloud */
	private enum CloudMode {
		UPLOAD, // Transfer file
		NORMAL // Normal mode
	}

	private String fileName;

	private CloudMode cloudMode = CloudMode.NORMAL;

	// Listener / Callback
	private CSyncListener cloudModeListener = null;

	private CManager.CServiceType currentCloudType = null;

	private List<FileItem> listUploadFiles = null;
	private boolean isExportBookmark = false;

	/**
	 * Adds a new outline entry. listTree is the index path from the top level of listOutlineClone
	 * down to the parent node; for example, [2, 0] means kid 0 of top-level item 2. A position of
	 * 0 or more puts the entry under that child of the node, and a negative position appends it to
	 * the node itself.
	 */
	@Override
	public void updateOutline(ArrayList<Integer> listTree, String title,
			int pageDest, int position) {
		if (listOutlineClone != null) {
			CAMOutlineItem newOutline = new CAMOutlineItem();
			newOutline.title = title;
			newOutline.setDestPageNo(pageDest);

			if (!listTree.isEmpty()) {
				CAMOutlineItem item = listOutlineClone.get(listTree.get(0));
				for (int i = 1; i < listTree.size(); i++) {
					item = (CAMOutlineItem) item.getKids().get(listTree.get(i));
				}

				if (position >= 0 && !item.getKids().isEmpty()) {
					if (item.getKids().get(position) != null) {
						((CAMOutlineItem) item.getKids().get(position)).getKids().add(newOutline);
					}
				} else {
					item.getKids().add(newOutline);
				}
			} else {
				if (position >= 0 && !listOutlineClone.isEmpty()) {
					// This only matches when position is below the list size, so an out-of-range
					// position at the top level adds nothing, where get(position) would have
					// thrown.
					for (int i = 0; i < listOutlineClone.size(); i++) {
						if (i == position) {
							listOutlineClone.get(i).getKids().add(newOutline);
							break;
						}
					}
				} else {
					listOutlineClone.add(newOutline);
				}
			}

			// The adapter shows the top level only while no subtree is open, so it is refreshed
			// only then. Otherwise the new entry appears when that level is shown again.
			if (listTreeOutline != null && listTreeOutline.isEmpty()) {
				if (adapterOutline == null) {
					initOutlineView();
				}
				adapterOutline.addItem(listOutlineClone);
				adapterOutline.notifyDataSetChanged();
			}

			// The engine outline is rebuilt from the whole clone, with the top-level count, after
			// every insert.
			CAMOutline outline = new CAMOutline(listOutlineClone);
			Document.getInstance()
					.updateOutline(outline, listOutlineClone.size());
		}
	}

	@Override
	public void onCreateLink(int pageNo, String url, String named,
			boolean visibleRetangle, boolean useURL, boolean useNamed) {

		mDocView.drawAnnotation.visibleRectangle = visibleRetangle;
		// URL takes precedence over named, and named over GoTo. Only the field for the chosen
		// action is written; the other fields keep their earlier values.
		mDocView.drawAnnotation.linkAction = useURL ? LinkAnnotation.LinkAction.URI
				: useNamed ? LinkAnnotation.LinkAction.Named : LinkAnnotation.LinkAction.GoTo;

		if (useURL) {
			mDocView.drawAnnotation.URI = url;
		} else if (useNamed) {
			mDocView.drawAnnotation.named = named;
		} else {
			mDocView.drawAnnotation.destPageNo = pageNo;
		}
		mDocView.getDisplayedView().addNewLinkAnnotation(
				mDocView.drawAnnotation.startPoint,
				mDocView.drawAnnotation.endPoint);
	}

	@Override
	public void onCloseLink() {

		cancelActionOnclick(null);
		if (actionModePopUp != null) {
			actionModePopUp.finish();
		}

	}

	@Override
	public void fontsType(String fontType) {
		mDocView.setTextAlignFreeText(mDocView.drawAnnotation.getAlignAnnot(),
				mDocView.drawAnnotation.getFontSizeAnnot(), fontType);
	}

	private void initTabViewPage() {
		final List<CParserFiles.FileDoc> pathOpened = CParserFiles.getPathOpened();

		final LinearLayout tabView = (LinearLayout) findViewById(R.id.tab_view);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = actionBar.getHeight();
		tabView.setLayoutParams(layoutParams);
		tabView.removeAllViews();

		for (int i = 0; i < pathOpened.size(); i++) {

			final CParserFiles.FileDoc fileDoc = pathOpened.get(i);
			final int indexOf = i;
			View itemView = getLayoutInflater().inflate(R.layout.tab_view_item,
					null);

			// A zero width with weight 1 makes every tab take an equal share of the strip.
			LinearLayout.LayoutParams paramsItemView = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			itemView.setLayoutParams(paramsItemView);

			if (fileDoc.fileName.equals(fileName)
					&& fileDoc.filePath.equals(filePath)) {

				((TextView) itemView.findViewById(R.id.title_view_page))
						.setTextColor(getResources().getColor(R.color.black));

				((CustomImageButton) itemView.findViewById(R.id.btn_close_tab_view))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_cancel_light_dark));

				// setBackground exists only from Jelly Bean; older releases need the deprecated
				// setBackgroundDrawable.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					itemView.setBackgroundDrawable(getResources()
							.getDrawable(
									pathOpened.size() == 1 ? R.drawable.shadow_border_tab_viewpage_selected
											: R.drawable.btn_tab_viewpage_selector_light_selected));
				} else {
					itemView.setBackground(getResources().getDrawable(
							pathOpened.size() == 1 ? R.drawable.shadow_border_tab_viewpage_selected
									: R.drawable.btn_tab_viewpage_selector_light_selected));
				}

				// With a single open file the only tab is drawn at half opacity. View.setAlpha
				// exists only from Honeycomb, so older releases hold the same look with a
				// zero-length AlphaAnimation kept by setFillAfter.
				if (pathOpened.size() == 1) {
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
						final AlphaAnimation alpha = new AlphaAnimation(0.5F,
								0.5F);
						alpha.setDuration(0);
						alpha.setFillAfter(true);
						itemView.startAnimation(alpha);
					} else {
						itemView.setAlpha(0.5f);
					}
				}

				// The selected tab ignores clicks
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});

				// Cloud
				int resId = getCloudIcon(fileDoc.filePath, true);
				if (resId > 0) {
					((ImageView) itemView.findViewById(R.id.cloud_icon))
							.setImageResource(resId);
				}

			} else {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					itemView.setBackgroundDrawable(getResources().getDrawable(
							isDarkTheme() ? R.drawable.btn_tab_viewpage_selector_dark
									: R.drawable.btn_tab_viewpage_selector));
				} else {
					itemView.setBackground(getResources().getDrawable(
							isDarkTheme() ? R.drawable.btn_tab_viewpage_selector_dark
									: R.drawable.btn_tab_viewpage_selector));
				}

				itemView.findViewById(R.id.divider_tab_height).setVisibility(
						isDarkTheme() ? View.GONE : View.VISIBLE);

				// 153 of 255 gives inactive tabs a background at about 60% opacity.
				itemView.getBackground().setAlpha(153);
				((TextView) itemView.findViewById(R.id.title_view_page))
						.setTextColor(getResources()
								.getColor(
										isDarkTheme() ? R.color.theme_light_background
												: R.color.tab_inactive_text));

				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						onClickTabViewPage(indexOf, fileDoc);
					}
				});

				// Cloud
				int resId = getCloudIcon(fileDoc.filePath, false);
				if (resId > 0) {
					((ImageView) itemView.findViewById(R.id.cloud_icon))
							.setImageResource(resId);
				}
			}

			// BEGIN Close
			itemView.findViewById(R.id.btn_close_tab_view)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							onClickCloseTabViewPage(indexOf, fileDoc);
						}
					});
			// END Close

			((TextView) itemView.findViewById(R.id.title_view_page))
					.setText(CUtils.getFileNameWithoutExtension(fileDoc.fileName));

			tabView.addView(itemView);
		}
	}

	/**
	 * Returns -1 when the file has no cloud service type or the type has no icon here, so callers
	 * test for a value above 0.
	 */
	private int getCloudIcon(final String filePath, boolean isSelected) {
		int resId = -1;
		CManager.CServiceType cType = CManager.INSTANCE.getServiceTypeFromFile(filePath);
		if (cType != null) {
			switch (cType) {
			case DROPBOX:
				resId = R.drawable.menu_recent_dropbox;
				break;
			case BOX:
				resId = R.drawable.menu_recent_box;
				break;
			case ONEDRIVE:
				resId = R.drawable.menu_recent_onedrive;
				break;

			case GOOGLEDRIVE:
				resId = R.drawable.menu_recent_googledrive;
				break;
			}
		}

		return resId;
	}

	/**
	 * Switches the engine to the current filePath. Views are closed on the UI thread first. The
	 * worker thread saves before closeEngine so the old document is written while it is still
	 * open, and it frees caches before the new one is loaded.
	 */
	private void reloadTabViewPage() {
		if (isSave) {
			showProgressDialog(getString(R.string.saving));
		} else {
			showProgressDialog(getString(R.string.loading));
		}

		SoundController.getInstance().getStatus();

		closeDocView(true);
		closeReflowText(true);

		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Release sound
				SoundController.getInstance().release();

				if (isSave) {
					Document.getInstance().save(true);
				}

				Document.getInstance().clearBitmapCache();
				closeEngine();
				ZoomInWriting.recycle();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// filePath already names the new file here, so this restores that file's
						// last page.
						pageIndex = AppPreferences.INSTANCE
								.getPageNumber(filePath);

						Document.init(filePath);
						createUI();
						setTitlePage();

						// Dropping the adapter and the annotation flag makes the thumbnail and
						// annotation lists rebuild for the new document instead of showing the old
						// one.
						adapterThumb = null;

						hasLoadAnnots = false;

						listOutline.clear();
						updateBookmark();

						adapterAnnots.clearListGroupAnnot();
						adapterAnnots.notifyDataSetChanged();

						if (listThumbnail.getVisibility() == View.VISIBLE) {
							reloadThumbnail();
						} else {
							thumbOnClick(null);
						}

						hideProgressDialog();
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Asks whether to save only when auto-save is off and there are edits. In every other case the
	 * document is saved exactly when it has edits. reloadTabViewPage reads isSave afterwards.
	 */
	private void reOpenDocument() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						FilenameUtils.getBaseName(filePath), Toast.LENGTH_SHORT).show();
			}
		});

		shutDownTts(true, true);
		if (!AppPreferences.INSTANCE.isAutoSaveAnnotation()
				&& Document.getInstance().hasEditDocument()) {
			new DialogQuestion(ViewPageActivity.this,
					getString(R.string.app_name),
					getString(R.string.msg_auto_save_annotation),
					new DialogQuestion.DialogQuestionListener() {

						@Override
						public void btnOkClick() {

							isSave = true;
							reloadTabViewPage();
						}

						@Override
						public void btnNoClick() {

							isSave = false;
							reloadTabViewPage();
						}
					});

		} else {

			if (Document.getInstance().hasEditDocument()) {
				isSave = true;
			} else {
				isSave = false;
			}

			reloadTabViewPage();
		}
	}

	/**
	 * The page number and scale are stored under the outgoing filePath, so they must be saved
	 * before filePath is reassigned below.
	 */
	private void onClickTabViewPage(int indexOf, final CParserFiles.FileDoc fileDoc) {
		if (!TextUtils.isEmpty(filePath)) {

			if (mDocView != null) {
				// Save page no.
				AppPreferences.INSTANCE.savePageNumber(
						mDocView.mCurrent, filePath);
			}

			if (m_vPDF != null) {
				// Save the page scale
				AppPreferences.INSTANCE.savePageScale(
						m_vPDF.get_viewer().viewGetRatio(), filePath);
			}

			// Drop the stale thumbnail
			if (AppPreferences.INSTANCE.isEditAnnotPage()) {
				FileManager.deleteFileThumb(filePath);
			}
		}

		File file = new File(fileDoc.filePath);
		// A tab whose file no longer exists is closed instead of opened.
		if (file.exists()) {
			fileName = fileDoc.fileName;
			filePath = fileDoc.filePath;
			reOpenDocument();
			// Cloud
			checkCloudFileStatus(fileDoc.filePath);

		} else {
			onClickCloseTabViewPage(indexOf, fileDoc);
		}
	}

	/**
	 * Removes the tab first, so pathOpened holds only the remaining files. Closing the last one
	 * leaves the screen.
	 */
	private void onClickCloseTabViewPage(int indexOf, final CParserFiles.FileDoc fileDoc) {
		CParserFiles.removePathOpened(fileDoc.filePath, fileDoc.fileName);
		final List<CParserFiles.FileDoc> pathOpened = CParserFiles.getPathOpened();
		if (pathOpened == null || pathOpened.isEmpty()) {
			onBackPressed();
		} else {
			if (fileDoc.fileName.equals(fileName)
					&& fileDoc.filePath.equals(filePath)) {

				if (!TextUtils.isEmpty(filePath)) {
					// Save page no.
					if (mDocView != null) {
						AppPreferences.INSTANCE.savePageNumber(
								mDocView.mCurrent, filePath);
					}

					// Save page scale
					if (m_vPDF != null) {
						AppPreferences.INSTANCE.savePageScale(
								m_vPDF.get_viewer().viewGetRatio(), filePath);
					}

					// Drop the stale thumbnail
					if (AppPreferences.INSTANCE.isEditAnnotPage()) {
						FileManager.deleteFileThumb(filePath);
					}

				}

				// indexOf is the closed tab's old position, so indexOf - 1 is the tab before it in
				// the shortened list. For example, with tabs A, B, C, closing B (1) opens A (0),
				// while closing A (0) opens B, now at 0.
				if (indexOf == 0) {
					fileName = pathOpened.get(0).fileName;
					filePath = pathOpened.get(0).filePath;
				} else {
					fileName = pathOpened.get(indexOf - 1).fileName;
					filePath = pathOpened.get(indexOf - 1).filePath;
				}
				reOpenDocument();

			} else {
				// Closing a tab that is not shown only needs the strip redrawn.
				initTabViewPage();
			}
		}
	}


	private void showDialogTransferExportBookmark() {
		// Check Network
		if (!CUtils.isConnected(this)) {
			Toast.makeText(this, getString(R.string.network_error_message),
					Toast.LENGTH_LONG).show();
		} else {

			final String[] FILE_TYPE = { getString(R.string.export_bookmark) };
			// The box starts checked, so isExportBookmark starts true to match. It then follows
			// the box until OK is pressed.
			final boolean[] FILE_CHOICE = { true };
			isExportBookmark = true;

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.menu_upload));
			alertDialog.setIcon(R.drawable.ic_launcher_dialog);
			alertDialog.setMultiChoiceItems(FILE_TYPE, FILE_CHOICE,
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int type,
								boolean checked) {

							isExportBookmark = checked;
						}
					});
			alertDialog.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});
			alertDialog.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							showDialogTransferFileSelectClouds();
						}
					});
			alertDialog.setCancelable(true);
			alertDialog.create().show();
		}
	}


	/** Show Dialog for Upload **/
	private void showDialogTransferFileSelectClouds() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_add_cloud);
		dialog.setTitle(getString(R.string.folder_picker_upload));

		// Cancel
		dialog.findViewById(R.id.btnDialogCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();
					}
				});

		// Dropbox
		dialog.findViewById(R.id.addDropbox).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						menuHandleTransferFileToCloud(CloudMode.UPLOAD,
								CManager.CServiceType.DROPBOX);
						dialog.dismiss();
					}
				});

		// GoogleDrive
		dialog.findViewById(R.id.addGoogleDrive).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						menuHandleTransferFileToCloud(CloudMode.UPLOAD,
								CManager.CServiceType.GOOGLEDRIVE);
						dialog.dismiss();
					}
				});

		// Box
		dialog.findViewById(R.id.addBox).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						menuHandleTransferFileToCloud(CloudMode.UPLOAD,
								CManager.CServiceType.BOX);
						dialog.dismiss();
					}
				});

		// OneDrive
		dialog.findViewById(R.id.addOneDrive).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						menuHandleTransferFileToCloud(CloudMode.UPLOAD,
								CManager.CServiceType.ONEDRIVE);
						dialog.dismiss();
					}
				});

		// Hide button
		dialog.findViewById(R.id.addLibrary).setVisibility(View.GONE);
		dialog.findViewById(R.id.line0).setVisibility(View.GONE);
		dialog.findViewById(R.id.addDevice).setVisibility(View.GONE);
		dialog.findViewById(R.id.line).setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * The active service type is saved before the upload changes it, so cancelTransferFileMode can
	 * restore it. Only the open document is queued for upload.
	 */
	private void menuHandleTransferFileToCloud(CloudMode cMode, CManager.CServiceType cType) {
		cloudMode = cMode;
		currentCloudType = CManager.INSTANCE.getServiceType();

		listUploadFiles = new ArrayList<FileItem>();
		listUploadFiles.add(new FileItem(new File(filePath)));
		startCloudService(cType);
	}

	/* Control cloud mode (status) */
	private void cancelTransferFileMode() {
		// This does nothing in NORMAL mode, so calling it twice is harmless.
		if (!cloudMode.equals(CloudMode.NORMAL)) {
			if (currentCloudType != null) {
				CManager.INSTANCE.setServiceType(currentCloudType);
			}
			CSyncManager.INSTANCE.clearListFolderLoaded();
			cloudMode = CloudMode.NORMAL;
			cloudModeListener = null;
			listUploadFiles = null;
		}
	}

	/** Dialog folder picker **/
	private void showDialogTransferFilePicker(final CManager.CServiceType cType) {
		showProgressDialog(getString(R.string.loading));

		final CTransferFilePickerDialog picker = new CTransferFilePickerDialog(
				this, cType, R.string.folder_picker_upload, false);

		// The picker is kept as the cloud-mode listener for as long as the upload mode lasts, and
		// cancelTransferFileMode clears it.
		cloudModeListener = picker;

		picker.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {

				new Thread(new Runnable() {

					@Override
					public void run() {

						String parentID = picker.getCurrentFolder();
						// An empty folder ID means no target was chosen, which ends upload mode
						// and restores the earlier service type.
						if (!TextUtils.isEmpty(parentID)) {
							CManager.INSTANCE.startUploadFile(cType,
									listUploadFiles, parentID, isExportBookmark, Document.getInstance().hasEditDocument());
						} else {
							cancelTransferFileMode();
						}

					}
				}).start();

			}
		});

		// Folder data is loaded off the UI thread. The progress dialog stays up until the picker
		// can be shown with its data.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Set data for picker
				picker.setData();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						hideProgressDialog();
						picker.show();
					}
				});

			}
		}).start();

	}

}
