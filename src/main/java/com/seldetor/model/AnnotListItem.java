/*
 * Holds the data for one row of an annotation list: page, subtype, author, comment, covered markup
 * text, PDF object number and generation, and an id taken from System.nanoTime. One constructor
 * reads these from an annotation dictionary and, for the four text-markup subtypes, builds a
 * TextMarkupAnnotation to get the covered text. Another wraps an existing BaseAnnotation, and the
 * no-argument one leaves everything blank. Comment annotations gathered for the row are added one
 * at a time through setmListComment.
 */
package com.seldetor.model;

import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.annotation.TextMarkupAnnotation;

import java.util.ArrayList;

public class AnnotListItem {

	public BaseAnnotation.Type mTypeAnnot;
	public String mAuthorAnnot;
	public String mComment;
	public String mTextMarkup;
	public int pageNo;
	/**
	 * Generation and object number of the annotation dictionary, copied from getGen and getNum.
	 */
	public int genAnnot;
	public int numAnnot;
	/**
	 * Set from System.nanoTime only by the dictionary constructor; elsewhere it stays 0 until
	 * setIdAnnot is called.
	 */
	public long idAnnot;
	public boolean isNew;
	public BaseAnnotation mAnnot;
	public ArrayList<BaseAnnotation> mListComment;

	public AnnotListItem() {
		// Text fields start as empty strings rather than null.
		mAuthorAnnot = new String();
		mComment = new String();
		mTextMarkup = new String();
		mListComment = new ArrayList<BaseAnnotation>();
	}
	
	public AnnotListItem(final int pNo, final CAMDictionaryObject annot, final Page pg) {
		mAuthorAnnot = new String();
		mComment = new String();
		mTextMarkup = new String();
		mListComment = new ArrayList<BaseAnnotation>();
		
		// Requires a Subtype entry holding a name object; the name drives both the type mapping
		// and the markup check below.
		final CAMNameObject subtype = (CAMNameObject) annot.get("Subtype");
		setNew(false);
		setPageNo(pNo);
		setTypeAnnot(subtype.getName());
		setGenAnnot(annot.getGen());
		setNumAnnot(annot.getNum());
		setIdAnnot(System.nanoTime());
		
		// The T entry is cast to String and replaces the empty default only when it is non-empty.
		String authorDate = (String) annot.get("T");
		if(authorDate != null && !authorDate.isEmpty()) {
			setAuthorAnnot(authorDate);
		}
		
		// Contents is stored through toString whatever object type it holds; when absent the
		// comment stays empty.
		Object obj = annot.get("Contents");
		if(obj != null) {
			setCommentAnnot(obj.toString());
		}
		
		// Only Highlight, Underline, Squiggly and StrikeOut get markup text, which needs the Page
		// to find the covered text.
		if(subtype.getName().equals("Highlight") || subtype.getName().equals("Underline") ||
		   subtype.getName().equals("Squiggly") || subtype.getName().equals("StrikeOut")) {
			TextMarkupAnnotation txtMarkAnnot = new TextMarkupAnnotation(pNo, annot, pg);
			setTextMarkup(txtMarkAnnot.getTextMarkup());
		}
	}

	/**
	 * Leaves the string fields null; mListComment starts empty and annot is stored.
	 */
	public AnnotListItem(int pg, String subType, BaseAnnotation annot) {
		pageNo = pg;
		setTypeAnnot(subType);
		mListComment = new ArrayList<BaseAnnotation>();
		setAnnot(annot);
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public BaseAnnotation.Type getTypeAnnot() {
		return mTypeAnnot;
	}

	/**
	 * Maps the PDF subtype name to the enum; a name not listed, such as "Link", leaves mTypeAnnot
	 * unchanged, which is null on a new item.
	 */
	public void setTypeAnnot(String subType) {
		if("Line".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Line;
		} else if("Square".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Square;
		} else if("Circle".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Circle;
		} else if("Highlight".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Highlight;
		} else if("Text".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Text;
		} else if("PolyLine".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.PolyLine;
		} else if("Polygon".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Polygon;
		} else if("Ink".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Ink;
		} else if("FreeText".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.FreeText;
		} else if("Underline".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Underline;
		} else if("Squiggly".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Squiggly;
		} else if("StrikeOut".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.StrikeOut;
		} else if("Stamp".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Stamp;
		} else if("Sound".equals(subType)) {
			mTypeAnnot = BaseAnnotation.Type.Sound;
		}
	}

	public String getAuthorAnnot() {
		return mAuthorAnnot;
	}

	public void setAuthorAnnot(String author) {
		mAuthorAnnot = author;
	}
	
	public String getCommentAnnot() {
		return mComment;
	}

	public void setCommentAnnot(String comment) {
		mComment = comment;
	}

	public String getTextMarkup() {
		return mTextMarkup;
	}

	public void setTextMarkup(String textMarkup) {
		mTextMarkup = textMarkup;
	}

	public int getGenAnnot() {
		return genAnnot;
	}

	public void setGenAnnot(int genAnnot) {
		this.genAnnot = genAnnot;
	}

	public int getNumAnnot() {
		return numAnnot;
	}

	public void setNumAnnot(int numAnnot) {
		this.numAnnot = numAnnot;
	}

	public long getIdAnnot() {
		return idAnnot;
	}

	public void setIdAnnot(long idAnnot) {
		this.idAnnot = idAnnot;
	}
	
	public BaseAnnotation getAnnot() {
		return mAnnot;
	}

	public void setAnnot(BaseAnnotation annot) {
		mAnnot = annot;
	}
	
	public ArrayList<BaseAnnotation> getmListComment() {
		return mListComment;
	}
	
	/**
	 * Appends to the list rather than replacing it, so repeated calls collect several comments.
	 */
	public void setmListComment(BaseAnnotation annot) {
		mListComment.add(annot);;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

}
