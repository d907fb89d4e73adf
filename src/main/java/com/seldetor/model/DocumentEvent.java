/*
 * Holder for an annotation change event: eventType, typeList and typeAnnot take the static codes,
 * next to the annotation before and after the change and its page.
 */
package com.seldetor.model;

public class DocumentEvent {


	public static int ANNOT_REMOVED = 0;
	public static int ANNOT_ADDED = 1;

	public static int GRAPHIC_ANNOT = -1;
	public static int TEXTMARKUP_ANNOT = -2;

	public static int LIST_NEW = 0;
	public static int LIST_CHANGE = 1;
	public static int LIST_DELETE = 2;


	public int eventType;
	public int typeList;
	public BaseAnnotation afterAnnot;
	public BaseAnnotation beforAnnot = null;
	public Page page;
	public int typeAnnot;

	
}
