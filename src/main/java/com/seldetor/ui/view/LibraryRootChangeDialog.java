/*
 * Shows a dialog for browsing folders, starting at FileManager.root, and choosing one as the new
 * library root, optionally also taking a file name when set up for saving. The constructor builds
 * the list adapter and wires the row, button and keyboard handlers. setData must be called next,
 * because it stores the FileManager that updateData uses to list each folder. Tapping a folder row
 * or the leading Back row calls updateData, which moves currentFolder and refills the adapter. OK
 * or Cancel sets success and closes the dialog, after which getSelected, getFileName and
 * isResultOk report the outcome.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldetor.activity.viewfile.subview.CustomImageView;
import com.seldetor.config.Global;
import com.seldetor.manager.FileManager;
import com.seldetor.model.FileItem;
import com.seldetor.util.AppPreferences;
import com.mbr.camellia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that handles the folder picking dialog
 * 
 */
public class LibraryRootChangeDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * The adapter keeps the list given to its constructor; updateData points the files field at
     * each new listing and copies its rows into the adapter, so getView and the click handler,
     * which read files, see the same rows the adapter counts.
     */
    private ArrayAdapter<FileItem> adapter;
    private Activity dialogContext;
    private List<FileItem> files = new ArrayList<FileItem>();
    private boolean saveAs;
    private ListView listView;
    private boolean success;
    private TextView currentTitle;
    private File currentFolder;
    /**
     * Stays RESULT_CANCEL unless a usable name is confirmed in save mode.
     */
    private int result = -1;
    private static final int RESULT_OK = 1;
    private static final int RESULT_CANCEL = -1;
    private FileManager fileManager;

    /**
     * Constructor
     */
    public LibraryRootChangeDialog(Activity context, int dialogNameId) {
        super(context);
        setTitle(dialogNameId);
        setContentView(R.layout.folder_picker_dialog);
        saveAs = false;
        
        // The name field and its underline are hidden for plain folder picking; typePicker shows
        // them again when saving.
        findViewById(R.id.file_name).setVisibility(View.GONE);
        findViewById(R.id.file_name_line).setVisibility(View.GONE);
        currentTitle = (TextView) findViewById(R.id.curent_folder);
        // Up to six lines so the two-line current and new root text still fits when paths wrap.
        currentTitle.setMaxLines(6);
        currentTitle.setTextSize(14);

        dialogContext = context;
        adapter = new ArrayAdapter<FileItem>(context, R.layout.file_picker_dialog_item, files) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A row is inflated only when the list has no recycled view to reuse.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.file_picker_dialog_item, null);
                }

                FileItem file = files.get(position);

                // A first row with no file is the Back entry, drawn with an undo icon matched to
                // the Dark or light theme and with its selection mark hidden.
                if (position == 0 && file.getFile() == null) {
                    ((TextView) convertView.findViewById(R.id.file_name)).setText("Back");
                    ((ImageView) convertView.findViewById(R.id.file_icon)).setImageResource(
                            AppPreferences.INSTANCE.getThemeView().equals("Dark") ? R.drawable.ic_action_undo : R.drawable.ic_action_undo_light);
                    ((CustomImageView)convertView.findViewById(R.id.selected)).setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) convertView.findViewById(R.id.file_name)).setText(file.getFile().getName());
                    // Folders get the folder icon here; other entries only get their name set.
                    if (file.getFile().isDirectory()) {
                        ((ImageView) convertView.findViewById(R.id.file_icon)).setImageResource(R.drawable.file_picker_folder_icon);
                        ((CustomImageView)convertView.findViewById(R.id.selected)).setVisibility(View.INVISIBLE);
                    }
                }

                return convertView;
            }
        };

        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                FileItem file = files.get(position);
                // The Back row moves up to the parent of the folder shown; any other folder row
                // opens that folder, and taps on plain files do nothing.
                if (position == 0 && file.getFile() == null) {
                    updateData(currentFolder.getParentFile());
                } else {
                    if (file.getFile().isDirectory()) {
                        updateData(file.getFile());
                    } 
                }
            }
        });

        ((Button) findViewById(R.id.ok_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.cancel_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.ok_button)).setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);
        ((Button) findViewById(R.id.cancel_button)).setTextColor(AppPreferences.INSTANCE.getThemeView().equals("Dark") ? Color.WHITE : Color.BLACK);
        ((EditText) findViewById(R.id.file_name)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts both the Done action and a hardware Enter key; the event is null for
                // plain editor actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Set folder data for a folder
     * 
     * @param mfm
     */
    public void setData(FileManager mfm) {
        fileManager = mfm;
        // Browsing always restarts at FileManager.root, whatever folder was shown before.
        updateData(FileManager.root);
    }

    /**
     * Set the Dialog as save/select
     * 
     * @param saveAs
     *        If true, dialog constructed for save operation
     */
    public void typePicker(boolean saveAs, String fileName) {
        this.saveAs = saveAs;
        // Passing false leaves the name field hidden but still turns save mode off; when true,
        // fileName must not be null since its length is read.
        if (saveAs) {
            ((EditText) findViewById(R.id.file_name)).setText(fileName);
            ((EditText) findViewById(R.id.file_name)).setSelection(fileName.length());
            findViewById(R.id.file_name).setVisibility(View.VISIBLE);
            findViewById(R.id.file_name_line).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get the selected folder
     * 
     * @return If operation was not success (Cancel) null is returned, otherwise
     *         the selected folder is returned
     */
    public File getSelected() {
        // The folder being shown when OK was pressed is the selection, as the list has no separate
        // checked row.
        return success ? currentFolder : null;
    }

    /**
     * Get the entered filename
     * 
     * @return If operation was not success (Cancel) null is returned, otherwise
     *         the entered filename is returned
     */
    public String getFileName() {
        // Applies the same cleaning as onClick, so the returned name matches the one that was
        // checked.
        return success && saveAs ? validateName(((EditText) findViewById(R.id.file_name)).getText().toString().trim()) : null;
    }
    
    /**
     * Drops every character found in BAD_SYMBOLS and trims the rest; for example " a/b:c.pdf "
     * becomes "abc.pdf", and null or blank input gives an empty string.
     */
    private String validateName(String name) {
        String newName = "";
        if (name == null || name.trim().equals(""))
            return newName;
        String BAD_SYMBOLS = "/\\*:?\"<>";
        String currentChar;
        for (int i = 0; i < name.length(); i ++) {
            currentChar = String.valueOf(name.charAt(i));
            if (!BAD_SYMBOLS.contains(currentChar)) {
                newName += currentChar;
            }
        }
        return newName.trim();
    }
    
    /**
     * In select mode OK dismisses without setting result, so this is true only after a save with
     * an accepted name; select callers check getSelected instead.
     */
    public boolean isResultOk() {
        return result == RESULT_OK;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the OK button counts as cancel.
        success = v == (Button) findViewById(R.id.ok_button);
        if (success && saveAs) {
            String newFileName = validateName(((EditText) findViewById(R.id.file_name)).getText().toString().trim());
            // A name that is empty after cleaning, or is just ".pdf", is rejected: a toast is
            // shown, the field is cleared and the dialog stays open for another try.
            if (TextUtils.isEmpty(newFileName) || newFileName.equals(".pdf")) {
                Toast.makeText(dialogContext, dialogContext.getString(R.string.file_name_empty_error),
                        Toast.LENGTH_SHORT).show();
                ((TextView)findViewById(R.id.file_name)).setText("");
            } else {
                result = RESULT_OK;
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    private void updateData(File f) {
        currentFolder = f;
        // Shows the configured documents folder next to the folder that would become the root.
        String currentValue = "Current Root: " + Global.DOCUMENTS_DIR + "\nNew Root: " + currentFolder.getPath();
        currentTitle.setText(currentValue);
        // Needs fileManager, so setData must have run before any navigation.
        files = fileManager.getFolderFromStorage(currentFolder,null, false);
        AdapterHelper<FileItem> adapterHelper = new AdapterHelper<FileItem>();
        // The copy gives the loop a list separate from the adapter's backing list, which clear
        // empties first.
        adapterHelper.update(adapter, new ArrayList<FileItem>(files));
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Refills an ArrayAdapter by clearing it and adding each new item in order.
     */
    private class AdapterHelper<T> {
        public void update(ArrayAdapter<T> adapter, ArrayList<T> newFiles) {
            adapter.clear();
            for (T newFile : newFiles) {
                adapter.add(newFile);
            }
        }
    }

    public void hideKeyboard() {
        // Skips the call if the input service is unavailable; the name field's window token tells
        // the service which window's keyboard to hide.
        InputMethodManager imm = (InputMethodManager) dialogContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.file_name)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
