/*
 * A reset-form action that collects the listed fields, found by indirect reference or by name,
 * plus an include or exclude mode. Running it shows a confirmation dialog on the UI thread, and
 * the reset happens only when the user confirms.
 */
package com.seldetor.pdf.action;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.form.Field;
import com.seldetor.form.FieldChoice;
import com.seldetor.form.FieldText;
import com.seldetor.form.Form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ResetForm extends AbstractAction {

	private static final String CONFIRM = "This will reset some fields to their default values!";
	/**
	 * Fields named in the action; entries that cannot be resolved to a Field, or that have any
	 * other type, are skipped.
	 */
	private List<Field> fieldsToReset;
	private boolean exclude;	
	
	protected ResetForm(CAMDictionaryObject dict) {
		super(dict);
	       Object obj = dict.get("Flags");
	        // Bit 0 set means Fields lists fields to keep. Exclude mode also applies when Flags is
	        // not an Integer; missing Flags means include mode.
	        exclude= obj!=null && !(obj instanceof Integer && ((Integer)obj & 0b1)==0);
	        obj= dict.get("Fields");
	        if (obj!= null && obj instanceof CAMArrayObject)
	        {
	        	CAMArrayObject array = (CAMArrayObject)obj;
	       
	        	fieldsToReset = new ArrayList<Field>();
	        	for (Object camObject: array)
	        	{
	        		if (camObject== null)
	        			continue;
	        		if (camObject instanceof CAMIndirectObject)
	        		{
	        			// Indirect references are looked up on the Form singleton, while names use
	        			// a static lookup.
	        			Field field = Form.INSTANCE.findFieldByIndirect((CAMIndirectObject)camObject);
	        			if (field!= null)
	        				fieldsToReset.add(field);
	        		}
	        		else if(camObject instanceof String)
	        		{
	        			Field field = Form.findFieldByName(camObject.toString());
	        			if (field!= null)
	        				fieldsToReset.add(field);
	        		}
	        		else
	        			continue;
	        	}
	        }
	        else{
	        	// No Fields list: every field is reset, whatever the flag says.
	        	exclude = true;
	        	fieldsToReset = Collections.emptyList();
	        }
	
	}

	@Override
	public boolean performAction(final ViewPageActivity host, final ReaderView view) {
		host.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(host)
				.setCancelable(true)
				.setTitle(null)
		        .setMessage(CONFIRM) 
		        .setPositiveButton("Confirm", 
		        		new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        				reset();
		        				// Requests a new layout so the page view redraws the reset values.
		        				view.getDisplayedView().requestLayout();
		        			}
		        		})
		       .create().show();
			}
		});
		// Returns false at once; the reset runs later, from the dialog callback, or not at all if
		// the user cancels.
		return false;
	}

	private void reset() {
		
		// Include mode resets just the listed fields.
		if (!exclude)
		{
			for(Field field: fieldsToReset)
			{
				// After each reset, text and choice fields are reformatted.
				field.reset();
				if (field instanceof FieldText)
					((FieldText)field).forceFormat();
				else if (field instanceof FieldChoice)
					((FieldChoice)field).forceFormat();
			}
		}
		else
		{
			Map<String,Field> mapping = Form.INSTANCE.getMapping();
			for(Map.Entry<String,Field> fieldEntry :mapping.entrySet())
			{
				Field field =fieldEntry.getValue();
				// Exclude mode resets every field in the form mapping except the listed ones; with
				// an empty list, every field is reset.
				if (fieldsToReset.contains(field))
					continue;
				field.reset();
				if (field instanceof FieldText)
					((FieldText)field).forceFormat();
				else if (field instanceof FieldChoice)
					((FieldChoice)field).forceFormat();
			}
		}		
	}

}
