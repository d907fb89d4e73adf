/*
 * Shows a grid of page thumbnails so the user can pick a destination page, then reports it
 * one-based to the registered onSelectDestinationPage listener. The caller passes a zero-based
 * page index to newInstance, and the grid highlights that page. onViewCreated shows a progress
 * dialog and starts a thread that only posts back to the UI thread. The posted work builds the
 * list of page indices from the Document singleton and attaches the adapter, then hides the
 * progress dialog. Done reads the adapter's choice and adds one before calling the listener.
 */
package com.seldetor.ui.view.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.seldetor.activity.ViewPageActivity;
import com.seldetor.model.Document;
import com.seldetor.ui.view.SelectPageOutlineAdapter;
import com.seldetor.util.SystemUtils;
import com.mbr.camellia.R;

import java.util.ArrayList;

public class DialogSelectPageOutline extends SherlockDialogFragment {
  /**
   * Zero-based while the dialog is open; it is overwritten with the one-based result when Done is
   * pressed.
   */
  public int pageIndex;
  private ArrayList<Integer> listThumbs;
  private SelectPageOutlineAdapter thumbAdapter;
  private GridView gridViewPage;
  /**
   * Optional; without it Done only dismisses.
   */
  private onSelectDestinationPage listener;
  private ProgressDialog progressDialog;

  public static DialogSelectPageOutline newInstance(int pageIndex) {

    DialogSelectPageOutline frag = new DialogSelectPageOutline();
    frag.pageIndex = pageIndex;

    return frag;
  }

  public void setOnSelectPageListener(onSelectDestinationPage listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setTitle("Select Destination Page");
    dialog.setContentView(R.layout.dialog_select_page_outline);

    // Full-screen size at first; onViewCreated switches it to wrap content.
    dialog.getWindow().setLayout(SystemUtils.getScreenSize(getActivity()).x,
        SystemUtils.getScreenSize(getActivity()).y);

    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_select_page_outline, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    boolean lanscape = SystemUtils.lanscapeScreen(getActivity().getResources());
    setLayoutDialog(lanscape);

    showProgressDialog(getResources().getString(R.string.loading));
    findViewById(R.id.cancel_outline).setOnClickListener(new OnClickListener());
    findViewById(R.id.done_outline).setOnClickListener(new OnClickListener());
    gridViewPage = (GridView) findViewById(R.id.grid_view_pages);
    // The thread does no work of its own: initManagement runs on the UI thread in a later message,
    // after onViewCreated has returned.
    new Thread(new Runnable() {

      @Override
      public void run() {
        getActivity().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            initManagement();
            hideProgressDialog();
          }
        });
      }
    }).start();
  }

  private void setLayoutDialog(boolean isLandscape) {
    if (getDialog() != null && getDialog().getWindow() != null) {
      getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * Fills the list with indices 0 to pageCount-1; a document with zero pages gives an empty grid.
   */
  public void initManagement() {
    listThumbs = new ArrayList<Integer>();
    int pageCount = Document.getInstance().getPageCount();

    for (int i = 0; i < pageCount; i++) {
      listThumbs.add(i);
    }
    createUI();
  }

  private void createUI() {
    thumbAdapter = new SelectPageOutlineAdapter(getActivity(), listThumbs, ViewPageActivity.getImgLoader());

    gridViewPage.setAdapter(thumbAdapter);

    // Highlights the starting page: index 4 when the caller opened it for page 5.
    thumbAdapter.setPosition(pageIndex);
  }

  class OnClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.cancel_outline:
          dismiss();
          break;

        case R.id.done_outline:
          // A choice is reported only when the grid has been built; otherwise Done only closes the
          // dialog.
          if (listener != null && thumbAdapter != null) {
            // Adapter positions are zero-based, so choosing position 6 sends page 7.
            pageIndex = thumbAdapter.getPageChoiced() + 1;
            listener.onSelectPage(pageIndex);
          }
          dismiss();
          break;

        default:
          break;
      }
    }
  }

  /**
   * When called on the UI thread this runs at once, and it keeps the dialog so hideProgressDialog
   * can close it.
   */
  public void showProgressDialog(final String message) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressDialog = ProgressDialog.show(getActivity(), "", message);
      }
    });
  }

  public void hideProgressDialog() {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Skips dismissal when no progress dialog exists or it has already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
    });
  }

  private View findViewById(int id) {
    return getView().findViewById(id);
  }

  public static interface onSelectDestinationPage {
    public void onSelectPage(int pageIndex);
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setLayoutDialog(true);
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      setLayoutDialog(false);
    }
  }
}
