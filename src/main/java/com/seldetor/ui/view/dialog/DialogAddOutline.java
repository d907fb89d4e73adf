/*
 * Dialog for adding an outline entry: the user types a title, picks a destination page through
 * DialogSelectPageOutline, and moves through the outline tree to choose where the entry goes. The
 * place in the tree is kept in listTreeOutline, a path of indexes from the root: tapping an item
 * with children appends to it, moving up removes its last step and reloads the level above from
 * listOutlineClone through PDFUtils.loadOutlineQue. Done with a non-blank title sends the path,
 * trimmed title, pageNo minus one and the adapter's selected position to the OnUpdateOutline
 * listener, then dismisses. pageNo is shown as given and has one subtracted whenever it is passed
 * out.
 */
package com.seldetor.ui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.seldetor.core.engine.CAMOutline;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.model.Document;
import com.seldetor.ui.view.OutlineArrayAdapter;
import com.seldetor.util.PDFUtils;
import com.seldetor.util.SystemUtils;
import com.mbr.camellia.R;

import java.util.ArrayList;
import java.util.List;

public class DialogAddOutline extends SherlockDialogFragment implements DialogSelectPageOutline.onSelectDestinationPage {

	/**
	 * listOutline is the list the adapter starts with; listOutlineClone holds the top-level items
	 * used to walk the tree when moving up.
	 */
	public List<CAMOutlineItem> listOutline, listOutlineClone;
	private EditText edtTitle, edtPageNo;
	private ListView listOutlinePage;
	private OutlineArrayAdapter adapterOutline;
	private OnUpdateOutline listener;
	private ArrayList<Integer> listTreeOutline;
	public int pageNo;

	public void setOnUpdateOutline(OnUpdateOutline listener) {
		this.listener = listener;
	}

