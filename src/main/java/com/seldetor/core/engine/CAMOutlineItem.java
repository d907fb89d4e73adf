/*
 * Models one outline entry as a tree node with a title, a destination page, a list of child
 * entries and a hasParent flag that callers set.
 */
package com.seldetor.core.engine;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CAMOutlineItem {

	public String title;
	private int destPageNo;
	private ArrayList<CAMOutlineItem> kids ;
	private boolean hasParent = false;

	public CAMOutlineItem() {
		kids = new ArrayList<CAMOutlineItem>();
	}

	/**
	 * Keeps the given list as is, so kids may be null until getKids is called.
	 */
	public CAMOutlineItem(String _title, ArrayList<CAMOutlineItem> _kids, int _destPageNo) {
		this.title = _title;
		this.kids = _kids;
		destPageNo = _destPageNo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) throws UnsupportedEncodingException {
		this.title = title;
	}

	public int getDestPageNo() {
		return destPageNo;
	}

	public void setDestPageNo(int destPageNo) {
		this.destPageNo = destPageNo;
	}

	/**
	 * Replaces a null list with a new empty one, so the result is never null.
	 */
	public ArrayList<CAMOutlineItem> getKids() {
		if (kids != null)
			return kids;
		else
		{
			kids = new ArrayList<CAMOutlineItem>();
			return kids;
		}
	}
	
	public void setKids(ArrayList<CAMOutlineItem> kids) {
		this.kids = kids;
	}
	
	/**
	 * Reads kids directly, so it needs a non-null list; getLenght, by contrast, reports 0 for a
	 * null list.
	 */
	public CAMOutlineItem[] getKidsArray()
	{
		CAMOutlineItem[] items = new CAMOutlineItem[kids.size()];
		for(int i = 0; i < kids.size(); i++)
		  items[i] = kids.get(i);
		return items;
	}
	
	public int getLenght()
	{
		return kids == null ? 0 : kids.size();
	}

	public boolean hasParent() {
		return hasParent;
	}

	public void setHasParent(boolean hasParent) {
		this.hasParent = hasParent;
	}

}
