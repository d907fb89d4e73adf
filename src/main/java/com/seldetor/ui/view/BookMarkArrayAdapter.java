/*
 * Fills a list with bookmark rows that each show a title and pass clicks to a registered listener.
 * Rows are recycled through a ViewHolder kept in the view's tag. A tap sends the bookmark's page
 * number to the listener, and a long press sends the page number, the title and the row layout.
 * With no listener set, taps do nothing and long presses are not consumed.
 */
package com.seldetor.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldetor.model.BookMark;
import com.mbr.camellia.R;

import java.util.List;

public class BookMarkArrayAdapter extends ArrayAdapter<BookMark> {

    /**
     * Set through setActionItemBookMark; it may stay null, and each handler checks for that.
     */
    private onActionItemBookMark onActionClick;

    static class ViewHolder {
        protected TextView titleBookmark;
        protected ImageButton subTitleOutline;
        protected ImageButton moveUpOutline;
        protected RelativeLayout bookmarkItem;
    }

    private final Activity context;
    /**
     * Same list handed to the superclass, so changes made through ArrayAdapter show up here too.
     */
    private List<BookMark> listBookMark;

    public BookMarkArrayAdapter(Activity context, List<BookMark> values) {
        super(context, R.layout.outline_item_toolbar, values);
        this.context = context;
        this.listBookMark = values;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        View view = null;
        final ViewHolder viewHolder;
        // The visibility setup runs only when a row is inflated; recycled rows keep the state set
        // at that time.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.outline_item_toolbar, null);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.bookmarkItem = (RelativeLayout) view.findViewById(R.id.id_bookmark_item);
            viewHolder.titleBookmark = (TextView) view.findViewById(R.id.titleOutline);
            viewHolder.subTitleOutline = (ImageButton) view.findViewById(R.id.subTitleOutline);
            viewHolder.moveUpOutline = (ImageButton) view.findViewById(R.id.moveUpOutline);
            viewHolder.titleBookmark.setVisibility(View.VISIBLE);
            viewHolder.moveUpOutline.setVisibility(View.GONE);
            viewHolder.subTitleOutline.setVisibility(View.INVISIBLE);
            view.setTag(viewHolder);

        } else {
            view = rowView;
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.titleBookmark.setText(listBookMark.get(position).title);
        // Listeners are replaced on every bind, so they capture the row's current position rather
        // than the one it had when first inflated.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onActionClick != null)
                    onActionClick.onClickItemBookMark(listBookMark.get(position).pageNo);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @SuppressLint("ResourceAsColor")
            @Override
            public boolean onLongClick(View arg0) {
                boolean rs = false;
                if (onActionClick != null) {
                    // The row is marked selected before the callback, so the listener receives a
                    // layout that is already highlighted.
                    viewHolder.bookmarkItem.setSelected(true);
                    onActionClick.onLongItemBookMark(listBookMark.get(position).pageNo, listBookMark.get(position).title, viewHolder.bookmarkItem);
                    rs = true;
                }
                // Returning false without a listener lets the long press fall through to normal
                // handling.
                return rs;
            }
        });
        return view;
    }

    /**
     * The int passed to both methods is the bookmark's pageNo, and the String key is its title.
     */
    public interface onActionItemBookMark {
        void onClickItemBookMark(int bookMarkNo);

        void onLongItemBookMark(int bookMarkNo, String key, RelativeLayout bookmarkItem);
    }

    public void setActionItemBookMark(onActionItemBookMark onActionClick) {
        this.onActionClick = onActionClick;
    }
}
