/*
 * Carries a choice field's options and whether several may be selected at once.
 */
package com.seldetor.activity.viewfile.subview;

import com.seldetor.form.FieldChoice;

import java.util.ArrayList;

public class FormData {
	public boolean isMultiChoice;
	public ArrayList<FieldChoice.Option> listChoices;
}
