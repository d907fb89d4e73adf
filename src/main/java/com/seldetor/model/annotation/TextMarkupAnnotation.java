/*
 * Represents a PDF text markup annotation: a highlight, underline, squiggly or strike-out. It
 * keeps the marked area both as a list of page rectangles and as a flat QuadPoints array of eight
 * numbers per rectangle. Changes to the rectangles made through the constructors or the add and
 * replace methods rebuild the array, keeping the two in step. Objects are built either from an
 * annotation dictionary, reading QuadPoints, Rotate, colour and CA opacity, or from rectangles
 * picked on a page. draw paints each type on a canvas, switching to vertical strokes on pages
 * turned 90 or 270 degrees. convertToCAMDictionaryObject and updateApEntry write the annotation
 * back as a dictionary and as an appearance file made by CAMAPEngine.
 */
package com.seldetor.model.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.text.TextUtils;

import com.seldetor.activity.viewfile.PageView;
import com.seldetor.core.engine.CAMAPEngine;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.Page;
import com.seldetor.util.PDFUtils;

import java.util.ArrayList;
import java.util.List;

public class TextMarkupAnnotation extends BaseAnnotation {
	/**
	 * Page-space rectangles, one per marked run of text; drawing, the icon position and the
	 * appearance stream all read this list.
	 */
	private List<RectF> listRectF;
	private int pageNo;
	/**
	 * Taken from the Rotate entry, 0 when absent, and written back only when it is not a multiple
	 * of 360.
	 */
	private Integer rotation = 0;
	private Paint paint = new Paint();
	private Paint paintDrawRect = new Paint();
	private Path path = new Path();
	/**
	 * DARKEN keeps the darker of source and destination in each channel, so dark text under a
	 * highlight shows through the colour.
	 */
	private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
	/**
	 * -1 means not yet read; getOpacity then fills it with CA scaled to 0–255.
	 */
	private float mOpacity = -1;
	private CAMArrayObject mQuadPoint;

	/**
	 * Runs the page constructor, which already filled listRectF, then empties mQuadPoint so
	 * getQuadPoint reloads it from the dictionary's QuadPoints.
	 */
	public TextMarkupAnnotation(int pageNo, CAMDictionaryObject dictionaryObject, Page page) {
		this(page, dictionaryObject);
		this.pageNo = pageNo;
		mQuadPoint = new CAMArrayObject();

		getQuadPoint();
		getRotation();
		getColor();
		getOpacity();
	}

	/**
	 * An unknown Subtype leaves annotationType as the base class set it. init must run before
	 * getListRectF, because it creates the list and the empty quad array that getListRectF fills
	 * from QuadPoints.
	 */
	public TextMarkupAnnotation(Page page, CAMDictionaryObject dictionaryObject) {
		super(page, dictionaryObject);
		pageNo = page.getPageNumber();

		String subType = getSubtype();
		if ("Highlight".equals(subType)) {
			this.annotationType = Type.Highlight;
		} else if ("Underline".equals(subType)) {
			this.annotationType = Type.Underline;
		} else if ("Squiggly".equals(subType)) {
			this.annotationType = Type.Squiggly;
		} else if ("StrikeOut".equals(subType)) {
			this.annotationType = Type.StrikeOut;
		}
		init();
		getRotation();
		getListRectF();
		getColor();
		getOpacity();

	}

	/**
	 * Builds a new annotation from selected rectangles. The quad array is derived from them, and
	 * the colour defaults to a pale yellow for highlights and opaque red for the other types.
	 */
	public TextMarkupAnnotation(Page page, Type type, ArrayList<RectF> listRectf) {
		super(page);
		init();
		annotationType = type;
		listRectF.addAll(listRectf);
		rotation = page.getRotate();
		mQuadPoint = convertListRectFToQuadPoint();
		pageNo = page.getPageNumber();
		getOpacity();
		if (type.equals(Type.Highlight)) {
			mColor = 0xFFFDEE8C;
		} else {

			mColor = 0xffff0000;
		}
	}

	@Override
	public TextMarkupAnnotation clone() {
		TextMarkupAnnotation annotation = (TextMarkupAnnotation) super.clone();
		return annotation;
	}

	/**
	 * Prepares the dashed blue outline paint used in edit mode and resets both geometry holders to
	 * empty.
	 */
	private void init() {
		paintDrawRect.setAntiAlias(true);
		paintDrawRect.setColor(0xff0000ff);
		paintDrawRect.setStyle(Paint.Style.STROKE);
		PathEffect effects = new DashPathEffect(new float[] { 5, 5, 0 }, 0);
		paintDrawRect.setPathEffect(effects);

		mQuadPoint = new CAMArrayObject();
		listRectF = new ArrayList<RectF>();
	}

