/*
 * Shows a read-only popup for the page view's current annotation. When that annotation is a text
 * note with non-empty content, the popup fills in the content and a formatted date. The annotation
 * is captured once in the constructor, so onCreateDialog shows whatever was current when the
 * fragment was built. Close only lets the dialog dismiss, while Edit opens a DialogCustomFragment
 * through the activity's support fragment manager.
 */
package com.seldetor.ui.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.PageView;
import com.seldetor.config.Global;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.annotation.TextNoteAnnotation;
import com.seldetor.util.DateTimeUtils;
import com.mbr.camellia.R;

@SuppressLint("ValidFragment")
public class DialogCustomStickyNote extends SherlockDialogFragment {
    private ViewPageActivity pageActivity;
    private PageView pageView;
    private BaseAnnotation annotation;

    public DialogCustomStickyNote(ViewPageActivity activity, PageView pageView) {
        super();
        this.pageActivity = activity;
        this.pageView = pageView;
        // The annotation is read once here. pageView must already hold a current annotation,
        // because onCreateDialog calls a method on it without a null check.
        this.annotation = pageView.getCurrentAnnotation();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceSate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(pageActivity);
        LayoutInflater inflater = pageActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.stickynote_view_layout, null);
        TextView date = (TextView) view.findViewById(R.id.edt_date_stickynote);
        TextView content = (TextView) view.findViewById(R.id.edt_stickynote);
        // Any other annotation type leaves both text fields as the layout defines them, and a text
        // note with empty content leaves the date blank too.
        if (annotation.getAnnottationType().equals(BaseAnnotation.Type.Text)) {
            TextNoteAnnotation text = (TextNoteAnnotation)annotation;
            if (!TextUtils.isEmpty(text.getCurrentTextContent())) {
                content.append(text.getCurrentTextContent());
                String dateTime = DateTimeUtils.getStringTime(text.getDate(), Global.DATE_FORMAT);
                date.append(dateTime);
            }
        }
        // AlertDialog buttons dismiss the dialog after their listener runs, so the empty Close
        // handler is enough to close it.
        builder.setView(view).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        }).setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // 1: open the sticky note editor
                DialogCustomFragment dialogStickyNote = new DialogCustomFragment(pageActivity,
                        1, pageView);
                dialogStickyNote.show(pageActivity.getSupportFragmentManager(), "StickyNoteFragment");

            }
        });
        builder.setCancelable(true);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
