/*
 * Models a polygon or polyline annotation backed by a PDF annotation dictionary. It reads
 * vertices, line endings, border style, colours and opacity from that dictionary and caches them
 * in fields. The same cached fields then feed three outputs: draw paints the shape, its optional
 * fill and its arrowheads onto a Canvas; convertToCAMDictionaryObject writes them back as a PDF
 * dictionary; and updateApEntry hands them to CAMAPEngine to render an appearance file. Marker
 * values (-257 for the fill colour, -1 for opacity) flag fields not yet read, so getters read the
 * dictionary once and setters override it. The fill and IC entry apply only to polygons, and the
 * line endings only to polylines.
 */
package com.seldetor.model.annotation;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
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

import java.util.ArrayList;

public class PolygonPolylineAnnotation extends BaseAnnotation {

    /**
     * Set by setChanged. While an annotation is new and not yet changed, false keeps its polygon
     * outline open in edit mode and skips its fill outside it.
     */
    protected boolean isChanged;

    /**
     * -257 means IC has not been read yet; getColorBackgroud replaces it on first call, and draw,
     * convertToCAMDictionaryObject and updateApEntry treat it as no fill.
     */
    private int mColorBackground = -257;

    /**
     * Opacity on a 0 to 255 scale, where -1 means CA has not been read yet. A CA of 0.5 becomes
     * 127.5 here and 127 once cast for Paint.
     */
    private float mOpacity = -1;

    /**
     * True when the stroke colour's alpha is not 255; draw then keeps the colour's own alpha
     * instead of applying mOpacity.
     */
    private boolean isNoColorAnnot = false;

    private boolean isNoColorBackground = false;

    /**
     * Vertices in page coordinates, filled from the flat Vertices array by getVertices while the
     * list is empty.
     */
    private ArrayList<PointF> mVertices;

    /**
     * Cached LE array, so getLE parses the line endings only once.
     */
    private CAMArrayObject mLE;

    private LineAnnotation.StyleLELine startLE;

    private LineAnnotation.StyleLELine endLE;

    public BorderStyleOfAnnotation borderStyle;

    public BorderEffectOfAnnotation borderEffect;

    /**
     * Subtype picks the type, and fill transparency is checked only for polygons. The getters
     * called below fill their caches from the dictionary up front, so draw can read the fields
     * directly.
     */
    public PolygonPolylineAnnotation(Page page, CAMDictionaryObject camDictionaryObject) {
        super(page, camDictionaryObject);
        String subType = getSubtype();
        if ("Polygon".equals(subType)) {
            this.annotationType = Type.Polygon;
            if (Color.alpha(getColorBackgroud()) == 255) {
                this.isNoColorBackground = false;
            } else {
                this.isNoColorBackground = true;
            }
        } else if ("PolyLine".equals(subType)) {
            this.annotationType = Type.PolyLine;
        }
        this.mVertices = new ArrayList<>();
        this.startLE = LineAnnotation.StyleLELine.None;
        this.endLE = LineAnnotation.StyleLELine.None;
        getLE();
        getOpacity();
        getAnnotationFlags();
        getBorderStyle();

        // Any alpha below 255 on the stroke colour counts as no colour.
        if (Color.alpha(getColor()) == 255) {
            this.isNoColorAnnot = false;
        } else {
            this.isNoColorAnnot = true;
        }

        this.isChanged = false;
    }

    /**
     * Builds a new, empty annotation with the creation time set to now and a default border style;
     * its vertices come later through setVertices.
     */
    public PolygonPolylineAnnotation(Page page) {
        super(page);
        this.isChanged = false;
        setAnnotationFlags(28);
        this.createDate = DateTimeUtils.getLongTime();

        borderStyle = new BorderStyleOfAnnotation();

    }

