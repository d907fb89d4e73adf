/*
 * Models a freehand ink annotation as a stack of strokes, each an array of points, with a second
 * stack that holds undone strokes for redo. When it is built from an existing dictionary, it reads
 * the "InkList", "BS" and "CA" entries, then keeps the strokes, the bounding rect and the opacity
 * in step as strokes are added, erased, moved or scaled. draw paints the strokes onto an Android
 * canvas through one shared Paint. updateApEntry and convertToCAMDictionaryObject write the same
 * state back out, as an appearance file built by CAMAPEngine and as a PDF annotation dictionary.
 * Each Stroke is an inner object of its annotation and reads that annotation's borderStyle width
 * when it builds the dot shape for one or two points.
 */
package com.seldetor.model.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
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
import com.seldetor.util.MathUtils;
import com.seldetor.util.PDFUtils;

import java.util.Stack;

public class InkAnnotation extends BaseAnnotation {
    private Paint paint;
    private boolean isNoColorAnnot;
    /**
     * Opacity on a 0–255 scale; -1 means the "CA" entry has not been read yet, and getOpacity
     * resolves it lazily.
     */
    private float mOpacity;

    public BorderStyleOfAnnotation borderStyle;
    /**
     * Strokes currently shown, in drawing order; undo pops from the top, so the newest stroke is
     * undone first.
     */
    private Stack<Stroke> strokes;

    /**
     * Redo history: strokes removed by undo wait here until redo, and addStroke clears it.
     */
    private Stack<Stroke> stack;

    public InkAnnotation(Page ownerPage) {
        super(ownerPage);
        isNoColorAnnot = false;
        mOpacity = -1;
        borderStyle = new BorderStyleOfAnnotation();
        strokes = new Stack<Stroke>();
        stack = new Stack<Stroke>();

        // A new annotation is stamped now, and convertToCAMDictionaryObject later writes this
        // value as "CreationDate".
        createDate = DateTimeUtils.getLongTime();

        // Zero placeholder rect; the first addStroke replaces it with that stroke's bound.
        setRect(new RectF(0, 0, 0, 0));
        initDrawingSystem();
    }

    /**
     * Builds the model from a parsed annotation dictionary; borderStyle has no value assigned
     * before getBorderStyle runs, so that call parses "BS".
     */
    public InkAnnotation(Page ownerPage, CAMDictionaryObject dicAnnotation) {
        super(ownerPage, dicAnnotation);
        isNoColorAnnot = false;
        mOpacity = -1;
        stack = new Stack<Stroke>();

        String subType = getSubtype();

        if ("Ink".equals(subType)) {
            annotationType = Type.Ink;
        }

        getBorderStyle();
        // Must follow getBorderStyle, because a stroke of one or two points reads
        // borderStyle.getWidth() while building its path.
        getStrokes();
        getRect();
        getColor();
        getAnnotationFlags();
        // A stored colour with zero alpha marks the annotation as colourless, and draw then skips
        // its strokes.
        isNoColorAnnot = Color.alpha(getColor()) == 0 ;
        getOpacity();
        initDrawingSystem();
    }

    private static float getDistance(float start_x, float start_y, float end_x, float end_y) {
        return (float) Math.sqrt((start_x - end_x) * (start_x - end_x) + (start_y - end_y)
                * (start_y - end_y));
    }

    public void undo() {
        if (strokes.size() > 0) {
            stack.add(strokes.pop());
        }
    }

    public void redo() {
        if (stack.size() > 0) {
            strokes.add(stack.pop());
        }
    }

    /**
     * Rebuilds the stroke stack from "InkList", one Stroke per nested array; non-array entries are
     * skipped, and a missing or empty list leaves no strokes.
     */
    public void getStrokes() {
        strokes = new Stack<Stroke>();
        CAMArrayObject paths = (CAMArrayObject) annotationDict.get("InkList");
        if (paths != null && paths.size() > 0) {
            for (Object stroke : paths) {
                if (stroke instanceof CAMArrayObject) {
                    strokes.add(new Stroke((CAMArrayObject) stroke));
                }
            }
        }
    }

    /**
     * Converts the PDF 0–1 "CA" value to 0–255 once and caches it, for example 0.5 gives 127.5; a
     * missing or empty entry gives fully opaque 255.
     */
    public float getOpacity() {
        if (mOpacity == -1) {
            Object object = annotationDict.get("CA");
            if (object != null) {
                String Opacity = annotationDict.get("CA").toString();
                if (!TextUtils.isEmpty(Opacity)) {
                    mOpacity = Float.valueOf(Opacity) * 255;
                } else {
                    mOpacity = 255;
                }
            } else {
                mOpacity = 255;
            }
        }

        return mOpacity;
    }

