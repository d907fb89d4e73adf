package com.seldetor.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.activity.viewfile.render.BitmapHolder;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.model.AnnotListItem;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.RotationObject;
import com.seldetor.model.SearchTextItem;
import com.seldetor.ui.view.AnnotsListViewAdapter;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.SearchArrayAdapter;
import com.seldetor.ui.view.ThumbArrayAdapter;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.ui.view.quickaction.QuickActionNotifier;
import com.seldetor.util.PDFUtils;
import com.seldetor.util.imagecache.PageThumbLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/*
 * This file is an excerpt of the ViewPageActivity class. It covers annotation list
 * selection, search view setup and search results, progress and loading overlays,
 * page number display, and handling of configuration changes.
 */
public class ViewPageActivity extends SherlockFragmentActivity implements DialogCustomFragment.StickyNoteDialogListener, DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener, DialogFontsType.OnClickFontsType, CSyncListener, CBaseLogin.CLoginListener, CSyncFileListener, CBaseDownload.CDownloadListener, MyProgressDialog.CancelDownloadListener {

	private EditText searchText;
	private ReaderView mDocView;
	private int pageIndex = 0 ;

	
	private TextView tvPageNumber;
	private TextView tvPageReflowNumber;
	private TextView txtSearchPageNo;
	private static PageThumbLoader imageLoader;
	private ExpandableListView listAnnotPage;
	private ListView listThumbnail;
	private LinearLayout toolbarLeft;
	private LinearLayout searchView;
	private LinearLayout outlineView;
	private RelativeLayout annotView;
	private boolean thumbOnclick = false;
	private Stack<Integer> stPrePage = new Stack<Integer>();
	private ProgressDialog progressDialog;
	private TextToSpeech tts;
	
