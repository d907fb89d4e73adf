/*
 * Lists every built-in Stamp value except Custom in a grid. A tap, delivered through the adapter's
 * onItemClickStamp callback, finishes the host activity with the stamp's name. The list is rebuilt
 * each time the view is created.
 */
package com.seldetor.activity.viewfile.subview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.seldetor.activity.R;
import com.seldetor.model.annotation.FactoryRubberStamp.Stamp;
import com.seldetor.ui.view.StampStandardGridAdapter;
import com.seldetor.ui.view.StampStandardGridAdapter.onItemClickStamp;

import java.util.ArrayList;
import java.util.List;

public class DrawerStampStandFragment extends Fragment {
	private List<Stamp> listStamp;
	private StampStandardGridAdapter gridNormalStampAdapter;
	private GridView gridNormalStamp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return container == null ? null : inflater.inflate(
				R.layout.drawer_stamp_standard, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listStamp = new ArrayList<Stamp>();
		initStamp();

		gridNormalStamp = (GridView) view
				.findViewById(R.id.grid_drawer_stamp_standard);
		gridNormalStampAdapter = new StampStandardGridAdapter(getActivity(),
				listStamp);
		gridNormalStamp.setAdapter(gridNormalStampAdapter);
		gridNormalStampAdapter
				.onItemClickStampAction(new onItemClickStamp() {
					@Override
					public void onItemClick(Stamp stamp) {
						finishActivity(stamp);
					}
				});
	}

	private void initStamp() {
		// Keeps the enum's declaration order, so grid positions follow Stamp.values().
		for (Stamp stamp : Stamp.values()) {
			if (!stamp.equals(Stamp.Custom)) {
				listStamp.add(stamp);
			}
		}
	}

	/**
	 * A non-null stamp is returned as its toString() under "nameStamp", with the standard flag
	 * true; null cancels.
	 */
	private void finishActivity(Stamp stamp) {
		if (stamp == null) {
			getActivity().setResult(Activity.RESULT_CANCELED);
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(
					DrawerStamp.KEY_STAMP_TYPE_STANDARD, true);
			returnIntent.putExtra("nameStamp", stamp.toString());
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
		}
		getActivity().finish();
	}
}
