package com.seldetor.activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.activity.viewfile.subview.CustomImageButton;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.annotation.SoundAnnotation;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.sound.SoundController;
import com.seldetor.util.sound.SoundPlayerListenner;

/**
 * Reader screen hosting a ReaderView with a sliding left toolbar, a sliding right annotation
 * toolbar and a sound controller strip. touchLock keeps overlapping button taps from stacking
 * dialogs or action modes.
 */
public class ViewPageActivity extends SherlockFragmentActivity
implements DialogCustomFragment.StickyNoteDialogListener,
DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener,
DialogFontsType.OnClickFontsType, CSyncListener, CBaseLogin.CLoginListener, CSyncFileListener,
CBaseDownload.CDownloadListener, MyProgressDialog.CancelDownloadListener {

	private FrameLayout toolbarRight;
	private LinearLayout toolbarLeft;
	/**
	 * Set before a tool action starts and cleared when it finishes. While it is true, further
	 * toolbar taps are ignored, so a second tap during the backup query does nothing.
	 */
	private boolean touchLock;
	/**
	 * Records whether the left panel was open when hideAllToolbar ran, so showToolbarAnnotation
	 * can reopen it.
	 */
	private boolean leftPanelShown;
	private ActionMode actionModePopUp;
	private ReaderView mDocView;

	private ActionBar actionBar;

	public void showToolbarRight(View v) {
		// With the toolbar pinned, the close button replaces the pin button. A toolbar that is
		// already visible returns early so the slide-in does not replay.
		if (AppPreferences.INSTANCE.isPinToolbar()) {
			((CustomImageButton)findViewById(R.id.pin_right)).setVisibility(View.GONE);
			((CustomImageButton)findViewById(R.id.close_right)).setVisibility(View.VISIBLE);
			if (toolbarRight.getVisibility() == View.VISIBLE) {
				return;
			}
		} else {
			((CustomImageButton)findViewById(R.id.pin_right)).setVisibility(View.VISIBLE);
			((CustomImageButton)findViewById(R.id.close_right)).setVisibility(View.GONE);
		}

		// Slides in from one toolbar width to the right, e.g. 120 px wide starts 120 px off to the
		// right. Before layout the width is 0, so it appears without sliding.
		Animation anim = new TranslateAnimation(toolbarRight.getWidth(), 0, 0, 0);
		anim.setDuration(150);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible at the start because a TranslateAnimation only moves drawing; a
				// GONE view would not be drawn while it slides.
				toolbarRight.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		toolbarRight.startAnimation(anim);
	}

	public void hideToolbarLeft(float sizeCustom) {
		// Only a visible panel is animated, but the keyboard is hidden in every case.
		if (toolbarLeft.getVisibility() == View.VISIBLE) {

			Animation anim = new TranslateAnimation(0, -sizeCustom, 0, 0);
			anim.setDuration(300);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					toolbarLeft.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					toolbarLeft.setVisibility(View.GONE);
				}
			});
			toolbarLeft.startAnimation(anim);
		}
		hideKeyboard();
	}

	public void showToolbarLeft(float sizeCustom) {
		// While the tab view shows, the panel is padded below the action bar and tabs, e.g. action
		// bar 48 + tabs 40 gives a top padding of 88.
		if (findViewById(R.id.tab_view).getVisibility() == View.VISIBLE) {
			LinearLayout tabView = (LinearLayout) findViewById(R.id.tab_view);
			int height = tabView.getHeight();
			toolbarLeft.setPadding(0, actionBar.getHeight() + height, 0, 0);
		} else {
			toolbarLeft.setPadding(0, 0, 0, 0);
		}
		// A width of 0 or less, as before layout, falls back to 200 so the panel still slides a
		// visible distance.
		if (sizeCustom <= 0) {
			sizeCustom = 200;
		}
		Animation anim = new TranslateAnimation(-sizeCustom, 0, 0, 0);
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				toolbarLeft.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		toolbarLeft.startAnimation(anim);
	}

	public void toolbarLeftOnClick(float sizeCustom) {
		// Here padding follows the action bar's state rather than the tab view's visibility.
		if (actionBar.isShowing()) {
			LinearLayout tabView = (LinearLayout) findViewById(R.id.tab_view);
			int height = tabView.getHeight();
			toolbarLeft.setPadding(0, actionBar.getHeight() + height, 0, 0);

		} else {
			toolbarLeft.setPadding(0, 0, 0, 0);
		}
		if (toolbarLeft.getVisibility() == View.VISIBLE) {
			hideToolbarLeft(sizeCustom);
		} else {
			showToolbarLeft(sizeCustom);
		}
	}

	private void singleTapHide() {
		hideBookMark();
		actionBar.hide();
		// Passing the current width makes the panel slide out by exactly its own width.
		hideToolbarLeft(toolbarLeft.getWidth());
		hideKeyboard();
	}

	public void singleTapShow() {
		showBookMark();
		actionBar.show();
		// Only an open panel is re-padded, since the action bar has just been shown above it.
		if (toolbarLeft.getVisibility() == View.VISIBLE) {
			LinearLayout tabView = (LinearLayout) findViewById(R.id.tab_view);
			int height = tabView.getHeight();
			toolbarLeft.setPadding(0, actionBar.getHeight() + height, 0, 0);
		}
		showToolbarRight(null);
	}

	public void singleTapToolbar() {
		// The tab view's visibility stands for whether the toolbars are showing. When pinned, the
		// right toolbar stays on screen while everything else hides.
		if (findViewById(R.id.tab_view).getVisibility() == View.VISIBLE) {
			singleTapHide();
			if (!AppPreferences.INSTANCE.isPinToolbar()) {
				hideToolbarRight(null);
			}
			return;
		}
		singleTapShow();
	}

	public void showToolbarAnnotation() {
		showToolbarRight(null);
		actionBar.show();
		showBookMark();
		if (leftPanelShown) {
			toolbarLeft.setVisibility(View.VISIBLE);
		}
	}

	public void hideAllToolbar() {
		// Must be read before hideToolbarLeft, which sets the panel to GONE.
		leftPanelShown = toolbarLeft.getVisibility() == View.VISIBLE;
		hideToolbarLeft(toolbarLeft.getWidth());
		if (toolbarRight.getVisibility() == View.VISIBLE) {
			hideToolbarRight(null);
		}
		hideBookMark();
	}

	public void pinToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			boolean isPin = AppPreferences.INSTANCE.isPinToolbar();
			((CustomImageButton)findViewById(R.id.pin_right)).setVisibility(View.GONE);
			((CustomImageButton)findViewById(R.id.close_right)).setVisibility(View.VISIBLE);
			hideBookMark();
			actionBar.hide();
			hideToolbarLeft(toolbarLeft.getWidth());
			hideKeyboard();
			// Toggles the stored pin setting after the UI has been updated from the old value.
			AppPreferences.INSTANCE.savePinToolbar(!isPin);
			touchLock = false;
		}
	}

	public void closeToolbarOnClick (View v){
		if (!touchLock) {
			touchLock = true;
			boolean isPin = AppPreferences.INSTANCE.isPinToolbar();
			((CustomImageButton) findViewById(R.id.pin_right)).setVisibility(View.VISIBLE);
			((CustomImageButton) findViewById(R.id.close_right)).setVisibility(View.GONE);
			hideToolbarRight(null);
			hideBookMark();
			actionBar.hide();
			hideToolbarLeft(toolbarLeft.getWidth());
			hideKeyboard();
			AppPreferences.INSTANCE.savePinToolbar(!isPin);
			touchLock = false;
		}
	}

	public void highlightToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			// The tool is only activated once the backup query dialog is dismissed. touchLock
			// stays set until then, so taps made while the dialog is open are ignored.
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Highlight);
					mDocView.setDrawType(BaseAnnotation.Type.Highlight);
					// Dropping the popup action mode before invalidating the menu and starting a
					// new action mode. Text markup tools use the text callback; shape, note, sound
					// and eraser tools use the graphics callback.
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeTextCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void underlineToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Underline);
					mDocView.setDrawType(BaseAnnotation.Type.Underline);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeTextCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void strikethroughToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.StrikeOut);
					mDocView.setDrawType(BaseAnnotation.Type.StrikeOut);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeTextCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void squigglyToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Squiggly);
					mDocView.setDrawType(BaseAnnotation.Type.Squiggly);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeTextCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void lineToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Line);
					mDocView.setDrawType(BaseAnnotation.Type.Line);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void squareToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Square);
					mDocView.setDrawType(BaseAnnotation.Type.Square);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void ovalToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Circle);
					mDocView.setDrawType(BaseAnnotation.Type.Circle);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void inkToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Opens zoomed writing on the page currently displayed, starting at 0,0.
					startZoomInWriting(mDocView.getDisplayedViewIndex(), 0, 0, false);
				}
			});
		}
	}

	public void textToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.FreeText);
					mDocView.setDrawType(BaseAnnotation.Type.FreeText);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void noteToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Text);
					mDocView.setDrawType(BaseAnnotation.Type.Text);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void eraserToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// The eraser enters a separate erasing mode instead of setting a draw type.
					mDocView.activeErasingMode();
					Toast.makeText(ViewPageActivity.this, "Touch to erase InkAnnotation", Toast.LENGTH_LONG).show();
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}

	public void soundToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Sound);
					mDocView.setDrawType(BaseAnnotation.Type.Sound);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});

		}
	}

	private ProgressBar soundProgress;
	private ImageButton imgSoundPlay;
	private TextView tvSoundDuration;

	public void playSoundOnclick(View v){
		// Play-button state machine: PLAYING goes to STOP, RECORDING ends and goes to NONE, STOP
		// starts playback. NONE does nothing.
		switch (SoundController.getInstance().getStatus()) {
		case PLAYING:
			//Turn playing to stop mode
			setupSoundView(SoundController.SoundStatus.STOP);
			// The strip stays visible after stopping only while an annotation is being drawn;
			// otherwise it is hidden.
			if (!mDocView.drawAnnotation.isDrawing) {
				setupSoundView(SoundController.SoundStatus.NONE);
			}
			break;

		case RECORDING:
			//Turn recording to none mode
			SoundController.getInstance().setAction(SoundController.SoundAction.STOP_RECORD, ViewPageActivity.this, null, null);
			setupSoundView(SoundController.SoundStatus.NONE);
			break;

		case STOP:
			//Turn stop mode to playing
			setupSoundView(SoundController.SoundStatus.PLAYING);
			SoundController.getInstance().playSound(ViewPageActivity.this, new SoundPlayerListenner() {

				@Override
				public void onStartExtractSound() {
					// The spinner replaces the button while the sound is extracted and is swapped
					// back when extraction finishes.
					soundProgress.setVisibility(View.VISIBLE);
					imgSoundPlay.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onFinishExtractSound() {
					soundProgress.setVisibility(View.GONE);
					imgSoundPlay.setVisibility(View.VISIBLE);
				}

				@Override
				public void onRecording(String duration, boolean requireUpdate) {

				}

				@Override
				public void onPlaying(String duration) {
					tvSoundDuration.setText(duration);
				}

				@Override
				public void onCompleted(String duration) {
					tvSoundDuration.setText(duration);
					//Turn playing to stop mode
					setupSoundView(SoundController.SoundStatus.STOP);
					if (!mDocView.drawAnnotation.isDrawing) {
						setupSoundView(SoundController.SoundStatus.NONE);
					}
				}
			});
			break;
		default:
			break;
		}
	}

	public void playSound() {
		setupSoundView(SoundController.SoundStatus.STOP);
	}

	public void startSoundRecord(SoundAnnotation soundAnno) {
		SoundController.getInstance().setAction(SoundController.SoundAction.RECORD_SOUND, ViewPageActivity.this, soundAnno, new SoundPlayerListenner() {

			@Override
			public void onStartExtractSound() {
			}

			@Override
			public void onFinishExtractSound() {
			}

			@Override
			public void onRecording(String duration, boolean requireUpdate) {
				// The duration is shown only when the recorder asks for an update.
				tvSoundDuration.setVisibility(requireUpdate ? View.VISIBLE : View.INVISIBLE);
				tvSoundDuration.setText(duration);
			}

			@Override
			public void onPlaying(String duration) {
			}

			@Override
			public void onCompleted(String duration) {
			}
		});
		// The strip switches to record mode after the recording action has been issued.
		setupSoundView(SoundController.SoundStatus.RECORDING);
	}

	/**
	 * Stores the status in the shared SoundController first, even for values without a matching
	 * case, then updates the strip's views.
	 */
	public void setupSoundView(SoundController.SoundStatus soundStatus){
		SoundController.getInstance().setStatus(soundStatus);
		switch (soundStatus) {
		case NONE:
			findViewById(R.id.soundController).setVisibility(View.GONE);
			break;
		case PLAYING:
			findViewById(R.id.soundController).setVisibility(View.VISIBLE);
			tvSoundDuration.setVisibility(View.VISIBLE);
			// Placeholder until a listener reports a real duration.
			tvSoundDuration.setText("--:--");
			imgSoundPlay.setImageResource(R.drawable.annot_sound_stop);
			break;
		case STOP:
			findViewById(R.id.soundController).setVisibility(View.VISIBLE);
			tvSoundDuration.setVisibility(View.VISIBLE);
			tvSoundDuration.setText("--:--");
			imgSoundPlay.setImageResource(R.drawable.annot_sound_play);
			break;
		case RECORDING:
			findViewById(R.id.soundController).setVisibility(View.VISIBLE);
			imgSoundPlay.setImageResource(R.drawable.annot_sound_record);
			break;
		default:
			break;
		}
	}

	public void checkSoundController() {
		switch (SoundController.getInstance().getStatus()) {
		case PLAYING:
			//Turn playing to stop mode
			setupSoundView(SoundController.SoundStatus.STOP);
			break;

		case RECORDING:
			//Turn recording to none mode
			SoundController.getInstance().setAction(SoundController.SoundAction.STOP_RECORD, ViewPageActivity.this, null, null);
			setupSoundView(SoundController.SoundStatus.NONE);
			break;
		default:
			break;
		}
		// Whatever the previous status, the controller always ends in NONE with the strip hidden.
		setupSoundView(SoundController.SoundStatus.NONE);
	}

	public void polygonToolbarOnClick(View v) {
		if (!touchLock) {
			touchLock = true;
			queryUserToBackup(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					SystemUtils.showToast(ViewPageActivity.this, BaseAnnotation.Type.Polygon);
					mDocView.setDrawType(BaseAnnotation.Type.Polygon);
					actionModePopUp = null;
					supportInvalidateOptionsMenu();
					startActionModeCallback(onActionModeGraphicsCallBack);
					hideAllToolbar();
					touchLock = false;
				}
			});
		}
	}
}
