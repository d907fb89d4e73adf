/*
 * Dialog listing the free-text font names from FontUtils in sorted order; tapping one passes its
 * name to the OnClickFontsType listener and closes the dialog. With no listener set, a tap does
 * nothing and the dialog stays open. The window is first sized to the screen, then set to wrap
 * content once the view is created and again on each landscape or portrait change.
 */
package com.seldetor.ui.view.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.seldetor.ui.view.FontsAdapter;
import com.seldetor.util.FontUtils;
import com.seldetor.util.SystemUtils;
import com.mbr.camellia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class DialogFontsType extends SherlockDialogFragment{

	private ListView listFontsView;
	private FontsAdapter listFontsAdapter;
	private ArrayList<String> listFonts;
	private OnClickFontsType listener;

	public void setOnClickFontsType(OnClickFontsType listener){
		this.listener = listener;
	}

	public static DialogFontsType newInstance() {
		DialogFontsType fragment = new DialogFontsType();
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle("Freetext's Font");
		dialog.setContentView(R.layout.dialog_fonts_type);
		// Replaced with wrap-content by setLayoutDialog in onViewCreated.
		dialog.getWindow().setLayout(SystemUtils.getScreenSize(getActivity()).x, SystemUtils.getScreenSize(getActivity()).y);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		return inflater.inflate(R.layout.dialog_fonts_type, container,false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setLayoutDialog(SystemUtils.lanscapeScreen(getActivity().getResources()));  

		listFonts = new ArrayList<String>();
		// Only the map keys are used; they are both the shown label and the value sent to the
		// listener.
		for (Map.Entry<String, FontUtils.Fonts> entry : FontUtils.getInstances().fontFreeText.entrySet())
		{
			String key = entry.getKey();
			listFonts.add(key);
		}
		
		Collections.sort(listFonts,new Comparator<String>() {

			@Override
			public int compare(String e1, String e2) {
				// String.compareTo compares UTF-16 code units, so the order is case-sensitive,
				// e.g. "Zapf" sorts before "arial".
				return e1.compareTo(e2);
			}
		});
		
		listFontsView = (ListView) findViewById(R.id.list_fonts);
		listFontsAdapter = new FontsAdapter(getActivity(), listFonts);
		listFontsView.setAdapter(listFontsAdapter);
		
		listFontsAdapter.onItemClick(new FontsAdapter.onClickItem() {
			
			@Override
			public void onClick(String keySet) { 
				// dismiss sits inside this check, so the dialog closes only when a listener
				// received the name.
				if (listener != null){
					listener.fontsType(keySet);
					dismiss();
				}
			}
		});
	}

	/**
	 * Uses wrap-content whatever the orientation; returns early when there is no dialog or window.
	 */
	private void setLayoutDialog(boolean isLandscape){
		if(getDialog() == null || getDialog().getWindow() == null) return;

		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Needs the fragment's view to exist, so it works only after onCreateView has returned.
	 */
	private View findViewById(final int idRes){
		return getView().findViewById(idRes);
	}

	public interface OnClickFontsType{
		void fontsType(String fontName);
	}

	@Override  
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			setLayoutDialog(true); 
		}  else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			setLayoutDialog(false); 
		}  
	} 
}