    /**
     * Copies the border style so the clone can change it without touching this one; the border
     * effect is copied only for polylines. Returns null if the superclass refuses to clone.
     */
    @Override
    protected BaseAnnotation clone() {
        PolygonPolylineAnnotation clone = null;
        try {
            clone = (PolygonPolylineAnnotation) super.clone();
            if (this.borderStyle != null)
                clone.borderStyle = this.borderStyle.clone();
            if (Type.PolyLine.equals(this.getAnnottationType())) {
                if (clone.borderEffect != null && this.borderEffect != null) {
                    clone.borderEffect = this.borderEffect.clone();
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            clone = null;
        }
        return clone;
    }

    /**
     * Reads the flat Vertices array two numbers at a time on first use, skipping any pair with a
     * non-number and any lone trailing value. For example [0, 0, 10, 5, 20] yields (0,0) and
     * (10,5), since 20 has no partner. Later calls return the cached list, so later changes to the
     * dictionary are not seen.
     */
    public ArrayList<PointF> getVertices() {

        if ((this.mVertices == null || this.mVertices.size() == 0)) {
            CAMArrayObject cArray = (CAMArrayObject) this.annotationDict.get("Vertices");
            if (cArray != null && cArray.size() != 0) {
                for (int i = 0; i + 1 < cArray.size(); i = i + 2) {
                    Object valueX = cArray.get(i);
                    Object valueY = cArray.get(i + 1);
                    if (!(valueX instanceof Number) || !(valueY instanceof Number)) {
                        continue;
                    }
                    float x = ((Number) valueX).floatValue();
                    float y = ((Number) valueY).floatValue();

                    PointF pointF = new PointF(x, y);
                    this.mVertices.add(pointF);
                }
            }
        }
        return this.mVertices;
    }

    public void setVertices(ArrayList<PointF> vertices) {
        this.mVertices = vertices;
    }

    /**
     * Parses LE once. Its first name sets the start ending and its second, if present, the end
     * ending, each matched against the enum's string form. Unmatched or non-name entries leave the
     * ending at its current value, which is None after construction.
     */
    public void getLE() {
        if ((mLE == null || mLE.size() == 0)) {
            CAMArrayObject arrayObject = (CAMArrayObject) this.annotationDict.get("LE");
            if (arrayObject != null && arrayObject.size() != 0) {
                this.mLE = arrayObject;
                Object startName = arrayObject.get(0);
                Object endName = arrayObject.size() > 1 ? arrayObject.get(1) : null;
                for (LineAnnotation.StyleLELine styleLE : LineAnnotation.StyleLELine.values()) {
                    if (startName instanceof CAMNameObject
                            && styleLE.toString().equals(((CAMNameObject) startName).getName())) {
                        this.setStartLE(styleLE);
                    }
                    if (endName instanceof CAMNameObject
                            && styleLE.toString().equals(((CAMNameObject) endName).getName())) {
                        this.setEndLE(styleLE);
                    }
                }
            }
        }
    }

    public LineAnnotation.StyleLELine getStartLE() {
        return startLE;
    }

    public void setStartLE(LineAnnotation.StyleLELine startLE) {
        this.startLE = startLE;
    }

    public LineAnnotation.StyleLELine getEndLE() {
        return endLE;
    }

    public void setEndLE(LineAnnotation.StyleLELine endLE) {
        this.endLE = endLE;
    }

    public BorderStyleOfAnnotation getBorderStyle() {
        // A missing or empty BS gives a default border style.
        if (this.borderStyle == null) {
            // Read only while no style is cached, so a style set through
            // setBorderStyleOfAnnotation or built by an earlier call wins over the dictionary.
            Object str = this.annotationDict.get("BS");
            if (str != null) {
                CAMDictionaryObject camDatas = (CAMDictionaryObject) this.annotationDict.get("BS");
                if (camDatas != null && camDatas.size() != 0 && borderStyle == null) {
                    BorderStyleOfAnnotation border = new BorderStyleOfAnnotation(camDatas);
                    if (border != null) {
                        borderStyle = border;
                    }
                }
            }
            if (this.borderStyle == null) {
                borderStyle = new BorderStyleOfAnnotation();
            }
        }
        return borderStyle;
    }

    public void setBorderStyleOfAnnotation(BorderStyleOfAnnotation mBorderStyle) {
        this.borderStyle = mBorderStyle;
    }

    /**
     * Builds the border effect from BE once, or a default effect when BE is missing or empty, and
     * caches it.
     */
    public BorderEffectOfAnnotation getBorderEffect() {
        if (this.borderEffect == null) {
            CAMDictionaryObject camDictionaryObject = (CAMDictionaryObject) this.annotationDict.get("BE");
            if (camDictionaryObject != null && camDictionaryObject.size() != 0) {
                BorderEffectOfAnnotation border = new BorderEffectOfAnnotation(camDictionaryObject);
                if (border != null) {
                    this.borderEffect = border;
                }
            } else {
                this.borderEffect = new BorderEffectOfAnnotation();
            }
        }
        return borderEffect;
    }

    /**
     * IC present is converted through PDFUtils; IC absent gives transparent white, which the
     * drawing and saving code treat as no fill. An empty IC leaves the marker, so the entry is
     * read again on the next call.
     */
    @Override
    public int getColorBackgroud() {
        if (mColorBackground == -257) {
            Object arrayOb = this.annotationDict.get("IC");
            if (arrayOb != null) {
                CAMArrayObject cArray = (CAMArrayObject) this.annotationDict.get("IC");
                if (cArray != null && cArray.size() != 0) {
                    mColorBackground = PDFUtils.convertPDFColor(cArray);
                }
            } else {
                mColorBackground = Color.argb(0, 255, 255, 255);
            }
        }
        return mColorBackground;
    }

    public void setColorBackground(int color) {
        mColorBackground = color;
    }

    /**
     * CA is stored as a fraction and scaled to 0 to 255 here, so 0.5 gives 127.5; a missing or
     * empty CA gives fully opaque 255. The first result is cached.
     */
    public float getOpacity() {
        if (mOpacity == -1) {
            Object opacity = this.annotationDict.get("CA");
            if (opacity != null) {
                String op = (String) this.annotationDict.get("CA").toString();
                if (!TextUtils.isEmpty(op)) {
                    mOpacity = Float.valueOf(op) * 255;
                } else {
                    mOpacity = 255;
                }
            } else {
                mOpacity = 255;
            }
        }
        return mOpacity;
    }

    public void setOpacity(float opacity) {
        mOpacity = opacity;
    }

    /**
     * Switches either the stroke colour or the fill colour, chosen by isBackgroundColor, to alpha
     * 0 or to full alpha, since Color.rgb always yields alpha 255, and records the matching
     * no-colour flag.
     */
    public void setCheckNoColor(boolean isNoColor, boolean isBackgroundColor) {
        if (isNoColor) {
            if (!isBackgroundColor) {
                isNoColorAnnot = isNoColor;
                mColor = Color.argb(0, Color.red(mColor), Color.green(getColor()), Color.blue(mColor));
            } else {
                isNoColorBackground = isNoColor;
                mColorBackground = Color.argb(0, Color.red(mColorBackground), Color.green(mColorBackground),
                        Color.blue(mColorBackground));
            }
        } else {
            if (!isBackgroundColor) {
                isNoColorAnnot = isNoColor;
                mColor = Color.rgb(Color.red(mColor), Color.green(mColor), Color.blue(getColor()));
            } else {
                isNoColorBackground = isNoColor;
                mColorBackground = Color.rgb(Color.red(mColorBackground), Color.green(mColorBackground),
                        Color.blue(mColorBackground));
            }
        }
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }

    @SuppressLint("WrongCall")
    @Override
    public void draw(Document document, int pageNumber, float scale, Canvas canvas) {

        float unitScale = 1;
        Paint pPath = new Paint();

        pPath.setStrokeWidth((getBorderStyle().width) * unitScale);

        pPath.setAntiAlias(true);
        pPath.setDither(true);

        // dashed border from the dash array
        pPath.setPathEffect(new DashPathEffect(getBorderStyle().Dash, 0));

        Path path;

        pPath.setStyle(Paint.Style.STROKE);
        pPath.setStrokeJoin(Paint.Join.MITER);
        pPath.setStrokeMiter(6);
        pPath.setColor(mColor);

        // A no-colour stroke keeps the alpha already in mColor; otherwise the annotation's opacity
        // overrides it.
        if (!this.isNoColorAnnot) {
            pPath.setAlpha((int) mOpacity);
        }

        // Nothing is drawn for fewer than two vertices, which also keeps the get(0), get(1) and
        // size - 2 lookups below in range.
        if (!getVertices().isEmpty() && mVertices.size() >= 2) {
            if (this.annotationType.equals(BaseAnnotation.Type.Polygon)) {

                // The fill is skipped only while a new annotation is outside edit mode and
                // unchanged.
                if (!this.isNew || this.isEdit || isChanged) {
                    // The unread marker and transparent white both mean no fill.
                    if (this.mColorBackground != -257) {
                        if (mColorBackground != Color.argb(0, 255, 255, 255)) {
                            path = new Path();
                            path.moveTo(this.mVertices.get(0).x, this.mVertices.get(0).y);
                            for (PointF pointF : this.mVertices) {
                                path.lineTo(pointF.x, pointF.y);
                            }
                            pPath.setStyle(Paint.Style.FILL);
                            pPath.setColor(this.mColorBackground);
                            if (!this.isNoColorBackground) {
                                pPath.setAlpha((int) mOpacity);
                            }
                            path.close();
                            canvas.drawPath(path, pPath);
                        }
                    }
                }

                Path path1 = new Path();
                pPath.setStyle(Paint.Style.STROKE);
                pPath.setColor(mColor);
                if (!this.isNoColorAnnot) {
                    pPath.setAlpha((int) mOpacity);
                }
                path1.moveTo(this.mVertices.get(0).x, this.mVertices.get(0).y);
                for (PointF pointF : this.mVertices) {
                    path1.lineTo(pointF.x, pointF.y);
                }
                // A new shape in edit mode that is not yet changed keeps its outline open;
                // otherwise the last vertex is joined back to the first.
                if (isNew && isEdit && !isChanged) {
                } else {
                    path1.close();
                }
                canvas.drawPath(path1, pPath);
            } else if (this.annotationType.equals(BaseAnnotation.Type.PolyLine)) {
                Path path1 = new Path();
                pPath.setColor(mColor);
                if (!this.isNoColorAnnot) {
                    pPath.setAlpha((int) mOpacity);
                }
                path1.moveTo(this.mVertices.get(0).x, this.mVertices.get(0).y);
                for (PointF f : this.mVertices) {
                    path1.lineTo(f.x, f.y);
                }
                canvas.drawPath(path1, pPath);
                int size = mVertices.size();
                // The start arrow gets the first two vertices reversed, so its tip sits on the
                // first vertex. Only OpenArrow is drawn at the start, while the end accepts
                // OpenArrow and ClosedArrow.
                if (startLE.equals(LineAnnotation.StyleLELine.OpenArrow)) {
                    drawPointLine(canvas, pPath, unitScale, mVertices.get(1), mVertices.get(0), startLE);
                }
                if (endLE.equals(LineAnnotation.StyleLELine.OpenArrow) || endLE.equals(LineAnnotation.StyleLELine.ClosedArrow)) {
                    drawPointLine(canvas, pPath, unitScale, mVertices.get(size - 2), mVertices.get(size - 1), endLE);
                }

            }
            // In edit mode the page's multi-point overlay receives the vertices, with the overlay
            // and its buttons hidden when the flag is 128. The dashed bounding box is drawn in
            // both cases.
            if (isEdit) {
                if (flagAnnotation != 128) {
                    this.page.getInstanceDrawMultiView().setShow(true);
                    this.page.getInstanceDrawMultiView().setShowButton(true);
                    this.page.getInstanceDrawMultiView().onDraw(this.mVertices);
                } else {
                    this.page.getInstanceDrawMultiView().setShow(false);
                    this.page.getInstanceDrawMultiView().setShowButton(false);
                    this.page.getInstanceDrawMultiView().onDraw(this.mVertices);
                }
                drawRectLine(document, pageNumber, unitScale, canvas);
            }

        }

        // draw the comment icon
        if (this.commentArray != null) {
            if (!this.commentArray.isEmpty()) {
                drawThreadCommentIcon(document, pageNumber, scale, canvas, this.getRect());
            }
        }
    }

    /**
     * Outlines the annotation's rect with a blue dashed stroke, one unit wide, of ten on and ten
     * off.
     */
    public void drawRectLine(Document document, int pageNumber, float unitScale, Canvas canvas) {

        Paint _rectPaint = new Paint();
        _rectPaint.setStrokeWidth(1 * unitScale);
        _rectPaint.setAntiAlias(true);
        _rectPaint.setColor(Color.BLUE);
        _rectPaint.setStyle(Paint.Style.STROKE);
        float[] pathArray = {10, 10};
        // DashPathEffect(intervals[] ,phase) ;使用虚线 ,intervals[]
        // ：指定一个数组,用于指定虚线中 线与空白的长度 ,phase：控制虚线的偏移量
        _rectPaint.setPathEffect(new DashPathEffect(pathArray, 0));
        canvas.drawRect(this.getRect(), _rectPaint);

    }

    /**
     * Draws an arrowhead whose tip is pointEnd, pointing from pointStart toward pointEnd. Two
     * barbs run back from the tip at 30 degrees on either side, each 25 plus the border width
     * long, times scale. For a rightward line (phi 0), width 1 and scale 1, the barbs end about
     * 22.5 left of the tip and 13 above and below it. ClosedArrow closes and fills the triangle,
     * OpenArrow strokes the two barbs, and other styles draw nothing.
     */
    @SuppressLint({"FloatMath", "FloatMath", "FloatMath", "FloatMath"})
    public void drawPointLine(Canvas canvas, Paint paint, float scale, PointF pointStart, PointF pointEnd, LineAnnotation.StyleLELine style) {
        float phi = (float) Math.atan2((pointEnd.y - pointStart.y), (pointEnd.x - pointStart.x));
        float lenArrow = (25 + borderStyle.getWidth()) * scale;
        float x01 = (float) Math.cos(phi - Math.PI / 6);
        float x02 = (float) Math.cos(phi + Math.PI / 6);
        float y01 = (float) Math.sin(phi - Math.PI / 6);
        float y02 = (float) Math.sin(phi + Math.PI / 6);
        Path path;
        if (style.equals(LineAnnotation.StyleLELine.ClosedArrow)) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            path = new Path();
            path.moveTo(pointEnd.x - lenArrow * x01, pointEnd.y - lenArrow * y01);
            path.lineTo(pointEnd.x, pointEnd.y);
            path.lineTo(pointEnd.x - lenArrow * x02, pointEnd.y - lenArrow * y02);
            path.close();
            canvas.drawPath(path, paint);

        } else if (style.equals(LineAnnotation.StyleLELine.OpenArrow)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStrokeMiter(6);
            path = new Path();
            path.moveTo(pointEnd.x - lenArrow * x01, pointEnd.y - lenArrow * y01);
            path.lineTo(pointEnd.x, pointEnd.y);
            path.lineTo(pointEnd.x - lenArrow * x02, pointEnd.y - lenArrow * y02);
            canvas.drawPath(path, paint);

        }
    }

    /**
     * Builds a new dictionary from the cached fields. IC is written only for a polygon with a real
     * fill, Lock only for a non-zero flag, and LE only for a polyline. CA is turned back into a
     * fraction, so 127.5 gives 0.5.
     */
    @Override
    public CAMDictionaryObject convertToCAMDictionaryObject(Document document) {
        CAMDictionaryObject camDictionaryObject = new CAMDictionaryObject();
        camDictionaryObject.put("Type", new CAMNameObject("Annot"));
        camDictionaryObject.put("Subtype", PDFUtils.getSubType(this.annotationType));

        camDictionaryObject.put("Rect", PDFUtils.convertRectToPDF(this.mRect));

        camDictionaryObject.put("Vertices", PDFUtils.convertVerticesToPDF(this.mVertices));

        // add Border Style
        camDictionaryObject.put("BS", convertBorderDictionaryObject());

        camDictionaryObject.put("C", PDFUtils.convertColorToPDF(this.mColor));
        if (this.annotationType.equals(BaseAnnotation.Type.Polygon)) {
            if (this.mColorBackground != -257) {
                if (mColorBackground != Color.argb(0, 255, 255, 255)) {
                    camDictionaryObject.put("IC", PDFUtils.convertColorToPDF(this.mColorBackground));
                }
            }
        }
        if (this.flagAnnotation != 0)
            camDictionaryObject.put("Lock", this.flagAnnotation);
        camDictionaryObject.put("CA", mOpacity / 255.0f);
        if (this.getAnnottationType().equals(Type.PolyLine)) {
            camDictionaryObject.put("LE", PDFUtils.convertStyleLineToPDF(this.startLE, this.endLE));
        }
        camDictionaryObject.put("T", this.getAccountAnnot());
        // A date of 0 counts as unset and is omitted; other dates are formatted with the pattern
        // yyyyMMddHHmmssZ before reconfigDateString.
        if (this.modifyDate != 0) {
            camDictionaryObject.put("M", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(this.modifyDate, "yyyyMMddHHmmssZ")));
        }

        if (this.createDate != 0) {
            camDictionaryObject.put("CreationDate", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(this.createDate, "yyyyMMddHHmmssZ")));
        }

