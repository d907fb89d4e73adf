/*
 * Models a straight line annotation between two points, created either from two points or by
 * loading a PDF annotation dictionary. Loading runs through the lazy getters getOpacity,
 * getLinePoint, getLE and getBorderStyle. Each getter fills a cached field only while that field
 * is still unset, so the dictionary constructor calls them once to set up the state the drawing
 * code reads. draw renders the line on a canvas with its dash pattern, opacity and arrow heads.
 * convertToCAMDictionaryObject and updateApEntry turn the same fields back into a PDF dictionary
 * and an appearance stream file.
 */
package com.seldetor.model.annotation;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.seldetor.core.engine.CAMAPEngine;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.Page;
import com.seldetor.util.DateTimeUtils;
import com.seldetor.util.PDFUtils;

public class LineAnnotation extends BaseAnnotation {
	/**
	 * Element 0 is the start point and element 1 the end point; draw and convertPointToArray index
	 * both without a length check.
	 */
	private PointF[] mPoint;
	private CAMArrayObject mLinePoint;
	private CAMArrayObject styleLine;
	/**
	 * Opacity on a 0 to 255 scale; -1 marks it as not yet read from the "CA" entry.
	 */
	private float mOpacity=-1;
	/**
	 * True when the stored color is not fully opaque. Drawing then keeps the color's own alpha
	 * instead of applying mOpacity, and the appearance engine is given 255.
	 */
	private boolean isCheckNoColor;
	public BorderStyleOfAnnotation borderStyle;
	
	private StyleLELine styleLineStart;
	private StyleLELine styleLineEnd;
	
	public LineAnnotation(Page page, PointF startPoint, PointF endPoint) {
		super(page);
		setAnnotationFlags(28);
		modifyDate = DateTimeUtils.getLongTime();
		borderStyle=new BorderStyleOfAnnotation();
		// 255 is fully opaque, so a new line draws at its color's full strength.
		mOpacity=255;
		styleLineStart=StyleLELine.None;
		styleLineEnd=StyleLELine.None;
		setPoint(startPoint, endPoint);		
	}
	
	public LineAnnotation(Page page, CAMDictionaryObject annotationDict) {
		super(page, annotationDict);		
		String type = getSubtype();
		// Only the subtype "Line" sets the type here; any other subtype leaves annotationType as
		// the base constructor set it.
		if ("Line".equals(type)) {
			this.annotationType = Type.Line;
		}
		styleLineStart=StyleLELine.None;
		styleLineEnd = StyleLELine.None;	
		
		// Called for their side effect of caching dictionary values; mPoint, mOpacity and
		// borderStyle are still unset at this point, so each getter reads from annotationDict.
		getOpacity();
		getLinePoint();
		getLE();
		getBorderStyle();
		this.getAnnotationFlags();
		// For example, a color of 0x80FF0000 has alpha 128, so isCheckNoColor becomes true.
		if(Color.alpha(getColor())==255){
			isCheckNoColor=false;
		}else{
			isCheckNoColor=true;
		}
	}
	