	private ActionMode actionModePopUp ;
	public void selectedAnnot() {

		listAnnotPage.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// The child position indexes into the grouped adapter, so the item is read from
				// adapterAnnots rather than from the parent view.
				final AnnotListItem annotItem = (AnnotListItem) adapterAnnots
						.getChild(groupPosition, childPosition);

				mDocView.setDrawType(annotItem.mTypeAnnot);
				// Selecting from the list counts as modifying an existing annotation, so
				// updateListAnnot will not re-add it while it is being edited.
				mDocView.drawAnnotation.isModify = true;

				// The current page is pushed onto stPrePage only when the jump actually changes
				// page.
				if (mDocView.getDisplayedViewIndex() != annotItem.pageNo) {
					stPrePage.push(mDocView.getDisplayedViewIndex());
					mDocView.setDisplayedViewIndex(annotItem.pageNo);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDocView.requestLayout();
						}
					});
					supportInvalidateOptionsMenu();
				}

				// Polls off the UI thread in 100 ms steps until the target page view is shown,
				// giving up once more than 10000 ms have passed (about 101 polls).
				new Thread(new Runnable() {
					public void run() {
						int time = 0;
						// Waiting page finish
						while (mDocView.getDisplayedView() == null
								|| !mDocView.getDisplayedView().isShow()) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {}
							time +=100;
							if (time > 10000){
								break;
							}
						}

						runOnUiThread(new Runnable() {
							public void run() {
								
								if (mDocView.getDisplayedView() != null &&
										mDocView.getDisplayedView().pagePDF != null) {
									// Called before cloneAnnotation so the page's annotation list
									// is fetched first.
									mDocView.getDisplayedView().pagePDF.getListAnnotation();
								}
								BaseAnnotation annot = mDocView.getDisplayedView()
										.pagePDF
										.cloneAnnotation(annotItem.genAnnot,
												annotItem.numAnnot,
												annotItem.idAnnot,
												annotItem.isNew);
								if (annot != null) {
									if (annot.getRect() != null) {
										RectF rect = Document.getInstance()
												.transformRect(
														annot.getRect(),
														mDocView.getDisplayedViewIndex(),
														mDocView.getDisplayedView()
																.getScale(), 0,false);
										// The scroll target is the centre of the transformed rect,
										// e.g. left 100 and right 300 give x = 200.
										PointF point = new PointF(
												(rect.left + rect.right) / 2,
												(rect.top + rect.bottom) / 2);
										mDocView.onScrollToAnnot(point);
										// If the annotation is wider than the render bitmap, the
										// view also zooms so the whole width fits.
										if (rect.width() > BitmapHolder.getInstance().getWidth()) {
											mDocView.onScrollToAnnotFitWidth(mDocView.getDisplayedView(), rect);
										}
									}
									mDocView.getPosureAnnot(annot, mDocView.getDisplayedView());
									
									mDocView.setCurrentDrawingIndex(annotItem.pageNo);
									mDocView.getDisplayedView().drawActiveAnnot();
								}
							}
						});
					}
				}).start();

				// This runs right away on the UI thread and does not wait for the page thread, so
				// the popup opens before the annotation is activated.
				if (mDocView.drawAnnotation.isDrawGraphic()) {
					// Show Edit Graphic Popup
					startActionModeCallback(onActionModeGraphicsCallBack);
				} else if (mDocView.drawAnnotation.isDrawTextMarkup()) {
					// Show Edit Text Markup Popup
					startActionModeCallback(onActionModeTextCallBack);
				}
				hideAllToolbar();

				return true;
			}
		});

	}

	private ListView listSearchText;
	private SearchArrayAdapter adapterSearch;
	private AnnotsListViewAdapter adapterAnnots;
	private ThumbArrayAdapter adapterThumb;
	private List<SearchTextItem> listTextItem;
	private FindTextOnPage findTextOnPage;
	
	public void updateListAnnot(final BaseAnnotation annotation) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					// Until the annotation list has loaded, changes are not applied to it;
					// mustSyncAnnots records that it must be brought up to date later.
					if (hasLoadAnnots) {
						// A new drawing that is not a modification is added or updated; a repair
						// removes the entry instead.
						if (mDocView.drawAnnotation.isDrawing && !mDocView.drawAnnotation.isModify) {
							PDFUtils.updateListAnnot(adapterAnnots, annotation);
						} else if (mDocView.drawAnnotation.isRepair) {
							PDFUtils.removeListAnnot(adapterAnnots, annotation);
						}
						adapterAnnots.notifyDataSetChanged();
					}else {
						mustSyncAnnots = true;
					}
				} catch (Exception e) {
					// The adapter is refreshed even when the update throws, so the list matches
					// whatever state it reached.
					adapterAnnots.notifyDataSetChanged();
				}
			}
		});
	}
	
	private TextView titleAnnot;
	private int zoomInWritingPage;
	
	/**
	 * Toggles the search panel in the left toolbar and focuses the search input
	 */
	private void actionSearchView() {
		if (toolbarLeft.getVisibility() == View.VISIBLE && searchView.getVisibility() == View.VISIBLE) {
			hideToolbarLeft(findViewById(R.id.scrollViewLeft).getWidth());
			hideKeyboard();
		} else {
			initSearchView();
			searchOnClick(null);
			if (toolbarLeft.getVisibility() != View.VISIBLE) {
				showToolbarLeft(findViewById(R.id.scrollViewLeft).getWidth());
			}
			// Focus and the keyboard are requested only when no search is running, so a search in
			// progress is not interrupted by typing.
			if (findTextOnPage == null || findTextOnPage.isFinish) {
				searchText.setFocusable(true);
				searchText.requestFocus();
				showKeyboard();
			}
		}
	}
	
	private boolean hasLoadAnnots = false;
	private boolean mustSyncAnnots = false;
	
	private void setTitleAnnot(String text, ActionMode mode){
		titleAnnot = new TextView(getApplicationContext());
		titleAnnot.setTextColor(getResources().getColor(isDarkTheme() ? android.R.color.primary_text_dark : android.R.color.primary_text_light));
		titleAnnot.setText(text);
		titleAnnot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mode.setCustomView(titleAnnot);
	}
	
	public void startActionModeCallback(ActionMode.Callback callBack) {
		// If a popup is already open, this call only finishes it and starts nothing; a second call
		// is needed to open the new one.
		if (actionModePopUp != null){
			actionModePopUp.finish();
		}else{
			actionModePopUp = startActionMode(callBack);
			invalidateActionMode();
			hideDoneOfCAB();
		}
	}
	
	public boolean isActionModeActivated(){
		return actionModePopUp != null;
	}

	public void initSearchView(){
		// Listeners and the adapter are set up once; listSearchText being non-null marks that this
		// has already been done.
		if (listSearchText == null){
			txtSearchPageNo = (TextView) findViewById(R.id.pageCountSearch);
			searchText = (EditText) findViewById(R.id.text_search_input);
			searchText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the input stops any running search before the user edits the key.
					if (findTextOnPage != null) {
						findTextOnPage.destroy();
						findTextOnPage = null;
					}
					return false;
				}
			});
			
			searchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (findTextOnPage != null) {
						findTextOnPage.destroy();
						findTextOnPage = null;
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {

					// Both the IME search action and a hardware Enter key start a search.
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						
						hideKeyboard();
						String keySearch = searchText.getText().toString();

						// An empty key shows a toast and starts no search.
						if (TextUtils.isEmpty(keySearch)) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.search_empty),
									Toast.LENGTH_SHORT).show();
							return false;
						} else {
							if (findTextOnPage != null){
								findTextOnPage.destroy();
								findTextOnPage = null;
							}
							// Old results are cleared before a new search over pages 0 to
							// getPageCount().
							listTextItem.clear();
							findTextOnPage = new FindTextOnPage(keySearch, 0, Document.getInstance().getPageCount());
							findTextOnPage.execute();
							return true;
						}
					}
					return false;
				}
			});

			adapterSearch = new SearchArrayAdapter(this, listTextItem);

			listSearchText = (ListView) findViewById(R.id.list_search);
			listSearchText.setAdapter(adapterSearch);
			listSearchText.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					// State 0 is the idle scroll state. When the list stops scrolling, the running
					// search is halted after a 500 ms pause on the UI thread.
					if (scrollState == 0 && findTextOnPage != null && !findTextOnPage.isDestroy){
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						findTextOnPage.destroy();	
						
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// A halted search resumes from its saved page once the list is within 10 items
					// of the end. For example, first 5 plus 10 visible gives 15, which meets 25
					// total minus 10.
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 10
							&& findTextOnPage != null
							&& findTextOnPage.isDestroy) {

						findTextOnPage.cancel(true);
						String key = findTextOnPage.getKey();
						int pageNoStart = findTextOnPage.getPageIndex();
						int pageCount = findTextOnPage.getPageCount();
						findTextOnPage = new FindTextOnPage(key, pageNoStart, pageCount);
						findTextOnPage.execute();
					}
				}
			});
			
			listSearchText
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							final SearchTextItem object = (SearchTextItem) listSearchText
									.getItemAtPosition(position);

							final ArrayList<RectF> list = object.getRectf();
							// Jumping to a result on another page needs the same wait for the page
							// view as annotation selection before the highlight can be drawn.
							if (mDocView.getDisplayedViewIndex() != object
									.getPageNo()) {
								stPrePage.push(mDocView.getDisplayedViewIndex());
								supportInvalidateOptionsMenu();
								mDocView.setDisplayedViewIndex(object.getPageNo());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mDocView.requestLayout();
									}
								});
								new Thread(new Runnable() {
									public void run() {
										try {
											int time = 0;
											// Waiting page finish
											while (mDocView.getDisplayedView() == null
													|| !mDocView
															.getDisplayedView()
															.isShow()) {
												try {
													Thread.sleep(100);
												} catch (Exception e) {}
												time +=100;
												if (time > 10000){
													break;
												}
											}

											runOnUiThread(new Runnable() {
												public void run() {
													try {
														mDocView
														.getDisplayedView()
														.getTextSelectionView()
														.showHighlight(list, true, false);
													} catch (Exception e) {}
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).start();
							} else {
								// On the current page the highlight is drawn at once.
								mDocView.getDisplayedView()
										.getTextSelectionView()
										.showHighlight(list, true, false);
							}
						}
					});

		}
	}

	public void clearSearchOnClick(View v) {
		searchText.setText("");
		if (findTextOnPage != null) {
			findTextOnPage.destroy();
		}
	}
	
	public void searchOnClick(View v) {
		initSearchView();
		if (searchView.getVisibility() != View.VISIBLE) {
			searchView.setVisibility(View.VISIBLE);
			outlineView.setVisibility(View.GONE);
			listThumbnail.setVisibility(View.GONE);
			annotView.setVisibility(View.GONE);
			setColorTextToolbarLeft(R.id.id_tdsearch);
		}
	}

	public void showProgressDialog(final String message) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// This may be called from any thread; it is posted to the UI thread, and
					// exceptions are only printed.
					progressDialog = ProgressDialog.show(ViewPageActivity.this, "", message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	

	public void hideProgressDialog() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	public void showLoadingView(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (findViewById(R.id.loadingView) != null){
					findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public void hideLoadingView(final boolean... force){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The overlay stays visible while text-to-speech is speaking unless the first
				// argument is true; calling with no arguments does not force it.
				if (tts == null || !tts.isSpeaking() || (force.length > 0 && force[0]) ){
					if (findViewById(R.id.loadingView) != null){
						findViewById(R.id.loadingView).setVisibility(View.GONE);
					}
				}
			}
		});
		
	}
	
	public void bindOnclick(View v) {
		if (tts != null && tts.isSpeaking()) {
			Toast.makeText(this, getString(R.string.read_aloud_stop),
					Toast.LENGTH_SHORT).show();
		}
	}

	public static PageThumbLoader getImgLoader(){
		return imageLoader;
	}

	public void setPageNumberTitle(int lastNumber, int currentNumber) {
		// The total comes from the adapter count, e.g. "3 of 12".
		String pageNumber = currentNumber + " of " + mDocView.getAdapter().getCount();
		tvPageNumber.setText(pageNumber);
		tvPageReflowNumber.setText( pageNumber );
		
		if (listThumbnail.getVisibility() == View.VISIBLE && listThumbnail != null && adapterThumb != null ) {
			// The thumbnail refresh is delayed by 50 ms. thumbOnclick skips the scroll to the
			// current page once, after a thumbnail click, and is then reset.
			listThumbnail.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						adapterThumb.updateView(mDocView
								.getDisplayedViewIndex());
						adapterThumb.notifyDataSetChanged();
						if (!thumbOnclick)
							listThumbnail.setSelection(mDocView
									.getDisplayedViewIndex());
						thumbOnclick = false;
					} catch (Exception e) {
					}
				}
			}, 50);
			
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onContentChanged();
		if (mDocView != null) {
			final PageView pv = mDocView.getDisplayedView();
			if (pv != null) {
				int lastTop = -1;
				// When page index 1 is shown and page 0 sits 50 px or less from the top, page 0's
				// top is kept as the restore position; -1 means the displayed page's own top is
				// used.
				if (mDocView.getDisplayedViewIndex() == 1) {
					PageView lastPv = mDocView.getPageViewAt(0);
					if (lastPv != null) {
						lastTop = lastPv.getTop();
						int offset_top = 50;

						if (lastTop > offset_top) {
							lastTop = -1;
						}
					}
				}

				final RotationObject rsObject = new RotationObject();

				boolean rotateFlag = mDocView.getDrawingView() != null && mDocView.getDrawingView()
						.getTextSelectionView().isShow();
				rsObject.setShowQuickAction(rotateFlag);
				// The position is stored as a fraction of the page size so it can be reapplied at
				// the new size, e.g. left -200 with width 1000 gives -0.2.
				rsObject.setxRatio(pv.getLeft() / (double) pv.getMeasuredWidth());
				rsObject.setyRatio(pv.getTop() / (double) pv.getMeasuredHeight());
				rsObject.setScale(mDocView.mScale);

				rsObject.setLeft(pv.getLeft());
				rsObject.setTop(lastTop < 0 ? pv.getTop() : lastTop);
				rsObject.setOrientation(true);
				rsObject.setShowZoomInWriting(isShowZoomInWriting());
				rsObject.setActiveZoomInWriting(isActiveZoomInWriting());
				rsObject.setZoomInWritingPage(zoomInWritingPage);

				// The text selection range is saved only when the selection view is showing, so it
				// can be restored after rotation.
				if (rotateFlag) {
					PageView drawingPv = mDocView.getDrawingView();
					rsObject.setStartPage(drawingPv.getTextSelectionView()
							.getTextSelectEngine().getStartPage());
					rsObject.setEndPage(drawingPv.getTextSelectionView()
							.getTextSelectEngine().getEndPage());
					rsObject.setStartGlyph(drawingPv.getTextSelectionView()
							.getTextSelectEngine().getStartGlyph());
					rsObject.setEndGlyph(drawingPv.getTextSelectionView()
							.getTextSelectEngine().getEndGlyph());
				}

				// Form text being edited is saved into rsObject, and the editor is removed before
				// the layout changes.
				if (mDocView.drawForm.isDrawing()) {
					mDocView.getDrawingView().setFormTextBeforeRotation(rsObject);
					mDocView.getDrawingView().removeFormTextEditting();
				}

				final View view = findViewById(R.id.root_view);
				ViewTreeObserver observer = view.getViewTreeObserver();
				// The layout is restored only after the new layout pass. The listener removes
				// itself so it runs once; API levels below JELLY_BEAN only have the older method
				// name.
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							@Override
							public void onGlobalLayout() {
								if (mDocView != null && mDocView.getDisplayedView() != null) {
									mDocView.resetLayout(rsObject);
									supportInvalidateOptionsMenu();
								}
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
									view.getViewTreeObserver().removeGlobalOnLayoutListener(
											this);
								} else {
									view.getViewTreeObserver().removeOnGlobalLayoutListener(
											this);
								}
								QuickActionNotifier.onConfigurationChanged(ViewPageActivity.this);
							}
						});

			}

		}

	}
}
