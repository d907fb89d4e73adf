/*
 * Lists font keys as rows, each showing the font's display name set in its own typeface, both
 * looked up through FontUtils. A row click passes that row's key to the listener registered with
 * onItemClick, and clicks are ignored when none is registered.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetor.util.FontUtils;
import com.mbr.camellia.R;

import java.util.List;

public class FontsAdapter extends ArrayAdapter<String>{

	private final Activity context;
	private List<String> listFonts;
	private onClickItem listener;

	public FontsAdapter(Activity context, List<String> listFonts) {
		super(context, R.layout.dialog_fonts_item, listFonts);
		this.context = context;
		this.listFonts = listFonts;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		View rowView = view;
		ViewHolder viewHolder;

		if (rowView == null) {

			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.dialog_fonts_item, null);

			viewHolder = new ViewHolder();

			// get the font name view from the row
			viewHolder.fontName = (TextView) rowView.findViewById(R.id.font_name);

			// The holder kept in the tag lets recycled rows skip findViewById.
			rowView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		// Each key must be present in FontUtils' fontFreeText map, or reading fontName fails.
		viewHolder.fontName.setText(FontUtils.getInstances().fontFreeText.get(listFonts.get(position)).fontName);
		viewHolder.fontName.setTypeface(FontUtils.getInstances().getTypefaceFreeText(listFonts.get(position)));

		// The listener is reattached on every bind so that a recycled row reports the key at its
		// current position.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(listFonts.get(position));
				}
			}
		});

		return rowView;
	}

	public void onItemClick(onClickItem listener) {
		this.listener = listener;
	}

	public interface onClickItem {
		public void onClick(String fontName);
	}

	static class ViewHolder {
		protected TextView fontName;
	}
}
