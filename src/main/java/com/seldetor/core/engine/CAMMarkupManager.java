/*
 * Keeps one shared store of text-markup state grouped by page: each page gets one MarkupCache
 * holding its selected rectangles and TextMarkupAnnotation objects, plus a show flag. Callers
 * obtain the store with get(), add to it per page, and read it back through getCache or
 * getPageCache. They then either recycle it or destroy the singleton.
 */
package com.seldetor.core.engine;

import android.graphics.RectF;

import com.seldetor.model.annotation.TextMarkupAnnotation;

import java.util.ArrayList;

public class CAMMarkupManager {
	private static CAMMarkupManager instance = null;
	private ArrayList<MarkupCache> caches = new ArrayList<MarkupCache>();
	private boolean show;
	private CAMMarkupManager(){} 
	
	/**
	 * Creates the instance on the first call; after destroy() the next call builds a fresh, empty
	 * one.
	 */
	public static CAMMarkupManager get()
	{
		if (instance == null)
		{
			instance = new CAMMarkupManager();
		}
		return instance;
	}
	
	public static void destroy()
	{
		if (instance != null)
		{
			// Clears every cache before dropping the reference, so lists that callers still hold
			// from getCache are emptied too.
			instance.recycle();
			instance = null;
		}
	}
	
	/**
	 * Finds or creates the page's cache, so each page number maps to at most one cache; duplicate
	 * rectangles are stored again.
	 */
	public void addSelectionToPage(int page, RectF selection)
	{
		MarkupCache c = getPageCache(page);
		if (c == null)
		{
			c = new MarkupCache(page);
			caches.add(c);
		}
		c.appendSelection(selection);
	}
	
	public void addSelectionToPage(int page, ArrayList<RectF> selection)
	{
		MarkupCache c = getPageCache(page);
		if (c == null)
		{
			c = new MarkupCache(page);
			caches.add(c);
		}
		c.appendSelection(selection);
	}
	
	public void addAnnotation(int page, TextMarkupAnnotation annotation)
	{
		MarkupCache c = getPageCache(page);
		if (c == null)
		{
			c = new MarkupCache(page);
			caches.add(c);
		}
		c.addAnnotation(annotation);
	}
	
	public ArrayList<MarkupCache> getCache()
	{
		return caches;
	}
	
	/**
	 * Linear scan over the caches; returns null when the page has no cache yet.
	 */
	public MarkupCache getPageCache(int page)
	{
		MarkupCache c = null;
		for (MarkupCache cache : caches)
		{
			if (cache.page() == page)
			{
				c = cache;
				break;
			}
		}
		return c;
	}
	
	/**
	 * Empties every cache and the list and resets show to false, but keeps the manager itself in
	 * use.
	 */
	public void recycle()
	{
		for(MarkupCache c : caches)
			c.recycle();
		caches.clear();
		show = false;
	}
	
	public boolean isShow() {
		return show;
	}

	public void setShow(boolean isshow) {
		show = isshow;
	}

	public static class MarkupCache
	{
		private ArrayList<TextMarkupAnnotation> annots;
		private ArrayList<RectF> selection;
		private int page;
		public MarkupCache(int p)
		{
			page = p;
			annots = new ArrayList<TextMarkupAnnotation>();
			selection = new ArrayList<RectF>();
		}
		
		public void addAnnotation(TextMarkupAnnotation annot)
		{
			annots.add(annot);
		}
		
		public void appendSelection(RectF r)
		{
			selection.add(r);
		}
		
		public void appendSelection(ArrayList<RectF> r)
		{
			selection.addAll(r);
		}
		
		public int page()
		{
			return page;
		}
		
		public ArrayList<TextMarkupAnnotation> getAnnotation()
		{
			return annots;
		}
		
		public ArrayList<RectF> getSelection()
		{
			return selection;
		}
		
		public void recycle()
		{
			annots.clear();
			selection.clear();
		}
	}
	
}
