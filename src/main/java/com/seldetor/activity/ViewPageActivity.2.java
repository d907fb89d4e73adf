package com.seldetor.activity;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.config.Global;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.ui.view.DialogCustomComment;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.ui.view.quickaction.AnnotationColor;
import com.seldetor.ui.view.quickaction.AnnotationFontSize;
import com.seldetor.ui.view.quickaction.AnnotationOpacity;
import com.seldetor.ui.view.quickaction.AnnotationStyle;
import com.seldetor.ui.view.quickaction.AnnotationType;
import com.seldetor.ui.view.quickaction.AnnotationWidth;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;

public class ViewPageActivity extends SherlockFragmentActivity implements DialogCustomFragment.StickyNoteDialogListener,
        DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener, DialogFontsType.OnClickFontsType,
        CSyncListener, CBaseLogin.CLoginListener, CSyncFileListener, CBaseDownload.CDownloadListener,
        MyProgressDialog.CancelDownloadListener {
    private AnnotationType annotTypeLine;
    private AnnotationStyle annotStyleLine;
    private AnnotationWidth annotWidthLine;
    private AnnotationOpacity annotOpacityLine;
    private AnnotationColor annotColor;
    private AnnotationFontSize annotFontSize;
    private ActionMode actionModePopUp;
    private ReaderView mDocView;
    /**
     * True while the color pop-up is editing the background color.
     */
    private boolean colorTypeBackground;

    /**
     * Stored in an ActionMode's tag to tell onDestroyActionMode how the mode ended.
     */
    enum Tag {
        CANCEL, DELETE_YES, DELETE_NO, DONE
    }

    // Action mode used while drawing or editing a graphic annotation.
    private ActionMode.Callback onActionModeGraphicsCallBack = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Clearing the tag on every prepare keeps a tag from an earlier pass from steering
            // onDestroyActionMode.
            mode.setTag(null);
            MenuItem showEditText = menu.findItem(R.id.menu_grh_edit_text);
            MenuItem showBorderWidth = menu.findItem(R.id.menu_grh_border);
            MenuItem showColorBackground = menu.findItem(R.id.menu_grh_color_background);
            MenuItem showThinkness = menu.findItem(R.id.menu_grh_thickness);
            MenuItem showStyle = menu.findItem(R.id.menu_grh_style);
            MenuItem showOpacity = menu.findItem(R.id.menu_grh_opacity);
            MenuItem showRedo = menu.findItem(R.id.menu_grh_redo);
            MenuItem showUndo = menu.findItem(R.id.menu_grh_undo);
            MenuItem showDiscard = menu.findItem(R.id.menu_annot_discard);
            MenuItem showComment = menu.findItem(R.id.menu_annot_comment);
            MenuItem showLock = menu.findItem(R.id.menu_annot_lock);
            MenuItem showTextAlignment = menu.findItem(R.id.menu_grh_alignment);
            MenuItem showFontSize = menu.findItem(R.id.menu_grh_font_size);
            MenuItem showFontType = menu.findItem(R.id.menu_grh_font_type);
            // The stored alignment is an int compared with Paint.Align ordinals (LEFT 0, CENTER 1,
            // RIGHT 2), the same values passed to setTextAlignFreeText below. Any value other than
            // 0 or 1 checks the right-align item.
            MenuItem used_item = menu
                    .findItem(mDocView.drawAnnotation
                            .getAlignAnnot() == Paint.Align.LEFT.ordinal() ? R.id.menu_grh_align_text_left
                            : mDocView.drawAnnotation.getAlignAnnot() == Paint.Align.CENTER
                                    .ordinal() ? R.id.menu_grh_align_text_center
                                    : R.id.menu_grh_align_text_right);
            used_item.setChecked(true);
            // Text alignment and font items start hidden, and only the FreeText branch shows them
            // again.
            showTextAlignment.setVisible(false);
            showFontSize.setVisible(false);
            showFontType.setVisible(false);
            mDocView.hideSubView();
            BaseAnnotation.Type type = mDocView.getDrawType();
            // The cloudy style starts off and is enabled only for Square, Circle and FreeText.
            annotStyleLine.toggleCloudyOption(false);
            // Lines have no fill and no undo or redo.
            if (type.equals(BaseAnnotation.Type.Line)) {
                showColorBackground.setVisible(false);
                showRedo.setVisible(false);
                showUndo.setVisible(false);
            } else if (type.equals(BaseAnnotation.Type.Square)
                    || type.equals(BaseAnnotation.Type.Circle)
                    || type.equals(BaseAnnotation.Type.FreeText)
                    || type.equals(BaseAnnotation.Type.Ink)) {
                // None of these four types offers a line style. Ink keeps undo and redo but has no
                // border or fill. The closed shapes and FreeText get border and fill but no undo
                // or redo.
                showStyle.setVisible(false);
                if (type.equals(BaseAnnotation.Type.Ink)) {
                    showBorderWidth.setVisible(false);
                    showColorBackground.setVisible(false);
                    annotStyleLine.toggleCloudyOption(false);
                } else {
                    showBorderWidth.setVisible(true);
                    showColorBackground.setVisible(true);
                    annotStyleLine.toggleCloudyOption(true);
                    showRedo.setVisible(false);
                    showUndo.setVisible(false);
                }
                if (type.equals(BaseAnnotation.Type.FreeText)) {
                    showTextAlignment.setVisible(true);
                    showFontSize.setVisible(true);
                    showFontType.setVisible(true);
                }
            } else if (type.equals(BaseAnnotation.Type.Text)) {
                // Text notes keep the color item; width, opacity, style, fill and undo/redo are
                // hidden.
                menu.findItem(R.id.menu_grh_thickness).setVisible(false);
                showBorderWidth.setVisible(false);
                showOpacity.setVisible(false);
                showStyle.setVisible(false);
                showColorBackground.setVisible(false);
                showRedo.setVisible(false);
                showUndo.setVisible(false);
            } else if (type.equals(BaseAnnotation.Type.Sound)) {
                // Sound also hides color, leaving no styling items.
                menu.findItem(R.id.menu_grh_color).setVisible(false);
                menu.findItem(R.id.menu_grh_thickness).setVisible(false);
                showOpacity.setVisible(false);
                showBorderWidth.setVisible(false);
                showStyle.setVisible(false);
                showColorBackground.setVisible(false);
                showRedo.setVisible(false);
                showUndo.setVisible(false);
            } else if (type.equals(BaseAnnotation.Type.Polygon)
                    || type.equals(BaseAnnotation.Type.PolyLine)) {
                // Polygon and PolyLine keep undo and redo. A polygon has no line style, and a
                // polyline has no fill.
                if (type.equals(BaseAnnotation.Type.Polygon)) {
                    showStyle.setVisible(false);
                }
                if (type.equals(BaseAnnotation.Type.PolyLine)) {
                    showColorBackground.setVisible(false);
                }
            } else if (type.equals(BaseAnnotation.Type.Stamp)
                    || type.equals(BaseAnnotation.Type.Link)) {
                // Stamp and Link hide every styling item as well as undo and redo.
                showBorderWidth.setVisible(false);
                showOpacity.setVisible(false);
                showStyle.setVisible(false);
                menu.findItem(R.id.menu_grh_color).setVisible(false);
                menu.findItem(R.id.menu_grh_thickness).setVisible(false);
                showColorBackground.setVisible(false);
                showRedo.setVisible(false);
                showUndo.setVisible(false);
            }
            // Editing text is offered only for an existing Text annotation.
            if (type.equals(BaseAnnotation.Type.Text) && mDocView.drawAnnotation.isModify) {
                showEditText.setVisible(true);
            } else {
                showEditText.setVisible(false);
            }
            // This block must stay below the type branches. While erasing, it hides items that a
            // type branch may have shown.
            if (mDocView.isErasing()) {
                showBorderWidth.setVisible(false);
                showOpacity.setVisible(false);
                showStyle.setVisible(false);
                menu.findItem(R.id.menu_grh_color).setVisible(false);
                menu.findItem(R.id.menu_grh_thickness).setVisible(false);
                showColorBackground.setVisible(false);
                showRedo.setVisible(false);
                showUndo.setVisible(false);
                showDiscard.setVisible(false);
                showComment.setVisible(false);
                showLock.setVisible(false);
            }
            // As in the lock click handler, the item shows the action that would flip the current
            // lock state.
            if (mDocView.drawAnnotation.isModify) {
                if (mDocView.drawAnnotation.isLock) {
                    showLock.setTitle(R.string.annot_menu_unlock);
                    showLock.setIcon(isDarkTheme() ? R.drawable.annot_unlock
                            : R.drawable.annot_unlock_light);
                } else {
                    showLock.setTitle(R.string.annot_menu_lock);
                    showLock.setIcon(isDarkTheme() ? R.drawable.annot_lock
                            : R.drawable.annot_lock_light);
                }
            }
            // Discard, comment and lock apply only to an existing annotation being modified. While
            // modifying, undo and redo are hidden and discard moves to the bar when there is room.
            if (!mDocView.drawAnnotation.isModify) {
                showDiscard.setVisible(false);
                showComment.setVisible(false);
                showLock.setVisible(false);
            } else {
                showRedo.setVisible(false);
                showUndo.setVisible(false);
                showDiscard.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            // screenLayout is masked to its size bits. Below LARGE covers small and normal
            // screens, and the block further down handles LARGE and above, so exactly one of the
            // two runs.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
                if (SystemUtils.lanscapeScreen(getResources())) {
                    showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if ((type.equals(BaseAnnotation.Type.Ink)
                            || type.equals(BaseAnnotation.Type.Polygon) || type
                                .equals(BaseAnnotation.Type.PolyLine))
                            && !mDocView.drawAnnotation.isModify) {
                        if (showRedo != null) {
                            showRedo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                        if (showUndo != null) {
                            showUndo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                    }
                } else {
                    // In portrait on small screens, a new Ink drawing pins undo and redo and
                    // demotes opacity and discard. A modified one pins discard instead.
                    if (type.equals(BaseAnnotation.Type.Ink)) {
                        showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        if (mDocView.drawAnnotation.isModify) {
                            showDiscard.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        } else {
                            showDiscard.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            showRedo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            showUndo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    } else {
                        showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                }
                // On small screens FreeText demotes the styling items to IF_ROOM and pins
                // alignment, which the click handler then uses as the pop-up anchor.
                if (type.equals(BaseAnnotation.Type.FreeText)) {
                    showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showBorderWidth.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showColorBackground.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showThinkness.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showStyle.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showTextAlignment.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                if (type.equals(BaseAnnotation.Type.Polygon)
                        || type.equals(BaseAnnotation.Type.PolyLine)) {
                    showRedo.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    showRedo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                // On large screens a modified Ink annotation pins discard and comment. Otherwise
                // discard is pinned for every type except FreeText.
                if (type.equals(BaseAnnotation.Type.Ink) && mDocView.drawAnnotation.isModify) {
                    showDiscard.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    showComment.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else if (showComment != null) {
                    showDiscard
                            .setShowAsAction(type.equals(BaseAnnotation.Type.FreeText) ? MenuItem.SHOW_AS_ACTION_IF_ROOM
                                    : MenuItem.SHOW_AS_ACTION_ALWAYS);
                    showComment.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                // Cancel is pinned only for a new drawing of a type other than Polygon, PolyLine
                // or FreeText.
                if (type.equals(BaseAnnotation.Type.Polygon)
                        || type.equals(BaseAnnotation.Type.PolyLine)
                        || type.equals(BaseAnnotation.Type.FreeText) || mDocView.drawAnnotation.isModify) {
                    menu.findItem(R.id.menu_grh_cancel).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    menu.findItem(R.id.menu_grh_cancel).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (type.equals(BaseAnnotation.Type.Ink) && mDocView.drawAnnotation.isModify) {
                    showLock.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else if (showLock != null) {
                    showLock.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                if (type.equals(BaseAnnotation.Type.FreeText)) {
                    showOpacity.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showColorBackground.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    showTextAlignment.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            // Placed after both screen-size blocks so that a modified stamp pins discard, comment
            // and lock on every screen size. This overrides the IF_ROOM values set above.
            if (type.equals(BaseAnnotation.Type.Stamp) && mDocView.drawAnnotation.isModify) {
                showDiscard.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                showComment.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                showLock.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflated through the inflater for the theme stored in preferences.
            getSupportMenuInflater().inflate(
                    R.menu.viewpage_menu_annot_graphics, menu);
            // The title is set only where the bar has room for it: large screens, landscape, or
            // types whose menu keeps few items.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                    || SystemUtils.lanscapeScreen(getResources()) || mDocView.getDrawType().equals(BaseAnnotation.Type.Stamp) || mDocView.getDrawType().equals(BaseAnnotation.Type.Link) || mDocView.getDrawType().equals(BaseAnnotation.Type.Eraser) || mDocView.getDrawType().equals(BaseAnnotation.Type.Sound)) {
            	setTitleAnnot(mDocView.drawAnnotation.type.toString(), mode);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs only while a pop-up mode is recorded. It is cleared before
            // showToolbarAnnotation, so a second call finds null and does nothing.
            if (actionModePopUp != null) {
                // The pop-up's tag has to be read before actionModePopUp is cleared. It decides
                // whether leaving the mode without a tag still finishes the annotation.
                Tag actionTag = (Tag) actionModePopUp.getTag();
                actionModePopUp = null;
                showToolbarAnnotation();
                Tag tag = (Tag) mode.getTag();
                // A null tag means the mode ended without going through cancel or delete, for
                // example by back. In that case the annotation is finished unless the pop-up was
                // tagged DONE. CANCEL and DONE skip the finish step, and both delete answers
                // finish it.
                if (tag != null) {
                    switch (tag) {
                        case DELETE_YES:
                            actionDoneAnnotOnClick(null);
                            break;
                        case DELETE_NO:
                        	actionDoneAnnotOnClick(null);
                            break;
                        case CANCEL:
                            break;
                        case DONE:
                            break;
                        default:
                            break;
                    }
                } else if (actionTag == null || !actionTag.equals(Tag.DONE)) {
                	actionDoneAnnotOnClick(null);
                }
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_grh_edit_text:
                    mDocView.editTextNoteAnnotationContent();
                    break;
                case R.id.menu_grh_border:
                    annotStyleLine.setShow(true);
                    // For FreeText on a non-tablet, the pop-up is anchored to the alignment item,
                    // which is pinned with SHOW_AS_ACTION_ALWAYS for FreeText. The border item is
                    // only IF_ROOM and may have no view in the bar.
                    View view = mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText) && !Global.isTablet ? findViewById(R.id.menu_grh_alignment) : findViewById(R.id.menu_grh_border);
                    annotStyleLine.show(view);
                    break;
                case R.id.menu_grh_thickness:
                    // nPadding stays -1 except for FreeText (0) and Ink (0.5), and is passed to
                    // enableZeroSeekbar.
                    float linhWidthSelected = mDocView.getAnnotWidth(), nPadding = -1;
                    if (mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText)) {
                        nPadding = 0;
                    } else if (mDocView.getDrawType()
                            .equals(BaseAnnotation.Type.Ink)) {
                        nPadding = 0.5f;
                    }
                    annotWidthLine.enableZeroSeekbar(nPadding);
                    annotWidthLine.setShow(true);
                    View currentSelected = mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText) && !Global.isTablet ? findViewById(R.id.menu_grh_alignment) : findViewById(R.id.menu_grh_thickness);
                    annotWidthLine.show(currentSelected);
                    // FreeText and Ink use the width directly as the slider position, while other
                    // types are offset by one; width 3 gives position 2. The cast truncates, so
                    // 2.7 gives 2, or 1 with the offset.
                    if (mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText)
                            || mDocView.getDrawType().equals(BaseAnnotation.Type.Ink)) {
                        annotWidthLine.initWidth((int) linhWidthSelected);

                    } else {
                        annotWidthLine.initWidth((int) linhWidthSelected - 1);
                    }
                    break;
                case R.id.menu_grh_style:
                    annotTypeLine.setShow(true);
                    currentSelected = mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText) && !Global.isTablet ? findViewById(R.id.menu_grh_alignment) : findViewById(R.id.menu_grh_style);
                    annotTypeLine.show(currentSelected);
                    break;
                case R.id.menu_grh_color_background:
                    // Records that the shared color pop-up is editing the background color rather
                    // than the stroke color.
                    colorTypeBackground = true;
                    annotColor.setCurrentType(mDocView.getDrawType());
                    annotColor.setShow(true);
                    annotColor.setColorTypeBackground(true);
                    // The selected annotation's own color takes precedence. The drawing defaults
                    // are used only when no annotation is selected.
                    BaseAnnotation ba = mDocView.getCurrentAnnotation();
                    if (ba != null)
                        annotColor.setCurrentColor(ba.getColorBackgroud());
                    else
                        annotColor.setCurrentColor(mDocView.drawAnnotation.getColorBackground());
                    currentSelected = !mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText) ? findViewById(R.id.menu_grh_color_background) : findViewById(R.id.menu_grh_alignment);
                    annotColor.show(currentSelected);
                    break;
                case R.id.menu_grh_color:
                    colorTypeBackground = false;
                    annotColor.setCurrentType(mDocView.getDrawType());
                    annotColor.setShow(true);
                    annotColor.setColorTypeBackground(false);
                    ba = mDocView.getCurrentAnnotation();
                    if (ba != null)
                        annotColor.setCurrentColor(ba.getColor());
                    else
                        annotColor.setCurrentColor(mDocView.drawAnnotation.getColorAnnot());
                    currentSelected = findViewById(R.id.menu_grh_color);
                    annotColor.show(currentSelected);
                    break;
                case R.id.menu_grh_font_type:
                    DialogFontsType fontDialog = DialogFontsType.newInstance();
                    fontDialog.setOnClickFontsType(ViewPageActivity.this);
                    fontDialog.show(getSupportFragmentManager(), "DialogFontsType");
                    break;
                case R.id.menu_grh_opacity:
                    annotOpacityLine.setShow(true);
                    // Non-FreeText types anchor the opacity pop-up at the thickness item; FreeText
                    // uses the alignment item.
                    currentSelected = !mDocView.getDrawType().equals(BaseAnnotation.Type.FreeText) ? findViewById(R.id.menu_grh_thickness) : findViewById(R.id.menu_grh_alignment);
                    annotOpacityLine.show(currentSelected);
                    float oppacity = mDocView.getAnnotOpacity();
                    annotOpacityLine.initOpacity(oppacity);
                    break;
                case R.id.menu_grh_font_size:
                    float fontzise = mDocView.drawAnnotation.getFontSizeAnnot();
                    annotWidthLine.enableZeroSeekbar(-1);
                    annotFontSize.setShow(true);
                    // Anchors at the font size item when its view is on screen, otherwise at the
                    // font type item.
                    currentSelected = findViewById(R.id.menu_grh_font_size).isShown() ? findViewById(R.id.menu_grh_font_size) : findViewById(R.id.menu_grh_font_type);
                    annotFontSize.show(currentSelected);
                    annotFontSize.initFontSize((int) fontzise);
                    break;
                case R.id.menu_grh_redo:
                    mDocView.setRedoAnnot();
                    break;
                case R.id.menu_grh_undo:
                    mDocView.setUndoAnnot();
                    break;
                case R.id.menu_annot_discard:
                    showDialogDeleteAnnot(mode);
                    break;
                case R.id.menu_annot_comment:
                    DialogCustomComment dialogComment = new DialogCustomComment(ViewPageActivity.this, mDocView.getDisplayedView(), mDocView.drawAnnotation);
                    dialogComment.show(getSupportFragmentManager(), "StickyNoteFragment");
                    break;
                case R.id.menu_annot_lock:
                    // Title and icon are set from isLock after the toggle, so the item always
                    // offers the opposite action.
                    mDocView.setLockAnnot(mDocView.getCurrentAnnotationFlags());
                    if (mDocView.drawAnnotation.isLock) {
                        item.setTitle(R.string.annot_menu_unlock);
                        item.setIcon(isDarkTheme() ? R.drawable.annot_unlock : R.drawable.annot_unlock_light);
                    } else {
                        item.setTitle(R.string.annot_menu_lock);
                        item.setIcon(isDarkTheme() ? R.drawable.annot_lock : R.drawable.annot_lock_light);
                    }
                    break;
                // Alignment values: 0 = left, 1 = center, 2 = right
                case R.id.menu_grh_align_text_left:
                    mDocView.setTextAlignFreeText(0, mDocView.drawAnnotation.getFontSizeAnnot(), mDocView.drawAnnotation.getFontTypeAnnot());
                    item.setChecked(true);
                    break;
                case R.id.menu_grh_align_text_center:
                    mDocView.setTextAlignFreeText(1, mDocView.drawAnnotation.getFontSizeAnnot(), mDocView.drawAnnotation.getFontTypeAnnot());
                    item.setChecked(true);
                    break;
                case R.id.menu_grh_align_text_right:
                    mDocView.setTextAlignFreeText(2, mDocView.drawAnnotation.getFontSizeAnnot(), mDocView.drawAnnotation.getFontTypeAnnot());
                    item.setChecked(true);
                    break;
                case R.id.menu_grh_cancel:
                	cancelActionOnclick(null);
                    // The tag must be set before finish(), because onDestroyActionMode reads it to
                    // skip actionDoneAnnotOnClick after the cancel has already run.
                    mode.setTag(Tag.CANCEL);
                    mode.finish();
                    break;
                default:
                    break;
            }
            return false;
        }
    };
}
