/*
 * Shows the image files in the temp stamp folder as a staggered grid. Tapping one finishes the
 * host activity with that path, and a long press offers to delete it. The folder is created if
 * missing and passed through FileManager.deleteFileStampDraft before each first listing.
 * listCustomStamp is shared by reference with the grid adapter, so edits to the list reach the
 * grid after notifyDataSetChanged.
 */
package com.seldetor.activity.viewfile.subview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldetor.activity.R;
import com.seldetor.config.Global;
import com.seldetor.manager.FileManager;
import com.seldetor.ui.view.StampCustomGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrawerStampCustomFragment extends Fragment {
	private List<String> listCustomStamp;
	private StampCustomGridAdapter gridCustomStampAdapter;
	private StaggeredGridView gridCustomStamp;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only runs once onViewCreated has built the adapter; it reloads the folder listing into
		// the shared list and redraws.
		if (gridCustomStampAdapter != null) {
			gridCustomStampAdapter.clear();
			initStamp();
			gridCustomStampAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns no view when there is no container to attach to.
		return container == null ? null : inflater.inflate(
				R.layout.drawer_stamp_custom, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new list on each view creation, so no entries carry over from an earlier view.
		listCustomStamp = new ArrayList<String>();
		File folderStamp = new File(Global.TEMPS_DIR_STAMP);
		if (!folderStamp.exists()) {
			folderStamp.mkdir();
		}
		FileManager.deleteFileStampDraft(Global.TEMPS_DIR_STAMP);
		initStamp();

		gridCustomStamp = (StaggeredGridView) view
				.findViewById(R.id.grid_stamp_custom);
		gridCustomStampAdapter = new StampCustomGridAdapter(getActivity(),
				listCustomStamp);
		gridCustomStamp.setAdapter(gridCustomStampAdapter);
		// The same margin sets the gap between items and the left and right padding.
		int margin = getResources().getDimensionPixelSize(R.dimen.margin);
		gridCustomStamp.setItemMargin(margin);
		gridCustomStamp.setPadding(margin, 0, margin, 0);
		gridCustomStampAdapter.notifyDataSetChanged();

		gridCustomStamp
				.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
					@Override
					public void onItemClick(StaggeredGridView parent,
							View view, int position, long id) {
						// An empty path cancels instead of returning a stamp.
						if (TextUtils.isEmpty(listCustomStamp.get(position))) {
							finishActivity(null);
						} else {
							finishActivity(listCustomStamp.get(position));
						}
					}
				});

		gridCustomStamp
				.setOnItemLongClickListener(new StaggeredGridView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(
							StaggeredGridView parent, View view,
							final int position, long id) {
						// Not cancelable by touching outside, so the user must press Cancel or
						// Delete; position was captured when the long press began.
						new AlertDialog.Builder(getActivity())
								.setCancelable(false)
								.setMessage(
										getResources().getString(
												R.string.stamp_delete_question))
								.setPositiveButton("Cancel",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										})
								.setNeutralButton("Delete",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
												// Deletes the file first, then removes the entry and
												// refreshes, keeping the grid in line with the
												// folder.
												FileManager.deleteFile(listCustomStamp.get(position));
												listCustomStamp.remove(position);
												gridCustomStampAdapter.notifyDataSetChanged();
											}
										}).create().show();
						// Returning true consumes the long press so no click follows it.
						return true;
					}
				});
	}

	private void initStamp() {
		listCustomStamp.addAll(FileManager
				.getListFileInFolder(Global.TEMPS_DIR_STAMP));
	}

	/**
	 * Unlike the activity's version, this always reports a custom stamp (flag false) with the file
	 * path.
	 */
	private void finishActivity(String fileStamp) {
		if (TextUtils.isEmpty(fileStamp)) {
			getActivity().setResult(Activity.RESULT_CANCELED);
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(
					DrawerStamp.KEY_STAMP_TYPE_STANDARD, false);
			returnIntent.putExtra("file_path_stamp", fileStamp);
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
		}
		getActivity().finish();
	}
}
