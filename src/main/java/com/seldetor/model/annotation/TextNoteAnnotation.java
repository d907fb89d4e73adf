/*
 * A sticky-note annotation that is either loaded from an existing annotation dictionary or created
 * new at a given rectangle, optionally as a reply to a parent annotation. Only notes without a
 * parent draw a tinted note icon on the page canvas. For saving, it writes the note back out as a
 * dictionary, with an IRT link to its parent when one is set. It also rebuilds its appearance
 * stream by saving a tinted icon image to a temporary file and passing that file to the engine.
 */
package com.seldetor.model.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.seldetor.config.Global;
import com.seldetor.core.engine.CAMAPEngine;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.Page;
import com.seldetor.util.DateTimeUtils;
import com.seldetor.util.PDFUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TextNoteAnnotation extends BaseAnnotation {
	
	/**
	 * Note text kept apart from the dictionary; the loading constructor turns a null Contents into
	 * an empty string, and it is written back as Contents on save.
	 */
	private String textContent;
	private BaseAnnotation parent;
	/**
	 * Id of the parent annotation, set directly or copied from the parent by setParent.
	 */
	private long objectID;
	private RectF innerRect;
	
	public BorderStyleOfAnnotation borderStyle;
	public BorderEffectOfAnnotation borderEffect;
	
	public TextNoteAnnotation(Page _page, CAMDictionaryObject _annotationDict) {
		super(_page, _annotationDict);
		
		// annotationType is set only when the subtype is exactly "Text"; any other subtype leaves
		// it as the superclass set it.
		String subType = getSubtype();
		if ("Text".equals(subType))
			annotationType = Type.Text;
		
		// These three getters are called for their effects; their return values are discarded.
		getRect();		
		getAnnotationFlags();		
		getColor();
		
		parent = null;
		textContent = getContent();
		if (textContent == null) textContent = "";
	}
	
	public TextNoteAnnotation(Page page, RectF _rect, BaseAnnotation annotParent){
		super(page);
		
		// A new note starts yellow, with flags 28 and a creation date. It gets fresh border style
		// and effect objects, which the loading constructor never creates.
		setAnnotationFlags(28);	
		setParent(annotParent);
		setColor(Color.YELLOW);
		annotationType = Type.Text;
		
		createDate = DateTimeUtils.getLongTime();
		
		borderStyle = new BorderStyleOfAnnotation();
		borderEffect = new BorderEffectOfAnnotation();
		
		setRect(_rect);
	}
	
	public RectF getRectSquare() {
		if (innerRect == null) {
			// Read from RD once and cached in innerRect; while RD is missing or empty, the method
			// returns null and checks again on the next call.
			CAMArrayObject rd = (CAMArrayObject) annotationDict.get("RD");
			if (rd == null || rd.size() == 0) {
			} else innerRect = PDFUtils.convertPDFRect(rd);
		}
		return innerRect;
	}
	
	public void setColorBackground(int color){}
	
	public void setTextContent(String _textContent) {
		this.textContent = _textContent;
	}
	
	public String getCurrentTextContent() {
		return this.textContent;
	}
	
	public long getDate() {
		// Uses the modify date when it is non-zero, and otherwise falls back to the creation date.
		return getModifyDate() != 0 ? modifyDate : getCreateDate();
	}
	
	public void setParent (BaseAnnotation _parent) {
		parent = _parent;
		// A null parent clears the reference but leaves any earlier parent ID unchanged.
		if (_parent != null) {
			setParentID(_parent.getId());
		}
	}
	
	public BaseAnnotation getParent () {
		return parent;
	}

	public void setParentID (long _id) {
		objectID = _id;
	}
	
	public long getParentID () {
		return objectID;
	}
	
	/**
	 * Stores the reference on the parent's dictionary, which is later written as IRT; parent must
	 * be set first.
	 */
	public void setIndirectObject (int _object_number, int _gen) {
		CAMIndirectObject indirect = new CAMIndirectObject(_object_number, _gen);
		parent.annotationDict.setIndirectObject(indirect);
	}
	
	@Override
	public void draw(Document doc, int pageNumber, float pScale, Canvas canvas) {
		
		RectF pDesc = getRect();
		float _mFitPageSize = pScale;
		
		float tem_x = pDesc.centerX() ;
		float tem_y = pDesc.centerY() ;
		
		 // Replies, that is notes with a parent, draw nothing here.
		 if(parent == null){
			Paint pFilter = new Paint();
			// Multiplies each channel of the icon by mColor to tint it.
			ColorFilter filter = new LightingColorFilter(mColor, 1);
			pFilter.setColorFilter(filter);
		    Bitmap image = Global.STICKY_NOTE;
		    canvas.save();
		    int angle = doc.pageRotate(pageNumber);
		    // Turns the canvas against the page rotation around the icon centre, e.g. a page
		    // rotation of 90 gives 270.
		    angle = (angle + 180) % 360;
		    canvas.rotate(angle, tem_x, tem_y);
		    // Half the icon size in page units, e.g. a 48 px icon at scale 2 gives a half-width of
		    // 12, so the icon is 24 units wide.
		    float _fitSizeH = (float) image.getHeight() / _mFitPageSize / 2f;
		    float _fitSizeW = (float) image.getWidth() / _mFitPageSize / 2f;
		    RectF rectf = new RectF(tem_x - _fitSizeW, tem_y - _fitSizeH, tem_x + _fitSizeW, tem_y + _fitSizeH);
		    canvas.drawBitmap(image, null, rectf, pFilter);

			if (isEdit) {
		    	// Frame spans the icon plus 5 units on each side, e.g. half-width 12 gives 34 units
		    	// wide.
		    	RectF rectRound = new RectF(tem_x - _fitSizeW - 5f, tem_y - _fitSizeH - 5f, _fitSizeW + tem_x + 5f, _fitSizeH + tem_y + 5f);
				Paint paint = new Paint();
				// Dividing by the scale keeps the frame about 2 px thick on screen at any zoom.
				paint.setStrokeWidth(2f / _mFitPageSize);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLUE);
				paint.setPathEffect(new DashPathEffect(new float[]{2f, 3f, 0f}, 0));
				canvas.drawRect(rectRound, paint);
			}
		    // Restored before the thread icon is drawn, so that icon uses the unrotated canvas
		    // with the same rectf.
		    canvas.restore();
			
		    if(commentArray != null && !commentArray.isEmpty()){
		    	drawThreadCommentIcon(doc, pageNumber, pScale, canvas, rectf);
		    }
		 }
		 
	}
	
	@Override
	public CAMDictionaryObject convertToCAMDictionaryObject(Document doc) {
		CAMDictionaryObject convertedAnnotation = new CAMDictionaryObject();

		convertedAnnotation.put("Type", new CAMNameObject("Annot"));
		convertedAnnotation.put("Subtype", PDFUtils.getSubType(annotationType));
		convertedAnnotation.put("Rect", PDFUtils.convertRectToPDF(mRect));
		convertedAnnotation.put("C", PDFUtils.convertColorToPDF(mColor));
		convertedAnnotation.put("Contents", textContent);
		convertedAnnotation.put("T", getAccountAnnot());
		// Lock is written only for non-zero flags, and each date only when it is non-zero.
		if (flagAnnotation != 0) {
			convertedAnnotation.put("Lock", flagAnnotation);
		}
		if (modifyDate != 0) {
			convertedAnnotation.put("M", 
					DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(modifyDate, "yyyyMMddHHmmssZ")));
		}
		if (createDate != 0) {
			convertedAnnotation.put("CreationDate", 
					DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(createDate, "yyyyMMddHHmmssZ")));
		}
		//IRT
		if (parent != null)
			convertedAnnotation.put("IRT", parent.annotationDict.getIndirectObject());
		
		return convertedAnnotation;
	}

	@Override
	public int getColorBackgroud() {
		return Color.WHITE;
	}
	
	/**
	 * Writes a tinted copy of the note icon as a PNG into the temp directory, naming it by
	 * nanoTime. Returns the file path, or null if any step throws; the stream is closed in finally
	 * either way.
	 */
	private String saveTextNoteIconToFile() {
		FileOutputStream fos = null;
		try {
    		Paint pFilter = new Paint();
			ColorFilter filter = new LightingColorFilter(mColor, 1);
			pFilter.setColorFilter(filter);
    		Bitmap resultBitmap = Bitmap.createBitmap(Global.STICKY_NOTE.getWidth(), Global.STICKY_NOTE.getHeight(), Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(resultBitmap);
    		canvas.drawBitmap(Global.STICKY_NOTE, 0, 0, pFilter);
        	File f = new File(Global.TEMPS_DIR_AP, String.valueOf(System.nanoTime()));
        	fos = new FileOutputStream(f);
        	resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			resultBitmap.recycle();
			return f.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void updateApEntry(Document doc) {
		float[] rectArray = convertRectToArray();
		// A unique output path for each call; it is set back to null below if either step fails.
		apOutputPath = CAMAPEngine.getPath() + System.nanoTime();
		String iconPath = saveTextNoteIconToFile();
		// Integer offsets that centre the icon in the rect, e.g. width 100 and icon 40 give 30.
		int left = (int) (mRect.width() / 2f - (Global.STICKY_NOTE.getWidth() / 2));
		int top = (int) (mRect.height() / 2f - (Global.STICKY_NOTE.getHeight() / 2));
		// The engine draw is skipped when no icon file was written, and a null apOutputPath then
		// marks that no appearance exists.
		if (TextUtils.isEmpty(iconPath) || !CAMAPEngine.drawTextNote(apOutputPath, rectArray, iconPath, left, top, mColor)) {
			apOutputPath = null;
		}
	
	}
}
