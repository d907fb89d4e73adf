/*
 * Models a PDF square or circle annotation: it reads its properties from the annotation
 * dictionary, draws it on an Android Canvas, and writes it back as a dictionary and an appearance
 * stream. One constructor builds a new annotation from a rectangle with default border settings;
 * the other parses an existing dictionary by calling the lazy getters, which cache values in
 * fields. draw, convertToCAMDictionaryObject and updateApEntry then read the same cached fields:
 * border style and effect, stroke colour, fill colour and opacity on a 0–255 scale. In cloud
 * style, draw first builds the shared path field with generateCloudyPath and then strokes and
 * fills that path instead of a plain rectangle or oval.
 */
package com.seldetor.model.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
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

public class SquareCircleAnnotation extends BaseAnnotation {

	// 正方形/圆圈的独有属性
	private float mOpacity = -1; // CA
	/**
	 * Filled on first call to getRectSquare from the RD array, and stays null when RD is missing
	 * or empty.
	 */
	private RectF mRectSquare; // RD
	/**
	 * 0xfffffeff marks the fill as not yet read; getColorBackgroud replaces it. draw and both
	 * serializers treat this value and transparent white alike as "no fill".
	 */
	private int mColorBackground = 0xfffffeff; // IC

	// 内部使用属性
	private boolean isNoColorAnnot = false;
	/**
	 * Both no-colour flags are true when the matching colour is not fully opaque; draw then keeps
	 * that colour's own alpha instead of applying mOpacity.
	 */
	private boolean isNoColorBackground = false;
	/**
	 * Scratch objects reused on every draw: path holds the cloud outline, and ovalPath with
	 * measure only samples points along an ellipse for the circle cloud.
	 */
	private Path path, ovalPath;
	private RectF cloudyRect;
	private PathMeasure measure;

	// 标准属性数据及类
	public BorderStyleOfAnnotation borderStyle; // BS
	public BorderEffectOfAnnotation borderEffect; // BE

	public SquareCircleAnnotation(Page p, RectF rectf) {
		super(p);

		setAnnotationFlags(28);
		createDate = DateTimeUtils.getLongTime();

		this.borderStyle = new BorderStyleOfAnnotation();
		this.borderEffect = new BorderEffectOfAnnotation();
		setRect(rectf);

		path = new Path();
		ovalPath = new Path();
		cloudyRect = new RectF();
		measure = new PathMeasure();
	}

	/**
	 * A subtype other than Square or Circle leaves annotationType as the base constructor set it.
	 */
	public SquareCircleAnnotation(Page p, CAMDictionaryObject annotDict) {
		super(p, annotDict);

		String subtype = getSubtype();
		if ("Square".equals(subtype))
			this.annotationType = Type.Square;
		else if ("Circle".equals(subtype))
			this.annotationType = Type.Circle;
		// The getters are called only for their caching side effect. The fields start null, -1 or
		// at the sentinel, so each getter reads its key from the dictionary here.
		getOpacity();
		getRect();
		getBorderStyle();
		getBorderEffect();
		getAnnotationFlags();
		// color
		int value = getColor();
		if (Color.alpha(value) == 0xff) {
			isNoColorAnnot = false;
		} else {
			isNoColorAnnot = true;
		}

		// With IC absent this returns transparent white, so the flag becomes true. With IC present
		// but an empty array, the sentinel 0xfffffeff stays, its alpha is 0xff, and the flag
		// becomes false.
		value = getColorBackgroud();
		if (Color.alpha(value) == 0xff) {
			isNoColorBackground = false;
		} else {
			isNoColorBackground = true;
		}

		path = new Path();
		ovalPath = new Path();
		cloudyRect = new RectF();
		measure = new PathMeasure();
	}

