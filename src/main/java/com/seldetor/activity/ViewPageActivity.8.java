package com.seldetor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.activity.viewfile.subview.DrawerStamp;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.core.engine.CAMMarkupManager;
import com.seldetor.core.engine.CAMOutline;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.database.CAMDatabase;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.BookMark;
import com.seldetor.model.Document;
import com.seldetor.model.GroupAnnotListItem;
import com.seldetor.ui.view.AnnotsListViewAdapter;
import com.seldetor.ui.view.BookMarkArrayAdapter;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.OutlineArrayAdapter;
import com.seldetor.ui.view.ThumbArrayAdapter;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.util.PDFUtils;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.imagecache.PageThumbLoader;
import com.seldetor.util.imagecache.ThumbFile;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

/**
 * Reader screen for one PDF. It hosts the page view, the left panel (thumbnails,
 * outline/bookmarks, annotations, search) and the annotation toolbars, and receives callbacks from
 * dialogs, sync, login and download.
 */
public class ViewPageActivity extends SherlockFragmentActivity implements DialogCustomFragment.StickyNoteDialogListener, DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener, DialogFontsType.OnClickFontsType, CSyncListener, CBaseLogin.CLoginListener, CSyncFileListener, CBaseDownload.CDownloadListener, MyProgressDialog.CancelDownloadListener {

	private ReaderView mDocView;

	/* Data */
	private String filePath;
	private String fileName;
	private ArrayList<Integer> listThumbs;

	/* Adapters */
	private ThumbArrayAdapter adapterThumb;
	private AnnotsListViewAdapter adapterAnnots;

	/**
	 * Static, so it is shared by every instance of this screen. reloadDocument clears it and
	 * replaces it with a loader for the new file path.
	 */
	private static PageThumbLoader imageLoader;
	
	/* Actions */
	private boolean thumbOnclick = false;
	/**
	 * Guards the toolbar buttons against a second tap while a tool is starting. It is set before
	 * queryUserToBackup and cleared inside the dismiss listener.
	 */
	private boolean touchLock;

	/*
	 * outline thumb bar annotation
	 */
	private ListView listThumbnail;
	private ListView listOutlinePage;

	private List<CAMOutlineItem> listOutline;
	private ArrayList<CAMOutlineItem> listOutlineClone;
	private ArrayList<Integer> listTreeOutline;

	private OutlineArrayAdapter adapterOutline;

	private RelativeLayout annotView;
	private LinearLayout outlineView;
	private LinearLayout searchView;


	/*
	 * bookmark
	 */
	private List<BookMark> listBookmark;

	private AlertDialog.Builder mAlertBuilder;
	private BookMarkArrayAdapter bookmarkAdapter;

	private ActionMode actionModePopUp;

	/**
	 * Picks the list in the outline tab: 0 shows the document outline, 1 shows bookmarks. It also
	 * decides whether "add" makes a bookmark or an outline entry.
	 */
	private int TYPE_OUTLINE = 0;

	private int pageIndex = 0;

	/**
	 * Previously displayed pages
	 */
	private Stack<Integer> stPrePage = new Stack<>();

	private boolean hasLoadAnnots = false;
	private boolean mustSyncAnnots = false;
	
