/*
 * Base type for document actions; each holds its action dictionary and runs against the viewer
 * activity and reader view.
 */
package com.seldetor.pdf.action;

import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.core.object.CAMDictionaryObject;

public abstract class AbstractAction {

	protected CAMDictionaryObject dict;
	
	protected AbstractAction(CAMDictionaryObject dict){
		this.dict = dict;
	}
	
	/**
	 * Returns whether the displayed page was changed.
	 */
	public abstract boolean  performAction(ViewPageActivity host,ReaderView view);
}