	/**
	 * Builds a wave of quadratic curves along each rectangle, one 5-unit segment per step, with
	 * the control point alternately on each side of the line. A 23-unit-wide rectangle gives 4
	 * segments covering 20 units; on rotated pages the wave runs downward from the right edge and
	 * the height sets the count.
	 */
	private void generatePath(boolean bRotateAnt) {
		float ex, ey;
		int count_ant;
		final float len = 5;
		path.reset();
		for (RectF rect : listRectF) {
			if (!bRotateAnt) {
				if ((int) rect.top < rect.bottom)
					ey = rect.top;
				else
					ey = rect.bottom;
				ex = (int) rect.left;
				count_ant = (int) (rect.width() / len);
			} else {
				if ((int) rect.top < rect.bottom)
					ey = rect.top;
				else
					ey = rect.bottom;
				ex = (int) rect.right;
				count_ant = (int) (rect.height() / len);
			}
			path.moveTo(ex, ey);
			if (!bRotateAnt) {
				for (int i = 0; i < count_ant; i++) {
					float cx = ex + len / 2, cy;
					if (i % 2 == 0)
						cy = ey + len / 2;
					else
						cy = ey - len / 2;
					ex += len;
					path.quadTo(cx, cy, ex, ey);
				}
			} else {
				for (int i = 0; i < count_ant; i++) {
					float cy = ey + len / 2, cx;
					if (i % 2 == 0)
						cx = ex + len / 2;
					else
						cx = ex - len / 2;
					ey += len;
					path.quadTo(cx, cy, ex, ey);
				}
			}
		}
	}

	/**
	 * Appending rebuilds the whole quad array from the full list, not just the new part.
	 */
	public void addListRectF(List<RectF> listRectF) {
		this.listRectF.addAll(listRectF);
		mQuadPoint = convertListRectFToQuadPoint();
	}

	public void replaceListRectF(List<RectF> listRectF) {
		this.listRectF.clear();
		this.listRectF.addAll(listRectF);
		mQuadPoint = convertListRectFToQuadPoint();
	}

	/**
	 * Lazily loads QuadPoints from the dictionary only while the cached array is empty. When the
	 * dictionary has none, the empty array is returned.
	 */
	public CAMArrayObject getQuadPoint() {
		if (mQuadPoint.size() == 0) {

			CAMArrayObject QuadPoint = (CAMArrayObject) annotationDict.get("QuadPoints");
			if (QuadPoint != null && QuadPoint.size() != 0) {
				mQuadPoint = QuadPoint;
			}
		}
		return mQuadPoint;
	}

	// i is the offset of the first quad point value of the quad; end picks its end instead of its
	// start
	private PointF getPointTextMarkup(int i, boolean end) {
		// Entries may be Integer or Float and are widened to float. In each group, offset 0 is
		// left, 1 bottom, 6 right and 7 top, as convertListRectFToQuadPoint writes them.
		Float x1;
		if (mQuadPoint.get(i) instanceof Integer) {
			x1 = 1f * (Integer) mQuadPoint.get(i);
		} else {
			x1 = (Float) mQuadPoint.get(i);
		}
		Float y1;
		if (mQuadPoint.get(i + 7) instanceof Integer) {
			y1 = 1f * (Integer) mQuadPoint.get(i + 7);
		} else {
			y1 = (Float) mQuadPoint.get(i + 7);
		}
		Float x2;
		if (mQuadPoint.get(i + 6) instanceof Integer) {
			x2 = 1f * (Integer) mQuadPoint.get(i + 6);
		} else {
			x2 = (Float) mQuadPoint.get(i + 6);
		}
		Float y2;
		if (mQuadPoint.get(i + 1) instanceof Integer) {
			y2 = 1f * (Integer) mQuadPoint.get(i + 1);
		} else {
			y2 = (Float) mQuadPoint.get(i + 1);
		}
		PointF pointF;
		// The start is 1 unit inside the quad's left edge, the end 1 unit inside its right edge,
		// both at mid-height; top 100 and bottom 120 give y 110.
		if (!end) {

			pointF = new PointF(x1 + 1, y1 + Math.abs((y2 - y1) / 2));
		} else {
			pointF = new PointF(x2 - 1, y2 - Math.abs((y2 - y1) / 2));
		}
		return pointF;
	}

