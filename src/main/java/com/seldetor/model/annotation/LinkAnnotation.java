/*
 * Models a link annotation over a page rectangle, created either from a rectangle or from a PDF
 * dictionary. For a loaded link, Builder.build parses the action into an AbstractAction, which is
 * then mapped to a LinkAction kind. Drawing fills the rectangle with a faint gray, optionally
 * strokes a border, and in edit mode drives the page's square editing view. Saving writes into
 * annotationDict itself, using the linkAction kind together with the url, page number or name set
 * beforehand. initLinkAction rebuilds the action from that saved dictionary, so the setters must
 * be called before it.
 */
package com.seldetor.model.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.Page;
import com.seldetor.pdf.action.AbstractAction;
import com.seldetor.pdf.action.Builder;
import com.seldetor.pdf.action.Goto;
import com.seldetor.pdf.action.Named;
import com.seldetor.pdf.action.Uri;
import com.seldetor.util.DateTimeUtils;
import com.seldetor.util.PDFUtils;

public class LinkAnnotation extends BaseAnnotation {
	/**
	 * Fill paint set up the same way by both constructors.
	 */
	private Paint paint=new Paint();
	
	private AbstractAction action;
	private String url;
	private int pageNo;
	private String named;
	public LinkAction linkAction;
	private boolean visibleRectangle;
	
	public LinkAnnotation(Page page,RectF rectF) {
		super(page);
		setAnnotationFlags(28);
		this.annotationType = Type.Link;
		createDate = DateTimeUtils.getLongTime();
		// 0x7f7f7f carries an alpha of 0, so setAlpha(40) is what makes the gray fill visible, at
		// about 16% opacity.
		paint.setColor(0x7f7f7f);
		paint.setAlpha(40);
		paint.setStyle(Paint.Style.FILL);
		setRect(rectF);
	}
	
	public LinkAnnotation(Page page, CAMDictionaryObject annotationDict) {
		super(page, annotationDict);
		paint.setColor(0x7f7f7f);
		paint.setAlpha(40);
		paint.setStyle(Paint.Style.FILL);
		
		this.annotationType = Type.Link;
		// An action that is none of Uri, Goto or Named leaves linkAction null.
		action = Builder.build(annotationDict);
		if (action instanceof Uri) {
			this.linkAction = LinkAction.URI;
		} else if (action instanceof Goto) {
			this.linkAction = LinkAction.GoTo;
		} else if (action instanceof Named) {
			this.linkAction = LinkAction.Named;
		}
		visibleRectangle();
	}
	
	public enum LinkAction {
		GoTo, URI,Named
	}
	
	/**
	 * Any entry of the "B" array equal to 1 makes the border visible and stops the scan. [0 0 1]
	 * gives true, while [0 0 0] and a missing or empty array give false. Entries are read as Float
	 * or Integer.
	 */
	public void visibleRectangle() {
		CAMArrayObject border=(CAMArrayObject) annotationDict.get("B");
		if(border!=null&&border.size()!=0){
			for (int i = 0; i < border.size(); i++) {
				Float width;
				if(border.get(i) instanceof Float){
					width = (Float) border.get(i);
				}else{
					width = ((Integer)border.get(i))*1.0f;
				}
				
				if(width==1){
					visibleRectangle=true;
					return;
				}else{
					visibleRectangle=false;
				}
			}
		}else{
			visibleRectangle=false;
		}
	}
	
	public AbstractAction getAction(){
		return action;
	}
	
	public void setLinkAction(LinkAction linkAction) {
		this.linkAction=linkAction;
	}
	
	public void setURI(String uri) {
		this.url=uri;
	}
	
	public void setPageNo(int pageNo) {
		this.pageNo=pageNo;
	}
	
	public void setNamed(String named) {
		this.named = named;
	}
	
	public void setVisibleRectangle(boolean visibleRectangle) {
		this.visibleRectangle = visibleRectangle;
	}
	
	/**
	 * Serializes first, which also updates annotationDict, then parses the action back from the
	 * result.
	 */
	public void initLinkAction(Document document) {
		action = Builder.build(convertToCAMDictionaryObject(document));
	}
	