    public void setOpacity(float Opacity) {
        // Passing -1 here makes the next getOpacity call re-read "CA".
        mOpacity = Opacity;
    }

    /**
     * Parses "BS" only when no style is held yet; a missing or empty border dictionary yields a
     * default style.
     */
    public BorderStyleOfAnnotation getBorderStyle() {
        if (borderStyle == null) {
            CAMDictionaryObject BSline = (CAMDictionaryObject) annotationDict.get("BS");
            if (BSline == null || BSline.size() == 0) {
                borderStyle = new BorderStyleOfAnnotation();
            } else {
                BorderStyleOfAnnotation border = new BorderStyleOfAnnotation(BSline);
                if (border != null) {
                    borderStyle = border;
                }
            }
        }
        return borderStyle;
    }

    /**
     * Keeps the RGB channels and sets alpha to 0 for no colour or to 255 otherwise, so the flag
     * and the colour agree.
     */
    public void setCheckNoColor(boolean isNoColor) {
        isNoColorAnnot = isNoColor;
        if(isNoColor){
            mColor = Color.argb(0, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
        }else{
            mColor = Color.rgb(Color.red(mColor), Color.green(mColor), Color.blue(mColor));
        }
    }

    /*/// <summary>
    /Add a Stroke current to the list of strokes
    /// </summary>
    /// <param name="x">Array of x coordinates of the Stroke</param>
    /// <param name="y">Array of y coordinates of the Stroke</param>
    */
    public void addStroke(float[] x, float[] y) {
        // The stroke keeps the given arrays without copying them; x and y must be non-empty and y
        // at least as long as x, because rebound reads x[0] and indexes y by x.length.
        Stroke stroke = new Stroke(x, y);
        strokes.add(stroke);

        // A new stroke ends the redo history.
        stack.clear();

        RectF newBound = stroke.getBound();

        // The first stroke sets the rect outright; point unions on the zero placeholder would also
        // take in the origin.
        if (strokes.size() == 1) {
            setRect(newBound);
        } else {
            RectF rectf = getRect();

            // A straight stroke has a zero-width or zero-height bound, which RectF.union(RectF)
            // skips as empty. Its two corners are added as points instead, which always count.
            rectf.union(newBound.left, newBound.top);
            rectf.union(newBound.right, newBound.bottom);
        }
    }

    /**
     * True when there are no strokes or when every stroke has no points.
     */
    public boolean isEmpty() {
        for (Stroke stroke : strokes) {
            if (stroke.exist()) {
                return false;
            }
        }

        return true;
    }

    /**
     * A move shifts every point by the change in left/top. A resize scales points about the old
     * top-left corner and then shifts them; for example, old (10,10,30,20) to new (10,10,50,30)
     * gives scale 2 and 2, so point (20,15) becomes (30,20).
     */
    public void setScaleRect(RectF rectf, boolean isMove) {
        // Copy taken before setRect replaces the rect at the end.
        RectF r = new RectF(getRect());
        float delta_x = rectf.left - r.left;
        float delta_y = rectf.top - r.top;
        if (isMove) {
            for (Stroke stroke : strokes) {
                stroke.setMove(delta_x, delta_y);
            }
        } else {
            float scale_x = (rectf.right - rectf.left) / (r.right - r.left);
            float scale_y = (rectf.bottom - rectf.top) / (r.bottom - r.top);

            for (Stroke stroke : strokes) {
                stroke.setScale(scale_x, scale_y, delta_x, delta_y, r);
            }
        }
        setRect(rectf);
    }

    /**
     * Deletes each whole stroke that has any point within the radius; decrementing i revisits the
     * index that the next stroke shifted into.
     */
    public void erasePath(PointF center, float radius) {
        for (int i = 0; i < strokes.size(); i++) {
            if (strokes.get(i).cutWith(center.x, center.y, radius)) {
                strokes.remove(i);
                i--;
            }
        }
        // The rect is rebuilt only while some stroke has points; otherwise the old rect is kept.
        if (!isEmpty()) {
            generateRect();
        }
    }

    @Override
    public void updateApEntry(Document doc) {
        // Rect as left, top, right, bottom; points below are offset by left and top so that the
        // appearance uses coordinates relative to the rect's corner.
        float[] rect = { getRect().left, getRect().top, getRect().right, getRect().bottom };
        // Point count per stroke, which the engine uses to split the flat array; strokes of 3 and
        // 2 points give {3,2} and ten floats below.
        int[] lenStrokes = new int[strokes.size()];
        for (int i = 0; i < strokes.size(); i++) {
            lenStrokes[i] = strokes.get(i).x.length;
        }
        int countPoint = 0;
        for (Stroke stroke : strokes) {
            countPoint += stroke.x.length;
        }
        float[] strokeAllPoint = new float[countPoint * 2];
        int index = 0;
        for (Stroke stroke : strokes) {
            for (int i = 0; i < stroke.x.length; i++) {
                strokeAllPoint[index++] = stroke.x[i] - rect[0];
                strokeAllPoint[index++] = stroke.y[i] - rect[1];
            }
        }
        // nanoTime makes the output path distinct per call; a failed draw leaves apOutputPath
        // null.
        apOutputPath = CAMAPEngine.getPath() + System.nanoTime();
        if (!CAMAPEngine.drawInkAnnotation(apOutputPath, rect, mColor, borderStyle.width, (int) mOpacity,
                borderStyle.Dash, lenStrokes, strokeAllPoint))
            apOutputPath = null;
    }

    @Override
    public void draw(Document doc, int pageIndex, float zoom, Canvas androidCanvas) {
        RectF rect = getRect();
        // In edit mode the selection square view is drawn around the rect; when flagAnnotation is
        // 128 its frame and button are hidden.
        if (isEdit) {
            if(flagAnnotation != 128){
                page.getInstanceDrawSquareView().setShow(true);
                page.getInstanceDrawSquareView().setShowButton(true);
                page.getInstanceDrawSquareView().draw(rect);
            }else{
                page.getInstanceDrawSquareView().setShow(false);
                page.getInstanceDrawSquareView().setShowButton(false);
                page.getInstanceDrawSquareView().draw(rect);
            }
            // Dashed blue outline of the rect; the stroke settings below overwrite width, dash and
            // colour afterwards.
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
            paint.setColor(Color.BLUE);

            androidCanvas.drawRect(rect, paint);
        }
        paint.setStrokeWidth(borderStyle.width);
        paint.setPathEffect(new DashPathEffect(borderStyle.Dash, 0));
        paint.setColor(mColor);
        if(!isNoColorAnnot) {
            // Alpha is set after setColor, because setColor also replaces the alpha channel.
            paint.setAlpha((int) mOpacity);
            for (Stroke stroke : strokes) {
                stroke.draw(androidCanvas, paint);
            }
        }
        if(commentArray != null && !commentArray.isEmpty()) {
            drawThreadCommentIcon(doc, pageIndex, zoom, androidCanvas, rect);
        }
    }

    @Override
    public CAMDictionaryObject convertToCAMDictionaryObject(Document doc) {
        CAMDictionaryObject annotationDictionary = new CAMDictionaryObject();
        annotationDictionary.put("Type", new CAMNameObject("Annot"));
        annotationDictionary.put("Subtype", PDFUtils.getSubType(annotationType));
        annotationDictionary.put("Rect", PDFUtils.convertRectToPDF(mRect));
        annotationDictionary.put("BS", convertBorderDictionaryObject());
        annotationDictionary.put("C", PDFUtils.convertColorToPDF(mColor));
        annotationDictionary.put("InkList", convertPaths());
        annotationDictionary.put("T",getAccountAnnot());
        annotationDictionary.put("CA", mOpacity / 255);
        // "Lock" and the two dates are written only when non-zero.
        if (flagAnnotation != 0)
            annotationDictionary.put("Lock", flagAnnotation);
        if (modifyDate!=0)
            annotationDictionary.put("M", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(modifyDate,"yyyyMMddHHmmssZ")));
        if (createDate!=0)
            annotationDictionary.put("CreationDate", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(createDate,"yyyyMMddHHmmssZ")));
        return annotationDictionary;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(strokes.size());
        result.append(':');
        for (Stroke stroke : strokes) {
            result.append(stroke.toString());
            result.append(',');
        }
        return result.toString();
    }

    @Override
    public int getColorBackgroud() {
        return Color.WHITE;
    }

    @Override
    protected InkAnnotation clone() {
        InkAnnotation ink = (InkAnnotation) super.clone();

        Stack<Stroke> newStrokes = new Stack<Stroke>();
        for (Stroke s : strokes) {
            newStrokes.add(ink.new Stroke(s));
        }

        ink.strokes = newStrokes;

        Stack<Stroke> newStack = new Stack<Stroke>();
        for (Stroke s : stack) {
            newStack.add(ink.new Stroke(s));
        }
        ink.stack = newStack;

        BorderStyleOfAnnotation style = new BorderStyleOfAnnotation();
        style.setDash(borderStyle.Dash);
        style.setWidth(borderStyle.width);

        ink.borderStyle = style;

        return ink;
    }

    /**
     * A first dash entry of 0 is written as solid style "S"; anything else becomes dashed style
     * "D" with the dash array, so Dash must have at least one element.
     */
    private CAMDictionaryObject convertBorderDictionaryObject() {
        CAMDictionaryObject borderDictionary = new CAMDictionaryObject();
        borderDictionary.put("W", borderStyle.width);
        if (borderStyle.Dash[0] == 0) {
            borderDictionary.put("S", new CAMNameObject("S"));
        } else {
            borderDictionary.put("S", new CAMNameObject("D"));
            borderDictionary.put("D", PDFUtils.convertArrayToPDF(borderStyle.Dash));
        }
        return borderDictionary;
    }

    /**
     * Each stroke becomes one flat array x0, y0, x1, y1, and so on, the same layout the dictionary
     * constructor of Stroke reads.
     */
    private CAMArrayObject convertPaths() {
        CAMArrayObject dict = new CAMArrayObject();
        for (Stroke stroke : strokes) {
            dict.add(stroke.toCAMArrayObject());
        }
        return dict;
    }

    private void initDrawingSystem() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Round caps and joins smooth the ends and corners of the stroked paths.
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeJoin(Join.ROUND);
    }

    /**
     * Starts from an empty rect; union(RectF) skips bounds with zero width or height, so, unlike
     * in addStroke, a single-point or straight stroke adds nothing here.
     */
    private void generateRect() {
        RectF r = new RectF();
        for (Stroke stroke : strokes) {
            r.union(stroke.getBound());
        }
        setRect(r);
    }

    /**
     * Non-static so that it can read the owning annotation's borderStyle; x, y, bound and path
     * describe the same points and are updated together.
     */
    private class Stroke {
        private Path path;
        private RectF bound;
        private float[] x;
        private float[] y;

        /**
         * Reads a flat x, y number array, looking at no more than the first 1024 entries; an odd
         * trailing x is dropped (5 entries give 2 points), and numbers that are neither Integer
         * nor Float stay 0.
         */
        public Stroke(CAMArrayObject dataObject) {

            x = new float[1024];
            y = new float[1024];
            int i = 0;
            int index = 0;
            int len_arr = Math.min(1024, dataObject.size());
            while (i < len_arr) {
                Object numberX = dataObject.get(i);
                i++;
                if (i == dataObject.size() || index >= 1024)
                    break;
                Object numberY = dataObject.get(i);

                i++;

                if (numberX instanceof Integer) {
                    x[index] = ((Integer) numberX).intValue();
                } else if (numberX instanceof Float) {
                    x[index] = ((Float) numberX).floatValue();
                }

                if (numberY instanceof Integer) {
                    y[index] = ((Integer) numberY).intValue();
                } else if (numberY instanceof Float) {
                    y[index] = ((Float) numberY).floatValue();
                }

                index++;
            }
            // Trims the arrays to the points read; with none, rebound is skipped because it reads
            // x[0].
            if (index > 0) {
                x = MathUtils.copyOf(x, index);
                y = MathUtils.copyOf(y, index);
                rebound();
                generatePath();
            } else {
                x = new float[0];
                y = new float[0];
                bound = new RectF();
                generatePath();
            }
        }

        /*
        /// <summary>
        /// Initialize Stroke with arrays containing coordinates 
        /// </summary>
        /// <param name="x">Array of x coordinates of the Stroke</param>
        /// <param name="y">Array of y coordinates of the Stroke</param>
        */
        public Stroke(float[] x, float[] y) {
            this.x = x;
            this.y = y;
            rebound();
            generatePath();
        }

        /**
         * Copies the points and bound; the path is rebuilt with the width of the annotation this
         * stroke belongs to.
         */
        public Stroke(Stroke stroke) {
            x = MathUtils.copyOf(stroke.x, stroke.x.length);
            y = MathUtils.copyOf(stroke.y, stroke.y.length);
            bound = new RectF(stroke.bound);
            generatePath();
        }

        /*
        /// <summary>
        /// Detect if a point of the Stroke lies within radius of (X,Y)
        /// </summary>
        /// <param name="X">x coordinate to test</param>
        /// <param name="Y">y coordinate to test</param>
        /// <param name="radius">distance to test against</param>
        /// <returns>True if a point of the Stroke is closer than radius to (X,Y)</returns>
        */
        public boolean cutWith(float X, float Y, float radius) {
            // Tests only the stored points, not the segments between them, and a point exactly at
            // the radius does not count.
            for (int i = 0; i < x.length; i++) {
                if (InkAnnotation.getDistance(X, Y, x[i], y[i]) < radius) {
                    return true;
                }
            }
            return false;
        }

        public void setMove(float delta_x, float delta_y) {
            for (int i = 0; i < x.length; i++) {
                x[i] += delta_x;
                y[i] += delta_y;
            }
            bound.offset(delta_x, delta_y);
            // The path is shifted in place rather than rebuilt, since a translation does not
            // change its shape.
            path.offset(delta_x, delta_y);
        }

        /**
         * Same mapping as InkAnnotation.setScaleRect; the bound is shifted first, and its
         * right/bottom are then set from the new left/top using the scaled size.
         */
        public void setScale(float scale_x, float scale_y, float delta_x, float delta_y, RectF r) {
            for (int i = 0; i < x.length; i++) {
                x[i] = r.left + (x[i] - r.left) * scale_x + delta_x;
                y[i] = r.top + (y[i] - r.top) * scale_y + delta_y;
            }
            bound.offset(delta_x, delta_y);
            bound.right = bound.left + bound.width() * scale_x;
            bound.bottom = bound.top + bound.height() * scale_y;

            generatePath();
        }

        /*
         * <summary> Default draw the Stroke </summary> <param
         * name="canvas">Canvas on which the Stroke should be drawn</param>
         */
        public void oldStyleDraw(Canvas canvas, Paint paint) {
            if (x.length == 0) {
                return;
            }
            if (x.length == 1) {
                paint.setStyle(Style.FILL);
                canvas.drawCircle(x[0], y[0], borderStyle.width, paint);
                return;
            }

            paint.setStyle(Style.STROKE);
            for (int i = 1; i < x.length; i++) {
                canvas.drawLine(x[i - 1], y[i - 1], x[i], y[i], paint);
            }
        }

        /**
         * Paths of one or two points are circles and are filled; longer paths are stroked.
         */
        public void draw(Canvas canvas, Paint paint) {
            paint.setStyle(Style.FILL);
            if ((x.length != 1) && (x.length != 2)) {
                paint.setStyle(Style.STROKE);
            }
            canvas.drawPath(path, paint);
        }

        public RectF getBound() {
            return bound;
        }

        public boolean exist() {
            return x.length > 0;
        }

        public CAMArrayObject toCAMArrayObject() {
            CAMArrayObject array = new CAMArrayObject();
            for (int i = 0; i < x.length; i++) {
                array.add(x[i]);
                array.add(y[i]);
            }
            return array;
        }

        @Override
        public String toString() {
            return "" + x.length;
        }

        /**
         * Requires at least one point; it starts from point 0 and widens to the min/max of all
         * points.
         */
        private void rebound() {
            float minx, miny, maxx, maxy;
            minx = maxx = x[0];
            miny = maxy = y[0];
            for (int i = 0; i < x.length; i++) {
                minx = Math.min(x[i], minx);
                maxx = Math.max(x[i], maxx);
                miny = Math.min(y[i], miny);
                maxy = Math.max(y[i], maxy);
            }
            bound = new RectF(minx, miny, maxx, maxy);
        }

        /*
        /// <summary>
        /// Generate a path that corresponds to the Stroke
        /// </summary>
        */
        private void generatePath() {
            if (path == null) {
                path = new Path();
            }

            path.reset();
            if (x.length == 0) {
                return;
            }
            path.moveTo(x[0], y[0]);

            if (x.length == 1) {
                path.addCircle(x[0], y[0], borderStyle.getWidth(), Direction.CCW);
            } else if (x.length == 2) {
                path.addCircle((x[0] + x[1]) / 2, (y[0] + y[1]) / 2, borderStyle.getWidth(),
                        Direction.CCW);
            } else {
                for (int i = 1; i < x.length - 1; i++) {
                    path.quadTo(x[i], y[i], (x[i] + x[i + 1]) / 2, (y[i] + y[i + 1]) / 2);
                }
                path.lineTo(x[x.length - 1], y[y.length - 1]);
            }
        }
    }

}