	/**
	 * Maps the start of the first quad and the end of the last quad to character indices on the
	 * page, so at least one full quad of 8 entries is needed. The page objects are closed after
	 * reading.
	 */
	public String getTextMarkup() {

		com.radaee.pdf.Page pg = Document.getInstance().getRadaeePage(pageNo);
		pg.ObjsStart();
		PointF point1 = getPointTextMarkup(0, false);
		PointF point2 = getPointTextMarkup(mQuadPoint.size() - 8, true);
		float pt1[] = { point1.x, point1.y };
		float pt2[] = { point2.x, point2.y };
		int begin = pg.ObjsGetCharIndex(pt1);
		int end = pg.ObjsGetCharIndex(pt2);
		// the end character is read too
		String content = pg.ObjsGetString(begin, end + 1);
		pg.Close();
		return content;
	}

	/**
	 * When the list is empty it is rebuilt from the quad array, eight entries per rectangle. This
	 * is the inverse of convertListRectFToQuadPoint: rectangle (10,20,50,30) is written as
	 * [10,30,50,30,10,20,50,20], and q0=10, q7=20, q6=50, q1=30 give it back.
	 */
	public List<RectF> getListRectF() {
		if (listRectF == null || listRectF.size() <= 0) {

			getQuadPoint();
			for (int i = 0; i < mQuadPoint.size(); i += 8) {
				Float x1;
				if (mQuadPoint.get(i) instanceof Integer) {
					x1 = 1f * (Integer) mQuadPoint.get(i);
				} else {
					x1 = (Float) mQuadPoint.get(i);
				}
				Float y1;
				if (mQuadPoint.get(i + 7) instanceof Integer) {
					y1 = 1f * (Integer) mQuadPoint.get(i + 7);
				} else {
					y1 = (Float) mQuadPoint.get(i + 7);
				}
				Float x2;
				if (mQuadPoint.get(i + 6) instanceof Integer) {
					x2 = 1f * (Integer) mQuadPoint.get(i + 6);
				} else {
					x2 = (Float) mQuadPoint.get(i + 6);
				}
				Float y2;
				if (mQuadPoint.get(i + 1) instanceof Integer) {
					y2 = 1f * (Integer) mQuadPoint.get(i + 1);
				} else {
					y2 = (Float) mQuadPoint.get(i + 1);
				}
				RectF rectF = new RectF(x1, y1, x2, y2);
				listRectF.add(rectF);
			}

			return listRectF;
		} else {
			return listRectF;

		}

	}

	/**
	 * Only an Integer Rotate value is accepted; any other type, or no entry, gives 0.
	 */
	public void getRotation() {
		boolean containsKey = annotationDict.containsKey("Rotate");
		if (containsKey) {
			Object object = annotationDict.get("Rotate");
			if (object != null && object instanceof Integer) {

				rotation = (Integer) object;
				return;
			}
		}
		rotation = 0;
	}

	/**
	 * Reads CA through its string form and scales it to 0–255, so 0.5 becomes 127.5. The result is
	 * cached, and setOpacity overrides it.
	 */
	public float getOpacity() {
		if (mOpacity == -1) {
			if (annotationDict == null)
				mOpacity = 255;
			else {
				if (annotationDict.get("CA") != null) {
					String tempOpacity = annotationDict.get("CA").toString();
					if (!TextUtils.isEmpty(tempOpacity)) {
						mOpacity = (float) (Float.valueOf(tempOpacity) * 255);
					} else {
						mOpacity = 255;
					}
				} else {
					mOpacity = 255;
				}
			}

		}
		return mOpacity;
	}

	public void setOpacity(float opacity) {
		this.mOpacity = opacity;
	}