	@Override
	public void draw(Document document, int pageNumber, float zoom, Canvas canvas) {
		canvas.drawRect(getRect(), paint);
		
		drawRectangle(zoom, canvas);
		
		// Any flag value other than 128 shows the editing view and its buttons.
		if (isEdit) {
			if (flagAnnotation != 128) {
				page.getInstanceDrawSquareView().setShow(true);
				page.getInstanceDrawSquareView().setShowButton(true);
				page.getInstanceDrawSquareView().draw(getRect());
			} else {
				page.getInstanceDrawSquareView().setShow(false);
				page.getInstanceDrawSquareView().setShowButton(false);
				page.getInstanceDrawSquareView().draw(getRect());
			}
			drawRectLine(document, pageNumber, 1.0f, canvas);
		}
	}
	
	public void drawRectangle(float zoom, Canvas canvas) {
		if (visibleRectangle) {
			Paint paint = new Paint();
			paint.setStrokeWidth(1.0f * zoom);
			paint.setColor(0x7f7f7f);
			paint.setAntiAlias(true);
			paint.setAlpha(100);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(getRect(), paint);
		}
	}
	
	/**
	 * Draws a dashed blue box 5 units outside the rectangle, so (10,10,50,30) is outlined at
	 * (5,5,55,35).
	 */
	public void drawRectLine(Document document, int pageNumber, float zoom, Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(1.0f * zoom);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
		RectF rect = new RectF(getRect().left - 5, getRect().top - 5, getRect().right + 5, getRect().bottom + 5);
		canvas.drawRect(rect, paint);
	}
	
	/**
	 * Overwrites entries in annotationDict and returns that same object, so entries it does not
	 * touch are kept. Without a linkAction, any "A" entry already there stays as it is.
	 */
	@Override
	public CAMDictionaryObject convertToCAMDictionaryObject(Document document) {
		this.annotationDict.put("Type", new CAMNameObject("Annot"));
		this.annotationDict.put("Subtype", PDFUtils.getSubType(annotationType));
		this.annotationDict.put("Rect", PDFUtils.convertRectToPDF(mRect));
		this.annotationDict.put("T",getAccountAnnot());
		if (getAnnotationFlags() != 0){
			this.annotationDict.put("Lock",flagAnnotation);
        }
		if (this.linkAction != null) {
			this.annotationDict.put("A",convertLinkAction(document));
		}
		
		// "B" is written as [0 0 1] for a visible border or [0 0 0] otherwise, and
		// visibleRectangle reads either one back to the same flag.
		float[] border=new float[]{0,0,0};
		float[] rec=new float[]{0,0,1};
		
		this.annotationDict.put("B", PDFUtils.convertArrayToPDF(visibleRectangle?rec:border));
		if (createDate != 0) {
			String stringTime = DateTimeUtils.getStringTime(createDate, "yyyyMMddHHmmssZ");
			this.annotationDict.put("CreationDate", DateTimeUtils.reconfigDateString(stringTime));
		}
		
		return this.annotationDict;
	}
	
	/**
	 * Expects linkAction to be set. A GoTo destination holds only the page reference that
	 * document.lookupPageRef returns for pageNo; URI and Named write the stored url and name.
	 */
	public CAMDictionaryObject convertLinkAction(Document document) {
		CAMDictionaryObject action = new CAMDictionaryObject();
		if(this.linkAction.equals(LinkAction.URI)) {
			action.put("S", new CAMNameObject("URI"));
			action.put("URI", url);
		}else if(this.linkAction.equals(LinkAction.GoTo)){
			CAMArrayObject arrayObject=new CAMArrayObject();
			arrayObject.add(document.lookupPageRef(pageNo));
			action.put("S", new CAMNameObject("GoTo"));
			action.put("D",arrayObject);
		}else if(this.linkAction.equals(LinkAction.Named)){
			action.put("S", new CAMNameObject("Named"));
			action.put("N",new CAMNameObject(named));
		}
		return action;
	}
	
	/**
	 * Links report a white background color.
	 */
	public int getColorBackgroud(){
		return Color.WHITE;
	}
}
