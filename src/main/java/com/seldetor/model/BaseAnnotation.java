/*
 * Abstract base for a PDF annotation backed by a CAMDictionaryObject: most getters read one entry
 * from annotationDict on first call and cache it in a field, and later calls return that field.
 * Setters change only the cached field, never the dictionary. Subclasses implement draw,
 * getColorBackgroud and convertToCAMDictionaryObject. Each instance gets an id from
 * System.nanoTime() that equal() compares. An annotation may also hold a lazily created list of
 * TextNoteAnnotation replies and a Page used for its page number.
 */
package com.seldetor.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.seldetor.config.Global;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.annotation.TextNoteAnnotation;
import com.seldetor.util.DateTimeUtils;
import com.seldetor.util.PDFUtils;
import com.seldetor.util.SystemUtils;

import java.util.ArrayList;

public abstract class BaseAnnotation implements Cloneable {

	// -257 marks a color that has not been read yet
	protected int mColor = -257;
	/**
	 * Cached rectangle; null until getRect converts the /Rect array or setRect stores one.
	 */
	protected RectF mRect;
	protected String mAccoutAnnot;
	private String mSubtype;
	private String mType;

	private String mAuthorDate;
	private String mContent;
	private String mAsState;
	private CAMIndirectObject irtObject;
	public Page page;
	protected Type annotationType = Type.Unknown;
	protected ArrayList<TextNoteAnnotation> commentArray;
	// marks this annotation as edited
	protected boolean isEdit = false;
	protected boolean isNew = false;
	protected int flagAnnotation = 0;

	/**
	 * Source for the lazy getters; the (Page, dict) constructor replaces this empty default.
	 */
	public CAMDictionaryObject annotationDict = new CAMDictionaryObject();

	/**
	 * Only this value decides equal(); clone() copies it, so a clone matches its source.
	 */
	protected long id = 0;

	/**
	 * Zero means not yet known, which makes getModifyDate try to parse /M.
	 */
	protected long modifyDate = 0;
	protected long createDate = 0;

	public BaseAnnotation() {
		id = System.nanoTime();
		modifyDate = 0;
		createDate = 0;
	}

	public BaseAnnotation(Page page) {
		this.page = page;
		id = System.nanoTime();
		modifyDate = 0;
		createDate = 0;
		// A new annotation takes its author from SystemUtils, while the dictionary constructor
		// reads /T instead.
		setAccountAnnot(SystemUtils.getAccountOfAnnot());
	}

	public BaseAnnotation(Page page, CAMDictionaryObject dict) {
		this.page = page;
		this.annotationDict = dict;
		id = System.nanoTime();
		modifyDate = 0;
		createDate = 0;
		// Called for its caching effect: fills mAccoutAnnot from /T, or with "Users" when /T is
		// absent.
		getAccountAnnot();

	}

	public abstract int getColorBackgroud();

	public abstract void draw(Document doc, int page, float scale, Canvas canvas);