	/**
	 * Only highlights draw the whole page view into the given canvas and report true; the other
	 * types return false.
	 */
	public boolean drawBlending(Canvas canvas, PageView view) {
		if (annotationType.equals(Type.Highlight)) {
			view.getEntireView().draw(canvas);
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Plain rectangles at a fixed alpha of 100, ignoring mOpacity.
	 */
	public void drawHighlight(Document doc, int pageNo, float zoom, Canvas canvas) {
		if (annotationType.equals(Type.Highlight)) {
			paint.setColor(mColor);
			paint.setAlpha(100);

			for (RectF rectF : listRectF) {
				canvas.drawRect(rectF, paint);
			}
		}

	}

	@Override
	public void draw(Document doc, int pageNo, float zoom1, Canvas canvas) {
		// Stroke width is the truncated zoom divided by the real zoom: 2.5 gives 2/2.5 = 0.8, and
		// any zoom below 1 gives 0.
		int zoom = (int) zoom1;
		float strokeWidth = (float) (zoom / zoom1);
		paint.setColor(mColor);
		paint.setAlpha((int) this.mOpacity);
		paint.setStrokeWidth(strokeWidth);
		int pageRotate = doc.pageRotate(pageNo);
		boolean rotated = pageRotate == 90 || pageRotate == 270 ? true : false;
		if (annotationType.equals(Type.Highlight)) {
			paint.setXfermode(xfermode);
			for (RectF rect : listRectF) {
				float roundness = 0.0f;
				if (!rotated) {
					// Corner radius is one sixth of the line's thickness, so an 18-unit-high line
					// gets radius 3.
					roundness = (float) (rect.height() / 6.0f);
				} else {
					roundness = (float) (rect.width() / 6.0f);
				}
				canvas.drawRoundRect(rect, roundness, roundness, paint);
			}
		} else if (annotationType.equals(Type.Underline)) {
			for (RectF rect : listRectF) {
				if (!rotated) {
					float y = 0f;
					// The line sits at the smaller of top and bottom, truncated to a whole unit.
					if (rect.top < rect.bottom)
						y = rect.top;
					else
						y = rect.bottom;
					y = (int) y;
					canvas.drawLine(rect.left, y, rect.right, y, paint);
				} else {
					float x = 0;
					// At 90 degrees the line uses the larger x; at 270 it uses the smaller x,
					// truncated.
					if (pageRotate == 90)
						x = Math.max(rect.left, rect.right);
					else {
						x = Math.min(rect.left, rect.right);
						x = (int) x;
					}
					canvas.drawLine(x, rect.top, x, rect.bottom, paint);
				}
			}
		} else if (annotationType.equals(Type.Squiggly)) {
			generatePath(rotated);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			canvas.drawPath(path, paint);
		} else if (annotationType.equals(Type.StrikeOut)) {
			for (RectF rect : listRectF) {
				if (!rotated)
					canvas.drawLine(rect.left, rect.centerY(), rect.right, rect.centerY(), paint);
				else
					canvas.drawLine(rect.centerX(), rect.top, rect.centerX(), rect.bottom, paint);
			}
		}
		if (isEdit) {
			// Dividing by zoom keeps the dashed outline about 2 pixels wide at any zoom.
			paintDrawRect.setStrokeWidth(2 / zoom1);
			for (RectF rectF : listRectF) {
				canvas.drawRect(rectF, paintDrawRect);
			}
		}
		if (commentArray != null && !commentArray.isEmpty()) {
			// The thread comment icon is placed at the bottom-right corner of the marked area.
			RectF rectFIcon = getRectIcon(doc, pageNo, zoom1, canvas);

			drawThreadCommentIcon(doc, pageNo, zoom1, canvas, rectFIcon);
		}
	}

	@Override
	public CAMDictionaryObject convertToCAMDictionaryObject(Document doc) {
		CAMDictionaryObject dictionaryObject = new CAMDictionaryObject();
		dictionaryObject.put("Type", new CAMNameObject("Annot"));
		dictionaryObject.put("Subtype", getSubType());
		// QuadPoints are rebuilt from the rectangles rather than copied from mQuadPoint, and CA is
		// scaled back to 0–1, so 255 becomes 1.0.
		dictionaryObject.put("QuadPoints", convertListRectFToQuadPoint());
		if (mRect != null)
			dictionaryObject.put("Rect", PDFUtils.convertRectToPDF(mRect));
		dictionaryObject.put("C", getPDFColor());
		dictionaryObject.put("CA", (float) (mOpacity / 255.0f));
		dictionaryObject.put("T", getAccountAnnot());
		if (rotation % 360 != 0) {

			dictionaryObject.put("Rotate", (int) rotation);
		}
		return dictionaryObject;
	}

	private CAMArrayObject convertListRectFToQuadPoint() {
		// Eight numbers per rectangle, in the order left, bottom, right, bottom, left, top, right,
		// top.
		CAMArrayObject listPointArray = new CAMArrayObject();
		for (RectF rect : listRectF) {
			listPointArray.add(rect.left);
			listPointArray.add(rect.bottom);
			listPointArray.add(rect.right);
			listPointArray.add(rect.bottom);
			listPointArray.add(rect.left);
			listPointArray.add(rect.top);
			listPointArray.add(rect.right);
			listPointArray.add(rect.top);
		}
		return listPointArray;
	}

	private CAMNameObject getSubType() {
		// Any type other than the first three is written as StrikeOut.
		return annotationType.equals(Type.Highlight) ? new CAMNameObject("Highlight")
				: annotationType.equals(Type.Underline) ? new CAMNameObject("Underline")
						: annotationType.equals(Type.Squiggly) ? new CAMNameObject("Squiggly")
								: new CAMNameObject("StrikeOut");
	}

	@Override
	public int getColor() {
		// New annotations use their own mColor; loaded ones defer to the base class.
		return isNew ? mColor : super.getColor();
	}

	private CAMArrayObject getPDFColor() {
		// Each channel is divided by 255, so 0xffff0000 becomes [1.0, 0.0, 0.0].
		CAMArrayObject color = new CAMArrayObject();
		int rgb = getColor();
		color.add((float) Color.red(rgb) / 255);
		color.add((float) Color.green(rgb) / 255);
		color.add((float) Color.blue(rgb) / 255);
		return color;
	}

	public Integer getPDFRotate() {
		return rotation;
	}

	// Position for the comment icon: bottom-right corner of the marked rectangles
	public RectF getRectIcon(Document doc, int pageNo, float zoom1, Canvas canvas) {
		// Needs a non-empty list. It takes the largest bottom and right across all rectangles and
		// returns a zero-size rectangle at that point; the parameters go unused.
		float temp_y = listRectF.get(0).bottom;
		float temp_x = listRectF.get(0).right;
		for (int i = 1; i < listRectF.size(); i++) {
			RectF rectf = listRectF.get(i);
			if (temp_y < rectf.bottom) {
				temp_y = rectf.bottom;
			}
			if (temp_x < rectf.right) {
				temp_x = rectf.right;
			}
		}
		RectF newRect = new RectF(temp_x, temp_y, temp_x, temp_y);

		return newRect;
	}

	@Override
	public int getColorBackgroud() {
		return Color.WHITE;
	}

	private float[] convertListRectToArray() {
		// As a side effect, mRect becomes the union of all rectangles. Each rectangle is then
		// shifted so the union's top-left is the origin: with (10,20,50,30) and (10,35,40,45), the
		// union is (10,20,50,45) and the second becomes (0,15,30,25).
		float[] listRect = new float[listRectF.size() * 4];
		mRect = new RectF(listRectF.get(0));
		for (RectF rect : listRectF) {
			mRect.union(rect);
		}
		int i = 0;
		for (RectF rect : listRectF) {
			RectF tmp = new RectF(rect);
			tmp.offset(-mRect.left, -mRect.top);
			listRect[i] = tmp.left;
			listRect[i + 1] = tmp.top;
			listRect[i + 2] = tmp.right;
			listRect[i + 3] = tmp.bottom;
			i += 4;

		}
		return listRect;
	}

	@Override
	public void updateApEntry(Document doc) {
		// With no rectangles there is no appearance file.
		if (listRectF == null || listRectF.size() == 0) {
			apOutputPath = null;
			return;
		}

		float[] llistRectF = convertListRectToArray();
		float[] rectArray = convertRectToArray();

		// The nanosecond time gives each appearance file a distinct name. If the engine call
		// fails, the path is cleared to null.
		apOutputPath = CAMAPEngine.getPath() + System.nanoTime();
		if (annotationType.equals(Type.Highlight)) {
			if (!CAMAPEngine.drawHighlight(apOutputPath, rectArray, llistRectF, mColor, rotation, (int) mOpacity)) {
				apOutputPath = null;
			}
		} else if (annotationType.equals(Type.Underline)) {
			if (!CAMAPEngine.drawUnderline(apOutputPath, rectArray, llistRectF, mColor, rotation, (int) mOpacity)) {
				apOutputPath = null;
			}
		} else if (annotationType.equals(Type.Squiggly)) {
			if (!CAMAPEngine.drawSquiggly(apOutputPath, rectArray, llistRectF, mColor, rotation, (int) mOpacity)) {
				apOutputPath = null;
			}
		} else if (annotationType.equals(Type.StrikeOut)) {
			if (!CAMAPEngine.drawStrikeOut(apOutputPath, rectArray, llistRectF, mColor, rotation, (int) mOpacity)) {
				apOutputPath = null;
			}
		}
	}

}