	/**
	 * Only borderStyle and borderEffect get their own copies here. If CloneNotSupportedException
	 * is thrown, the trace is printed and null is returned.
	 */
	@Override
	protected BaseAnnotation clone() {
		SquareCircleAnnotation baseAnnotation = null;
		try {
			baseAnnotation = (SquareCircleAnnotation) super.clone();
			baseAnnotation.borderStyle = this.borderStyle.clone();
			baseAnnotation.borderEffect = this.borderEffect.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return baseAnnotation;
	}

	/**
	 * 获取用于绘制正方形/圆圈的边框样式
	 */
	public BorderStyleOfAnnotation getBorderStyle() {
		// Reads BS only while the field is null. A missing or empty BS dictionary leaves the
		// default style, so the result is never null.
		if (borderStyle == null) {
			Object o = annotationDict.get("BS");
			if (o != null) {
				CAMDictionaryObject borderStyleDict = (CAMDictionaryObject) annotationDict.get("BS");
				if (borderStyleDict != null && borderStyleDict.size() != 0 && borderStyle == null) {
					BorderStyleOfAnnotation bs = new BorderStyleOfAnnotation(borderStyleDict);
					if (bs != null)
						this.borderStyle = bs;
				}
			}
			if (this.borderStyle == null) {
				this.borderStyle = new BorderStyleOfAnnotation();
			}
		}
		return borderStyle;
	}

	public void setBorderStyleOfAnnotation(BorderStyleOfAnnotation bsa) {
		this.borderStyle = bsa;
	}

	/**
	 * 获取是否需要用“云样式”来绘制边框
	 */
	public BorderEffectOfAnnotation getBorderEffect() {
		// A missing or empty BE dictionary yields a default effect. A non-empty one is parsed, so
		// draw always has an effect to check.
		if (borderEffect == null) {
			CAMDictionaryObject o = (CAMDictionaryObject) annotationDict.get("BE");
			if (o != null && o.size() != 0) {
				BorderEffectOfAnnotation be = new BorderEffectOfAnnotation(o);
				if (be != null) {
					this.borderEffect = be;
				}
			} else {
				this.borderEffect = new BorderEffectOfAnnotation();
			}
		}
		return borderEffect;
	}

	/**
	 * 获取由Rect矩形边框指定的正方形/圆圈边框的坐标矩形
	 */
	public RectF getRectSquare() {
		// An empty RD array returns null without caching, so later calls read RD again.
		if (mRectSquare == null) {
			CAMArrayObject camArray = (CAMArrayObject) annotationDict.get("RD");
			if (camArray != null) {
				if (camArray.size() == 0)
					return null;
				mRectSquare = PDFUtils.convertPDFRect(camArray);
			}
		}
		return mRectSquare;
	}

	/**
	 * 获取绘制正方形/圆圈时的填充颜色(背景颜色)
	 */
	@Override
	public int getColorBackgroud() {
		// A non-empty IC array is converted and cached. An absent IC caches transparent white. A
		// present but empty IC leaves the sentinel, so the next call reads IC again.
		if (mColorBackground == 0xfffffeff) {
			Object o = annotationDict.get("IC");
			if (o != null) {
				CAMArrayObject camArray = (CAMArrayObject) annotationDict.get("IC");
				if (camArray != null && camArray.size() != 0) {
					mColorBackground = PDFUtils.convertPDFColor(camArray);
				}
			} else {
				mColorBackground = Color.argb(0, 255, 255, 255);
			}
		}
		return mColorBackground;
	}

	/**
	 * 设置绘制正方形/圆圈时的填充颜色
	 */
	public void setColorBackground(int value) {
		mColorBackground = value;
	}

	/**
	 * 获取正方形/圆圈的不透明性值 (Optional) PDF支持A/CA属性，但此地方仅使用CA属性值 Default value:1.0 ISO范围:0.0
	 * ~ 1.0 UI范围:0 ~ 255
	 */
	public float getOpacity() {
		// CA is parsed from its string form and scaled to 0–255; for example, 0.5 becomes 127.5. A
		// missing or empty CA gives 255. A non-numeric string makes Float.valueOf throw
		// NumberFormatException.
		if (mOpacity == -1) {
			Object o = annotationDict.get("CA");
			if (o != null) {
				String value = annotationDict.get("CA").toString();
				if (!TextUtils.isEmpty(value)) {
					float fValue = Float.valueOf(value);
					// UI范围：0~255
					mOpacity = fValue * 255;
				} else
					mOpacity = 255;
			} else
				mOpacity = 255;
		}
		return mOpacity;
	}

	/**
	 * 设置不透明性 UI范围:0 ~ 255
	 * 
	 * @param opacity
	 */
	public void setOpacity(float opacity) {
		this.mOpacity = opacity;
	}

	/**
	 * UI設置/取消无色
	 * 
	 * @param ifNoColor true 无色, false,有色
	 * @param colorTypeBackground true 背景色, false 線色
	 */
	public void setCheckNoColor(boolean ifNoColor, boolean colorTypeBackground) {
		// The RGB channels are kept and only alpha changes: no-colour sets it to 0, otherwise to
		// 255. For example, 0xFF336699 becomes 0x00336699, and setting it back restores
		// 0xFF336699.
		if (ifNoColor) {
			if (!colorTypeBackground) {
				isNoColorAnnot = ifNoColor;
				mColor = Color.argb(0x00, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
			} else {
				isNoColorBackground = ifNoColor;
				mColorBackground = Color.argb(0x00, Color.red(mColorBackground), Color.green(mColorBackground),
						Color.blue(mColorBackground));
			}
		} else {
			if (!colorTypeBackground) {
				isNoColorAnnot = ifNoColor;
				mColor = Color.rgb(Color.red(mColor), Color.green(mColor), Color.blue(mColor));
			} else {
				isNoColorBackground = ifNoColor;
				mColorBackground = Color.rgb(Color.red(mColorBackground), Color.green(mColorBackground),
						Color.blue(mColorBackground));
			}
		}
	}

	/**
	 * 画绘正方形和圆圈注释主体
	 * 
	 * @param document 整体文档资讯
	 * @param pageNumber 页码
	 * @param zoom 缩放比率
	 * @param canvas 画布
	 */
	@Override
	public void draw(Document document, int pageNumber, float zoom, Canvas canvas) {

		// shiftX is fixed at 1, so stroke widths and cloud sizes are in unscaled rect units. zoom
		// only reaches the comment icon.
		float shiftX = 1;
		Paint mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		final float originStrokeWidth = borderStyle.width;
		mPaint.setStrokeWidth(originStrokeWidth * shiftX);
		mPaint.setAntiAlias(true);
		// Android's DashPathEffect needs at least two intervals, so borderStyle.Dash must hold two
		// or more entries.
		mPaint.setPathEffect(new DashPathEffect(borderStyle.Dash, 0));
		mPaint.setColor(mColor);
		// mOpacity is truncated to an int, e.g. 127.5 becomes alpha 127. A no-colour stroke keeps
		// its zero alpha.
		if (!isNoColorAnnot) {
			mPaint.setAlpha((int) mOpacity);
		}

		RectF rect = getRect();

		// 繪製雲形路徑
		if ("C".equals(borderEffect.tmpStyle)) {
			// Cloud style doubles the stroke width and rebuilds path before the shape branches
			// below, which all draw that path.
			mPaint.setStrokeWidth(originStrokeWidth * shiftX * 2);
			generateCloudyPath(rect.left, rect.top, rect.right, rect.bottom, shiftX, annotationType == Type.Square);
		}

		if (annotationType == Type.Square) {// 方形
			// Fill only when the background is neither the unread sentinel nor transparent white;
			// the border is stroked first, then the fill is painted over it.
			if (mColorBackground != 0xfffffeff
					&& mColorBackground != Color.argb(0, 255, 255, 255)) {
				if ("C".equals(borderEffect.tmpStyle)) {
					mPaint.setStrokeJoin(Paint.Join.ROUND);
					mPaint.setStrokeCap(Paint.Cap.ROUND);
					canvas.drawPath(path, mPaint);
				} else
					canvas.drawRect(rect, mPaint);

				// 矩形边长缩小
				float a = (originStrokeWidth / 2f) * shiftX - 1;
				// The inset a is half the stroke width minus 1. A width of 4 gives a = 1,
				// shrinking each side by 1; a width of 1 gives a = -0.5, growing each side by half
				// a unit.
				RectF rectf = new RectF(rect.left + a, rect.top + a, rect.right - a, rect.bottom - a);
				// 绘画区域背景颜色
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(mColorBackground);
				if (!isNoColorBackground) {
					mPaint.setAlpha((int) mOpacity);
				}
				// 绘画FILL
				if ("C".equals(borderEffect.tmpStyle)) {
					// The cloud fill reuses the stroked path with no inset.
					canvas.drawPath(path, mPaint);
				} else
					canvas.drawRect(rectf, mPaint);
			} else {
				if ("C".equals(borderEffect.tmpStyle)) {
					mPaint.setStrokeJoin(Paint.Join.ROUND);
					mPaint.setStrokeCap(Paint.Cap.ROUND);
					canvas.drawPath(path, mPaint);
				} else
					canvas.drawRect(rect, mPaint);
			}
		} else if (annotationType == Type.Circle) {// 圆形
			if (mColorBackground != 0xfffffeff
					&& mColorBackground != Color.argb(0, 255, 255, 255)) {
				// 画出注释
				if ("C".equals(borderEffect.tmpStyle)) {
					mPaint.setStrokeJoin(Paint.Join.ROUND);
					mPaint.setStrokeCap(Paint.Cap.ROUND);
					canvas.drawPath(path, mPaint);
				} else
					canvas.drawOval(rect, mPaint);

				// 矩形边长缩小
				float a = (originStrokeWidth / 2f) * shiftX - 1;
				RectF rectf = new RectF(rect.left + a, rect.top + a, rect.right - a, rect.bottom - a);
				// 绘画区域背景颜色
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(mColorBackground);
				if (!isNoColorBackground) {
					mPaint.setAlpha((int) mOpacity);
				}
				if ("C".equals(borderEffect.tmpStyle)) {
					canvas.drawPath(path, mPaint);
				} else
					canvas.drawOval(rectf, mPaint);
			} else {
				if ("C".equals(borderEffect.tmpStyle)) {
					mPaint.setStrokeJoin(Paint.Join.ROUND);
					mPaint.setStrokeCap(Paint.Cap.ROUND);
					canvas.drawPath(path, mPaint);
				} else
					canvas.drawOval(rect, mPaint);
			}
		}

		// In edit mode the square view gets the rect, with its controls shown unless
		// flagAnnotation is 128. A blue dashed box is then drawn 5 units outside the shape.
		if (isEdit) {
			if (flagAnnotation != 128) {
				page.getInstanceDrawSquareView().setShow(true);
				page.getInstanceDrawSquareView().setShowButton(true);
				page.getInstanceDrawSquareView().draw(rect);
			} else {
				page.getInstanceDrawSquareView().setShow(false);
				page.getInstanceDrawSquareView().setShowButton(false);
				page.getInstanceDrawSquareView().draw(rect);
			}
			mPaint.setStrokeWidth(1 * shiftX);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.BLUE);
			mPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
			rect = new RectF(rect.left - 5, rect.top - 5, rect.right + 5, rect.bottom + 5);
			canvas.drawRect(rect, mPaint);
		}

		// 認定此註解有註解點
		if (commentArray != null && !commentArray.isEmpty()) {
			// In edit mode rect was replaced by the enlarged box, so the icon is anchored to that
			// box rather than the shape.
			drawThreadCommentIcon(document, pageNumber, zoom, canvas, rect);
		}
	}

	/**
	 * 转换正方形和圆圈注释到PDF格式的库内部使用
	 * 
	 * @param document 整体文档资讯
	 */
	@Override
	public CAMDictionaryObject convertToCAMDictionaryObject(Document document) {
		// Writes the current cached fields, not the source dictionary, so edits made through the
		// setters are what get saved.
		CAMDictionaryObject cd = new CAMDictionaryObject();
		cd.put("Type", new CAMNameObject("Annot"));
		cd.put("Subtype", PDFUtils.getSubType(annotationType));

		// Rect
		cd.put("Rect", PDFUtils.convertRectToPDF(mRect));

		// BS
		cd.put("BS", convertBorderDictionaryObject());
		// BE
		cd.put("BE", convertBorderEffectDictionaryObject());

		// C
		cd.put("C", PDFUtils.convertColorToPDF(mColor));

		// IC
		if (mColorBackground != 0xfffffeff
				&& mColorBackground != Color.argb(0, 255, 255, 255)) {
			cd.put("IC", PDFUtils.convertColorToPDF(mColorBackground));
		}

		// F
		if (flagAnnotation != 0) {
			// Lock carries the raw flag value only when it is non-zero. The CA written next
			// divides mOpacity back to 0–1, e.g. 127.5 gives 0.5.
			cd.put("Lock", flagAnnotation);
		}
		// CA
		// PDF支持A/CA属性，但此地方仅使用CA属性
		cd.put("CA", mOpacity/255);

		// T
		cd.put("T", getAccountAnnot());

		// M CreationDate
		if(modifyDate != 0) {
			// A time of 0 counts as unset, so M and CreationDate are left out. Otherwise the time
			// is formatted as yyyyMMddHHmmssZ and passed through reconfigDateString.
			cd.put("M", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(modifyDate, "yyyyMMddHHmmssZ")));
		}
		if(createDate != 0) {
			cd.put("CreationDate", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(createDate, "yyyyMMddHHmmssZ")));
		}
		return cd;
	}

	/**
	 * 转换正方形/圆圈注释边框的宽度，硬线，PathEffect,到PDF键/值，库内部使用
	 */
	public CAMDictionaryObject convertBorderDictionaryObject() {
		// A first dash entry of 0 is written as solid style S with no D array. Otherwise style D
		// is written with the whole dash array, e.g. [3, 2]. Dash must not be empty.
		CAMDictionaryObject cd = new CAMDictionaryObject();
		// W
		cd.put("W", borderStyle.width);
		// S
		if (borderStyle.getDash()[0] == 0) {
			cd.put("S", new CAMNameObject("S"));
		} else {
			cd.put("S", new CAMNameObject("D"));
			// D
			cd.put("D", PDFUtils.convertArrayToPDF(borderStyle.Dash));
		}
		return cd;
	}

	/**
	 * 转换正方形/圆圈注释边框的样式(例如：“云样式”)到PDF格式，库内部使用
	 */
	private CAMDictionaryObject convertBorderEffectDictionaryObject() {
		CAMDictionaryObject cd = new CAMDictionaryObject();
		// S
		cd.put("S", new CAMNameObject(borderEffect.tmpStyle));
		if ("C".equals(borderEffect.tmpStyle)) {
			// I
			cd.put("I", borderEffect.intensity);
		}
		return cd;
	}

	/**
	 * 生成"云样式”路径
	 *
	 * @param left rect左方坐标X点
	 * @param top rect上方坐标Y点
	 * @param right rect右方坐标X点
	 * @param bottom rect下方坐标Y点
	 * @param zoom 缩放比率
	 * @param isSquare true正方形, false圆圈
	 */
	private void generateCloudyPath(float left, float top, float right, float bottom,
	                                float zoom, boolean isSquare) {
		// Clears the previous draw's outline, since path is shared between calls.
		path.reset();
		if (isSquare) {
			// Arc counts are the side length over 28*zoom, truncated, with at least one. For example,
			// a 100-wide side at zoom 1 gives 3 bumps, each 33.3 wide.
			int widthArcNum = Math.max(1, (int) ((right - left) / (28 * zoom)));
			int heightArcNum = Math.max(1, (int) ((bottom - top) / (28 * zoom)));

			// Spreading each side evenly over the bump count makes the bumps meet at the corners;
			// a 100 by 56 rect at zoom 1 gives 3 bumps 33.3 wide and 2 bumps 28 tall.
			float arcWidth = (right - left) / widthArcNum;
			float arcHeight = (bottom - top) / heightArcNum;

			// Bumps are 32*zoom tall and centred on the top edge, so each bulges 16*zoom past it.
			cloudyRect.top = top - 32 * zoom / 2;
			cloudyRect.bottom = top + 32 * zoom / 2;
			cloudyRect.left = left - arcWidth * 0.5f;
			cloudyRect.right = left + arcWidth * 0.5f;
			// The corner bump sweeps 270 degrees from the bottom so it wraps around the corner.
			// Edge bumps below sweep 180 degrees, and the other corners again sweep 270.
			path.moveTo(left, cloudyRect.bottom);
			path.arcTo(cloudyRect, 90, 270);

			// left top
			for (int i = 0; i < widthArcNum - 1; i++) {
				// Each step slides the bump box one arcWidth to the right along the top edge.
				cloudyRect.left = cloudyRect.right;
				cloudyRect.right = cloudyRect.left + arcWidth;
				path.arcTo(cloudyRect, 180, 180);
			}
			cloudyRect.left = cloudyRect.right;
			cloudyRect.right = cloudyRect.left + arcWidth;
			path.arcTo(cloudyRect, 180, 270);

			// right top
			for (int i = 0; i < heightArcNum - 1; i++) {
				// Down the right edge the box keeps its width and moves by arcHeight, with arcs
				// starting at 270 degrees so the bulge faces outward.
				cloudyRect.top = cloudyRect.bottom;
				cloudyRect.bottom = cloudyRect.top + arcHeight;
				path.arcTo(cloudyRect, 270, 180);
			}

			cloudyRect.top = cloudyRect.bottom;
			cloudyRect.bottom = cloudyRect.top + arcHeight;
			path.arcTo(cloudyRect, 270, 270);

			// right bottom
			for (int i = 0; i < widthArcNum - 1; i++) {
				// Along the bottom the box moves left by arcWidth, with arcs starting at 0
				// degrees.
				cloudyRect.right = cloudyRect.left;
				cloudyRect.left = cloudyRect.right - arcWidth;
				path.arcTo(cloudyRect, 0, 180);
			}

			cloudyRect.right = cloudyRect.left;
			cloudyRect.left = cloudyRect.right - arcWidth;
			path.arcTo(cloudyRect, 0, 270);

			// left bottom
			for (int i = 0; i < heightArcNum - 1; i++) {
				// Up the left edge the box moves up by arcHeight. The final side has no corner
				// arc, because path.close joins back to the first corner bump.
				cloudyRect.bottom = cloudyRect.top;
				cloudyRect.top = cloudyRect.bottom - arcHeight;
				path.arcTo(cloudyRect, 90, 180);
			}
		} else {
			// Samples the ellipse perimeter at equal spacing and joins each neighbouring pair of
			// points with a semicircle whose diameter is their chord.
			ovalPath.reset();

			RectF rectf = new RectF(left, top, right, bottom);
			ovalPath.addOval(rectf, Path.Direction.CW);
			measure.setPath(ovalPath, true);

			float[] lastPoint = new float[2];
			float[] tan = new float[2];
			float xLast = right, yLast = (top + bottom) / 2, xCurrent = 0, yCurrent = 0;

			// The point count is the perimeter over 28*zoom, truncated, so a perimeter of 200 at
			// zoom 1 gives 7 points, about 28.6 apart.
			int pointNum = (int) (measure.getLength() / (28 * zoom));

			float arc = measure.getLength() / pointNum;
			path.moveTo(right, (top + bottom) / 2);
			for (int i = 1; i < pointNum; i++) {
				measure.getPosTan(i * arc, lastPoint, tan);
				xCurrent = lastPoint[0];
				yCurrent = lastPoint[1];
				// getSemicircle writes the bump box into cloudyRect and returns the angle of the
				// previous point, so each 180-degree arc starts where the last one ended.
				path.arcTo(cloudyRect, getSemicircle(xLast,
								yLast, xCurrent, yCurrent, cloudyRect, true), 180);
				xLast = xCurrent;
				yLast = yCurrent;
			}

			// The last bump returns to the start point (right, vertical centre), closing the ring.
			path.arcTo(cloudyRect, getSemicircle(xLast,
					yLast, right, (top + bottom) / 2, cloudyRect, true), 180);
		}

		path.close();
	}

	/**
	 * 计算"云样式"半圆的外接矩形(写入rectf),并返回起始角度
	 * 
	 * @param xLast
	 * @param yLast
	 * @param xCurrent
	 * @param yCurrent
	 * @param rectf
	 * @param ifLeft true取起点的角度, false取终点的角度
	 */
	public float getSemicircle(float xLast, float yLast, float xCurrent, float yCurrent,
	                           RectF rectf, boolean ifLeft) {

		// The centre is the chord midpoint and the radius is half the chord length. For points
		// (0,0) and (10,0), the rect is (0,-5,10,5) and the start angle is atan2(0,-5) = 180
		// degrees.
		float xCenter = xLast + (xCurrent - xLast) / 2;
		float yCenter = yLast + (yCurrent - yLast) / 2;
		float radius = (float) (Math.sqrt((xCurrent - xLast)
				* (xCurrent - xLast) + (yCurrent - yLast)
				* (yCurrent - yLast)) / 2);

		rectf.left = xCenter - radius;
		rectf.top = yCenter - radius;
		rectf.right = xCenter + radius;
		rectf.bottom = yCenter + radius;

		// ifLeft picks the angle from the centre to the first point; otherwise it uses the second
		// point.
		double angle = ifLeft ? Math.atan2(yLast - yCenter, xLast - xCenter)
				: Math.atan2(yCurrent - yCenter, xCurrent - xCenter);

		return (float) Math.toDegrees(angle);
	}

	/**
	 * Each appearance file gets a unique name from the engine path plus nanoTime. 28 and 32 match
	 * the bump spacing and height used in generateCloudyPath. If drawing fails, apOutputPath is
	 * set to null. A no-colour stroke passes opacity 255 instead of mOpacity.
	 */
	@Override
	public void updateApEntry(Document doc) {
		// rect
		float[] rectF = convertRectToArray();
		// apPath
		apOutputPath = CAMAPEngine.getPath() + System.nanoTime();

		// cloudStyle
		boolean ifCloudStyle = false;
		if ("C".equals(borderEffect.tmpStyle)) {
			ifCloudStyle = true;
		}
		// if backgroundColor
		boolean ifHasBackgroundColor = false;
		if (mColorBackground != 0xfffffeff && mColorBackground != Color.argb(0, 255, 255, 255)) {
			ifHasBackgroundColor = true;
		}
		int opacity = 255;
		if (!isNoColorAnnot) {
			opacity = (int) mOpacity;
		}

		// create square
		if (!CAMAPEngine.drawSquareCircle(this.annotationType == Type.Square, apOutputPath, rectF,
				mColor, opacity, borderStyle.width, borderStyle.Dash,
				ifCloudStyle, ifHasBackgroundColor, mColorBackground, 28, 32)) {
			apOutputPath = null;
		}
	}
}
