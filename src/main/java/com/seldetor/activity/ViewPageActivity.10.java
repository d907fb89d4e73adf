package com.seldetor.activity;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.core.engine.CAMTextFlow;
import com.seldetor.database.CAMDatabase;
import com.seldetor.manager.EmailTransfer;
import com.seldetor.manager.FileManager;
import com.seldetor.model.Document;
import com.seldetor.model.FileItem;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.DialogQuestion;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.CParserFiles;
import com.seldetor.util.PDFUtils;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.imagecache.FileThumbLoader;
import com.radaee.reader.PDFReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewPageActivity extends SherlockFragmentActivity
        implements DialogCustomFragment.StickyNoteDialogListener,
        DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener, DialogFontsType.OnClickFontsType,
        CSyncListener, CBaseLogin.CLoginListener, CSyncFileListener, CBaseDownload.CDownloadListener,
        MyProgressDialog.CancelDownloadListener {

    private PDFReader m_vPDF = null;

    // For Text to Speech
    private TextToSpeech tts;
    private boolean ttsStart;
    private String ttsTextToRead;
    private boolean ttsWithSelection;
    private boolean ttsBreak = false;
    private boolean ttsWait = false;
    private int ttsSentenceIndex;
    private int ttsCharCount;
    private CAMTextFlow ttsFlow;

    private ActionBar actionBar;
    private ActionMode actionModePopUp;
    public static boolean hasBeenEditedInCamellia;
    public static boolean askForBackup;
    private ReaderView mDocView;
    private LinearLayout toolbarLeft;
    private EditText mGotoPage;
    private AlertDialog mGotopageAlert;
    private String filePath;
    private boolean leftPanelShown;

    /**
     * The reason an action mode is closing is stored as its tag before finish(), so its callback
     * can tell done, cancel and delete outcomes apart.
     */
    enum Tag {
        CANCEL, DELETE_YES, DELETE_NO, DONE
    }

    private AlertDialog.Builder mAlertBuilder;

    public void finishActionMode() {
        if (actionModePopUp != null) {
            // DONE is tagged before finishing so the callback treats this as a normal close.
            actionModePopUp.setTag(Tag.DONE);
            actionModePopUp.finish();
        }
    }

    public ActionMode.Callback getActionModeCallBack() {
        return mActionModeCallback;
    }

    public ActionMode.Callback getActionModeTextCallBack() {
        return onActionModeTextCallBack;
    }

    public ActionMode.Callback getActionModeGraphicsCallBack() {
        return onActionModeGraphicsCallBack;
    }

    public void startActionModeForm() {
        startActionModeCallback(onActionModeFormCallback);
    }

    public void invalidateActionMode() {
        if (actionModePopUp != null) {
            actionModePopUp.invalidate();
        }
    }

    public void fieldNavigate(final boolean next) {
        // When the current page has no further field in that direction, the nearest page with a
        // form field is searched on a background thread. The widget is then activated on the UI
        // thread.
        if (next ? !mDocView.formNextField() : !mDocView.formPreviousField()) {
            showProgressDialog(getString(R.string.loading));
            new Thread() {
                @Override
                public void run() {
                    final int target = next ? PDFUtils.getNearestNextPageWithFormField(mDocView.getDisplayedViewIndex())
                            : PDFUtils.getNearestPrevPageWithFormField(mDocView.getDisplayedViewIndex());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mDocView.setActiveWidget(next, target);
                            hideProgressDialog();
                        }
                    });
                }
            }.start();
        } else {
            mDocView.setFormOnclick();
            actionModePopUp.invalidate();
        }
    }

    public void exportEmail() {
        List<FileItem> files = new ArrayList<FileItem>();
        files.add(new FileItem(new File(filePath)));
        EmailTransfer transfer = new EmailTransfer(this);
        transfer.setWatcher(new EmailTransfer.FileTransferWatcher() {

            public void onTransferring() {
            }

            @Override
            public void onTransferCompleted(boolean result) {
                // Progress is hidden whatever the result, so a failed send does not leave the
                // dialog up.
                hideProgressDialog();
            }

            @Override
            public void onPreparingTransfer() {
                showProgressDialog(getString(R.string.loading));
            }
        });
        transfer.send(files);
    }

    private void showDialogDeleteDocument() {
        new DialogQuestion(this, getString(R.string.app_name), getString(R.string.delete_file_tabbar), new DialogQuestion.DialogQuestionListener() {

            public void btnOkClick() {
                deleteFileProcess();
                onBackPressed();
            }

            public void btnNoClick() {
            }
        });
    }

    private void deleteFileProcess() {
        File file = new File(this.filePath);
        // The file is removed from the opened-paths list before deletion. The caller then leaves
        // the screen, since the document no longer exists.
        CParserFiles.removePathOpened(file.getPath(), file.getName());
        FileItem fileItem = new FileItem(file);
        ArrayList<FileItem> listFiles = new ArrayList<FileItem>();
        listFiles.add(fileItem);
        FileManager fileManager = new FileManager();
        fileManager.actionDeleteFiles(listFiles, FileThumbLoader.INSTANCE);
    }

    private void showDialogDeleteAnnot(final ActionMode mode) {
        new DialogQuestion(this, getString(R.string.app_name), getString(R.string.line_delete), new DialogQuestion.DialogQuestionListener() {

            public void btnOkClick() {
                Toast.makeText(getApplicationContext(), "Annotation Deleted", Toast.LENGTH_LONG).show();
                // isRepair is set before the annotation is deleted, and the thumbnails are
                // refreshed after it.
                mDocView.drawAnnotation.isRepair = true;
                mDocView.deleteAnnotation();
                refreshListThumbs();
                mode.setTag(Tag.DELETE_YES);
                mode.finish();
            }

            public void btnNoClick() {
                mode.setTag(Tag.DELETE_NO);
                mode.finish();
            }
        });
    }

    private void showDialogRemoveBookMark(final int pageNo, final String title) {
        new DialogQuestion(this, getString(R.string.app_name), getString(R.string.bookmark_question_remove),
                new DialogQuestion.DialogQuestionListener() {

                    public void btnOkClick() {
                        deleteBookMark(pageNo, title);
                        updateBookmark();
                    }

                    public void btnNoClick() {
                    }
                });
    }

    private void showDialogEditBookMark(final int pageNo, final String title, boolean isAgain) {
        final EditText mBookMark = new EditText(this);
        mBookMark.setText(title);
        mBookMark.requestFocus();

        final AlertDialog alert = this.mAlertBuilder.create();
        alert.setTitle(getString(R.string.bookmark_title_rename));
        if (!isAgain) {
            alert.setMessage(getString(R.string.bookmark_msg_rename));
        } else {
            alert.setMessage(getString(R.string.bookmark_msg_rename_again));
        }

        alert.setView(mBookMark);
        this.showKeyboard();
        alert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
                String bmName = mBookMark.getText().toString().trim();
                // A rename is a delete of the old bookmark followed by an insert of the new one.
                // An empty name reopens the dialog with the "again" message and leaves the old
                // bookmark untouched.
                if (TextUtils.isEmpty(bmName) == false) {
                    //Delete current bookmark
                    deleteBookMark(pageNo, title);
                    //Insert new bookmark
                    CAMDatabase.INSTANCE.ItemInsert(filePath, bmName, pageNo);
                    updateBookmark();
                } else {
                    showDialogEditBookMark(pageNo, title, true);
                }
            }
        });
        alert.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    // talk to user about backup
    private void queryUserToBackup(DialogInterface.OnDismissListener listener) {
        queryUserToBackup(this, listener, this);
    }

    private void updateFileTitle() {
        File file = new File(Document.getInstance().getNewSavedFilePath());
        ((TextView) findViewById(R.id.page_reflow_title)).setText(file.getName());
    }

    /**
     * The question is asked at most once per askForBackup arming, and only for an unedited
     * document with backup enabled. Otherwise the listener is called at once with a null dialog,
     * so listeners must accept null. viewPageActivity may be null when the caller is another
     * activity.
     */
    public static void queryUserToBackup(final Activity context, final DialogInterface.OnDismissListener listener, final ViewPageActivity viewPageActivity) {
        if (AppPreferences.INSTANCE.isBackupEnabled() && !hasBeenEditedInCamellia && askForBackup) {
            askForBackup = false;
            context.runOnUiThread(new Runnable() {

                public void run() {
                    new DialogQuestion(context, context.getString(R.string.app_name), "Do you want to backup document first?", new DialogQuestion.DialogQuestionListener() {

                        public void btnOkClick() {
                            if (Document.getInstance() != null) {
                                // Choosing backup changes the saved file path, so the title is
                                // refreshed from the new path.
                                Document.getInstance().setSaveToBackup();
                            }
                            if (viewPageActivity != null) {
                                viewPageActivity.updateFileTitle();
                            }
                        }

                        public void btnNoClick() {
                        }
                    }, listener);
                }
            });
        } else {
            listener.onDismiss(null);
        }
    }

    private void goToPageDialog() {
        if (mGotoPage == null) {
            mGotoPage = new EditText(this);

            mGotoPage.setInputType(InputType.TYPE_CLASS_NUMBER);
            mGotoPage.setImeOptions(EditorInfo.IME_ACTION_GO);
            mGotoPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        String page = mGotoPage.getText().toString().trim();
                        int pageNumber = -1;
                        // A page entry is accepted only when it is digits in the range 1 to the
                        // page count. A digits-only value too large for an int, such as
                        // "99999999999", throws, stays -1 and is rejected. The field is then reset
                        // to the current page.
                        if (!TextUtils.isEmpty(page) && TextUtils.isDigitsOnly(page)) {
                            try {
                                pageNumber = Integer.valueOf(page);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // The same check runs for the keyboard's Go action as for the OK button,
                        // so either path navigates.
                        if (pageNumber >= 1 && pageNumber <= Document.getInstance().getPageCount()) {
                            setDisplayViewIndex(pageNumber);
                            if (mGotopageAlert != null) {
                                mGotopageAlert.dismiss();
                            }
                        } else {
                            Toast.makeText(ViewPageActivity.this, "Page number is out of range", Toast.LENGTH_SHORT).show();
                            mGotoPage.setText("" + (getDisplayedViewIndex() + 1));
                            mGotoPage.selectAll();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        if (mGotopageAlert == null) {
            mGotopageAlert = mAlertBuilder.create();

            mGotopageAlert.setTitle("Go to page");
            // The dialog and its field are built once and reused, so this range text is set on the
            // first call only.
            mGotopageAlert.setMessage("Page (" + "1" + "-"
                    + Document.getInstance().getPageCount() + ") :");
            mGotopageAlert.setView(mGotoPage);
            mGotopageAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mGotopageAlert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            mGotopageAlert.setOnShowListener(new DialogInterface.OnShowListener() {

                public void onShow(final DialogInterface dialog) {
                    Button okButton = mGotopageAlert.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                    // The OK listener is replaced after the dialog is shown so that invalid input
                    // leaves the dialog open. The default button handler would always dismiss it.
                    okButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            String page = mGotoPage.getText().toString().trim();
                            int pageNumber = -1;
                            if (!TextUtils.isEmpty(page) && TextUtils.isDigitsOnly(page)) {
                                try {
                                    pageNumber = Integer.valueOf(page);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (pageNumber >= 1 && pageNumber <= Document.getInstance().getPageCount()) {
                                dialog.dismiss();
                                setDisplayViewIndex(pageNumber);
                            } else {
                                Toast.makeText(ViewPageActivity.this, "Page number is out of range", Toast.LENGTH_SHORT).show();
                                mGotoPage.setText("" + (getDisplayedViewIndex() + 1));
                                mGotoPage.selectAll();
                            }

                        }
                    });
                }
            });
        }

        mGotopageAlert.show();
        // The text is set after show() so that every opening starts from the current page,
        // 1-based, fully selected.
        mGotoPage.setText("" + (getDisplayedViewIndex() + 1));
        mGotoPage.selectAll();
    }

    public int getDisplayedViewIndex() {
        // While the reflow view is visible and a reader exists, the reader's page is the current
        // one; otherwise the document view's page is. Both are 0-based.
        return (m_vPDF != null && findViewById(R.id.reflow_text_view).getVisibility() == View.VISIBLE) ? m_vPDF.getCurrentPage()
                : mDocView.getDisplayedViewIndex();
    }

    /**
     * pageNumber is 1-based (1 to the page count). Nothing happens when that page is already
     * displayed.
     */
    public void setDisplayViewIndex(int pageNumber) {
        if (pageNumber - 1 != getDisplayedViewIndex()) {
            if (m_vPDF != null && findViewById(R.id.reflow_text_view).getVisibility() == View.VISIBLE) {
                m_vPDF.gotoPage(pageNumber - 1);
            } else {
                mDocView.setDisplayedViewIndex(pageNumber - 1);
            }
        }
    }

    private void selectTtsBasedOnAPI() {
        SystemUtils.lockScreenOrientation(this);
        if (ttsStart) {
            initTts();
        } else {
            showProgressDialog(getString(R.string.loading));

            if (tts == null) {
                // The TextToSpeech constructor that takes an engine name exists only from Ice
                // Cream Sandwich on. Older systems use the default engine and go straight to
                // choosing a language.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    initTts();
                } else {
                    // init Android Engine
                    // choose Engine
                    new Thread() {
                        @Override
                        public void run() {
                            // On newer systems the engine is first created on a worker thread. The
                            // engine chooser is shown only after a successful init; a failed init
                            // releases it and reports the failure.
                            tts = new TextToSpeech(ViewPageActivity.this, new TextToSpeech.OnInitListener() {

                                public void onInit(int status) {
                                    if (status == TextToSpeech.SUCCESS) {
                                        showEngineChooser();
                                    } else if (status == TextToSpeech.ERROR) {
                                        shutDownTts(true, true);
                                        runOnUiThread(new Runnable() {

                                            public void run() {
                                                Toast.makeText(ViewPageActivity.this,
                                                        getString(R.string.read_aloud_fail),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });

                        }

                    }.start();

                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    showLanguageChooser();
                } else {
                    showEngineChooser();
                }
            }
        }

    }

    private void initTts() {
        // Progress is shown while an engine still has to be created or before reading has started.
        if (tts == null || !ttsStart) {
            showProgressDialog(getString(R.string.loading));
        }
        if (ttsStart) {
            actionBar.hide();
            showLoadingView();
            hideAllToolbar();
        }
        if (tts != null) {
            showLanguageChooser();
        } else {
            tts = new TextToSpeech(ViewPageActivity.this, onInitListener);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initTts(String engine) {
        if (tts == null || !ttsStart) {
            showProgressDialog(getString(R.string.loading));
        }
        if (ttsStart) {
            actionBar.hide();
            showLoadingView();
            hideAllToolbar();
        }
        // When reading is already started and an engine exists, reading begins on a worker thread,
        // because startTts may wait for page changes.
        if (tts != null) {
            if (ttsStart) {
                new Thread() {
                    @Override
                    public void run() {
                        startTts(false);
                    }
                }.start();
            } else {
                showLanguageChooser();
            }
        } else {
            tts = new TextToSpeech(ViewPageActivity.this, onInitListener, engine);
        }
    }

    /**
     * Declining or accepting both reset reading without releasing the engine. Accepting also opens
     * the system screen for installing voice data.
     */
    private void queryTtsInstall() {
        hideProgressDialog();
        new DialogQuestion(this, getString(R.string.app_name), getString(R.string.read_aloud_no_data), new DialogQuestion.DialogQuestionListener() {

            public void btnOkClick() {
                shutDownTts(true, false);

                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(intent);
            }

            public void btnNoClick() {
                shutDownTts(true, false);
            }
        });
    }

    /**
     * clearUI restores the panels and hides progress. shutDown also releases the engine and the
     * text flow; without it the engine stays ready for reuse. Setting ttsBreak makes any running
     * read loop or page wait exit.
     */
    private void shutDownTts(final boolean clearUI, final boolean shutDown) {
        runOnUiThread(new Runnable() {

            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        ttsBreak = true;
        ttsStart = false;
        ttsWait = false;
        runOnUiThread(new Runnable() {

            public void run() {
                if (mDocView != null && actionModePopUp == null) {
                    PageView drawingView = mDocView.getDrawingView();
                    if (drawingView != null) {
                        mDocView.getDrawingView().hideTextSelection();
                    }
                }
                if (clearUI) {
                    hideProgressDialog();
                    hideLoadingView(true);
                    if (leftPanelShown) {
                        toolbarLeft.setVisibility(View.VISIBLE);
                    }
                    singleTapShow();
                }
            }
        });
        if (tts != null) {
            tts.stop();
            if (shutDown) {
                tts.shutdown();
                tts = null;
            }
        }
        if (shutDown) {
            if (ttsFlow != null) {
                ttsFlow.recyle();
                ttsFlow = null;
            }
        }
        ttsTextToRead = null;
        // This pairs with the orientation lock taken in selectTtsBasedOnAPI, so every exit from
        // reading must pass through here.
        SystemUtils.unlockScreenOrientation(this);
    }

    /*
     * Starts reading aloud either the current text selection or the text of
     * the displayed page; with nextPage set, it first moves to the next page.
     * Pages without text are skipped.
     */
    private void startTts(boolean nextPage) {
        if (tts != null) {
            runOnUiThread(new Runnable() {

                public void run() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            ttsBreak = false;
            if (ttsWithSelection) // for selection
            {
                ttsTextToRead = mDocView.getDisplayedView().getTextSelection();
                // Without a selection, or while the engine is still speaking, reading stops but
                // the engine is kept for the next start.
                if (ttsTextToRead == null || tts.isSpeaking()) {
                    shutDownTts(true, false);
                } else {
                    read(true);
                }
            } else {
                final int currentPage = mDocView.getDisplayedViewIndex();
                // Moving to the next page must happen on the UI thread, so this thread waits. The
                // posted code clears ttsWait when the move succeeds, or sets ttsBreak when there
                // is no further page, and reading then shuts down.
                if (nextPage) {
                    ttsWait = true;
                    runOnUiThread(new Runnable() {

                        public void run() {
                            boolean next = mDocView.setDisplayedViewIndex(currentPage + 1);
                            if (next) {
                                ttsWait = false;
                            } else {
                                ttsBreak = true;
                            }
                        }
                    });
                    while (true) {
                        if (ttsWait) {
                            if (ttsBreak) {
                                shutDownTts(true, false);
                                return;
                            }
                        } else {
                            break;
                        }
                    }
                }
                // The previous page's text flow is recycled before the next one is extracted, so
                // only one is held at a time.
                if (ttsFlow != null) {
                    ttsFlow.recyle();
                    ttsFlow = null;
                }
                ttsFlow = Document.getInstance().extractTextFromPage(mDocView.getDisplayedViewIndex(), "");
                // A page with no text flow or empty text is skipped by recursing with nextPage
                // set. The recursion ends at the first page with text, or at the last page, where
                // the move fails.
                if (ttsFlow == null) {
                    startTts(true);
                } else {
                    ttsTextToRead = ttsFlow.getText();
                    if (TextUtils.isEmpty(ttsTextToRead)) {
                        startTts(true);
                    } else {
                        read(true);
                    }
                }
            }
        }
    }

    /*
     * Speaks the next sentence of ttsTextToRead and, when reading a page,
     * highlights that sentence on the page.
     */
    private void read(boolean pageStart) {
        // Text is spoken one sentence per call. A sentence ends after '?' or a newline, or after
        // '.' or ':' when the next character is a space, newline, carriage return or tab. For "Hi.
        // Ok?" the first call speaks "Hi." (indexes 0 to 3), the next speaks " Ok?" (3 to 7), and
        // then ttsSentenceIndex equals ttsCharCount. A '.' inside "3.14" does not split, and a
        // final '.' simply runs to the end of the text.
        if (!ttsBreak) {
            if (pageStart) {
                ttsSentenceIndex = 0;
                // ttsCharCount is fixed when a page or selection starts, so later sentences of the
                // same text are measured against it, not re-read from the string.
                ttsCharCount = ttsTextToRead.length();
            }
            int tempIndex = ttsSentenceIndex;
            while (true) {
                if (ttsBreak) {
                    return;
                }
                if (tempIndex < ttsCharCount) {
                    final char current = ttsTextToRead.charAt(tempIndex);
                    if (current == '?' || current == '\n') {
                        tempIndex++;
                        break;
                    }
                    if (current == '.' || current == ':') {
                        if (tempIndex < ttsCharCount - 1) {
                            final char next = ttsTextToRead.charAt(tempIndex + 1);
                            if (next == ' ' || next == '\n' || next == '\r'
                                    || next == '\t') {
                                tempIndex++;
                                break;
                            }
                        }
                    }
                    tempIndex++;
                } else {
                    break;
                }
            }
            final String sentence = ttsTextToRead.substring(ttsSentenceIndex, tempIndex);
            final ArrayList<RectF> rectfs = ttsWithSelection ? null
                    : new ArrayList<RectF>();

            if (!ttsWithSelection) {
                // because tempIndex changed
                for (int i = ttsSentenceIndex; i < tempIndex; i++) {
                    rectfs.add(ttsFlow.getRectCoordinate()[i]);
                }
            }
            ttsSentenceIndex = tempIndex;
            final ArrayList<RectF> overlayRects = rectfs;
            runOnUiThread(new Runnable() {

                public void run() {
                    // ttsBreak is checked again here because the overlay runs later on the UI
                    // thread, and reading may have been stopped in between.
                    if (!ttsWithSelection && !ttsBreak && mDocView != null
                            && overlayRects != null) {
                        try {
                            mDocView.drawOverlayRect(overlayRects);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            HashMap<String, String> params = new HashMap<String, String>();
            // The utterance ID tells whether this was the last sentence of the selection or page,
            // or whether more sentences remain.
            if (ttsSentenceIndex == ttsCharCount) {
                params.put(
                        TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        ttsWithSelection ? "This selection has read" : "This page has read");
            } else {
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "This sentence has read");
            }
            // QUEUE_ADD appends to speech already queued, so sentences play in order rather than
            // cutting each other off.
            tts.speak(sentence, TextToSpeech.QUEUE_ADD, params);
        }
    }

}