        return camDictionaryObject;
    }

    // converts the border style to a PDF dictionary
    public CAMDictionaryObject convertBorderDictionaryObject() {

        // Needs a non-null border style with at least one dash entry. A first entry of 0 writes
        // solid style S and no D; any other value writes dashed style D along with the whole dash
        // array.
        CAMDictionaryObject camDictionaryObject = new CAMDictionaryObject();
        camDictionaryObject.put("W", this.borderStyle.width);

        if (this.borderStyle.getDash()[0] == 0) {
            camDictionaryObject.put("S", new CAMNameObject("S"));
        } else {
            camDictionaryObject.put("S", new CAMNameObject("D"));
            camDictionaryObject.put("D", PDFUtils.convertArrayToPDF(this.borderStyle.Dash));
        }
        return camDictionaryObject;
    }

    /**
     * Turns the vertices into interleaved x, y values relative to the rect's top-left corner. For
     * a rect with left 100 and top 50, vertex (120, 80) becomes 20, 30.
     */
    private float[] convertPointToArray() {
        float[] pointArray = new float[this.mVertices.size() * 2];
        int count = 0;
        for (PointF pointF : this.mVertices) {
            pointArray[count] = (pointF.x - this.mRect.left);
            pointArray[count + 1] = (pointF.y - this.mRect.top);
            count = count + 2;
        }
        return pointArray;
    }

    /**
     * Renders the appearance through CAMAPEngine into a file named by the engine path plus the
     * nanosecond clock. If the engine reports failure, apOutputPath is set to null.
     */
    @Override
    public void updateApEntry(Document doc) {

        float[] rectArray = convertRectToArray();
        float[] listPoint = convertPointToArray();

        apOutputPath = CAMAPEngine.getPath() + System.nanoTime();

        boolean isPolygon = true;

        // Line-ending code for the engine, set only for polylines: 1 for open arrows at both ends,
        // 2 for an open end arrow, 3 for a closed end arrow, and 0 otherwise, including an open
        // start arrow on its own.
        int style = 0;
        if (this.annotationType == Type.PolyLine) {
            if (this.startLE.equals(LineAnnotation.StyleLELine.OpenArrow)
                    && this.endLE.equals(LineAnnotation.StyleLELine.OpenArrow)) {
                style = 1;
            } else if (this.endLE.equals(LineAnnotation.StyleLELine.OpenArrow)) {
                style = 2;
            } else if (endLE.equals(LineAnnotation.StyleLELine.ClosedArrow)) {
                style = 3;
            }
        }


        boolean hasBackground = false;
        if (this.mColorBackground != -257) {
            if (mColorBackground != Color.argb(0, 255, 255, 255)) {
                hasBackground = true;
            }
        }


        // For a no-colour stroke 255 is passed, leaving any transparency to mColor's own alpha.
        int opacity = 255;
        if (!isNoColorAnnot) {
            opacity = (int) mOpacity;
        }

        if (this.annotationType != Type.Polygon) {
            isPolygon = false;
        }


        if (!CAMAPEngine.drawPolygonPolyline(isPolygon, apOutputPath, rectArray, listPoint,

                mColor, opacity, borderStyle.width, borderStyle.Dash, hasBackground, mColorBackground, style)) {
            apOutputPath = null;
        }
    }


}
