/*
 * Draws a rubber-stamp annotation on a page canvas and turns it back into an annotation dictionary
 * and an appearance stream. An instance is built either from an existing dictionary, reading its
 * rect, flags, name and Rotate entry, or as a new stamp from a stamp name. draw maps the name to a
 * Stamp via FactoryRubberStamp. A custom stamp paints a cached bitmap. Any other stamp gets its
 * colours and kind from initColorStamp, then a fitted font size, then one of three drawing
 * routines. Those draw-time fields also feed updateApEntry, so for a non-custom stamp draw must
 * run before updateApEntry.
 */
package com.seldetor.model.annotation;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.seldetor.config.Global;
import com.seldetor.core.engine.CAMAPEngine;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.Page;
import com.seldetor.model.annotation.FactoryRubberStamp.Stamp;
import com.seldetor.util.DateTimeUtils;
import com.seldetor.util.GraphicUtils;
import com.seldetor.util.PDFUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class RubberStampAnnotation extends BaseAnnotation {

	private String mName;
	/**
	 * Border stroke width for the rounded rectangle and the arrow outline; draw lowers it to 1 for
	 * sign-here stamps.
	 */
	private float mWithBorder = 1.8f;
	private String mTextName, mTextAuthorDate;
	private String mTextColor, mBgColor, mBgColorGradient;

	private int mTextSize, mTextSizeAuthor;

	private Align textAlign = Align.CENTER;
	enum TypeStamp {
		Standard, SignHere, Dynamic
	};

	/**
	 * Set only by initColorStamp(Stamp), which is called from draw; it stays null until then.
	 */
	private TypeStamp typeStamp;	
	/**
	 * Static and shared by every instance; initDraw creates it once.
	 */
	private static Paint m_PaintCustomStamp = null;
	/**
	 * Also shared by every instance and reused by all drawing routines, each of which resets it
	 * first, so no state carries over between calls.
	 */
	private static Matrix m_MatrixCustomStamp = null;
	
	/**
	 * The stamp's own Rotate entry in degrees, defaulting to 0 when the dictionary has none.
	 */
	private int rotation;
	/**
	 * Starts equal to rotation; drawCustomStamp turns the bitmap by the difference between the
	 * two.
	 */
	private int newRotation;
	
	public RubberStampAnnotation(Page page, CAMDictionaryObject annotationDict) {
		super(page, annotationDict);
		String subtype = this.getSubtype();
		if ("Stamp".equals(subtype)) {
			annotationType = Type.Stamp;
		}
		// These getters are called for their side effects, caching rect, flags, name and rotation
		// from the dictionary into fields.
		getRect();
		getAnnotationFlags();
		getName();
		getRotate();
		newRotation = rotation;
		initDraw();
	}

	@SuppressWarnings("deprecation")
	public RubberStampAnnotation(Page page, String nameStamp) {
		super(page);

		createDate = DateTimeUtils.getLongTime();

		// nameStamp must be non-empty because its first character is read. Names starting with 'D'
		// get a "#" prefix, and "Custom" is swapped for a fresh random name.
		if (nameStamp.charAt(0) == 'D') {
			nameStamp = "#" + nameStamp;
		} else if (nameStamp.equals("Custom")) {
			nameStamp = getCustomName();
		}

		setName(nameStamp);
		setAnnotationFlags(28);

		// An object number of 0 marks a stamp not yet in the file. The bitmap staged under the
		// "New" key moves to this stamp's own name key, but only when that key is still free.
		if(getNum()==0){
			Bitmap temp = Document.getInstance().getBitmapFromCache("New");
			if (Document.getInstance().getBitmapFromCache(getName()) == null
					&& temp != null) {
				Document.getInstance().addBitmapToCache(temp, getName());
				Document.getInstance().removeBitmapToCache("New");

			}
		}
		initDraw();
	}
	
	/**
	 * Creates the shared Paint and Matrix only on first use, so both constructors can call it
	 * every time.
	 */
	private void initDraw(){
		if(m_PaintCustomStamp ==null){
			m_PaintCustomStamp = new Paint();
			m_PaintCustomStamp.setAntiAlias(true);
			m_PaintCustomStamp.setFilterBitmap(true);
			m_PaintCustomStamp.setDither(true);
		}

		if(m_MatrixCustomStamp == null){
			m_MatrixCustomStamp = new Matrix();
		}
	}

	// Random "#"-prefixed name used as the cache key of a new custom stamp
	private String getCustomName(){
		// There are 37 symbols and 22 random picks, so after the "#" the name is 23 characters
		// long, matching the builder's capacity.
		String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-";
		Random r = new Random();
		StringBuilder sb = new StringBuilder(23);
		sb.append("#");
		for (int i = 0; i < 22; i++)
			sb.append(alphabet.charAt(r.nextInt(alphabet.length())));
		return sb.toString();
	}

	/**
	 * Reads lazily. Once mName is non-empty it is returned as is. Otherwise the "Name" entry is
	 * accepted either as a CAMNameObject or as a plain String, and any other type leaves mName
	 * unchanged.
	 */
	public String getName() {
		if (TextUtils.isEmpty(mName)) {
			if(annotationDict.get("Name") instanceof CAMNameObject){
				CAMNameObject Name = (CAMNameObject) annotationDict.get("Name");
				if (Name != null && !TextUtils.isEmpty(Name.getName())) {
					mName = Name.getName();
				}
			}else if(annotationDict.get("Name") instanceof String){
				mName = (String)annotationDict.get("Name");
			}
			
		}
		return mName;
	}
	
	/**
	 * Any failure of the Integer cast is swallowed, so rotation keeps its previous value, 0 on a
	 * fresh instance.
	 */
	public int getRotate(){
		try{
			Object objRotate = annotationDict.get("Rotate");
			if (objRotate != null) {
				rotation = (Integer) objRotate;
			}
		}catch(Exception e){
		}
		return rotation;
	}
	
	public void setRotate(int r){
		this.rotation = r;
	}

	public int getNewRotation() {
		return newRotation;
	}

	public void setNewRotation(int newRotation) {
		this.newRotation = newRotation;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public float getWithBorder() {
		return mWithBorder;
	}

	public void setWithBorder(float withBorder) {
		this.mWithBorder = withBorder;
	}

	public String getTextName() {
		return mTextName;
	}

	public void setTextName(String textName) {
		this.mTextName = textName;
	}

	public String getTextAuthorDate() {
		return mTextAuthorDate;
	}

	public void setTextAuthorDate(String textAuthorDate) {
		this.mTextAuthorDate = textAuthorDate;
	}

	public int getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int textSize) {
		this.mTextSize = textSize;
	}

	public int getTextSizeAuthor() {
		return mTextSizeAuthor;
	}

	public void setTextSizeAuthor(int textSizeAuthor) {
		this.mTextSizeAuthor = textSizeAuthor;
	}

	public Align getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(Align textAlign) {
		this.textAlign = textAlign;
	}

	/**
	 * Only BLUE, GREEN and RED are handled; any other value leaves all three colour fields as they
	 * were.
	 */
	private void initColorStamp(int paint) {
		switch (paint) {
		case Color.BLUE:
			mTextColor = GraphicUtils.group_color_blue;
			mBgColor = GraphicUtils.group_color_blue_bg;
			mBgColorGradient = GraphicUtils.group_color_blue_bg_grd;
			break;
		case Color.GREEN:
			mTextColor = GraphicUtils.group_color_green;
			mBgColor = GraphicUtils.group_color_green_bg;
			mBgColorGradient = GraphicUtils.group_color_green_bg_grd;
			break;
		case Color.RED:
			mTextColor = GraphicUtils.group_color_red;
			mBgColor = GraphicUtils.group_color_red_bg;
			mBgColorGradient = GraphicUtils.group_color_red_bg_grd;
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Sets the stamp kind and its colour strings. Sign-here and dynamic stamps also set their
	 * caption, and dynamic ones set the author/date line. A stamp not listed here leaves typeStamp
	 * and the colours untouched.
	 */
	public void initColorStamp(Stamp stamp) {
		switch (stamp) {
		case SBApproved:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.GREEN);
			break;
		case SBNotApproved:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.RED);
			break;
		case SBDraft:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.BLUE);
			break;
		case SBFinal:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.GREEN);
			break;
		case SBCompleted:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.GREEN);
			break;
		case SBConfidential:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.BLUE);
			break;
		case SBForPublicRelease:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.BLUE);
			break;
		case SBNotForPublicRelease:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.BLUE);
			break;
		case SBVoid:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.RED);
			break;
		case SBForComment:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.BLUE);
			break;
		case SBPreliminaryResults:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.BLUE);
			break;
		case SBInformationOnly:
			typeStamp = TypeStamp.Standard;
			initColorStamp(Color.BLUE);
			break;
		case SHWitness:
			typeStamp = TypeStamp.SignHere;
			// Sign-here captions end in two spaces. They are drawn right-aligned, so the spaces
			// keep the text off the right edge.
			mTextColor = "d5b142";
			mBgColor = GraphicUtils.sh_group_color_yellow_bg;
			mBgColorGradient = GraphicUtils.sh_group_color_yellow_bg_grd;
			setTextName("WITNESS  ");
			break;
		case SHInitialHere:
			typeStamp = TypeStamp.SignHere;
			mTextColor = "403281";
			mBgColor = GraphicUtils.sh_group_color_purple_bg;
			mBgColorGradient = GraphicUtils.sh_group_color_purple_bg_grd;
			setTextName("INITIAL HERE  ");
			break;
		case SHSignHere:
			typeStamp = TypeStamp.SignHere;
			mTextColor = "851311";
			mBgColor = GraphicUtils.sh_group_color_red_pale_bg;
			mBgColorGradient = GraphicUtils.sh_group_color_red_pale_bg_grd;
			setTextName("SIGN HERE  ");
			break;
		case DRevised:
			typeStamp = TypeStamp.Dynamic;
			initColorStamp(Color.BLUE);
			setTextName(" REVISED");
			// The date is the modify date, or the create date when the modify date is 0.
			setTextAuthorDate("   "
					+ DateTimeUtils.getStringTime(getModifyDate() == 0 ? getCreateDate() : getModifyDate(), DateTimeUtils.formatDateStamp));
			break;
		case DReviewed:
			typeStamp = TypeStamp.Dynamic;
			initColorStamp(Color.BLUE);
			setTextName(" REVIEWED");
			setTextAuthorDate("  By " + getAccountAnnot() + " at "
					+ DateTimeUtils.getStringTime(getModifyDate() == 0 ? getCreateDate() : getModifyDate(), DateTimeUtils.formatDateStamp));
			break;
		case DConfidential:
			typeStamp = TypeStamp.Dynamic;
			initColorStamp(Color.RED);
			setTextName(" CONFIDENTIAL");
			setTextAuthorDate(" " + getAccountAnnot());
			break;
		case DApproved:
			typeStamp = TypeStamp.Dynamic;
			initColorStamp(Color.GREEN);
			setTextName(" APPROVED");
			setTextAuthorDate("  By " + getAccountAnnot() + " at "
					+ DateTimeUtils.getStringTime(getModifyDate() == 0 ? getCreateDate() : getModifyDate(), DateTimeUtils.formatDateStamp));
			break;
		case DReceived:
			typeStamp = TypeStamp.Dynamic;
			initColorStamp(Color.BLUE);
			setTextName(" RECEIVED");
			setTextAuthorDate("  By " + getAccountAnnot() + " at "
					+ DateTimeUtils.getStringTime(getModifyDate() == 0 ? getCreateDate() : getModifyDate(), DateTimeUtils.formatDateStamp));
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
	@Override
	public void draw(Document document, int pageNumber, float scale, Canvas canvas) {
		// A stamp with no name draws nothing, not even the edit frame or comment icon.
		if(mName==null || TextUtils.isEmpty(mName)){
			return;
		}
		Stamp stamp = FactoryRubberStamp.getRubberStamp(mName);
		if("Custom".equalsIgnoreCase(stamp.toString())){
			// The rect goes to page space at scale 1 with no rotation and is passed as left, top,
			// width and height for appearance-stream extraction.
			RectF pdfRect = document.transformRect(mRect, pageNumber, 1, 0, false);
			double[] tempRect = new double[] { pdfRect.left, pdfRect.top, pdfRect.width(), pdfRect.height() };
			Bitmap temp = null;
			// A saved stamp caches its bitmap under its object number. On a miss the bitmap is
			// pulled from the appearance stream once and then cached. A new stamp uses the cache
			// entry keyed by its name, set up in the constructor.
			if (isNew == false) {
				int num = getNum();
				int gen = getGen();
				temp = document.getBitmapFromCache(String.valueOf(num));
				if (temp == null) {
					temp = document.extractImageDataFromAppearanceStream(num, gen, pageNumber, scale, tempRect);
					if (temp != null) {
						document.addBitmapToCache(temp, String.valueOf(num));
					}
				}
			} else {
				temp = document.getBitmapFromCache(getName());			
			}
			drawCustomStamp(document, temp, pageNumber, scale, canvas);
		}else{
			// initColorStamp must run before the switch because it sets typeStamp.
			initColorStamp(stamp);
			switch (typeStamp) {
			case Standard:
				setTextName(FactoryRubberStamp.getNameStamp(stamp));
				setTextSize(getFontSize(stamp));
				setTextAlign(Align.CENTER);
				drawStandardStamp(document, stamp, canvas, scale, pageNumber);
				break;
			case SignHere:
				setWithBorder(1);
				setTextSize(getFontSize(stamp));
				setTextAlign(Align.RIGHT);
				drawSignHereStamp(document,stamp,canvas, scale, pageNumber);
				break;
			case Dynamic:
				setTextSize(getFontSizeDynamic(stamp, true));
				setTextSizeAuthor(getFontSizeDynamic(stamp));
				setTextAlign(Align.LEFT);
				drawDynamicStamp(document, stamp, canvas, scale, pageNumber);
			default:
				break;
			}
		}
		

		if (isEdit) {
			// Flag 128 hides the stamp view and its buttons
			if (flagAnnotation != 128) {
				page.getInstanceDrawStampView().setShow(true);
				page.getInstanceDrawStampView().setShowButton(true);
				page.getInstanceDrawStampView().draw(getRect(),stamp);
			} else {
				page.getInstanceDrawStampView().setShow(false);
				page.getInstanceDrawStampView().setShowButton(false);
				page.getInstanceDrawStampView().draw(getRect(),stamp);
			}
			// A dashed blue frame 5 units outside mRect on every side marks the stamp being
			// edited.
			Paint p = new Paint();
			p.setStrokeWidth(1);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.BLUE);
			p.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
			RectF rectLink = new RectF(
					mRect.left - 5, mRect.top - 5,
					mRect.right + 5, mRect.bottom + 5); 
			canvas.drawRect(rectLink, p);
		}
		
		if(commentArray!=null&&!commentArray.isEmpty()){
			drawThreadCommentIcon(document, pageNumber, scale, canvas, mRect);
		}
	}

	@SuppressWarnings("deprecation")
	private void drawCustomStamp(Document document, Bitmap temp, int pageNumber, float scale, Canvas canvas) {

		if (temp != null) {
			// Page rotation plus the stamp's own rotation change. For example, page 90 with
			// rotation 0 and newRotation 0 gives 90. Results other than 0, 90, 180 and 270 match
			// no case, so the bitmap is only scaled, with no translation.
			int r = page.getRotate() + (rotation  - newRotation);
			
			// At 0 or 180 the bitmap width fills the rect width, and at 90 or 270 it fills the
			// rect height. For example, a 200-pixel-wide bitmap in a 100-wide rect gives a scale
			// of 0.5.
			float scalePicture = (r % 180 == 0) ? mRect.width() / temp.getWidth() : mRect.height() / temp.getWidth();
			m_MatrixCustomStamp.reset();
			// The negative y scale flips the bitmap vertically. Each translation then puts its
			// first row on the matching rect edge before the turn about that corner.
			m_MatrixCustomStamp.postScale(scalePicture, -scalePicture);

			
			switch (r){
			case 0:
				m_MatrixCustomStamp.postTranslate(mRect.left, mRect.bottom);
				break;
			case 90:
				m_MatrixCustomStamp.postTranslate(mRect.left, mRect.top);
				m_MatrixCustomStamp.postRotate(r, mRect.left, mRect.top);
				break;
			case 180:
				m_MatrixCustomStamp.postTranslate(mRect.right, mRect.top);
				m_MatrixCustomStamp.postRotate(r, mRect.right, mRect.top);
				break;
			case 270:
				m_MatrixCustomStamp.postTranslate(mRect.right, mRect.bottom);
				m_MatrixCustomStamp.postRotate(r, mRect.right, mRect.bottom);
				break;
			}
			
			canvas.drawBitmap(temp, m_MatrixCustomStamp,m_PaintCustomStamp);
		}
	
	}

	/**
	 * Fills and outlines the rounded box, then draws the caption centred on the box after undoing
	 * the stamp rotation.
	 */
	private void drawStandardStamp(Document document, Stamp stamp, Canvas canvas, float scale, int pageNumber) {
		
		drawRoundRectStamp(mRect, canvas, scale);
		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setTextAlign(textAlign);
		paintText.setColor(PDFUtils.convertToColorInt(mTextColor));
		
		paintText.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Only two corners are rotated, by -rotation about the origin, giving the box in the
		// rotated text frame.
		float[] pts = { mRect.left, mRect.top, mRect.right, mRect.bottom };
		m_MatrixCustomStamp.reset();
		m_MatrixCustomStamp.preRotate(-rotation);
		m_MatrixCustomStamp.mapPoints(pts);
		RectF pdfRect = new RectF(pts[0], pts[1], pts[2], pts[3]);

		paintText.setTextSize(mTextSize);
		int lHeightText = getHeightText(mTextSize, stamp, false);
		canvas.save();
		// Flipping y keeps the text upright. That is why y is negated below and half the caption
		// height is added to centre the baseline. For example, centerY 100 and height 20 give -90.
		canvas.scale(1, -1);
		canvas.rotate(-rotation);
		canvas.drawText(mTextName, pdfRect.centerX(), -pdfRect.centerY() + lHeightText / 2,
				paintText);
		canvas.restore();

	}

	@SuppressWarnings("deprecation")
	private void drawSignHereStamp(Document document, Stamp stamp,Canvas canvas, float scale, int pageNumber) {
	
		float[] pts = { mRect.left, mRect.top, mRect.right, mRect.bottom };
		m_MatrixCustomStamp.reset();
		// Unlike the other routines, this one rotates the corners about the rect centre, so the
		// box stays in place.
		m_MatrixCustomStamp.preRotate(-rotation, mRect.centerX(), mRect.centerY());
		m_MatrixCustomStamp.mapPoints(pts);
		RectF pdfRect = new RectF(pts[0], pts[1], pts[2], pts[3]);
		
		PointF point = new PointF(pdfRect.left, pdfRect.centerY());

		// The arrow tip sits at the left middle, and the slanted part takes a fifth of the width.
		// For example, a width of 100 gives a tip region from left to left+20.
		float triang = pdfRect.width() / 5;
		
		canvas.save();
		// 180 and 270 are reduced by 180 to 0 and 90, so the arrow outline is never drawn upside
		// down.
		canvas.rotate(rotation  - (rotation == 270 || rotation == 180 ? 180 : 0), pdfRect.centerX(), pdfRect.centerY());
		Path path = new Path();
		path.moveTo(point.x, point.y);
		path.lineTo(pdfRect.left + triang, pdfRect.top);
		path.lineTo(pdfRect.right, pdfRect.top);
		path.lineTo(pdfRect.right, pdfRect.bottom);
		path.lineTo(pdfRect.left + triang, pdfRect.bottom);
		path.close();

		Paint p = new Paint();
		if(mBgColor!=null&&!TextUtils.isEmpty(mBgColor)){
			// The gradient runs from the gradient colour at the left edge to the background colour
			// at the right.
			Shader shader = new LinearGradient(pdfRect.left, pdfRect.centerY(), pdfRect.right, pdfRect.centerY(),
					PDFUtils.convertToColorInt(mBgColorGradient), PDFUtils.convertToColorInt(mBgColor), Shader.TileMode.CLAMP);

			p.setShader(shader);
			p.setStyle(Paint.Style.FILL);
			p.setColor(PDFUtils.convertToColorInt(mBgColor));
			canvas.drawPath(path, p);
		}
		// The shader must be cleared before the outline, or the stroke would use the gradient too.
		p.setShader(null);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(mWithBorder);
		p.setAntiAlias(true);
		p.setColor(PDFUtils.convertToColorInt(mTextColor));
		canvas.drawPath(path, p);

		Path pathText = new Path();
		
		// Negated y matches the scale(1, -1) applied just before drawing. Together with right
		// alignment, the caption ends at the right edge.
		pathText.moveTo(pdfRect.left, -pdfRect.centerY());
		pathText.lineTo(pdfRect.right, -pdfRect.centerY());
		Paint paintText = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		paintText.setStyle(Paint.Style.FILL);
		paintText.setTextSize(mTextSize);
		paintText.setTextAlign(textAlign);
		paintText.setColor(0xff000000);
		int lHeightText = getHeightText(mTextSize, stamp, false);
		paintText.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.scale(1, -1);
		canvas.drawTextOnPath(mTextName, pathText, 0, lHeightText / 2, paintText);
		canvas.restore();

	}

	@SuppressWarnings("deprecation")
	private void drawDynamicStamp(Document document, Stamp stamp, Canvas canvas, float scale, int pageNumber) {

		drawRoundRectStamp(mRect, canvas, scale);
		float[] pts = { mRect.left, mRect.top, mRect.right, mRect.bottom };
		
		m_MatrixCustomStamp.reset();
		m_MatrixCustomStamp.preRotate(-rotation);
		m_MatrixCustomStamp.mapPoints(pts);
		RectF pdfRect = new RectF(pts[0], pts[1], pts[2], pts[3]);

		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setTextAlign(textAlign);
		paintText.setColor(PDFUtils.convertToColorInt(mTextColor));
		paintText.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.save();
		canvas.scale(1, -1);

		canvas.rotate(-rotation);
		// DConfidential swaps the two edges, so its caption and author line trade halves of the
		// box.
		float Xpoint = FactoryRubberStamp.isDConfidential(stamp)?pdfRect.bottom:pdfRect.top;
		float Ypoint = FactoryRubberStamp.isDConfidential(stamp)?pdfRect.top:pdfRect.bottom;

		// Each line is centred in its half. For example, with top 0 and bottom 100 the author line
		// centres at 25 and the caption at 75.
		float midAuthor = (pdfRect.centerY() + Xpoint) / 2;
		float midText = (pdfRect.centerY() + Ypoint) / 2;
		float startPoint = pdfRect.left;
		
		// 90 and 180 swap the halves. 180 and 270 start the text at the right edge, and other
		// angles keep the 0-degree layout.
		switch (rotation) {
		case 0:
			break;
		case 90:
			midAuthor = (pdfRect.centerY() + Ypoint) / 2;
			midText = (pdfRect.centerY() + Xpoint) / 2;
			startPoint = pdfRect.left;
			break;
		case 180:
			midAuthor = (pdfRect.centerY() + Ypoint) / 2;
			midText = (pdfRect.centerY() + Xpoint) / 2;
			startPoint = pdfRect.right;
			break;
		case 270:
			midAuthor = (pdfRect.centerY() + Xpoint) / 2;
			midText = (pdfRect.centerY() + Ypoint) / 2;
			startPoint = pdfRect.right;
			break;
		default:
			break;
		}

		paintText.setTextSize(mTextSizeAuthor);
		
		// The author line is measured as a title, so DRevised uses the regular typeface here.
		int lHeightAuthor = getHeightText(mTextSizeAuthor, stamp, true);
		canvas.drawText(mTextAuthorDate, startPoint, -midAuthor + lHeightAuthor / 2,
				paintText);
		
		paintText.setTextSize(mTextSize);
		int lHeightText = getHeightText(mTextSize, stamp, false);
		
		canvas.drawText(mTextName, startPoint, -midText + lHeightText / 2,
				paintText);
		
		canvas.restore();
	}

	/**
	 * The gradient follows the rotation: left to right at 0, top to bottom at 90, right to left at
	 * 180 and bottom to top at 270. Both shapes use a corner radius of 7.
	 */
	private void drawRoundRectStamp(RectF rect, Canvas canvas, float scale) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		if(mBgColor!=null&&!TextUtils.isEmpty(mBgColor)){
			RectF rectf = new RectF(rect);
			
			PointF start=new  PointF(rectf.left, rectf.centerY());
			PointF end = new PointF(rectf.right, rectf.centerY());
			
			switch (rotation) {
			case 0:
				break;
			case 90:
				start = new PointF(rectf.centerX(), rectf.top);
				end = new PointF(rectf.centerX(), rectf.bottom);
				break;
			case 180:
				start = new PointF(rectf.right, rectf.centerY());
				end = new PointF(rectf.left, rectf.centerY());
				break;
			case 270:
				start = new PointF(rectf.centerX(), rectf.bottom);
				end = new PointF(rectf.centerX(), rectf.top);
				break;
			default:
				break;
			}
			Shader shader = new LinearGradient(start.x, start.y, end.x, end.y,
					PDFUtils.convertToColorInt(mBgColorGradient), PDFUtils.convertToColorInt(mBgColor), Shader.TileMode.CLAMP);

			p.setShader(shader);
			p.setStyle(Paint.Style.FILL);
			p.setColor(PDFUtils.convertToColorInt(mBgColor));
			// setAlpha must follow setColor, because setColor replaces the alpha with the colour's
			// own.
			p.setAlpha(210);
			canvas.drawRoundRect(rectf, 7, 7, p);
			
		
		}
		
		p.setShader(null);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(mWithBorder);
		p.setColor(PDFUtils.convertToColorInt(mTextColor));
		canvas.drawRoundRect(rect, 7, 7, p);

	}

	@Override
	public CAMDictionaryObject convertToCAMDictionaryObject(Document document) {

		CAMDictionaryObject dictionaryObject = new CAMDictionaryObject();

		// Write properties of annotation
		dictionaryObject.put("Type", new CAMNameObject("Annot"));
		dictionaryObject.put("Subtype", PDFUtils.getSubType(annotationType));
		dictionaryObject.put("Name", new CAMNameObject(mName));
		dictionaryObject.put("Rect", PDFUtils.convertRectToPDF(mRect));
		// The author account is written as the T entry.
		dictionaryObject.put("T", getAccountAnnot());
		dictionaryObject.put("Rotate",rotation);

		// Lock is written only for non-zero flags.
		if (flagAnnotation != 0) {
			dictionaryObject.put("Lock", flagAnnotation);

		}
		if (modifyDate != 0) {
			// Dates are formatted as yyyyMMddHHmmssZ and then passed through reconfigDateString; a
			// date of 0 is left out.
			dictionaryObject
					.put("M",
							DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(modifyDate, "yyyyMMddHHmmssZ")));
		}

		if (createDate != 0) {
			dictionaryObject.put("CreationDate", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(createDate,
					"yyyyMMddHHmmssZ")));
		}

		return dictionaryObject;

	}

	@Override
	public int getColorBackgroud() {
		return Color.WHITE;
	}

	/**
	 * Fits the caption by measuring it at size 8 and scaling by the smaller of the width and
	 * height ratios. For example, a 200 by 50 rect with 40 by 6 bounds gives min(193.75/40,
	 * 43.75/6) = 4.84, and 8 times that truncates to 38.
	 */
	private int getFontSize(Stamp stamp) {
		float widthR = mRect.width();
		float heightR = mRect.height();
		// Portrait rects are swapped so width is always the long side, matching the rotated
		// layouts.
		if (mRect.width() < mRect.height()) {
			widthR = mRect.height();
			heightR = mRect.width();
		}
		int textSize = 8;
		float textSizeFloat = textSize;
		float widthOriginal = widthR;
		float heightOriginal = heightR;
		
		if (stamp.equals(Stamp.SHInitialHere) || stamp.equals(Stamp.SHSignHere) || stamp.equals(Stamp.SHWitness)) {
			// Sign-here stamps lose a fifth of the width to the arrow tip.
			widthOriginal = (4 * widthR) / 5;
		}
		
		Paint textPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		Rect bounds = new Rect();
		

		// calculate the width of caption text.
		textPaint.getTextBounds(FactoryRubberStamp.getNameStamp(stamp), 0, FactoryRubberStamp.getNameStamp(stamp).length(), bounds);

		// A margin of one eighth of the short side comes off both directions.
		float scaleSizeX = ((widthOriginal - heightR / 8) / bounds.width());
		float scaleSizeY = ((heightOriginal - heightR / 8) / bounds.height());
		
		float scaleSize = Math.min(scaleSizeX, scaleSizeY);

		textSizeFloat *= scaleSize;

		return (int) textSizeFloat;

	}

	/**
	 * The caption of a dynamic stamp gets half of the short side. The isTitle argument does not
	 * change the result.
	 */
	private int getFontSizeDynamic(Stamp stamp, boolean isTitle) {
		Paint paintText = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		paintText.setStyle(Style.FILL);
		float widthR = mRect.width();
		float heightR = mRect.height();

		if (mRect.width() < mRect.height()) {
			widthR = mRect.height();
			heightR = mRect.width();
		}
		int textSize = 8;
		float textSizeFloat = textSize;
		float widthOriginal = widthR;
		float heightOriginal = heightR/2;
		
		paintText.setTypeface(Typeface.DEFAULT_BOLD);
		
		paintText.setTextSize(textSize);
	

		Rect bounds = new Rect();
		

		// calculate the width of caption text.
		paintText.getTextBounds(FactoryRubberStamp.getNameStamp(stamp), 0, FactoryRubberStamp.getNameStamp(stamp).length(),
				bounds);

		float scaleSizeX = ((widthOriginal - heightR / 8) / bounds.width());
		float scaleSizeY = ((heightOriginal - heightR / 8) / bounds.height());
		float scaleSize = Math.min(scaleSizeX, scaleSizeY);
		textSizeFloat *= scaleSize;

		return (int) textSizeFloat;

	}

	/**
	 * Sizes the author/date line, though the bounds come from the stamp's caption name, not the
	 * author text. It gets a third of the short side, a quarter with the regular typeface for
	 * DRevised, and half for DConfidential.
	 */
	private int getFontSizeDynamic(Stamp stamp) {
		Paint paintText = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		paintText.setStyle(Style.FILL);
		float widthR = mRect.width();
		float heightR = mRect.height();

		if (mRect.width() < mRect.height()) {
			widthR = mRect.height();
			heightR = mRect.width();
		}
		int textSize = 8;
		float textSizeFloat = textSize;
		float widthOriginal = widthR;
		float heightOriginal = heightR/3;
		
		paintText.setTypeface(Typeface.DEFAULT_BOLD);
		
		if (stamp.equals(Stamp.DRevised)) {
			paintText.setTypeface(Typeface.DEFAULT);
			heightOriginal = heightR/4;
		}
		
		if (stamp.equals(Stamp.DConfidential)) {
			heightOriginal = heightR/2;
		}

		paintText.setTextSize(textSize);
		Rect bounds = new Rect();

		// calculate the width of caption text.
		paintText.getTextBounds(FactoryRubberStamp.getNameStamp(stamp), 0, FactoryRubberStamp.getNameStamp(stamp).length(),
				bounds);
		
		// The margin is one eighth of each side for DReviewed and one tenth otherwise.
		float temp = stamp.equals(Stamp.DReviewed) ? 8: 10;
		
		float scaleSizeX = ((widthOriginal - widthR/temp) / bounds.width());
		float scaleSizeY = ((heightOriginal - heightR/temp) / bounds.height());
		
		float scaleSize = Math.min(scaleSizeX, scaleSizeY);
		
		textSizeFloat *= scaleSize;

		return (int) textSizeFloat;

	}

	/**
	 * Returns the caption's bounding height at the given size, which callers halve to centre a
	 * baseline vertically.
	 */
	private int getHeightText(int textSize, Stamp nameStamp, boolean isTitle) {
		Paint textPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);

		// set the default fontface is Bold.
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		if (isTitle) {
			if (FactoryRubberStamp.isDRevised(nameStamp)) {
				textPaint.setTypeface(Typeface.DEFAULT);
			} else
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}
		Rect bounds = new Rect();
		textPaint.getTextBounds(FactoryRubberStamp.getNameStamp(nameStamp), 0, FactoryRubberStamp.getNameStamp(nameStamp).length(), bounds);

		return bounds.height();
	}

	@Override
	public void updateApEntry(Document doc) {
		Stamp stamp = FactoryRubberStamp.getRubberStamp(getName());
		// Corners of the current rect in the order left, top, right, bottom.
		float[] dstRect = { getRect().left, getRect().top, getRect().right, getRect().bottom };

		if ("Custom".equalsIgnoreCase(stamp.toString())) {
			// Each call targets a fresh path built from the engine path plus nanoTime, and a
			// failed render resets it to null.
			apOutputPath = CAMAPEngine.getPath() + System.nanoTime();
			// A saved stamp writes its bitmap to a PNG named after its object number; a new stamp
			// uses a nanoTime name instead.
			String fileStamp = Global.TEMPS_DIR_STAMP_PDF + getNum() + ".png";
			Bitmap bmp = null;
			File fileCacheImage = new File(Global.TEMPS_DIR_STAMP_PDF);
			if (!fileCacheImage.exists())
				fileCacheImage.mkdir();
			if (!isNew()) {
				bmp = doc.getBitmapFromCache(String.valueOf(getNum()));
			} else {
				bmp = doc.getBitmapFromCache(getName());
				fileStamp = Global.TEMPS_DIR_STAMP_PDF + System.nanoTime() + ".png";
			}
			// With no cached bitmap, no PNG is written and the engine is not called.
			if (bmp != null) {
				FileOutputStream outf = null;
				try {
					outf = new FileOutputStream(fileStamp);
					// PNG is lossless, so the quality value of 100 has no effect.
					bmp.compress(CompressFormat.PNG, 100, outf);
					outf.flush();
					outf.close();
				} catch (Exception e) {
				} finally {
					if (outf != null) {
						try {
							outf.close();
						} catch (Exception e) {
						}
					}
				}
				boolean ok = CAMAPEngine.drawCustomStamp(apOutputPath, fileStamp, dstRect, page.getRotate());
				if (!ok) {
					apOutputPath = null;
				}

			}

		} else {

			// Alignment is encoded for the engine as 0 for LEFT, 1 for CENTER and 2 for anything
			// else.
			int textAlign;
			if (this.textAlign.equals(Align.LEFT)) {
				textAlign = 0;
			} else if (this.textAlign.equals(Align.CENTER)) {
				textAlign = 1;
			} else {
				textAlign = 2;
			}

			int typeStamp;

			// Kind is encoded as 0 for Standard, 1 for SignHere and 2 for Dynamic.
			if (this.typeStamp.equals(TypeStamp.Standard)) {
				typeStamp = 0;
			} else if (this.typeStamp.equals(TypeStamp.SignHere)) {
				typeStamp = 1;
			} else {
				typeStamp = 2;
			}
			apOutputPath = CAMAPEngine.getPath() + System.nanoTime();
			// An empty background or gradient colour is passed as 0.
			boolean ok = CAMAPEngine.drawStamp(apOutputPath, PDFUtils.convertToColorInt(mTextColor),
					TextUtils.isEmpty(mBgColor) ? 0 : PDFUtils.convertToColorInt(mBgColor),
					TextUtils.isEmpty(mBgColorGradient) ? 0 : PDFUtils.convertToColorInt(mBgColorGradient), dstRect, mTextSize,
					mTextSizeAuthor, mWithBorder, mTextName, mTextAuthorDate, textAlign, typeStamp,
					FactoryRubberStamp.isDRevised(stamp), FactoryRubberStamp.isDConfidential(stamp), rotation);
			if (!ok) {
				apOutputPath = null;
			}

		}

	}
}
