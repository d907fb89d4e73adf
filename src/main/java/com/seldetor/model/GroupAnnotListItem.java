/*
 * Groups annotation list items under one page number; the no-argument form starts at pageNo -1
 * with an empty list, and the other keeps the caller's list by reference.
 */
package com.seldetor.model;

import java.util.ArrayList;
import java.util.List;

public class GroupAnnotListItem{
	public int pageNo;
	public List<AnnotListItem> items;
	public GroupAnnotListItem(){
		pageNo=-1;
		items=new ArrayList<AnnotListItem>() ;
	}
	public GroupAnnotListItem(int page_No,List<AnnotListItem> _itemlist){
		this.pageNo=page_No;
		this.items=_itemlist;
	}
	public int getPageNo() {
		return pageNo;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public List<AnnotListItem> getItems() {
		return items;
	}
	public void setItems(List<AnnotListItem> items) {
		this.items = items;
	}
	
}
