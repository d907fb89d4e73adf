/*
 * A named navigation action: a name N entry becomes a destination name that performAction treats
 * as a page command.
 */
package com.seldetor.pdf.action;

import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.core.object.CAMStreamObject;
import com.seldetor.model.Document;

public class Named extends AbstractAction {
	private Goto.Destination des;
	
	protected Named(CAMDictionaryObject dict) {
		super(dict);
		if (dict.containsKey("N"))
		{
			Object obj = dict.get("N");
			// Only a name value builds the destination; arrays, streams and strings leave des
			// null.
			if (obj instanceof CAMNameObject)
			{				
				des = new Goto.Destination();
				String destName = ((CAMNameObject)obj).getName();
				des.setDestName(destName);
			}else if(obj instanceof CAMArrayObject)
			{
			}else if(obj instanceof CAMStreamObject)
			{
			}else if(obj instanceof String)
			{
			}
		}
	}

	@Override
	public boolean performAction(ViewPageActivity host, ReaderView view) {	
		int pageNumber = view.getDisplayedViewIndex();
		int count = Document.getInstance().getPageCount();
		// Next and previous stop at the ends, e.g. with 10 pages, NextPage on index 9 stays at 9.
		// Any other name keeps the current index, yet the view is still reset and true is
		// returned.
		if (des.getDestName().equals("NextPage")) {
			if (pageNumber < count - 1) {
				pageNumber = pageNumber + 1;
			}
		} else if (des.getDestName().equals("PrevPage")) {
			if (pageNumber > 0) {
				pageNumber = pageNumber - 1;
			}
		} else if (des.getDestName().equals("FirstPage")) {
			pageNumber = 0;
		} else if (des.getDestName().equals("LastPage")) {
			pageNumber = count - 1;
		}
		view.getDisplayedView().onDoneEditForm();
		view.setDisplayedViewIndex(pageNumber);
		return true;
	}

}
