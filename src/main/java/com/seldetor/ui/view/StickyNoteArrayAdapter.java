/*
 * Binds a list of text-note annotations to list rows that show the note text, a relative date and
 * the annotation's account, and reuses inflated rows through a holder stored as the row tag. Edit
 * and delete buttons are hidden when a row is built. A click on a row's content area is passed,
 * with that row's position, to the listener set through onActionClickStickNote, if one is set.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldetor.model.annotation.TextNoteAnnotation;
import com.seldetor.util.DateTimeUtils;
import com.mbr.camellia.R;

import java.util.ArrayList;

public class StickyNoteArrayAdapter extends ArrayAdapter<TextNoteAnnotation> {

	
	/**
	 * Receives the clicked content view and the adapter position of its row.
	 */
	public interface onItemClickStikyNote{
		public void onItemClick(View view, int position);
	}
	
	int layoutResourceId;
	Context context;
	ArrayList<TextNoteAnnotation> array;
	private onItemClickStikyNote listenerStickyNote;

	public StickyNoteArrayAdapter(Context context, int layoutResourceId,ArrayList<TextNoteAnnotation> array) {
		super(context, layoutResourceId, array);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.array = array;
	}

	/**
	 * Reads from the list given to the constructor, which is also the list handed to ArrayAdapter.
	 */
	public TextNoteAnnotation getItem(int position) {
		return array.get(position);
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		StickyNoteHolder holder = null;
		if (row == null){
			// The cast needs the constructor's context to be an Activity, or the first inflate
			// throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			// attachToRoot is false because the ListView attaches the returned row itself.
			row = inflater.inflate(layoutResourceId, parent,false);
			holder = new StickyNoteHolder();
			holder.contentStickNote = (LinearLayout)row.findViewById(R.id.idContentSticky);
			holder.commentContent = (TextView)row.findViewById(R.id.commentItem_content);
			holder.commentAuthor = (TextView)row.findViewById(R.id.txtStickyNote);
			holder.commentDate = (TextView)row.findViewById(R.id.commentItem_date);
			holder.commentEdit = (Button)row.findViewById(R.id.commentItem_edit);
			holder.commentDelete = (Button)row.findViewById(R.id.commentItem_delete);

			// Set only when the row is built; a recycled row keeps its holder and these buttons
			// stay hidden.
			holder.commentDelete.setVisibility(View.GONE);
			holder.commentEdit.setVisibility(View.GONE);

			row.setTag(holder);
		}else {
			holder = (StickyNoteHolder) row.getTag();
		}
		TextNoteAnnotation text = array.get(position);
		holder.commentContent.setText(text.getCurrentTextContent());

		String dateTime = DateTimeUtils.getRelativeTimeString(context, text.getDate());
		holder.commentDate.setText(dateTime);
		holder.commentAuthor.setText(text.getAccountAnnot());
		// A new listener is set on every bind so that the captured position matches the item the
		// recycled row now shows.
		holder.contentStickNote.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener field is read at click time, so a listener set after rows were
				// bound still gets clicks.
				if (listenerStickyNote != null)
					listenerStickyNote.onItemClick(v, position);
				
			}
		});

		return row;
	}
	
	public void onActionClickStickNote(onItemClickStikyNote listener){
		listenerStickyNote = listener;
	}

	static class StickyNoteHolder {
		LinearLayout contentStickNote;
		TextView commentAuthor;
		TextView commentDate;
		TextView commentContent;
		Button commentDelete;
		Button commentEdit;

	}

}
