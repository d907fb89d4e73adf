/*
 * Builds the grid anew on every call to fillColumns, which setAdapter, setItemMargin and both
 * observer callbacks trigger. The ScrollView's only child is one horizontal LinearLayout that
 * holds a vertical LinearLayout per column, all of equal width. Each adapter view is created
 * fresh, with no recycling. Click and long-click wrappers read the listener fields only when a
 * touch happens, so listeners set after filling still work.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

/**
 * A scrolling grid whose columns stack items of different heights without aligning them in rows:
 * two columns in portrait, three in landscape. Item i goes to column i modulo the column count.
 * The items are rebuilt from the adapter whenever its data changes.
 */
public class StaggeredGridView extends ScrollView {

    public interface OnItemClickListener {
        void onItemClick(StaggeredGridView parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(StaggeredGridView parent, View view, int position, long id);
    }

    /**
     * Emptied and given fresh columns by each fillColumns call.
     */
    private final LinearLayout columnsLayout;
    private ListAdapter adapter;
    private int itemMargin = 0;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * Any change, of whatever size, throws the grid away and refills it, so views from before are
     * discarded.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillColumns();
        }

        @Override
        public void onInvalidated() {
            fillColumns();
        }
    };

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        columnsLayout = new LinearLayout(context);
        columnsLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(columnsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter keeps its later changes from refilling this grid after a
        // switch.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fillColumns();
    }

    /**
     * Space in pixels between columns and above each item.
     */
    public void setItemMargin(int itemMargin) {
        // Refilling is what applies the new spacing, since margins are set only when views are
        // added.
        this.itemMargin = itemMargin;
        fillColumns();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    private void fillColumns() {
        columnsLayout.removeAllViews();
        if (adapter == null) {
            return;
        }
        // Orientation is read at each fill, so a rotation changes the column count only at the
        // next fill.
        int columnCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        LinearLayout[] columns = new LinearLayout[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columns[i] = new LinearLayout(getContext());
            columns[i].setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 shares the remaining width equally: two columns in 300 px with
            // margin 10 leave 290 px, so each column is 145 px wide.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            // The first column gets no left margin, so gaps fall only between columns.
            params.leftMargin = i == 0 ? 0 : itemMargin;
            columnsLayout.addView(columns[i], params);
        }
        for (int position = 0; position < adapter.getCount(); position++) {
            LinearLayout column = columns[position % columnCount];
            // A null convertView makes the adapter build a new view each time; the column is
            // passed as its parent.
            final View child = adapter.getView(position, null, column);
            // Final copies fix this item's position and id inside the listeners.
            final int itemPosition = position;
            final long id = adapter.getItemId(position);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(StaggeredGridView.this, v, itemPosition, id);
                    }
                }
            });
            child.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Without a listener this returns false, so the long press counts as not
                    // handled.
                    return onItemLongClickListener != null
                            && onItemLongClickListener.onItemLongClick(StaggeredGridView.this, v, itemPosition, id);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Every item gets this top margin, the first in each column included, so the top row
            // is also spaced from the grid's top edge.
            params.topMargin = itemMargin;
            column.addView(child, params);
        }
    }
}
