package com.seldetor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.seldetor.activity.viewfile.PDFPageAdapter;
import com.seldetor.activity.viewfile.PDFViewHorizontal;
import com.seldetor.activity.viewfile.PDFViewReflow;
import com.seldetor.activity.viewfile.PDFViewVertical;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.cloud.service.box.CBoxLogin;
import com.seldetor.cloud.service.googledrive.CGoogleDriveLogin;
import com.seldetor.config.Global;
import com.seldetor.core.engine.CAMMarkupManager;
import com.seldetor.manager.ActivityStackManager;
import com.seldetor.manager.FileManager;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.ZoomInWriting;
import com.seldetor.model.annotation.FactoryRubberStamp;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.DialogQuestion;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.ThumbArrayAdapter;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.CParserFiles;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.imagecache.PageThumbLoader;
import com.seldetor.util.sound.SoundController;
import com.radaee.pdfex.ThumbView;
import com.radaee.reader.PDFReader;
import java.util.ArrayList;
import java.util.Stack;

public class ViewPageActivity extends SherlockFragmentActivity implements
		DialogCustomFragment.StickyNoteDialogListener,
		DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener,
		DialogFontsType.OnClickFontsType, CSyncListener,
		CBaseLogin.CLoginListener, CSyncFileListener,
		CBaseDownload.CDownloadListener,
		MyProgressDialog.CancelDownloadListener {
	private ReaderView mDocView;
	private EditText mPasswordView;
	private AlertDialog.Builder mAlertBuilder;

	/**
	 * Static, so it is shared by all instances and set again each time createUI runs.
	 */
	public static boolean hasBeenEditedInCamellia = false;
	private Stack<Integer> stPrePage = new Stack<Integer>();
	private ArrayList<Integer> listThumbs;
	private static PageThumbLoader imageLoader;
	private boolean thumbOnclick = false;
	private boolean touchLock;
	private PointF signatureTarget;
	private int signaturePage;
	private LinearLayout toolbarLeft;
	private FrameLayout toolbarRight;

	private PDFReader m_vPDF = null; // reflow view
	private ThumbView m_vThumb = null; // thumb view for reflow view
	private ThumbArrayAdapter adapterThumb; // adapter for thumb view
	private EditText mGotoPage;
	private EditText searchText;

	private ActionBar actionBar;
	private ActionMode actionModePopUp;
	private TextToSpeech tts;
	private boolean ttsWait;

	private String fileName;
	private String filePath;
	private int pageIndex = 0;

	/**
	 * View work is always posted through runOnUiThread, so this can be called from a worker
	 * thread. Document.init and the stored page are only used when no Document exists yet.
	 */
	private void openDocument() {
		if (Document.getInstance() == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TextView) findViewById(R.id.page_reflow_title))
							.setText(fileName);
				}
			});
			pageIndex = AppPreferences.INSTANCE.getPageNumber(filePath);
			Document.init(filePath);
		}

		// A locked file also counts as openable here. It goes on the opened list and gets a title,
		// but its UI is only built after a correct password.
		if (Document.getInstance() != null
				&& (Document.getInstance().isValidFile() || Document
						.getInstance().isLockFile())) {

			// A file counts as already opened only when both name and path match, so the opened
			// list gets no duplicates.
			boolean isExist = false;
			for (CParserFiles.FileDoc file : CParserFiles.getPathOpened()) {
				if (file.fileName.equals(fileName)
						&& file.filePath.equals(filePath)) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				CParserFiles.pushPathOpened(filePath, fileName);
			}

			if (Document.getInstance().isValidFile()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						createUI();
					}
				});
			} else if (Document.getInstance().isLockFile()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestPassword(false);
					}
				});
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setTitlePage();
					hideProgressDialog();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Invalid file!",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	}


	/**
	 * The dialog cannot be cancelled by back or outside touch. Cancel closes the activity, and a
	 * wrong password opens a new dialog with the invalid title, with no limit on attempts.
	 */
	public void requestPassword(final boolean again) {
		// A fresh field each time, so hideKeyboard and showKeyboard always act on the dialog
		// currently shown.
		mPasswordView = new EditText(this);
		mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mPasswordView.setTransformationMethod(new PasswordTransformationMethod());

		AlertDialog alert = mAlertBuilder.create();
		alert.setTitle(getString(again ? R.string.input_passwrod_invalid
				: R.string.input_password));
		alert.setView(mPasswordView);
		alert.setCancelable(false);
		alert.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hideKeyboard();
						if (Document.getInstance().tryToUnlockWithPassword(
								mPasswordView.getText().toString()))
							createUI();
						else
							requestPassword(true);
					}
				});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alert.show();
	}

	@SuppressLint("NewApi")
	public void createUI() {
		if (Document.getInstance() != null) {
			hasBeenEditedInCamellia = Document.getInstance()
					.hasBeenEditedInCamellia();
			if (mDocView == null) {
				// Any value other than "Horizontal" or "Vertical" picks reflow. BITMAP_SCALE must
				// be set before the view is built, and it is 0.75 only for reflow on
				// high-resolution devices.
				final String type = AppPreferences.INSTANCE.getPageTurning();
				if (type.equals("Horizontal")) {
					Global.BITMAP_SCALE = 1f;
					mDocView = new PDFViewHorizontal(this, this);
				} else if (type.equals("Vertical")) {
					Global.BITMAP_SCALE = 1f;
					mDocView = new PDFViewVertical(this, this);
				} else {
					Global.BITMAP_SCALE = SystemUtils
							.isHightResolutionDevice(ViewPageActivity.this
									.getApplicationContext()) ? 0.75f : 1f;
					mDocView = new PDFViewReflow(this, this);
				}

				mDocView.setAdapter(new PDFPageAdapter(ViewPageActivity.this
						.getApplicationContext()));
				mDocView.setDisplayedViewIndex(pageIndex);

				((RelativeLayout) findViewById(R.id.root_view)).addView(
						mDocView, 0);
				mDocView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								if (ttsWait) {
									ttsWait = false;
								}
							}
						});
				showCase();
			} else {
				mDocView.setAdapter(new PDFPageAdapter(ViewPageActivity.this
						.getApplicationContext()));
				mDocView.setDisplayedViewIndex(pageIndex);
			}

			toggleHideNavigationBar();
			initTabViewPage();
			setViewAdapter();
			checkCloudFileStatus(filePath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2016) {
			((CGoogleDriveLogin) CManager.INSTANCE
					.getLoginService(CManager.CServiceType.GOOGLEDRIVE))
					.onAuthenticated(resultCode, data);
		} else if (requestCode == 2017) {
			((CBoxLogin) CManager.INSTANCE
					.getLoginService(CManager.CServiceType.BOX))
					.onAuthenticated(resultCode, data);
		} else {
			// Cloud login results leave touch and the progress dialog alone. Every other result
			// unlocks touch and hides the dialog first.
			hideProgressDialog();
			touchLock = false;
			if (requestCode == 213) {
				if (resultCode == RESULT_OK && data != null) {
					String signature = data.getStringExtra("sign_data");
					if (!TextUtils.isEmpty(signature)) {
						int color = data.getIntExtra("sign_color", Color.RED);
						float width = data.getFloatExtra("sign_width", 1);
						// signatureTarget and signaturePage must be set before the signature
						// screen is started.
						mDocView.createSignature(signatureTarget.x,
								signatureTarget.y, signaturePage, color, width,
								signature);
					}
				}
			} else if (requestCode == 31) {
				if (resultCode == RESULT_OK && data != null) {
					pageIndex = data.getIntExtra("pageIndex", pageIndex);
					// Rebuilds the thumbnail list as 0 to pageCount-1, for example [0, 1, 2] for
					// three pages.
					listThumbs.clear();
					for (int i = 0; i < Document.getInstance().getPageCount(); i++) {
						listThumbs.add(i);
					}
					reloadDocument(data.getStringExtra("saveToBackUp"));
					updateBookmark();
					if (mDocView != null) {
						mDocView.requestLayout();
					}
				}
			} else if (requestCode == 58 && resultCode == RESULT_OK) {
				boolean isStandard = data.getBooleanExtra("IsStandardStamp",
						true);
				if (isStandard) {
					String typeStamp = data.getStringExtra("nameStamp");
					mDocView.drawAnnotation.stamp = FactoryRubberStamp
							.getRubberStamp(typeStamp);
				} else {
					String pathStamp = data.getStringExtra("file_path_stamp");
					mDocView.drawAnnotation.stamp = FactoryRubberStamp
							.getRubberStamp("Custom");
					Bitmap bitmap = BitmapFactory.decodeFile(pathStamp);
					// The custom stamp bitmap always sits under the cache key "New", so any
					// earlier one is removed before adding.
					if (Document.getInstance().getBitmapFromCache("New") != null)
						Document.getInstance().removeBitmapToCache("New");
					Document.getInstance().addBitmapToCache(bitmap, "New");
				}
				mDocView.setDrawType(BaseAnnotation.Type.Stamp);
				// Cleared before the action mode starts, so the graphics mode is not taken for an
				// open popup.
				actionModePopUp = null;
				supportInvalidateOptionsMenu();
				startActionModeCallback(onActionModeGraphicsCallBack);
				hideAllToolbar();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mDocView != null)
			pageIndex = mDocView.getDisplayedViewIndex();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the open Document across a configuration change, so openDocument finds an instance and
	 * skips Document.init and the stored page lookup.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return Document.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The whole resume step is skipped while TTS is still speaking, so touch stays locked
		// during speech.
		if (tts == null || !tts.isSpeaking()) {
			touchLock = false;// unlock
			hideLoadingView(true);
			if (adapterThumb != null)
				adapterThumb
						.setActionGoPageListener(new ThumbArrayAdapter.onActionGoPageListener() {
							@Override
							public void onItemClick(final int position) {
								// Tapping the current page does nothing. Otherwise the page being
								// left is pushed onto stPrePage, so the jump can be undone.
								if (mDocView.getDisplayedViewIndex() != position) {
									thumbOnclick = true;
									stPrePage.push(mDocView
											.getDisplayedViewIndex());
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

			try {
				if (CManager.INSTANCE.getServiceType() != null
						&& CManager.INSTANCE.getServiceType().equals(
								CManager.CServiceType.DROPBOX)) {
					// While Dropbox login is still running, the method returns early and the
					// navigation bar is not toggled on this resume.
					if (CManager.INSTANCE.isAuthenticating()) {
						CManager.INSTANCE.isAuthenticationSuccessful();
						return;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			toggleHideNavigationBar();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the page so createUI can reopen the view at the same place.
		if (mDocView != null)
			pageIndex = mDocView.getDisplayedViewIndex();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removePhoneStateListener();
		SystemUtils.unbindReferences(findViewById(R.id.root_view));
		cleanTmp();

		ActivityStackManager.INSTANCE.removeFromStack(this);
	}

	/**
	 * Only the contents of the temp folders are deleted.
	 */
	private void cleanTmp() {
		FileManager.deleteChildFile(Global.TEMPS_DIR_EMAIL);
		FileManager.deleteChildFile(Global.TEMPS_DIR_SOUND);
		FileManager.deleteChildFile(Global.TEMPS_DIR_AP);
		FileManager.deleteChildFile(Global.TEMPS_DIR_STAMP_PDF);
	}

	/**
	 * Order matters: TTS stops first, then both views store their page and release, and only then
	 * is the engine closed, because the views read from Document until they are recycled.
	 */
	@Override
	public void finish() {
		shutDownTts(true, true);
		closeDocView(false);// close document view
		// Views are closed before the worker thread starts, so their page numbers are stored while
		// the UI is still on screen. Saving and cache cleanup then run off the UI thread, and
		// finish() is posted back to it only after the save returns.
		closeReflowText(false);// close reflow view
		closeEngine();// close engine
		ZoomInWriting.recycle();// clear memory buffer
		super.finish();
	}

	boolean isSave = false;

	private void closeDocument() {
		if (isSave)
			showProgressDialog(getString(R.string.saving));
		CSyncManager.INSTANCE.unlockFullSync();

		SoundController.getInstance().getStatus();
		if (Document.getInstance() != null) {
			closeDocView(false);// close document view
			closeReflowText(false);// close reflow view
			new Thread(new Runnable() {
				@Override
				public void run() {
					SoundController.getInstance().release();
					if (isSave)
						Document.getInstance().save(true);
					Document.getInstance().clearBitmapCache();
					if (AppPreferences.INSTANCE.isEditAnnotPage())
						FileManager.deleteFileThumb(filePath);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}).start();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled in order: leave reflow text, stop speech, ask about unsaved edits when
		// autosave is off, and otherwise close, saving only if the document was edited.
		if (findViewById(R.id.reflow_text_view).getVisibility() == View.VISIBLE) {
			actionViewModeOriginal();
		} else if (tts != null && tts.isSpeaking()) {
			// Speech is stopped on a worker thread so the UI thread is not blocked.
			new Thread() {
				@Override
				public void run() {
					shutDownTts(true, false);
				}
			}.start();
		} else if (Document.getInstance() != null
				&& !AppPreferences.INSTANCE.isAutoSaveAnnotation()
				&& Document.getInstance().hasEditDocument()) {
			new DialogQuestion(this, getString(R.string.app_name),
					getString(R.string.msg_auto_save_annotation),
					new DialogQuestion.DialogQuestionListener() {
						@Override
						public void btnOkClick() {
							isSave = true;
							closeDocument();
						}

						@Override
						public void btnNoClick() {
							isSave = false;
							closeDocument();
						}
					});
		} else {
			if (Document.getInstance() != null
					&& Document.getInstance().hasEditDocument())
				isSave = true;
			else {
				isSave = false;
			}
			closeDocument();
		}
	}

	/**
	 * Unlike closeDocument, this always saves, and it does so on the calling thread before
	 * finishing.
	 */
	public void closeFileIfNeeded() {
		if (Document.getInstance() != null) {
			if (tts != null && tts.isSpeaking()) {
				new Thread() {
					@Override
					public void run() {
						shutDownTts(true, false);
					}
				}.start();
			}

			closeDocView(false);// close document view
			closeReflowText(false);// close reflow view

			SoundController.getInstance().release();
			Document.getInstance().save(true);
			Document.getInstance().clearBitmapCache();

			if (AppPreferences.INSTANCE.isEditAnnotPage())
				FileManager.deleteFileThumb(filePath);
		}

		finish();
	}

	private void closeReflowText(boolean switchTab) {
		if (m_vThumb != null) {
			m_vThumb.thumbClose();
			m_vThumb = null;
		}
		if (m_vPDF != null) {
			// switchTab keeps the stored page and scale, so only a real close records them.
			if (!switchTab) {
				if (!TextUtils.isEmpty(filePath)) {
					AppPreferences.INSTANCE.savePageNumber(
							m_vPDF.getCurrentPage(), filePath);
					AppPreferences.INSTANCE.savePageScale(m_vPDF.get_viewer()
							.viewGetRatio(), filePath);
				}
			}
			// The thumb is detached before the reader closes, because m_vThumb was already closed
			// above.
			m_vPDF.set_thumb(null);
			m_vPDF.close();
			m_vPDF = null;
		}

	}

	private void closeDocView(boolean switchTab) {
		if (mDocView != null) {
			if (!switchTab) {
				if (!TextUtils.isEmpty(filePath)) {
					AppPreferences.INSTANCE.savePageNumber(mDocView.mCurrent,
							filePath);
				}
			}
			// The page number is stored from mCurrent before recycle releases the view.
			mDocView.recycle(); // close document view
			((RelativeLayout) findViewById(R.id.root_view)).removeView(mDocView);
			mDocView = null;
		}

		// The thumbnail loader is static, so it is shared across instances and is closed and
		// dropped together with the page view.
		if (imageLoader != null) {
			imageLoader.clearCache();
			imageLoader.closeCache();
			imageLoader = null;
		}
	}

	private void closeEngine() {
		if (Document.getInstance() != null)
			Document.getInstance().closeInstance();
		com.radaee.pdf.Global.RemoveTmp();

		CAMMarkupManager.destroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		// Before API 11 the menu key must open the options menu by hand.
		if (Build.VERSION.SDK_INT < 11) {
			if ((event.getAction() == KeyEvent.ACTION_UP)
					&& (keyCode == KeyEvent.KEYCODE_MENU)) {
				openOptionsMenu();
				return result;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(mPasswordView, InputMethodManager.SHOW_IMPLICIT);
			imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
			imm.showSoftInput(mGotoPage, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void showKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (searchText != null)
				imm.hideSoftInputFromWindow(searchText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			if (mPasswordView != null)
				imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
			if (mGotoPage != null)
				imm.hideSoftInputFromWindow(mGotoPage.getWindowToken(), 0);
		}
	}

	public void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null && editText != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void textReflowSingleTabAction() {
		if (actionBar != null) {
			if (actionBar.isShowing()) {
				actionBar.hide();
				hideBookMark();
				// m_vThumb must already exist when the reflow view is shown.
				m_vThumb.setVisibility(View.INVISIBLE);
			} else {
				actionBar.show();
				showBookMark();
				m_vThumb.setVisibility(View.VISIBLE);
			}
		}
	}

	public float getWidthLeftPanel() {
		return toolbarLeft.getWidth();
	}

	public float getRealWidthLeftPanel() {
		// A visible panel counts as its width plus 100, for example 240 gives 340, and a hidden
		// one counts as 20.
		return toolbarLeft.getVisibility() == View.VISIBLE ? (toolbarLeft
				.getWidth() + 100) : 20;
	}

	public boolean isShowToolbarLeft() {
		return toolbarLeft.getVisibility() == View.VISIBLE;
	}

	public void hideBookMark() {
		// A view missing from the current layout gives a null, which is caught here, so the
		// remaining calls are skipped.
		try {
			findViewById(R.id.tab_view).setVisibility(View.GONE);
			findViewById(R.id.page_number).setVisibility(View.GONE);
			findViewById(R.id.page_reflow_title).setVisibility(View.GONE);
			findViewById(R.id.page_reflow_number).setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showBookMark() {
		try {
			findViewById(R.id.tab_view).setVisibility(View.VISIBLE);
			findViewById(R.id.page_number).setVisibility(View.VISIBLE);
			findViewById(R.id.page_reflow_title).setVisibility(View.VISIBLE);
			findViewById(R.id.page_reflow_number).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideToolbarRight(View view) {
		if (toolbarRight.getVisibility() == View.VISIBLE) {
			final android.view.animation.Animation anim = new TranslateAnimation(
					0, toolbarRight.getWidth(), 0, 0);
			anim.setDuration(150);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Set to GONE only when the animation ends. Hiding it at once would cut off
					// the 150 ms slide by the panel's own width.
					toolbarRight.setVisibility(View.GONE);
				}
			});
			toolbarRight.startAnimation(anim);
		}
	}

	
}
