/*
 * Shows search hits as rows with a page label and a formatted result line, using format strings
 * read once from resources in the constructor. The result line picks the dark or light template
 * from the saved theme and renders it as HTML.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetor.model.SearchTextItem;
import com.seldetor.util.AppPreferences;
import com.mbr.camellia.R;

import java.util.Collection;
import java.util.List;

public class SearchArrayAdapter extends ArrayAdapter<SearchTextItem> {
	private final Activity context;
	private final List<SearchTextItem> listSearch;
	private final String valueString;
	private final String valueStringLight;
	private final String pageString;

	static class ViewHolder {
		protected TextView pageNumber;
		protected TextView resultText;
	}

	@Override
	public void addAll(Collection<? extends SearchTextItem> collection) {
		listSearch.addAll(collection);
	}

	public void addItem(SearchTextItem item) {
		listSearch.add(item);
	}

	public SearchArrayAdapter(Activity context,
			List<SearchTextItem> listSearch) {
		super(context, R.layout.search_item_toolbar, listSearch);

		this.context = context;
		this.listSearch = listSearch;
		valueString = context.getResources().getString(R.string.search_value);
		valueStringLight = context.getResources().getString(
				R.string.search_value_light);
		pageString = context.getResources().getString(R.string.search_page);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (view == null) {
			LayoutInflater inflator = context.getLayoutInflater();
			view = inflator.inflate(R.layout.search_item_toolbar, null);
			viewHolder = new ViewHolder();
			viewHolder.pageNumber = (TextView) view.findViewById(R.id.pageNo);
			viewHolder.resultText = (TextView) view
					.findViewById(R.id.resultText);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		final SearchTextItem item = listSearch.get(position);
		// Page numbers are stored 0-based and shown 1-based through the search_page format.
		viewHolder.pageNumber.setText(String.valueOf(String.format(pageString,
				item.getPageNo() + 1)));
		// getText must hold at least three parts, which fill the template's placeholders in order.
		// Any theme other than "Dark" uses the light template.
		viewHolder.resultText
				.setText(Html
						.fromHtml(String
								.format(AppPreferences.INSTANCE.getThemeView().equals(
										"Dark") ? valueString
										: valueStringLight, item.getText()[0],
										item.getText()[1], item.getText()[2])));
		return view;
	}
}