	public void polylineToolbarOnClick(View v) {
		if(!touchLock){
			touchLock = true;
			// The drawing tool is only armed after the backup prompt is dismissed. actionModePopUp
			// is cleared and the menu invalidated before the action mode starts, so the menu is
			// rebuilt for the new mode.
			queryUserToBackup(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this,BaseAnnotation.Type.PolyLine);
					mDocView.setDrawType(BaseAnnotation.Type.PolyLine);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}
	
	public void stampToolbarOnClick(View v) {
		if(!touchLock){
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Stamp);
					Intent drawerStamp = new Intent(ViewPageActivity.this,DrawerStamp.class);
	    	    	// Request code 58 identifies the stamp picker result.
	    	    	startActivityForResult(drawerStamp, 58);
				}
			});
		}
	}

	public void linkToolbarOnClick(View v) {
		if(!touchLock){
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this,BaseAnnotation.Type.Link);
					mDocView.setDrawType(BaseAnnotation.Type.Link);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void signatureToolbarOnClick(View v) {
		if(!touchLock){
			touchLock = true;
			Intent sign = new Intent(ViewPageActivity.this, SignatureActivity.class);
			startActivity(sign);
			touchLock = false;
		}
	}

	public void undoToolbarOnClick(View v) {
		mDocView.undoAnnotation();
	}

	public void redoToolbarOnClick(View v) {
		mDocView.redoAnnotation();
	}

	public void annotEditNoteOnClick(View v) {

		if (mDocView.getDrawType().equals(BaseAnnotation.Type.Text)) {
			mDocView.editTextNoteAnnotationContent();
		}
	}

	public void actionDoneAnnotOnClick(View v) {
		if(isShowZoomInWriting()) {
			stopZoomInWriting();
		}
		mDocView.refreshViewOntoScreen();
		mDocView.saveNewAnnotation();
	}
	
	/**
	 * Refreshes the cached thumbnail of the displayed page.
	 */
	public void refreshListThumbs() {
		if (listThumbs != null && !listThumbs.isEmpty()) {
			if (imageLoader != null) {
				// The cache key is built from the file and the displayed page index, so only that
				// page's thumbnail is evicted and redrawn.
				ThumbFile thumFile = new ThumbFile(new File(filePath), mDocView.getDisplayedViewIndex());
				imageLoader.removeImageFromCache(thumFile.getKey());
			}

			if (adapterThumb != null) {
				adapterThumb.setImgLoader(imageLoader);
				adapterThumb.updateView(mDocView.getDisplayedViewIndex());
				adapterThumb.notifyDataSetChanged();
				
				// Delayed by 100 ms so the selection is applied after the list has laid out the
				// refreshed data. Any exception is caught and only printed.
				listThumbnail.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try {
							listThumbnail.setSelection(mDocView.getDisplayedViewIndex());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 100);
			}
		}
	}

	public void cancelActionOnclick(View v) {

		// Teardown order: free the markup state, hide the draw layer, leave zoom writing, drop the
		// unsaved annotation, reset the drawing, then leave action mode and restore the toolbar.
		CAMMarkupManager.get().recycle();
		mDocView.getDisplayedView().pagePDF.hideDrawView();

		if(isShowZoomInWriting()) {
			stopZoomInWriting();
		}

		mDocView.removeNewAnnotation();

		mDocView.drawAnnotation.reset();

		mDocView.setActiveActionMode(false);
		showToolbarAnnotation();
	}

	public void pageManagerOnClick(View v) {
		checkSoundController();
		showProgressDialog(getString(R.string.loading));

		// Runs on a worker thread so the progress dialog shown just above can appear before the
		// thumbnail cache is cleared and the page manager starts.
		Thread taskStartPaman = new Thread(new Runnable() {

			@Override
			public void run() {
				startPageManagementActivity();
			}
		});
		taskStartPaman.start();

	}

	public void startPageManagementActivity() {
		if (imageLoader != null) {
			imageLoader.clearCache();
		}

		Intent iPam = new Intent(this, PageManagerActivity.class);
		iPam.putExtra("pageIndex", pageIndex);
		iPam.putExtra("filePath", filePath);
		// Request code 31 identifies the page manager result.
		startActivityForResult(iPam, 31);

	}

	/**
	 * Reopens the document, either at reloadFilePath or, when that is null, at the current
	 * filePath. The old Document singleton is closed before Document.init, and fileName changes
	 * only if the new file exists.
	 */
	public void reloadDocument(String reloadFilePath) {
		if (mDocView != null){
			mDocView.resetView();
		}

		if(Document.getInstance() != null){
			Document.getInstance().closeInstance();
		}

		if (reloadFilePath != null) {
			filePath = reloadFilePath;
			File f = new File(filePath);
			if (f.exists()) {
				fileName = f.getName();
			}
		}

		Document.init(filePath);
		if (imageLoader != null) {
			imageLoader.clearCache();
		}

		imageLoader = new PageThumbLoader(this, filePath);

		// The thumbnail list is rebuilt here only if it was already filled. Otherwise
		// reloadThumbnail builds it when the thumbnail tab is opened.
		if (adapterThumb != null && !adapterThumb.isEmpty()) {
			// create listThumbs
			listThumbs = new ArrayList<>();
			for (int i = 0; i < Document.getInstance().getPageCount(); i++) {
				listThumbs.add(i);
			}
			adapterThumb = new ThumbArrayAdapter(ViewPageActivity.this,	listThumbs, imageLoader);
			listThumbnail.setAdapter(adapterThumb);
		}

		// reload document
		new Thread() {

			@Override
			public void run() {
				openDocument();
			}

		}.start();
	}

	// mark the selected tab of the left toolbar
	private void setColorTextToolbarLeft(final int idSelected) {
		// Posted to the UI thread so this can be called from worker threads. Only the indicator
		// matching idSelected stays visible.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int[] idText = { R.id.id_tdThumb, R.id.id_tdOutline,
						R.id.id_tdAnnot, R.id.id_tdsearch };
				for (int id = 0; id < idText.length; id++) {
					if (idText[id] == idSelected) {
						((ImageView) (findViewById(idSelected)))
								.setVisibility(View.VISIBLE);
					} else {
						((ImageView) (findViewById(idText[id])))
								.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	private void reloadThumbnail() {
		// Built lazily with one entry per page index. For example, a 3-page document gives [0, 1,
		// 2].
		if (adapterThumb == null || adapterThumb.isEmpty()) {
			imageLoader = new PageThumbLoader(this, filePath);

			// create listThumbs
			listThumbs = new ArrayList<>();
			for (int i = 0; i < Document.getInstance().getPageCount(); i++) {
				listThumbs.add(i);
			}

			adapterThumb = new ThumbArrayAdapter(ViewPageActivity.this,
					listThumbs, imageLoader);
			adapterThumb.setActionGoPageListener(new ThumbArrayAdapter.onActionGoPageListener() {

				@Override
				public void onItemClick(int position) {
					// Tapping the page already shown does nothing. Otherwise the current index is
					// pushed onto stPrePage so the jump can be undone.
					if (mDocView.getDisplayedViewIndex() != position) {
						thumbOnclick = true;
						stPrePage.push(mDocView.getDisplayedViewIndex());
						mDocView.setDisplayedViewIndex(position);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mDocView.requestLayout();
							}
						});

						supportInvalidateOptionsMenu();
					}
				}
			});
			adapterThumb.updateView(mDocView.getDisplayedViewIndex());
			listThumbnail.setAdapter(adapterThumb);
			
			listThumbnail.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (listThumbnail != null && mDocView != null) listThumbnail.setSelection(mDocView.getDisplayedViewIndex());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 100);
		} else {
			adapterThumb.updateView(mDocView.getDisplayedViewIndex());
			adapterThumb.notifyDataSetChanged();
			
			listThumbnail.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					listThumbnail.setSelection(mDocView.getDisplayedViewIndex());
				}
			}, 100);
		}
	}

	public void thumbOnClick(View v) {
		if (listThumbnail.getVisibility() != View.VISIBLE) {
			listThumbnail.setVisibility(View.VISIBLE);
			outlineView.setVisibility(View.GONE);
			annotView.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);

			setColorTextToolbarLeft(R.id.id_tdThumb);
			reloadThumbnail();
		}
	}

	public void deleteBookMark(int pageNo,String title){
		CAMDatabase.INSTANCE.ItemRemove(filePath,title,pageNo);
	}

	public void updateBookmark(){
		listBookmark.clear();
		listBookmark.addAll(CAMDatabase.INSTANCE.getListBookMark(filePath));
		// Sorts bookmarks by ascending page number. Page indexes are never negative, so the
		// subtraction cannot overflow.
		if(listBookmark.size()>1){
			Collections.sort(listBookmark,new Comparator<BookMark>() {
				
				@Override
				public int compare(BookMark lhs, BookMark rhs) {
					final int value = lhs.pageNo - rhs.pageNo;
					return value < 0 ? -1:value == 0 ? 0:1 ;
				}
			});
		}
		// The database reload may happen off the UI thread, but the adapter must be notified on
		// it.
		runOnUiThread(new Runnable() {  
	        @Override
	        public void run() {
	            bookmarkAdapter.notifyDataSetChanged();
	        }
		});
	}

	public void onClickAddNewBookmark(View v){
		// One-based number for the default bookmark label; it is stored as pageNo - 1. For
		// example, displayed index 4 gives the label suffix 5 and stores 4.
		final int pageNo = getDisplayedViewIndex() + 1;
		if(TYPE_OUTLINE ==1) {
			final EditText mBookMark = new EditText(this);
			mBookMark.setText(getString(R.string.value_bookmark)+" "+pageNo);
			final AlertDialog alert = mAlertBuilder.create();
			alert.setTitle(getString(R.string.bookmark_title));
			// A null view means the dialog is being reopened after an empty name, so the retry
			// message is shown instead.
			if(v != null)
				alert.setMessage(getString(R.string.bookmark_msg));
			else
				alert.setMessage(getString(R.string.bookmark_msg_again));
			alert.setView(mBookMark);
			alert.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	hideKeyboard();
	            	String bmName = mBookMark.getText().toString().trim();
	            	// A name that is empty after trimming saves nothing and reopens the dialog.
	            	if(!TextUtils.isEmpty(bmName))
	            	{
	            		CAMDatabase.INSTANCE.ItemInsert(filePath,bmName, pageNo-1);
	                	updateBookmark();
	            	}else
	            		onClickAddNewBookmark(null);
	            	
	            }
	        });
	        alert.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.dismiss();
	            }
	        });
	        alert.show();
	        // The keyboard request is posted from the focus callback, so it runs once the dialog's
	        // EditText has focus.
	        mBookMark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						mBookMark.post(new Runnable() {
							
							@Override
							public void run() {
								InputMethodManager lManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								lManager.showSoftInput(mBookMark, InputMethodManager.SHOW_IMPLICIT);
							}
						});
					}
				}
			});
	        mBookMark.requestFocus();
		}else {
			// Outline mode: the dialog gets the top-level outline snapshot and the one-based page
			// number.
			DialogAddOutline dialogAddOutline = DialogAddOutline.newInstance(listOutlineClone, listOutlineClone, pageNo);
			dialogAddOutline.setOnUpdateOutline(this);
			dialogAddOutline.show(getSupportFragmentManager(),"Dialog_Add_Outline");
		}
	}

	public void outlineOnClick(View v) {
		if (outlineView.getVisibility() != View.VISIBLE) {
			outlineView.setVisibility(View.VISIBLE);
			listThumbnail.setVisibility(View.GONE);
			annotView.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);

			setColorTextToolbarLeft(R.id.id_tdOutline);
			Spinner spnOutline = (Spinner) findViewById(R.id.spnOutline);
			if(TYPE_OUTLINE == 1){
				spnOutline.setSelection(1);
			}else
				spnOutline.setSelection(0);
			
			spnOutline.setOnItemSelectedListener(new CustomOnItemSelectorOutlineListener());
			// The outline is read from the document only while listOutline is empty. If the
			// document has no outline, listOutlineClone becomes an empty list and the scan runs
			// again on every opening.
			if (listOutline.isEmpty()) {
				findViewById(R.id.outline_scanning).setVisibility(View.VISIBLE);
				setOutlineViewVisible(View.INVISIBLE);
				
				listTreeOutline = new ArrayList<Integer>();

				CAMOutline camOutline = Document.getInstance().getOutlines();

				if(camOutline != null){
					listOutline.addAll(camOutline.getItems());
					// Snapshot of the root items. Move-up navigation rebuilds a level from this
					// list and the path in listTreeOutline.
					listOutlineClone = new ArrayList<CAMOutlineItem>(camOutline.getItems());
					initOutlineView();
				}else{
					listOutlineClone = new ArrayList<CAMOutlineItem>();
				}

				findViewById(R.id.outline_scanning).setVisibility(View.GONE);
				setOutlineViewVisible(View.VISIBLE);
			}else{
				adapterOutline.notifyDataSetChanged();
				findViewById(R.id.outline_scanning).setVisibility(View.GONE);
				setOutlineViewVisible(View.VISIBLE);
			}
		}
	}

	private void initOutlineView() {
		listOutlinePage = (ListView) findViewById(R.id.list_outline);
		adapterOutline = new OutlineArrayAdapter(this,listOutline,1);
		listOutlinePage.setAdapter(adapterOutline);
		adapterOutline.setOnActionItemClickListener(new OutlineArrayAdapter.OnActionItemClickListener() {

			@Override
			public void onItemClick(ArrayList<CAMOutlineItem> items,
					int position) {
				// Records the path into the tree. The root level stores the position unchanged and
				// nested levels store position - 1. This offset must stay in step with how the
				// adapter numbers nested rows.
				listTreeOutline.add((listTreeOutline.isEmpty() ? position
						: (position - 1)));
				adapterOutline.addItem(items);
				adapterOutline.setListTree(listTreeOutline);

				adapterOutline.notifyDataSetChanged();
			}
		});
		adapterOutline.setOnActionGotoListener(new OutlineArrayAdapter.onActionGotoListener() {

			@Override
			public void onActionGoto(CAMOutlineItem camOutline, int position) {
				final int pageNo = camOutline.getDestPageNo();
				if (mDocView.getDisplayedViewIndex() != pageNo) {
					stPrePage.push(mDocView.getDisplayedViewIndex());
					mDocView.setDisplayedViewIndex(pageNo);

					supportInvalidateOptionsMenu();
				}
			}
		});
		adapterOutline.setActionMoveUpListener(new OutlineArrayAdapter.onActionMoveUpOutline() {

			@Override
			public void onClickMoveUp(ArrayList<Integer> listTree) {
				// Rebuilds the current level from the root snapshot along the path, then drops the
				// last step. An empty path means the root is already shown.
				if (listTree.size() > 0) {
					List<CAMOutlineItem> list = listOutlineClone;
					adapterOutline.addItem(PDFUtils.loadOutlineQue(list,listTree));
					listTree.remove(listTree.size() - 1);
					adapterOutline.setListTree(listTree);
					adapterOutline.notifyDataSetChanged();
				}
			}
		});
	}
	
	private void setOutlineViewVisible(int v){
		if(v == View.VISIBLE){
			if(TYPE_OUTLINE == 0) {
				findViewById(R.id.list_outline).setVisibility(View.VISIBLE);
				findViewById(R.id.list_bookmark).setVisibility(View.GONE);
			}else{
				findViewById(R.id.list_outline).setVisibility(View.GONE);
				findViewById(R.id.list_bookmark).setVisibility(View.VISIBLE);
			}	
		}else{
			findViewById(R.id.list_outline).setVisibility(View.INVISIBLE);
			findViewById(R.id.list_bookmark).setVisibility(View.INVISIBLE);
		}
	}

	public void annotOnClick(View v) {
		if (annotView.getVisibility() != View.VISIBLE) {
			annotView.setVisibility(View.VISIBLE);
			outlineView.setVisibility(View.GONE);
			listThumbnail.setVisibility(View.GONE);
			searchView.setVisibility(View.GONE);

			setColorTextToolbarLeft(R.id.id_tdAnnot);
			// Annotation groups are collected on a worker thread. Progress reaches the UI only
			// through the loadAnnot handler codes: 1 at start, 2 per page with annotations, 4
			// after loading, and 5 every time.
			Thread trdAnnot = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The per-page scan runs only once per loaded document.
					if (!hasLoadAnnots) {
						loadAnnot.sendEmptyMessage(1);
						int pageCount = Document.getInstance().getPageCount();
						CountDownLatch countDown = new CountDownLatch(pageCount);
						for (int page = 0; page < pageCount; page++) {
							GroupAnnotListItem groupAnnot = PDFUtils.loadItemGroupAnnot(page);
				
							if (groupAnnot != null) {
								adapterAnnots.addItemGroup(groupAnnot);
								loadAnnot.sendEmptyMessage(2);
							}

							countDown.countDown();
						}
						try {
							countDown.await();
						} catch (InterruptedException ignored) {
						}
						hasLoadAnnots = true;
						// Changes made before the list was filled are merged after the full scan:
						// new annotations are added and deleted ones removed, then the flag is
						// cleared.
						if (mustSyncAnnots) {
							if (Document.getInstance().getListNewAnnotation() != null
									&& !Document.getInstance().getListNewAnnotation().isEmpty()) {
								PDFUtils.syncListAnnots(adapterAnnots, Document
										.getInstance().getListNewAnnotation(),true);
							}
							if (Document.getInstance().getListDeleteAnnotation() != null
									&& !Document.getInstance().getListDeleteAnnotation().isEmpty()) {
								PDFUtils.syncListAnnots(adapterAnnots, Document
										.getInstance().getListDeleteAnnotation(), false);
							}
							mustSyncAnnots = false;
						}
						loadAnnot.sendEmptyMessage(4);
					}
					loadAnnot.sendEmptyMessage(5);
				}
			});
			trdAnnot.start();
		}
	}

}