	/**
	 * Replaces the copied border style with its own clone, so changing the width or dash on the
	 * copy leaves this annotation untouched; returns null if cloning is refused.
	 */
	@Override
	protected BaseAnnotation clone() {
		LineAnnotation lineAnnot = null;
		try {
			lineAnnot = (LineAnnotation) super.clone();
			lineAnnot.borderStyle = this.borderStyle.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return lineAnnot;
	}
	
	public PointF[] getPoint() {
		return mPoint;
	}

	public void setPoint(PointF startPoint,PointF endPoint) {
		mPoint=new PointF[]{startPoint, endPoint}; 
	}
	
	/**
	 * Caches the "L" array the first time a non-empty one is found; returns null when neither the
	 * cache nor the dictionary holds one.
	 */
	public CAMArrayObject getLLine(){
		if(mLinePoint==null || mLinePoint.size()==0){
			CAMArrayObject LinePoint=(CAMArrayObject) annotationDict.get("L");
			if(LinePoint!=null && LinePoint.size()!=0){
				mLinePoint=LinePoint;
			}
		}
		return mLinePoint;
	}
	
	/**
	 * Expects "L" to hold four numbers x1 y1 x2 y2, each an Integer or a Float widened to float,
	 * so [10 20 110.5 20] gives the points (10,20) and (110.5,20). Does nothing once mPoint is
	 * set.
	 */
	public void getLinePoint(){
		if(getPoint()==null || getPoint().length==0){
			CAMArrayObject linePoint=getLLine();
			Float pointX1;
			if(linePoint.get(0) instanceof Integer){
				pointX1=((Integer) linePoint.get(0))*1.0f;
			}else{
				pointX1=(Float) linePoint.get(0);
			}
			
			Float pointY1;
			if(linePoint.get(1) instanceof Integer){
				pointY1=((Integer) linePoint.get(1))*1.0f;
			}else{
				pointY1=(Float) linePoint.get(1);
			}
			
			Float pointX2;
			if(linePoint.get(2) instanceof Integer){
				pointX2=((Integer) linePoint.get(2))*1.0f;
			}else{
				pointX2=(Float) linePoint.get(2);
			}
			
			Float pointY2;
			if(linePoint.get(3) instanceof Integer){
				pointY2=((Integer) linePoint.get(3))*1.0f;
			}else{
				pointY2=(Float) linePoint.get(3);
			}
			
			setPoint(new PointF(pointX1, pointY1), new PointF(pointX2, pointY2));
		}
	}	
		
	/**
	 * A missing or empty "BS" yields the default style.
	 */
	public BorderStyleOfAnnotation getBorderStyle() {
		if(borderStyle==null){
			Object object=annotationDict.get("BS");
			if(object!=null){
				CAMDictionaryObject BSline=(CAMDictionaryObject) annotationDict.get("BS");
				// Reached only with a non-null "BS"; an empty dictionary falls through to the
				// default style.
				if(BSline!=null && BSline.size()!=0 && borderStyle==null){
					BorderStyleOfAnnotation border=new BorderStyleOfAnnotation(BSline);
					if(border!=null){
						borderStyle=border;
					}	
				}else if(borderStyle==null){
					borderStyle=new BorderStyleOfAnnotation();//default border style
				}
			}else{
				borderStyle=new BorderStyleOfAnnotation();//default border style
			}
		}
		return borderStyle;
	}
	
	public void setBorderStyleOfAnnotation(BorderStyleOfAnnotation border) {
		borderStyle=border;
	}
	
	/**
	 * Compares each name in the "LE" array with the enum constant names, using entry 0 for the
	 * start and entry 1 for the end. For example, [/OpenArrow /None] gives an open arrow at the
	 * start and no ending at the end. A name with no matching constant keeps None.
	 */
	public void getLE() {
		if(styleLine==null || styleLine.size()==0){
			CAMArrayObject LE = (CAMArrayObject) annotationDict.get("LE");
			if (LE != null && LE.size() != 0){
				for (StyleLELine styleText : StyleLELine.values()) {
					if(((CAMNameObject)LE.get(0)).getName().equals(styleText.toString())){
						setStyleLineStart(styleText);
					}
					if(((CAMNameObject)LE.get(1)).getName().equals(styleText.toString())){
						setStyleLineEnd(styleText);
					}
				}	
			}
		}	
	}
	
	public StyleLELine getStyleLineStart() {
		return styleLineStart;
	}

	public void setStyleLineStart(StyleLELine styleLineStart) {
		this.styleLineStart=styleLineStart;
	}

	public StyleLELine getStyleLineEnd() {
		return styleLineEnd;
	}

	public void setStyleLineEnd(StyleLELine styleLineEnd) {
		this.styleLineEnd=styleLineEnd;
	}
	
	public enum StyleLELine {
		Square, Circle, Diamond, OpenArrow, ClosedArrow, OpenBothArrow, None,
		Butt, ROpenArrow, RCloseArrow, Slash
	}
	
	/**
	 * "CA" holds a fraction from 0 to 1 and is scaled to 0 to 255, so 0.5 becomes 127.5; an absent
	 * or empty value gives 255.
	 */
	public float getOpacity() {
		if(mOpacity==-1){
			Object object=annotationDict.get("CA");
			if(object!=null){
				String string = annotationDict.get("CA").toString();
				if(!TextUtils.isEmpty(string)){
					mOpacity = 255 * Float.valueOf(string);
				}else{
					mOpacity=255;
				}
			}else{
				mOpacity=255;
			}
		}				
		return mOpacity;
	}
	
	public void setOpacity(float othacity) {
		mOpacity=othacity;
	}
	
	public void setCheckNoColor(boolean isCheck) {
		isCheckNoColor=isCheck;
	}
	
	/**
	 * Draws the line at zoom 1, then in edit mode drives the page's line editing view with the
	 * same two points, showing its buttons for any flag value other than 128, and adds a dashed
	 * box. A comment icon is drawn when the comment array is not empty.
	 */
	@SuppressLint("WrongCall")
	@Override
	public void draw(Document document, int pageNumber, float zoom, Canvas canvas) {
		PointF pointStart = mPoint[0];
		PointF pointEnd = mPoint[1];
		drawArrowLine(canvas, 1.0f, pointStart, pointEnd);
		if (isEdit) {
			if (flagAnnotation != 128) {
				page.getInstanceDrawLineView().setShowButton(true);
				page.getInstanceDrawLineView().onDraw(pointStart, pointEnd);
			} else {
				page.getInstanceDrawLineView().setShowButton(false);
				page.getInstanceDrawLineView().onDraw(pointStart, pointEnd);
			}
			drawRectLine(document, pageNumber, 1.0f, canvas, getRect());
		}
		
		if (commentArray != null && !commentArray.isEmpty()) {
			drawThreadCommentIcon(document, pageNumber, zoom, canvas, getRect());
		}
	}
	
	
	/**
	 * Outlines getRect() in blue with 10-on-10 dashes and a stroke of zoom units.
	 */
	public void drawRectLine(Document document, int pageNumber, float zoom, Canvas canvas, RectF rectf){
		Paint paint = new Paint();
		paint.setStrokeWidth(1.0f * zoom);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
		canvas.drawRoundRect(getRect(), 1.0f, 1.0f, paint);
	}
	
	/**
	 * Width and dash come from borderStyle and the color from mColor. For the start ending the
	 * points are passed reversed, so the head sits on pointStart and faces outward.
	 */
	public void drawArrowLine(Canvas canvas, float zoom, PointF pointStart, PointF pointEnd) {
        Paint paint = new Paint();
        paint.setStrokeWidth(borderStyle.width * zoom);
        paint.setAntiAlias(true);
		paint.setDither(true);		
		paint.setPathEffect(new DashPathEffect(borderStyle.Dash, 0));
		paint.setColor(mColor);
		// Paint.setAlpha overwrites the color's alpha, so it is skipped when the color already
		// carries its own transparency.
		if(!isCheckNoColor){
			paint.setAlpha((int) mOpacity);
		}
        canvas.drawLine(pointStart.x, pointStart.y, pointEnd.x, pointEnd.y, paint);
        
        if(styleLineStart.equals(StyleLELine.OpenArrow)){
        	drawPointLine(canvas ,paint, zoom, pointEnd, pointStart,styleLineStart);
        }
        
		if (styleLineEnd.equals(StyleLELine.OpenArrow)||
				styleLineEnd.equals(StyleLELine.ClosedArrow)){
			drawPointLine(canvas ,paint, zoom, pointStart, pointEnd,styleLineEnd);
		}
    }
	
	/**
	 * theta is the angle from pointStart to pointEnd, and the head is drawn at pointEnd. The wing
	 * length grows with the border width, so width 2 at zoom 1 gives 14.
	 */
	public void drawPointLine(Canvas canvas ,Paint paint,float zoom,PointF pointStart,PointF pointEnd,StyleLELine styleLE){
		float theta = (float) Math.atan2(pointEnd.y - pointStart.y, pointEnd.x - pointStart.x);
        float headlen = (12 + borderStyle.getWidth()) * zoom;
        // arrow head wings at +/- 30 degrees from the line direction
        float x1 = headlen * (float) Math.cos(theta - Math.PI / 6);
        float y1 = headlen * (float) Math.cos(theta + Math.PI / 6);
        float x2 = headlen * (float) Math.sin(theta - Math.PI / 6);
        float y2 = headlen * (float) Math.sin(theta + Math.PI / 6);

        // For a line along +x (theta 0) with headlen 14, the wings end near (end.x - 12.1, end.y +
        // 7) and (end.x - 12.1, end.y - 7).
        Path path = new Path();
		// ClosedArrow closes the path into a filled triangle. OpenArrow strokes only the two wings
		// meeting at the tip, with a miter join so the tip stays sharp.
		if(styleLE.equals(StyleLELine.ClosedArrow)){
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			path.moveTo(pointEnd.x - x1, pointEnd.y - x2);
			path.lineTo(pointEnd.x, pointEnd.y);
			path.lineTo(pointEnd.x - y1, pointEnd.y - y2);
			path.close();
			canvas.drawPath(path, paint);
		}else if (styleLE.equals(StyleLELine.OpenArrow)) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.MITER);
			paint.setStrokeMiter(6);
			path.moveTo(pointEnd.x - x1, pointEnd.y - x2);
			path.lineTo(pointEnd.x, pointEnd.y);
			path.lineTo(pointEnd.x - y1, pointEnd.y - y2);
			canvas.drawPath(path, paint);
		}
	}
	
	/**
	 * Builds a new dictionary from the current fields rather than editing annotationDict, and
	 * writes opacity back as a fraction, so 127.5 becomes 0.5 again.
	 */
	@Override
	public CAMDictionaryObject convertToCAMDictionaryObject(Document document) {
		CAMDictionaryObject dictionaryObject = new CAMDictionaryObject();
		dictionaryObject.put("Type", new CAMNameObject("Annot"));
		dictionaryObject.put("Subtype", PDFUtils.getSubType(annotationType));
		dictionaryObject.put("Rect",PDFUtils.convertRectToPDF(mRect));
		dictionaryObject.put("L", PDFUtils.convertPointToPDF(mPoint));
		dictionaryObject.put("BS",convertBorderDictionaryObject());
		dictionaryObject.put("C", PDFUtils.convertColorToPDF(mColor));
		dictionaryObject.put("CA", mOpacity / 255);
		
		// Flags are saved under "Lock" only when they are nonzero.
		if (getAnnotationFlags() != 0){
			dictionaryObject.put("Lock",flagAnnotation);
        }
		dictionaryObject.put("LE", PDFUtils.convertStyleLineToPDF(styleLineStart,styleLineEnd));
		dictionaryObject.put("T",getAccountAnnot());
		// Each date is written only when set, since 0 means unset.
		if(modifyDate != 0){
			dictionaryObject.put("M", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(modifyDate,"yyyyMMddHHmmssZ")));
		}
		
		if (createDate != 0) {
            dictionaryObject.put("CreationDate", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(createDate, "yyyyMMddHHmmssZ")));
        }
		
		return dictionaryObject;
	}
	
	/**
	 * A first dash entry of 0 is saved as a solid border (style S) with no dash array; otherwise
	 * style D carries the full dash array. W holds the width in both cases.
	 */
	public CAMDictionaryObject convertBorderDictionaryObject(){
		CAMDictionaryObject border = new CAMDictionaryObject();
		if(borderStyle.Dash[0] == 0){
			border.put("S", new CAMNameObject("S"));
		}else{
			border.put("S", new CAMNameObject("D"));
			border.put("D", PDFUtils.convertArrayToPDF(borderStyle.Dash));
		}
		border.put("W",borderStyle.width);
		return border;
	}
	
	/**
	 * 0 is the fully transparent color int.
	 */
	public int getColorBackgroud(){
		return 0;
	}
	
	/**
	 * Converts the end points into coordinates relative to the rectangle's top-left corner; with
	 * left 100 and top 200, the point (150,260) becomes (50,60). If mPoint is null, all four
	 * values stay 0.
	 */
	private float[] convertPointToArray() {
		float[] line = new float[4];
		if (mPoint != null) {
			line[0] = mPoint[0].x-mRect.left;
			line[1] = mPoint[0].y-mRect.top;
			line[2] = mPoint[1].x-mRect.left;
			line[3] = mPoint[1].y-mRect.top;
		}
		return line;
	}
	
	/**
	 * Asks CAMAPEngine to write the appearance to a new file whose name ends in System.nanoTime(),
	 * so each update gets a fresh path; a failed draw clears apOutputPath.
	 */
	@Override
	public void updateApEntry(Document doc) {
		float[] rect = convertRectToArray();
		float[] points = convertPointToArray();
		apOutputPath=CAMAPEngine.getPath()+System.nanoTime();
		
		// line ending code passed to the appearance engine
		int checLE=0;
		// The checks run in this order: both ends OpenArrow give 1, an OpenArrow end gives 2 and a
		// ClosedArrow end gives 3. So a start OpenArrow with an end ClosedArrow gives 3.
		if(styleLineStart.equals(StyleLELine.OpenArrow)&&styleLineEnd.equals(StyleLELine.OpenArrow)){
			checLE=1;
		}else if(styleLineEnd.equals(StyleLELine.OpenArrow)){
			checLE=2;
		}else if(styleLineEnd.equals(StyleLELine.ClosedArrow)){
			checLE=3;
		}
		boolean status;
		if(isCheckNoColor){
			status = CAMAPEngine.drawLine(apOutputPath, rect,points,mColor ,255,checLE,borderStyle.width,borderStyle.Dash);
		}else{
			status = CAMAPEngine.drawLine(apOutputPath, rect,points,mColor ,(int)mOpacity,checLE,borderStyle.width,borderStyle.Dash);
		}
		
		if (status == false) {
			apOutputPath = null;
		}
	}
}
