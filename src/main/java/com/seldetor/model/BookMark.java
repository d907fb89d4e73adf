package com.seldetor.model;

/**
 * A bookmark of a document as stored in the database: a page and the title the user gave it.
 */
public class BookMark {

	/**
	 * Zero-based page index.
	 */
	public int pageNo;
	public String title;

	public BookMark(int pageNo, String title) {
		this.pageNo = pageNo;
		this.title = title;
	}
}
