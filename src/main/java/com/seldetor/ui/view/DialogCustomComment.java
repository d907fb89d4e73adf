/*
 * Runs a comment-thread dialog for the page view's current annotation, where the user posts, edits
 * and deletes comments. commentArr is shared by the list adapter and every click handler. For a
 * text note that has content, row 0 is the note itself and its comments follow.
 * currentTextNoteNumber holds the row that is being edited or deleted, with -1 meaning none.
 * isLongClick separates "row tapped" from "Edit pressed", and that decides whether Post edits a
 * row or adds a new one. Every change is pushed to the PageView, mirrored in commentArr, and the
 * adapter is then refreshed.
 */
package com.seldetor.ui.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.subview.DrawAnnotation;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.BaseAnnotation.Type;
import com.seldetor.model.annotation.TextMarkupAnnotation;
import com.seldetor.model.annotation.TextNoteAnnotation;
import com.mbr.camellia.R;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class DialogCustomComment extends SherlockDialogFragment {

	private ViewPageActivity pageActivity;
	private PageView pageView;
	private DrawAnnotation drawAnnotation;
	/**
	 * Index into commentArr of the row that Post or Delete acts on; -1 when no row is chosen.
	 */
	private int currentTextNoteNumber;
	/**
	 * Set to true when a row is tapped and to false by its Edit button; Post edits only when this
	 * is false and a row is chosen.
	 */
	private boolean isLongClick;
	private BaseAnnotation annotf;
	private ArrayList<TextNoteAnnotation> commentArr;
	private StickyNoteArrayAdapter stickAdapter;

	public DialogCustomComment(ViewPageActivity pageActivity, PageView pageView, DrawAnnotation drawAnnotation) {
		this.pageActivity = pageActivity;
		this.pageView = pageView;
		this.drawAnnotation = drawAnnotation;
		currentTextNoteNumber = -1;
		isLongClick = false;
		// The annotation is captured once here, so the dialog works on the annotation that was
		// current when it was built.
		annotf = pageView.getCurrentAnnotation();
		commentArr = new ArrayList<TextNoteAnnotation>();
		stickAdapter = new StickyNoteArrayAdapter(pageActivity, R.layout.comment_item, commentArr);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(pageActivity);
		View view = pageActivity.getLayoutInflater().inflate(R.layout.comment_manager, null);

		final ListView commentLv = (ListView) view.findViewById(R.id.comment_listview);
		final EditText threadComment  = (EditText) view.findViewById(R.id.comment_input);
		final Button cancel = (Button) view.findViewById(R.id.commentCancel);
		final  Button done = (Button) view.findViewById(R.id.commentPost);
		threadComment.requestFocus();
		// The soft keyboard request is posted so that it runs after the input field has been
		// attached to the window.
		threadComment.post(new Runnable() 
		{
            @Override
            public void run() 
            {
                    InputMethodManager imm = (InputMethodManager) pageActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(threadComment, InputMethodManager.SHOW_IMPLICIT);
            }
		});

		
		// A text note with content becomes row 0, which is why row 0 can be the annotation itself
		// rather than one of its comments.
		if(annotf.getAnnottationType().equals(Type.Text)) {
			TextNoteAnnotation text = (TextNoteAnnotation) annotf;
			if(!TextUtils.isEmpty(text.getCurrentTextContent())) {
				commentArr.add(text);
			}
		}
		if(annotf.getCommentArray()!=null) {
			for(int i=0;i<annotf.getCommentArray().size();i++) {
				commentArr.add(annotf.getCommentArray().get(i));
			}
		}
		commentLv.setAdapter(stickAdapter);
		stickAdapter.notifyDataSetChanged();
		
		threadComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int count) {
				// Cancel is enabled while the field holds any text.
				if(s.length()==0) {
					cancel.setEnabled(false);
				}else {
					cancel.setEnabled(true);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentTextNoteNumber = -1;
				threadComment.setText("");
				cancel.setEnabled(false);
			}
		});
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = threadComment.getText().toString().trim();
				if(!TextUtils.isEmpty(value)) {
					RectF rectf= null;
					// The anchor rectangle is the first rectangle of a text markup; for other
					// annotations it is the annotation's own rectangle.
					if(drawAnnotation.isDrawTextMarkup()) {
						rectf = ((TextMarkupAnnotation) annotf).getListRectF().get(0);
					}else {
						rectf = annotf.getRect();
					}
					
					// Edit path. Row 0 is the note itself when it is the same object as annotf, so
					// only its text property is changed; any other row is sent to editComment. The
					// local copy is updated in both cases so the list shows the new text.
					if(currentTextNoteNumber!=-1 && !isLongClick) {
						if(currentTextNoteNumber==0) {
							if(commentArr.get(currentTextNoteNumber) != annotf) {
								pageView.editComment(pageActivity, rectf, drawAnnotation.type, value,commentArr.get(currentTextNoteNumber));
							}else {
								pageView.editPropertyTextNote(value);
							}
							
							commentArr.get(currentTextNoteNumber).setTextContent(value);
							
						}else {
							pageView.editComment(pageActivity, rectf, drawAnnotation.type, value,commentArr.get(currentTextNoteNumber));
							commentArr.get(currentTextNoteNumber).setTextContent(value);
						}
					}else {
						// New post. A text note with an empty list takes the text as its own
						// content and is put at row 0. Otherwise a comment is added, and the last
						// entry of the annotation's comment array is shown as the new row.
						if(annotf.getAnnottationType().equals(Type.Text) && commentArr.isEmpty()) {
							pageView.editPropertyTextNote(value);
							commentArr.add(0, (TextNoteAnnotation)annotf);
						}else {
							pageView.addComment(pageActivity, rectf, drawAnnotation.type, value,annotf);
							commentArr.add(annotf.getCommentArray().get(annotf.getCommentArray().size()-1));
						}	
					}

					stickAdapter.notifyDataSetChanged();
					threadComment.setText("");
				}else {
					Toast.makeText(pageActivity, "Please enter text to post comment", Toast.LENGTH_LONG).show();
				}
				// Both outcomes clear the chosen row, so the next Post adds a new comment unless
				// Edit is pressed again.
				cancel.setEnabled(false);
				currentTextNoteNumber = -1;
			}
		});

		stickAdapter.onActionClickStickNote(new StickyNoteArrayAdapter.onItemClickStikyNote() {
			
			@Override
			public void onItemClick(final View itemView, final int position) {
				
				// A tap alone does not arm editing; Post keeps adding new comments until Edit
				// clears this flag.
				isLongClick = true;
				currentTextNoteNumber = position;
				
				//set visibility of button edit or delete = gone.
				for(int i=0;i< commentArr.size();i++) {
					View lastView = commentLv.getChildAt(i);
					if(lastView!=null) {
						
						if(((Button)lastView.findViewById(R.id.commentItem_delete)) != null) {
							((Button)lastView.findViewById(R.id.commentItem_delete)).setVisibility(View.GONE);
						}

						if(((Button)lastView.findViewById(R.id.commentItem_edit)) != null) {
							((Button)lastView.findViewById(R.id.commentItem_edit)).setVisibility(View.GONE);
						}
					}
				}

				// show edit or delete button.
				final Button commentEdit = (Button) itemView.findViewById(R.id.commentItem_edit);
				final Button commentDelete = (Button) itemView.findViewById(R.id.commentItem_delete);
				commentEdit.setVisibility(View.VISIBLE);
				commentDelete.setVisibility(View.VISIBLE);
				
				itemView.setFocusable(false);
				commentEdit.setFocusable(true);
				commentEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((Button)itemView.findViewById(R.id.commentItem_delete)).setVisibility(View.GONE);
						((Button)itemView.findViewById(R.id.commentItem_edit)).setVisibility(View.GONE);
						threadComment.setText("");
						currentTextNoteNumber = position;
						// Appending after clearing the field leaves the cursor at the end of the
						// existing text.
						threadComment.append(commentArr.get(currentTextNoteNumber).getCurrentTextContent());
						threadComment.requestFocus();
						cancel.setEnabled(true);
						isLongClick=false;
					}
				});
				
				
				commentDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((Button)itemView.findViewById(R.id.commentItem_delete)).setVisibility(View.GONE);
						((Button)itemView.findViewById(R.id.commentItem_edit)).setVisibility(View.GONE);
							
						currentTextNoteNumber = position;
						AlertDialog alert = new AlertDialog.Builder(pageActivity).create();
						alert.setTitle("Camellia");
						alert.setIcon(pageActivity.getResources().getDrawable(R.drawable.ic_launcher_dialog));
						alert.setMessage(pageActivity.getString(R.string.delete_confirm_message));
						alert.setButton(AlertDialog.BUTTON_POSITIVE, pageActivity.getString(R.string.delete), 
										new DialogInterface.OnClickListener() { 
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
												// Row 0 of a text note: if the note has content, row
												// 0 is the note, so its text is cleared. Otherwise
												// row 0 is a real comment and is deleted. Either way
												// the row leaves the list. A negative index on a
												// text note changes nothing.
												if(currentTextNoteNumber <=0 && annotf.getAnnottationType().equals(Type.Text)) {
													if(currentTextNoteNumber==0)
													{
														TextNoteAnnotation text = (TextNoteAnnotation) annotf;
														if(!TextUtils.isEmpty(text.getCurrentTextContent())) {
															pageView.editPropertyTextNote("");
															
														}else {
															TextNoteAnnotation item = commentArr.get(0);
															annotf.deleteComment(item);
															pageView.removeComment(pageActivity, item);
														}
														commentArr.remove(0);
													}
												}else {
													// Any other row, including row 0 of a non-text
													// annotation, is a comment. It is removed from the
													// annotation, from the page and from the list.
													TextNoteAnnotation item = commentArr.get(currentTextNoteNumber);
													annotf.deleteComment(item);
													pageView.removeComment(pageActivity, item);
													commentArr.remove(currentTextNoteNumber);
												}

												stickAdapter.notifyDataSetChanged();
												currentTextNoteNumber = -1;
											}
									});
						
						alert.setButton(AlertDialog.BUTTON_NEGATIVE, pageActivity.getString(R.string.cancel),  
										new DialogInterface.OnClickListener() { 
											@Override
											public void onClick(DialogInterface dialog, int which) {
												currentTextNoteNumber = -1;
											}
										});

						alert.show();
						
					}
				});
				
			}
		});
		
		// The buttons in the view post or clear a comment; Close leaves the thread.
		builder.setView(view).setPositiveButton(R.string.close, null).setCancelable(false);
		return builder.create();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}
}
