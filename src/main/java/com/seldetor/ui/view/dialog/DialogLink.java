/*
 * A dialog fragment for building a link: the user picks one destination, which can be a typed or
 * outline-chosen page number, one of four named pages (first, last, next, previous) or a URL, and
 * can switch a visible-rectangle option. Check-mark images show the current choice, and the url
 * and isNamed flags record which kind of destination is active. Done validates the typed page only
 * when neither flag is set, then passes every value to the hosting activity's
 * OnCreateLinkListener. Choosing the current-page row opens DialogSelectPageOutline, which writes
 * the chosen page back through onSelectPage.
 */
package com.seldetor.ui.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.seldetor.util.SystemUtils;
import com.mbr.camellia.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class DialogLink extends SherlockDialogFragment implements DialogSelectPageOutline.onSelectDestinationPage {
  /**
   * Page bounds and neighbours shown in the dialog; prevPage and nextPage stay -1 when that
   * neighbour does not exist, and that hides its row.
   */
  public int firstPage = 1;
  public int lastPage = 1;
  public int currentPage = 1;
  public int prevPage = -1;
  public int nextPage = -1;

  private OnCreateLinkListener listener;
  private AlertDialog.Builder mAlertBuilder;
  private EditText edtCurrentPage;
  /**
   * Holds one of the four page names set by the named-page rows; it is sent only as a value, and
   * isNamed says whether it applies.
   */
  private String named;
  private boolean url = false;
  private boolean isNamed = false;
  /**
   * Mirrors the toggle button and is sent with the link.
   */
  private boolean visibleRectangle = false;

  /**
   * The six check-mark images; initCheckLink hides all of them before a new choice shows its own.
   */
  private int checked[] = { R.id.img_current_page, R.id.img_first_page, R.id.img_last_page,
      R.id.img_next_page, R.id.img_prev_page, R.id.img_url_page };

  /**
   * With firstPage 1: current 5, last 10 gives prev 4 and next 6; current 10, last 10 gives prev 9
   * and next -1; current 1 gives prev -1 and next 2.
   */
  public static DialogLink newInstance(int current, int lastPage) {

    DialogLink frag = new DialogLink();
    frag.lastPage = lastPage;
    frag.currentPage = current;

    if (current >= frag.firstPage + 1 && current < lastPage) {
      frag.prevPage = current - 1;
      frag.nextPage = current + 1;
    } else if (current >= frag.firstPage + 1) {
      frag.prevPage = current - 1;
    } else {
      frag.nextPage = current + 1;
    }

    return frag;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity must implement the listener; otherwise the cast error is rethrown with a
      // readable message.
      listener = (OnCreateLinkListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnCreateLinkListener");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setTitle("Create Link");
    dialog.setContentView(R.layout.dialog_link);

    // Sizes the window to the full screen at first; onViewCreated then switches it to wrap
    // content.
    dialog.getWindow().setLayout(SystemUtils.getScreenSize(getActivity()).x,
        SystemUtils.getScreenSize(getActivity()).y);

    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_link, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Both orientations currently get the same wrap-content size.
    boolean lanscape = SystemUtils.lanscapeScreen(getActivity().getResources());
    setLayoutDialog(lanscape);
    initView();
  }

  private void setLayoutDialog(boolean isLandscape) {
    if (getDialog() != null && getDialog().getWindow() != null) {
      if (isLandscape) {
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      } else {
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      }
    }
  }

  /**
   * Runs after the view exists, because findViewById here goes through getView().
   */
  private void initView() {
    edtCurrentPage = (EditText) findViewById(R.id.current_page);
    edtCurrentPage.setText(String.format("%s", currentPage));
    TextView mFirstPage = (TextView) findViewById(R.id.first_page);
    mFirstPage.setText(String.format("%s", firstPage));
    TextView mLastPage = (TextView) findViewById(R.id.last_page);
    mLastPage.setText(String.format("%s", lastPage));
    TextView mNextPage = (TextView) findViewById(R.id.next_page);
    mNextPage.setText(String.format("%s", nextPage));
    TextView mPrevPage = (TextView) findViewById(R.id.prev_page);
    mPrevPage.setText(String.format("%s", prevPage));

    // Next and previous rows and their dividers are shown only when that page is above zero, so
    // the -1 default hides them.
    findViewById(R.id.select_next_page).setVisibility(nextPage > 0 ? View.VISIBLE : View.GONE);
    findViewById(R.id.select_prev_page).setVisibility(prevPage > 0 ? View.VISIBLE : View.GONE);
    findViewById(R.id.divider_select_next_page).setVisibility(
        nextPage > 0 ? View.VISIBLE : View.GONE);
    findViewById(R.id.divider_select_prev_page).setVisibility(
        prevPage > 0 ? View.VISIBLE : View.GONE);

    findViewById(R.id.cancel_outline).setOnClickListener(new SelectLinkAction());
    findViewById(R.id.done_outline).setOnClickListener(new SelectLinkAction());

    findViewById(R.id.select_current_page).setOnClickListener(new SelectLinkAction());
    findViewById(R.id.select_first_page).setOnClickListener(new SelectLinkAction());
    findViewById(R.id.select_last_page).setOnClickListener(new SelectLinkAction());
    findViewById(R.id.select_next_page).setOnClickListener(new SelectLinkAction());
    findViewById(R.id.select_prev_page).setOnClickListener(new SelectLinkAction());
    findViewById(R.id.select_open_url).setOnClickListener(new SelectLinkAction());

    // Starts with every mark hidden except the current-page mark, so a typed page is the default
    // destination.
    initCheckLink();
    findViewById(R.id.img_current_page).setVisibility(View.VISIBLE);

    edtCurrentPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Either the keyboard's Done action or a hardware Enter key commits the typed page; the
        // result of validation is ignored here.
        if (actionId == EditorInfo.IME_ACTION_DONE
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
          hideKeyboard();
          String text = edtCurrentPage.getText().toString().trim();
          invalidInputPage(text);
          handled = true;
        }
        return handled;
      }
    });

    edtCurrentPage.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String input = s.toString();
        if (!TextUtils.isEmpty(input)) {
          int len = input.length();
          try {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            int val = nf.parse(input).intValue();
            // Drop the last typed digit when the page number exceeds the last page
            if (val > lastPage) {
              input = s.replace(len - 1, len, "").toString();
              Toast.makeText(getActivity(), "Invalid page number!", Toast.LENGTH_SHORT).show();
            }
          } catch (ParseException e) {
            // Text that does not start with a number, such as a lone minus sign, is left unchanged
            // and only logged.
            e.printStackTrace();
          }
        }
      }
    });

    ToggleButton toggleVisibleRectangle = (ToggleButton) findViewById(R.id.visible_rectangle);
    toggleVisibleRectangle
        .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            visibleRectangle = isChecked;
            // Keeps the field and the on/off look in step with the toggle.
            initVisibleRectangle(isChecked);
          }
        });

    // Applies the initial off look before any toggle event.
    initVisibleRectangle(visibleRectangle);

    hideKeyboard();
  }

  /**
   * Swaps the container background and shows exactly one of the on and off labels.
   */
  private void initVisibleRectangle(boolean visible) {
    LinearLayout lnd_visible_rectangle = (LinearLayout) findViewById(R.id.lnd_visible_rectangle);
    lnd_visible_rectangle
        .setBackgroundResource(visible ? R.drawable.toggle_active : R.drawable.toggle);
    findViewById(R.id.off).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    findViewById(R.id.on).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  private void showDialogUrl() {
    mAlertBuilder = new AlertDialog.Builder(getActivity());

    final EditText mUrl = new EditText(getActivity());
    // The prompt is prefilled with the URL already chosen, so it can be edited.
    mUrl.setText(((TextView) findViewById(R.id.goto_url)).getText().toString().trim());
    mUrl.requestFocus();

    AlertDialog alert = mAlertBuilder.create();
    alert.setTitle("Enter URL for this link");
    alert.setView(mUrl);
    alert.setCancelable(false);

    alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            String mUrlValue = mUrl.getText().toString().trim();
            if (!TextUtils.isEmpty(mUrlValue)) {
              String name = mUrlValue;
              if (!name.contains("http://") && !name.contains("https://")) {
                mUrlValue = String.format("%s%s", "http://", name);
              }
              // The url flag and its check mark are set only when the prompt is confirmed with
              // non-empty text.
              url = true;
              findViewById(R.id.img_url_page).setVisibility(View.VISIBLE);
              ((TextView) findViewById(R.id.goto_url)).setText(mUrlValue);
              dialog.dismiss();
            } else {
              Toast.makeText(getActivity(), "URL must be enter!", Toast.LENGTH_SHORT).show();
            }

          }
        });
    alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
          }
        });
    alert.show();
  }

  private void initCheckLink() {
    for (int i = 0; i < checked.length; i++) {
      findViewById(checked[i]).setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Valid only while the fragment has a view; getView() is null before onCreateView and after the
   * view is destroyed.
   */
  private View findViewById(int id) {
    return getView().findViewById(id);
  }

  /**
   * One listener class serves the cancel, done and every destination row, switching on the clicked
   * view's id.
   */
  class SelectLinkAction implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      hideKeyboard();
      if (v.getId() == R.id.cancel_outline) {
        if (listener != null) {
          listener.onCloseLink();
        }
        dismiss();
      } else if (v.getId() == R.id.done_outline) {

        // A URL or named destination skips page validation; otherwise an empty field counts as
        // success and keeps currentPage, while an out-of-range or unparsable entry stops the
        // dialog from closing.
        if (!url && !isNamed) {
          String text = edtCurrentPage.getText().toString().trim();
          boolean success = invalidInputPage(text);

          if (!success) {
            Toast.makeText(getActivity(), "Input Destination Page!", Toast.LENGTH_SHORT).show();
            return;
          }
        }

        if (listener != null) {
          // The URL text is sent even when a page or named destination is chosen.
          String gotoUrl = ((TextView) findViewById(R.id.goto_url)).getText().toString().trim();
          listener
              .onCreateLink(currentPage, gotoUrl, named, visibleRectangle, url, isNamed);
        }
        dismiss();
      } else {
        // Each destination row first locks the page field and clears every mark; only the
        // current-page case unlocks it again.
        edtCurrentPage.setEnabled(false);
        initCheckLink();
        switch (v.getId()) {
          case R.id.select_current_page:
            isNamed = false;
            url = false;
            edtCurrentPage.setEnabled(true);
            findViewById(R.id.img_current_page).setVisibility(View.VISIBLE);
            // The outline dialog takes a zero-based index and reports back one-based through
            // onSelectPage.
            DialogSelectPageOutline frag = DialogSelectPageOutline.newInstance(currentPage - 1);
            frag.setOnSelectPageListener(DialogLink.this);
            frag.show(getFragmentManager(), "DialogSelectPageOutline");
            break;
          case R.id.select_first_page:
            isNamed = true;
            url = false;
            named = "FirstPage";
            findViewById(R.id.img_first_page).setVisibility(View.VISIBLE);
            break;
          case R.id.select_last_page:
            isNamed = true;
            url = false;
            named = "LastPage";
            findViewById(R.id.img_last_page).setVisibility(View.VISIBLE);
            break;
          case R.id.select_next_page:
            isNamed = true;
            url = false;
            named = "NextPage";
            findViewById(R.id.img_next_page).setVisibility(View.VISIBLE);
            break;
          case R.id.select_prev_page:
            isNamed = true;
            url = false;
            named = "PrevPage";
            findViewById(R.id.img_prev_page).setVisibility(View.VISIBLE);
            break;
          case R.id.select_open_url:
            showDialogUrl();
            break;
          default:
            break;

        }
      }
    }
  }

  @Override
  public void onSelectPage(int pageIndex) {
    // Receives a one-based page from DialogSelectPageOutline and shows it in the field without
    // range checking.
    currentPage = pageIndex;
    edtCurrentPage.setText(String.format("%s", currentPage));
  }

  /**
   * Returns true when the input is usable: empty input restores the stored page, and in-range
   * input becomes the new page. With first 1 and last 10, "3" sets currentPage to 3 and returns
   * true, while "12" returns false and leaves the text as typed. NumberFormat reads only the
   * leading number, so "7x" is taken as 7.
   */
  private boolean invalidInputPage(String input) {
    try {
      if (TextUtils.isEmpty(input)) {
        edtCurrentPage.setText(String.format("%s", currentPage));
        return true;
      } else {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        int val = nf.parse(input).intValue();
        if (val < firstPage || val > lastPage) {
          return false;
        } else {
          currentPage = val;
          edtCurrentPage.setText(String.format("%s", currentPage));
        }
      }
    } catch (Exception e) {
      // Unparsable input puts the stored page back in the field and fails.
      edtCurrentPage.setText(String.format("%s", currentPage));
      return false;
    }

    return true;
  }

  public static interface OnCreateLinkListener {
    public void onCreateLink(int pageIndex, String url, String named, boolean visibleRectangle,
        boolean isUrl, boolean isNamed);

    public void onCloseLink();
  }

  public void hideKeyboard() {
    // Does nothing until initView has found the field, because the field supplies the window
    // token.
    if (edtCurrentPage != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
          Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(edtCurrentPage.getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the window size after rotation; other orientation values leave it as it is.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setLayoutDialog(true);
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      setLayoutDialog(false);
    }
  }

}