	/**
	 * Items are added to new lists, so later adds or removes on the caller's lists do not change
	 * the dialog's lists; a null argument gives an empty list.
	 */
	public static DialogAddOutline newInstance(List<CAMOutlineItem> listOutline, List<CAMOutlineItem> listOutlineClone,
			int pageNo) {
		DialogAddOutline fragment = new DialogAddOutline();
		fragment.listOutline = new ArrayList<CAMOutlineItem>();
		if (listOutline != null)
			fragment.listOutline.addAll(listOutline);

		fragment.listOutlineClone = new ArrayList<CAMOutlineItem>();
		if (listOutlineClone != null)
			fragment.listOutlineClone.addAll(listOutlineClone);
		fragment.pageNo = pageNo;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle("Add Outline");
		dialog.setContentView(R.layout.dialog_add_outline);
		// This full-screen size is replaced with wrap-content by setLayoutDialog once the view is
		// created.
		dialog.getWindow().setLayout(SystemUtils.getScreenSize(getActivity()).x,
				SystemUtils.getScreenSize(getActivity()).y);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_add_outline, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setLayoutDialog(SystemUtils.lanscapeScreen(getActivity().getResources()));
		edtTitle = (EditText) findViewById(R.id.edt_title_bookmark);
		edtPageNo = (EditText) findViewById(R.id.edt_pageno_bookmark);
		// e.g. pageNo 5 shows "Page 5".
		edtPageNo.setText(String.format("Page %s", pageNo));

		// All three buttons share one listener class that dispatches on the view id.
		findViewById(R.id.cancel_outline).setOnClickListener(new OnClickListener());
		findViewById(R.id.done_outline).setOnClickListener(new OnClickListener());
		findViewById(R.id.id_select_des_page_togo).setOnClickListener(new OnClickListener());

		// Fall back to the document's outlines when none were passed in
		if (listOutline == null || listOutline.isEmpty()) {
			if (listOutline == null) {
				listOutline = new ArrayList<CAMOutlineItem>();
			}
			CAMOutline camOutline = Document.getInstance().getOutlines();
			if (camOutline != null) {
				listOutline.addAll(camOutline.getItems());
				// The clone gets the same top-level items so move-up can walk the tree from the
				// root.
				listOutlineClone = new ArrayList<CAMOutlineItem>(camOutline.getItems());
			}
		}
		// An empty path means the root level is shown.
		listTreeOutline = new ArrayList<Integer>();
		listOutlinePage = (ListView) findViewById(R.id.list_outline);
		adapterOutline = new OutlineArrayAdapter(getActivity(), listOutline, 2);
		listOutlinePage.setAdapter(adapterOutline);

		adapterOutline.setOnActionItemClickListener(new OutlineArrayAdapter.OnActionItemClickListener() {

			@Override
			public void onItemClick(ArrayList<CAMOutlineItem> items, int position) {
				((TextView) findViewById(R.id.title_bookmark_added)).setText(listOutline.get(position).getTitle());
				// Clears the selected row so no choice carries into the newly shown level.
				adapterOutline.setPosition(-1);
				// At the root the tapped position is stored as is; deeper down one is subtracted,
				// e.g. tapping position 3 inside a child list stores 2.
				listTreeOutline.add(!listTreeOutline.isEmpty() ? position - 1 : position);
				adapterOutline.addItem(items);
				adapterOutline.setListTree(listTreeOutline);
				adapterOutline.notifyDataSetChanged();
			}
		});

		adapterOutline.setOnActionGotoListener(new OutlineArrayAdapter.onActionGotoListener() {

			@Override
			public void onActionGoto(CAMOutlineItem camOutline, int pos) {
				((TextView) findViewById(R.id.title_bookmark_added)).setText(camOutline.getTitle());
				// The selected row becomes the outline position sent to the listener on Done.
				adapterOutline.setPosition(pos);
				adapterOutline.notifyDataSetChanged();
			}
		});

		adapterOutline.setActionMoveUpListener(new OutlineArrayAdapter.onActionMoveUpOutline() {

			@Override
			public void onClickMoveUp(ArrayList<Integer> listTree) {
				// An empty path means the root is already shown, so nothing happens.
				if (listTree.size() > 0) {
					List<CAMOutlineItem> list = listOutlineClone;
					// The level above is loaded from the clone while the path is still whole; only
					// then is its last step dropped.
					adapterOutline.addItem(PDFUtils.loadOutlineQue(list, listTree));
					listTree.remove(listTree.size() - 1);
					adapterOutline.setListTree(listTree);

					if (listTree.size() > 0) {
						// Walks the path from the root: the first index picks a top-level item and
						// each later one picks a kid, e.g. path [2, 0] gives the first kid of the
						// third top-level item, whose title becomes the header.
						CAMOutlineItem temp = listOutlineClone.get(listTree.get(0));
						for (int index = 1; index < listTree.size(); index++) {
							temp = (CAMOutlineItem) temp.getKids().get(listTree.get(index));
						}
						adapterOutline.setPosition(-1);
						((TextView) findViewById(R.id.title_bookmark_added)).setText(temp.getTitle());
					} else {
						adapterOutline.setPosition(-1);
						((TextView) findViewById(R.id.title_bookmark_added)).setText("Root Bookmark");
					}
					adapterOutline.notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Sizes the window to wrap content in either orientation; returns early when there is no
	 * dialog or window yet.
	 */
	private void setLayoutDialog(boolean isLandscape) {
		if (getDialog() == null || getDialog().getWindow() == null)
			return;

		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Needs the fragment's view to exist, so it works only between onCreateView and the view's
	 * destruction.
	 */
	private View findViewById(int idRes) {
		return getView().findViewById(idRes);
	}

	class OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.id_select_des_page_togo:
				// The page picker gets pageNo minus one, the same offset used when the outline is
				// sent on Done.
				DialogSelectPageOutline fragment = DialogSelectPageOutline.newInstance(pageNo - 1);
				fragment.setOnSelectPageListener(DialogAddOutline.this);
				fragment.show(getFragmentManager(), "Dialog_Add_Outline");
				break;
			case R.id.cancel_outline:
				dismiss();
				break;

			case R.id.done_outline:
				// A title of only spaces counts as empty and shows the toast instead of closing.
				if (!TextUtils.isEmpty(edtTitle.getText().toString().trim())) {
					if (listener != null) {
						listener.updateOutline(listTreeOutline, edtTitle.getText().toString().trim(), pageNo - 1,
								listTreeOutline.isEmpty() ? adapterOutline.getPosition() : adapterOutline.getPosition() - 1);
					}
					dismiss();
				} else {
					Toast.makeText(getActivity(), "Outline title must be enter!", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onSelectPage(int pageNo) {
		// Stored and shown as received; the minus-one offset is applied only when pageNo is passed
		// on.
		this.pageNo = pageNo;
		edtPageNo.setText(String.format("Page %s", pageNo));

	}

	public interface OnUpdateOutline {
		void updateOutline(ArrayList<Integer> listTree, String title, int destPageNo, int outlineIdSelect);
	}

	/**
	 * Does nothing when there is no input method service or the EditText is null.
	 */
	public void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && editText != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLayoutDialog(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setLayoutDialog(false);
		}
	}
}