	@Override
	protected BaseAnnotation clone() {
		BaseAnnotation baseAnnoNew = null;
		try {
			// Shallow copy: annotationDict, mRect, page and commentArray are shared with the
			// source rather than duplicated.
			baseAnnoNew = (BaseAnnotation) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return baseAnnoNew;
	}

	/**
	 * Compares ids only, so two annotations read from the same dictionary at different times do
	 * not match.
	 */
	public boolean equal(BaseAnnotation annot) {
		return id == annot.getId();
	}

	public long getId() {

		return id;
	}

	public Type getAnnottationType() {

		return annotationType;
	}

	public void setAnnotationType(Type type) {
		annotationType = type;
	}

	public String getType() {
		// An empty cache counts as unread, so a /Type absent from the dictionary is looked up
		// again on every call.
		if (TextUtils.isEmpty(mType)) {
			CAMNameObject type = (CAMNameObject) annotationDict.get("Type");
			if (type != null)
				mType = type.getName();
		}
		return mType;
	}

	public String getSubtype() {
		if (TextUtils.isEmpty(mSubtype)) {
			CAMNameObject Subtype = (CAMNameObject) annotationDict.get("Subtype");
			mSubtype = Subtype.getName();
		}
		return mSubtype;
	}

	public RectF getRect() {
		if (mRect == null) {
			// Returns null without caching when /Rect is missing or empty, so the next call reads
			// the dictionary again.
			CAMArrayObject rect = (CAMArrayObject) annotationDict.get("Rect");
			if (rect == null || rect.size() == 0)
				return null;
			mRect = PDFUtils.convertPDFRect(rect);
		}
		return mRect;
	}

	public void setRect(RectF rect) {
		this.mRect = rect;
	}

	/**
	 * Order is left, top, right, bottom; getRect runs first so mRect is filled before it is read,
	 * and with no rectangle all four stay 0.
	 */
	protected float[] convertRectToArray() {
		float[] arrRect = new float[4];
		if (getRect() != null) {
			arrRect[0] = mRect.left;
			arrRect[1] = mRect.top;
			arrRect[2] = mRect.right;
			arrRect[3] = mRect.bottom;
		}
		return arrRect;
	}

	public String getContent() {
		String result = "";
		// The method returns mContent, not result, so it stays null when /Contents is absent.
		if (TextUtils.isEmpty(mContent)) {
			Object objContent = annotationDict.get("Contents");
			if (objContent != null) {
				result = objContent.toString();
				mContent = result;
			}

		}
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	// Reads the /Lock entry once and caches it; unreadable values are ignored
	public int getAnnotationFlags() {
		try {
			// Zero doubles as not-read, so a stored value of 0, or setAnnotationFlags(0), makes
			// the next call read /Lock again.
			if (flagAnnotation == 0) {
				Object objflagAnnotation = annotationDict.get("Lock");
				if (objflagAnnotation != null) {
					flagAnnotation = (Integer) objflagAnnotation;
				}
			}
		} catch (Exception e) {

		}

		return flagAnnotation;
	}

	public void setAnnotationFlags(int flags) {
		this.flagAnnotation = flags;
	}

	public String getAccountAnnot() {
		if (TextUtils.isEmpty(mAccoutAnnot)) {
			Object objAcountAnnot = annotationDict.get("T");
			if (objAcountAnnot != null) {
				mAccoutAnnot = objAcountAnnot.toString();
			} else {
				// Default author used when /T is absent; it is cached like a real value.
				mAccoutAnnot = "Users";
			}
		}
		return mAccoutAnnot;
	}

	public void setAccountAnnot(String accountAnnot) {
		this.mAccoutAnnot = accountAnnot;
	}

	public long getModifyDate() {
		if (modifyDate == 0) {
			Object objgetModifyDate = annotationDict.get("M");
			if (objgetModifyDate != null) {
				// Tries the pattern with a zone offset first; when that gives 0, the same
				// normalized string is parsed without the offset.
				modifyDate = DateTimeUtils.getLongFromString(DateTimeUtils.configDateString(objgetModifyDate.toString()),
						"yyyyMMddHHmmssZ");
				if (modifyDate == 0) {
					modifyDate = DateTimeUtils.getLongFromString(
							DateTimeUtils.configDateString(objgetModifyDate.toString()), "yyyyMMddHHmmss");
				}
			}
		}
		return modifyDate;
	}

	public void setModifyDate() {
		// Stamps the current time into the field only; /M in annotationDict is left as it was.
		modifyDate = DateTimeUtils.getLongTime();
	}

	public long getCreateDate() {
		if (createDate == 0) {
			Object objCreateDate = annotationDict.get("CreationDate");
			if (objCreateDate != null) {
				createDate = DateTimeUtils.getLongFromString(DateTimeUtils.configDateString(objCreateDate.toString()),
						"yyyyMMddHHmmssZ");
				if (createDate == 0) {
					createDate = DateTimeUtils.getLongFromString(
							DateTimeUtils.configDateString(objCreateDate.toString()), "yyyyMMddHHmmss");
				}
			}
		}
		return createDate;
	}

	public void setCreateDate() {
		this.createDate = DateTimeUtils.getLongTime();
	}

	public CAMIndirectObject getIrtObject() {
		if (irtObject == null) {
			// /IRT may hold an indirect reference or a resolved dictionary, and both are reduced
			// to a CAMIndirectObject; any other type leaves irtObject null.
			if (annotationDict.containsKey("IRT")) {
				if (annotationDict.get("IRT") instanceof CAMIndirectObject) {
					irtObject = (CAMIndirectObject) annotationDict.get("IRT");
				} else if (annotationDict.get("IRT") instanceof CAMDictionaryObject) {
					irtObject = ((CAMDictionaryObject) annotationDict.get("IRT")).getIndirectObject();
				}
			}
		}
		return irtObject;
	}

	public String getAsState() {
		if (TextUtils.isEmpty(mAsState)) {
			CAMNameObject AsState = (CAMNameObject) annotationDict.get("AS");
			mAsState = AsState.getName();
		}
		return mAsState;
	}

	public String getAuthorDate() {
		if (TextUtils.isEmpty(mAuthorDate)) {
			// Reads the lowercase "author" key as a String; an absent or empty value leaves
			// mAuthorDate null.
			String author = (String) annotationDict.get("author");
			if (!TextUtils.isEmpty(author)) {
				mAuthorDate = author;
				return mAuthorDate;
			}
		}
		return mAuthorDate;
	}

	public int getColor() {
		if (mColor == -257) {
			Object obj = annotationDict.get("C");
			// An existing /C with no elements leaves mColor at the marker, so the dictionary is
			// read again next time, whereas an absent /C picks a default that is then cached.
			if (obj != null) {
				CAMArrayObject rect = (CAMArrayObject) annotationDict.get("C");
				if (rect != null && rect.size() != 0)
					mColor = PDFUtils.convertPDFColor(rect);
			} else {
				// Text notes default to yellow and every other type to red.
				if (getAnnottationType().equals(Type.Text)) {
					mColor = Color.YELLOW;
				} else {
					mColor = Color.RED;
				}
			}
		}
		return mColor;
	}

	public void setColor(int color) {
		this.mColor = color;
	}

	@Override
	public String toString() {
		// Goes through the lazy getters, so calling it may fill the subtype and rectangle caches.
		return "/Subtype " + getSubtype() + "/Rect " + getRect();
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public int getNum() {
		return annotationDict.getNum();
	}

	public int getGen() {
		return annotationDict.getGen();
	}

	public int getPageNumber() {
		// Requires page to be set; the no-argument constructor leaves it null.
		return page.getPageNumber();
	}

	public void setPageNumber(int page) {
		this.page.setPageNumber(page);
	}

	/**
	 * getCommentArray returns null until the first comment creates this list.
	 */
	public void createCommentArray() {
		if (commentArray == null) {
			commentArray = new ArrayList<TextNoteAnnotation>();
		}
	}

	public void addComment(TextNoteAnnotation commentNote) {
		createCommentArray();
		commentArray.add(commentNote);
	}

	public void deleteComment(TextNoteAnnotation commentNote) {
		// Expects the list to exist; once it empties it is set back to null, so callers see null
		// rather than an empty list.
		if (commentArray.contains(commentNote)) {
			commentArray.remove(commentNote);
		}
		if (commentArray.isEmpty()) {
			commentArray = null;
		}
	}

	public ArrayList<TextNoteAnnotation> getCommentArray() {
		return commentArray;
	}

	protected String apOutputPath;

	public void updateApEntry(Document doc) {
		// The base version only clears apOutputPath.
		apOutputPath = null;
	}

	public abstract CAMDictionaryObject convertToCAMDictionaryObject(Document doc);

	protected void drawThreadCommentIcon(Document doc, int pageNo, float scale, Canvas canvas, RectF r) {
		float icon_x, icon_y;

		float _x = r.right, _y = r.bottom;
		Bitmap _bitmap = Global.THREAD_COMMENT;

		// Both sides start from width divided by scale, so the icon is square; a 90-pixel bitmap
		// at scale 2 gives 45, then 15 after the division by 3.
		float icon_w = _bitmap.getWidth() / scale, icon_h = icon_w;
		icon_w /= 3;
		icon_h /= 3;

		// Adds 180 and wraps: page rotation 0 gives 180, which falls to the default and places the
		// icon below-right of r, while 180 gives 0 and places it above-left.
		int rotation = (doc.pageRotate(pageNo) + 180) % 360;

		switch (rotation) {
		case 0:
			icon_x = r.left - icon_w;
			icon_y = r.top - icon_h;
			break;
		case 90:
			icon_x = _x;
			icon_y = r.top - icon_h;
			break;
		case 270:
			icon_x = r.left - icon_w;
			icon_y = _y;
			break;
		default:
			icon_x = _x;
			icon_y = _y;
			break;
		}

		RectF rect = new RectF(icon_x, icon_y, icon_x + icon_w, icon_y + icon_h);
		// Rotates about the icon's own center so its position stays put; restore undoes the
		// rotation for later drawing.
		canvas.save();
		canvas.rotate(rotation, rect.centerX(), rect.centerY());
		canvas.drawBitmap(_bitmap, null, rect, null);
		canvas.restore();
	}

	/**
	 * Annotation kinds; annotationType starts as Unknown, and getColor checks for Text.
	 */
	public enum Type {
		Unknown, Text, Link, FreeText, FileAttachment, Line, Square, Ink, Eraser, Circle, Polygon, PolyLine, Highlight,
		Underline, Squiggly, StrikeOut, Stamp, Sound, Signature
	}

}
