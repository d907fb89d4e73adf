/*
 * A go-to-page action that reads its target from Dest, or from D when Dest is absent. The target
 * is an explicit page reference, an integer page number or a named destination. setPage must be
 * called before performAction. The target's page number is resolved lazily through the shared
 * Document, then turned into a zero-based index to switch the reader view.
 */
package com.seldetor.pdf.action;

import android.text.TextUtils;

import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.Document;
import com.seldetor.model.Page;

public class Goto extends AbstractAction {

	protected Goto(CAMDictionaryObject dict) {
		super(dict);
		if(dict.containsKey("Dest"))
		{
			Object obj  = dict.get("Dest");
			des = new Destination();
			if(obj instanceof CAMArrayObject)
			{				
				CAMArrayObject ary = (CAMArrayObject)obj;
				// Only the first array element is read, as a page reference or an integer page
				// number; any further elements are ignored.
				if(ary.get(0) instanceof CAMIndirectObject)
				{
					des.setPageRef((CAMIndirectObject)ary.get(0));
				}else if (ary.get(0) instanceof Integer) {
					des.setPageNo((Integer)ary.get(0));
				}
			}else if(obj instanceof CAMNameObject)
			{
				String destName = ((CAMNameObject)obj).getName();
				des.setDestName(destName);
			}else if(obj instanceof String)
			{
				String destName = (obj.toString());
				des.setDestName(destName);
			}
		}
		else
		{			
			Object obj  = dict.get("D");
			des = new Destination();
			if(obj instanceof CAMArrayObject)
			{				
				CAMArrayObject ary = (CAMArrayObject)obj;
				if(ary.get(0) instanceof CAMIndirectObject)
				{
					des.setPageRef((CAMIndirectObject)ary.get(0));
				}else if (ary.get(0) instanceof Integer) {
					des.setPageNo((Integer)ary.get(0));
				}
			}else if(obj instanceof CAMNameObject)
			{
				String destName = ((CAMNameObject)obj).getName();
				des.setDestName(destName);
			}else if(obj instanceof String)
			{
				String destName = (obj.toString());
				des.setDestName(destName);
			}
		}
	}
	
	private Page page;

	/**
	 * Call this before executing goto action.
	 * @param page
	 */
	public void setPage(Page page) {
		this.page = page;
	}
	
	private Destination des;
	
	public static class Destination
	{
		private CAMIndirectObject pageRef;
		private String  destName;
		private int pageNo = 0;
		private boolean isPageRef;
		public boolean isPageRef() {
			return isPageRef;
		}
		public void setPageRef(boolean isPageRef) {
			this.isPageRef = isPageRef;
		}
		/**
		 * pageNo 0 means unresolved. The first call looks up the page reference, or failing that
		 * the destination name, and caches the result; the page argument is not used.
		 */
		public int getPageNo(Page page) {
			if(pageNo==0)
			{
				if(pageRef != null)
				{
					pageNo = Document.getInstance().pageNumberFromPageRef(pageRef);
				}else if(!TextUtils.isEmpty(destName))
				{
					pageNo = Document.getInstance().pageNumberFromDestName(destName);
				}
			}
			return pageNo;
		}

		public void setPageNo(int pageNo) {
			this.pageNo = pageNo;
		}
		public CAMIndirectObject getPageRef() {
			return pageRef;
		}
		public String getDestName() {
			return destName;
		}
		public void setDestName(String destName) {
			this.destName = destName;
		}
		public void setPageRef(CAMIndirectObject pageRef){
			this.pageRef = pageRef;
		}
	}
	
	@Override
	public boolean performAction(ViewPageActivity host, ReaderView view) {
		boolean isUpdate = false;
		// Returns false without acting when setPage was never called or no destination was built.
		if (page == null || des == null) { return isUpdate; }
		
		// The resolved number is one-based, e.g. page 3 gives view index 2; an unresolved 0 gives
		// -1 and is skipped.
		int pageNumber = des.getPageNo(page) - 1;
		
		if (pageNumber >= 0 && view.getDisplayedViewIndex() != pageNumber) {
			// Finishes form editing on the current page before switching.
			view.getDisplayedView().onDoneEditForm();
			view.setDisplayedViewIndex(pageNumber);
			isUpdate = true;
		}
		return isUpdate;
	}
}
