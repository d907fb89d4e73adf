package com.seldetor.activity;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.config.Global;
import com.seldetor.database.CAMDatabase;
import com.seldetor.manager.FileManager;
import com.seldetor.model.Document;
import com.seldetor.ui.view.ContextMenu;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.FolderPickerDialog;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.util.AppPreferences;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.github.espiandev.showcaseview.ShowcaseViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPageActivity extends SherlockFragmentActivity implements
        DialogCustomFragment.StickyNoteDialogListener, DialogAddOutline.OnUpdateOutline,
        DialogLink.OnCreateLinkListener, DialogFontsType.OnClickFontsType,
        CSyncListener, CBaseLogin.CLoginListener, CSyncFileListener, CBaseDownload.CDownloadListener,
        MyProgressDialog.CancelDownloadListener {

    private String filePath;
    private String fileName;

    private ReaderView mDocView;

    private ProgressDialog progressDialog;
    private ContextMenu contextMenu;

    private PointF signatureTarget;
    private int signaturePage;

    private ShowcaseViews showcase;
    private TextToSpeech tts;
    private boolean ttsStart;

    private boolean hidden = false;

    private void showLanguageChooser() {
        // The saved preference is a dash-separated language tag; it is split into language,
        // country and variant further down.
        final String pref = CAMDatabase.INSTANCE.getPreferredTtsLanguage(filePath);
        final Locale[] locales = Locale.getAvailableLocales();
        final List<Locale> localeList = new ArrayList<Locale>();
        for (Locale locale : locales) {
            // isLanguageAvailable may throw for some locales. A failing locale is skipped so the
            // rest are still checked.
            try {
                int res = tts.isLanguageAvailable(locale);

                // Only exact LANG_COUNTRY_AVAILABLE results are kept, so locales that report
                // LANG_AVAILABLE or LANG_COUNTRY_VAR_AVAILABLE are left out.
                if (res == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    localeList.add(locale);
                }
            } catch (Exception e) {
            }
        }

        // With no usable voice there is nothing to choose from, so TTS is shut down and the user
        // is told.
        if (localeList.size() == 0) {
            shutDownTts(true, true);
            Toast.makeText(this, getString(R.string.read_aloud_no_voices), Toast.LENGTH_SHORT).show();
        } else {
            // -1 means no preference matched. It is also passed to the dialog below, where it
            // leaves every item unchecked.
            int localeIndex = -1;
            if (pref != null) {
                String[] langCountryVariant = pref.split("\\-");
                for (int i = 0; i < localeList.size(); i++) {
                    // Every part the preference has must match. With one part only the language is
                    // compared, and with three the variant must match too. A preference with more
                    // than three parts never matches.
                    if (langCountryVariant.length != 0 && langCountryVariant[0].equals(localeList.get(i).getLanguage())) {
                        if (langCountryVariant.length == 1) {
                            localeIndex = i;
                            break;
                        }

                        if (langCountryVariant[1].equals(localeList.get(i).getCountry())) {
                            if (langCountryVariant.length == 2) {
                                localeIndex = i;
                                break;
                            }

                            if (langCountryVariant[2].equals(localeList.get(i).getVariant())) {
                                if (langCountryVariant.length == 3) {
                                    localeIndex = i;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // A matching preference starts reading at once with no dialog, but only while ttsStart
            // is set. Otherwise the chooser is shown with the match preselected.
            if (localeIndex > -1 && ttsStart) {
                tts.setLanguage(localeList.get(localeIndex));
                hideProgressDialog();
                // startTts runs on a worker thread so that it does not block the UI thread.
                new Thread() {
                    public void run() {
                        startTts(false);
                    }
                }.start();
            } else {
                final CharSequence[] cs = new CharSequence[localeList.size()];
                for (int i = 0; i < localeList.size(); i++) {
                    cs[i] = localeList.get(i).getDisplayName();
                }

                hideProgressDialog();
                AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
                alert_box.setCancelable(true).setTitle(R.string.read_aloud_language_chooser)
                        .setIcon(R.drawable.ic_launcher_dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        shutDownTts(true, false);
                    }
                }).setSingleChoiceItems(cs, localeIndex, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int item) {
                        // The choice is stored on a worker thread so the database write does not
                        // block the dialog click.
                        new Thread() {
                            public void run() {
                                CAMDatabase.INSTANCE.setPreferredTtsLanguage(filePath, localeList.get(item));
                            }
                        }.start();
                        tts.setLanguage(localeList.get(item));
                        dialogInterface.dismiss();
                        if (ttsStart) {
                            new Thread() {
                                public void run() {
                                    startTts(false);
                                }
                            }.start();
                        }
                    }
                });
                AlertDialog alert = alert_box.create();
                alert.show();
            }
        }
    }

    /**
     * TextToSpeech.getEngines needs API 14.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void showEngineChooser() {
        final List<TextToSpeech.EngineInfo> engines = tts.getEngines();

        final CharSequence[] cs = new CharSequence[engines.size()];

        for (int i = 0; i < engines.size(); i++) {
            cs[i] = engines.get(i).label;
        }

        hideProgressDialog();
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        alert_box.setCancelable(true).setTitle(R.string.read_aloud_engine_chooser)
                .setIcon(R.drawable.ic_launcher_dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                shutDownTts(false, false);
            }
        }).setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int item) {
                dialogInterface.dismiss();
                // The current engine is stopped and shut down before a new instance is built for
                // the chosen engine.
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                    tts = null;
                }

                initTts(engines.get(item).name);
            }
        });
        AlertDialog alert = alert_box.create();
        alert.show();
    }

    @Override
    public void onDoneStikyNote(SherlockDialogFragment dialog, int type, String stickyNote, PageView view) {
        mDocView.onDoneStickNote(type, stickyNote, view);
    }

    @Override
    public void onCancelStickyNote(SherlockDialogFragment dialog, int type) {
        mDocView.onCancelStikyNote(type);
    }

    private void showCase() {
        int countOpened = AppPreferences.INSTANCE.getCountOpenPage();
        // The showcase appears on the first three opens only, while the stored count is 0, 1 or 2.
        // The count is raised before showing, so an interrupted showcase still counts.
        boolean openFirstTime = countOpened < 3;
        if (openFirstTime) {
            AppPreferences.INSTANCE.saveCountOpenPage(++countOpened);

            ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
            co.hideOnClickOutside = true;
            co.block = false;
            co.noButton = true;

            showcase = new ShowcaseViews(this, R.layout.showcase_view_template);
            showcase.addView(new ShowcaseViews.ItemViewProperties(2,
                    R.string.show_case_toolbar_left_title, R.string.show_case_toolbar_left_desc, 0, 0.5f), co);
            showcase.show();

            // The showcase hides itself after 5000 ms unless it was already dismissed or released.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showcase != null && showcase.hasViews()) {
                        showcase.hide();
                    }
                }
            }, 5000);
        }
    }

    private void hideDoneOfCAB() {
        // Runs at most once. The flag is set only after a TextView was actually hidden, so later
        // calls retry until one is found.
        if (!hidden) {
            try {
                // The id is looked up by name at run time. It is 0 when the platform has no such
                // view.
                int x = getResources().getIdentifier("action_mode_close_button", "id", "android");
                if (x != 0) {
                    LinearLayout cabWrapper = (LinearLayout) findViewById(x);
                    if (cabWrapper != null && cabWrapper.getVisibility() == View.VISIBLE) {
                        for (int i = 0; i < cabWrapper.getChildCount(); i++) {
                            View t = cabWrapper.getChildAt(i);
                            if (t != null && t instanceof TextView) {
                                t.setVisibility(View.GONE);
                                hidden = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    private void showFileInfo() {
        String message = "Location: " + formatFilePath(filePath);
        // Location is always shown. Size and date are appended only if both can be read.
        try {
            File file = new File(filePath);
            long fileSize = FileUtils.sizeOf(file);
            message += "\nFile size: " + CUtils.formatFileSize(fileSize);
            message += "\nLast modified date: " + CUtils.getDateString(Global.DATE_TIME_FORMAT, file.lastModified());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(fileName);
        builder.setMessage(message);
        builder.setNegativeButton("Close", null);

        // Files already inside the documents directory need no import, so the button is added only
        // for paths that do not contain it.
        if (!filePath.contains(Global.DOCUMENTS_DIR)) {
            builder.setPositiveButton("Import into Library", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    save();
                }
            });
        }
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private String formatFilePath(String filePath) {
        // A null service type means a local file. Each cloud case assumes the path starts with
        // that service's local directory.
        final CManager.CServiceType cType = CManager.INSTANCE.getServiceTypeFromFile(filePath);
        String currentPath;
        if (cType == null) {
            if (filePath.startsWith(Global.DOCUMENTS_DIR)) {
                currentPath = filePath.substring(Global.DOCUMENTS_DIR.length());
                filePath = getString(R.string.tab_documents_description) + currentPath;
            } else {
                filePath = getString(R.string.tab_all_files_description) + filePath;
            }
        } else {
            // Service types without a case here return the path unchanged.
            switch (cType) {
                case DROPBOX:
                    currentPath = filePath.substring(Global.CLOUD_DROPBOX_DIR.length());
                    filePath = getString(R.string.tab_dropbox) + "/" + currentPath;
                    break;
                case BOX:
                    currentPath = filePath.substring(Global.CLOUD_BOX_DIR.length());
                    filePath = getString(R.string.tab_box) + "/" + currentPath;
                    break;
                case GOOGLEDRIVE:
                    currentPath = filePath.substring(Global.CLOUD_GOOGLEDRIVER_DIR.length());
                    filePath = getString(R.string.tab_googledrive) + "/" + currentPath;
                    break;
                case ONEDRIVE:
                    currentPath = filePath.substring(Global.CLOUD_ONEDRIVE_DIR.length());
                    filePath = getString(R.string.tab_onedrive) + "/" + currentPath;
                    break;
            }
        }
        return filePath;
    }

    private void save() {
        showProgressDialog(getString(R.string.saving));
        // The document and reflow views are closed first, so the save on the worker thread does
        // not compete with them.
        closeDocView(false);
        closeReflowText(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // save and the import below both run off the UI thread. Every UI change goes
                // through runOnUiThread.
                Document.getInstance().save(true);
                if (AppPreferences.INSTANCE.isEditAnnotPage()) {
                    // delete thumb
                    FileManager.deleteFileThumb(filePath);
                }
                onSaveDone();
            }
        }).start();

    }

    private void onSaveDone() {
        if (progressDialog != null && progressDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage("Importing...");
                }
            });
        }

        FileManager fm = new FileManager();
        // A null result means the import failed. Otherwise it is the path of the imported copy,
        // which is reloaded and gets its thumbnail cleared.
        final String result = fm.importFromSdCard(new File(filePath));
        if (result == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ViewPageActivity.this, "Unable to import this file!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            reloadDocument(result);
            FileManager.deleteFileThumb(result);
            fm.addRecent(new File(result));
            hideProgressDialog();
        }
    }

    private void saveAs() {
        final FileManager fileManager = new FileManager();

        // The picker is filled on a worker thread. This progress dialog covers the wait until it
        // is shown.
        showProgressDialog(getString(R.string.loading));

        final FolderPickerDialog picker = new FolderPickerDialog(this, R.string.viewpage_menu_save_as, false);
        picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard();
                                showProgressDialog(getString(R.string.saving));
                            }
                        });

                        File destination = picker.getSelected();

                        if (destination != null && picker.isResultOk()) {

                            // Check if enter the .pdf on file name.
                            boolean addPrefix = false;
                            String filename = picker.getFileName();
                            // The check is case-sensitive. "report" becomes "report.pdf" and
                            // "report.PDF" becomes "report.PDF.pdf". A name of four characters or
                            // fewer always gets ".pdf", so ".pdf" becomes ".pdf.pdf".
                            if (filename.length() > 4) {
                                String extensionFormat = filename.substring(filename.length() - 4, filename.length());
                                if (!extensionFormat.equals(".pdf")) {
                                    addPrefix = true;
                                }
                            } else {
                                addPrefix = true;
                            }

                            if (addPrefix) {
                                filename += ".pdf";
                            }

                            // Check if file exits.
                            File file = new File(destination.getPath() + "/" + filename);
                            // A clash gets the prefix once: "a.pdf" becomes "(Save as) a.pdf".
                            if (file.exists()) {
                                filename = String.format("(Save as) %s", filename);
                            }

                            // Save as document
                            Document.getInstance().saveAs(destination.getPath() + "/" + filename);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ViewPageActivity.this, "Save successfully.", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                        }

                        hideProgressDialog();
                    }
                }).start();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                picker.setData(fileManager, new ArrayList<>(), true);
                picker.typePicker(true, CUtils.getFileNameWithoutExtension(fileName));
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        picker.show();
                    }
                });
            }
        }).start();

    }

    private void introduceProVersion() {
        // The raw resource holds HTML with placeholders. replaceAll treats the placeholder as a
        // regular expression.
        BufferedReader buf = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.pro)));

        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buf.readLine()) != null) {
                line = line.replaceAll(FileManagerActivity.CAM_RELEASE_DATE, "4.6.3 (R20151220)");
                line = line.replaceAll(FileManagerActivity.CAM_FULL_VERSION_URL, "market://details?id= com.example.reader");

                // Lines are joined without newlines. That is harmless for HTML.
                text.append(line);
            }
        } catch (IOException e) {
            try {
                buf.close();
            } catch (IOException e1) {
            }
            return;
        }

        Dialog about = new Dialog(this, R.style.whiteBackgroundDialog);
        about.requestWindowFeature(Window.FEATURE_NO_TITLE);
        about.setContentView(R.layout.about);
        WebView wv = (WebView) about.findViewById(R.id.about_webview);

        // The fully transparent background lets the dialog's own background show through the
        // WebView.
        wv.setBackgroundColor(0x00000000);
        wv.loadData(text.toString(), "text/html", null);

        about.show();
    }

    private void flattenAs() {
        final FileManager fileManager = new FileManager();

        showProgressDialog(getString(R.string.loading));

        final FolderPickerDialog picker = new FolderPickerDialog(this, R.string.viewpage_menu_flatten_as, false);
        picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard();
                                showProgressDialog(getString(R.string.saving));
                            }
                        });

                        File destination = picker.getSelected();

                        if (destination != null && picker.isResultOk()) {

                            // Check if enter the .pdf on file name.
                            boolean addPrefix = false;
                            String filename = picker.getFileName();
                            if (filename.length() > 4) {
                                String extensionFormat = filename.substring(filename.length() - 4, filename.length());
                                if (!extensionFormat.equals(".pdf")) {
                                    addPrefix = true;
                                }
                            } else {
                                addPrefix = true;
                            }

                            if (addPrefix) {
                                filename += ".pdf";
                            }

                            // Clash names come from the opened file's name, not from the typed
                            // one. If "x.pdf" exists while "doc.pdf" is open, the output becomes
                            // "doc (1).pdf", then "doc (2).pdf" and so on, until a free name is
                            // found.
                            String fileNameWithoutExt = String.format("%s", CUtils.getFileNameWithoutExtension(fileName));
                            File outputFile = new File(destination.getPath(), filename);
                            if (outputFile.exists()) {
                                int i = 1;
                                while (outputFile.exists()) {
                                    filename = String.format("%s (%d).pdf", fileNameWithoutExt, i++);
                                    outputFile = new File(destination.getPath(), filename);
                                }
                            }

                            // After the loop the name is free, so this holds unless the file
                            // appears in between.
                            if (!outputFile.exists()) {
                                try {
                                    // The empty file is created first so the path exists before
                                    // flattenAs writes to it. The same path is given as both
                                    // arguments.
                                    outputFile.createNewFile();

                                    // Save as document
                                    final String filePath = outputFile.getPath();
                                    final boolean result = Document.getInstance().flattenAs(filePath, filePath);
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(ViewPageActivity.this, result ? "Flatten successfully." : "Flatten error.", Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    final String errorMessage = e.getMessage();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ViewPageActivity.this, "Can't flatten: " + errorMessage, Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }
                        hideProgressDialog();
                    }
                }).start();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                picker.setData(fileManager, new ArrayList<>(), true);
                // The default name is the current name plus "-flattened", e.g. "doc-flattened".
                String newFileName = String.format("%s-flattened", CUtils.getFileNameWithoutExtension(fileName));
                picker.typePicker(true, newFileName);
                runOnUiThread(new Runnable() {

                    public void run() {
                        hideProgressDialog();
                        picker.show();
                    }
                });
            }
        }).start();
    }

    public void showContextMenu(final float x, final float y, final int page) {
        // One menu instance is reused. Listeners are set again on every call, so they hold the
        // newest coordinates.
        if (contextMenu == null) {
            contextMenu = new ContextMenu(ViewPageActivity.this);
        }
        // The tap point and page are kept in fields as well as captured below.
        signatureTarget = new PointF(x, y);
        signaturePage = page;
        final View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(final View v) {
                // Ask backup file here.
                queryUserToBackup(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        contextMenu.dismiss();
                        handleContextMenu(v.getId(), x, y, page);
                    }
                });
            }
        };
        contextMenu.setOnClickListener(R.id.ctx_menu_sign_mine, listener);
        contextMenu.setOnClickListener(R.id.ctx_menu_sign_customer, listener);
        contextMenu.setOnClickListener(R.id.ctx_menu_zoomed_in_writing, listener);
        contextMenu.show(mDocView.getDisplayedView(), x, y);
    }

    private void handleContextMenu(final int viewId, final float x, final float y, final int page) {
        if (viewId == R.id.ctx_menu_sign_mine) {
            String saved = AppPreferences.INSTANCE.getSavedSignature();
            if (TextUtils.isEmpty(saved)) {
                Intent intent = new Intent(ViewPageActivity.this, SignatureDrawerActivity.class);
                intent.putExtra("Signature is Mine", true);
                // All three signature paths use request code 213.
                startActivityForResult(intent, 213);
            } else {
                // A signature is already saved:
                // if there is only one, add it immediately,
                // otherwise let the user pick
                try {
                    // The saved value is expected to look like
                    // {"sign":[{"sign_data":..,"sign_width":..,"sign_color":..}]}.
                    JSONArray array = new JSONObject(saved).getJSONArray("sign");
                    // Exactly one stored signature is placed at the tap point with no extra
                    // screen.
                    if (array.length() == 1) {
                        JSONObject child = array.getJSONObject(0);
                        String data = child.getString("sign_data");
                        float width = (float) child.getDouble("sign_width");
                        int color = child.getInt("sign_color");
                        mDocView.createSignature(x, y, page, color, width, data);
                        return;
                    }
                } catch (JSONException e) {
                }
                Intent intent = new Intent(ViewPageActivity.this, SignatureActivity.class);
                intent.putExtra("Pick or Manage Signature?", true);
                startActivityForResult(intent, 213);
            }
        } else if (viewId == R.id.ctx_menu_sign_customer) {
            Intent intent = new Intent(ViewPageActivity.this, SignatureDrawerActivity.class);
            startActivityForResult(intent, 213);
        } else if (viewId == R.id.ctx_menu_zoomed_in_writing) {
            startZoomInWriting(page, x, y, true);
        }
    }

    private boolean isDarkTheme() {
        // The comparison is exact and case-sensitive, so only "Dark" counts as the dark theme.
        return AppPreferences.INSTANCE.getThemeView().equals("Dark");
    }
}
