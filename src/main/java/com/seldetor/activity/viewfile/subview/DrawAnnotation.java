/*
 * Holds the state of one annotation being drawn or edited on a page: mode flags, geometry such as
 * start and end points, vertices and rectangles, and link or stamp data, all as public fields set
 * by callers. Style values are not kept in fields. Each style getter and setter reads or writes
 * AppPreferences under the string of the current type, so setType must run before them for the
 * values to land under the right annotation kind. setType also sorts the type into graphic or
 * text-markup drawing, and reset returns the flags to a fresh state between annotations.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.annotation.FactoryRubberStamp;
import com.seldetor.model.annotation.LineAnnotation;
import com.seldetor.model.annotation.LinkAnnotation;
import com.seldetor.util.AppPreferences;

import java.util.ArrayList;

public class DrawAnnotation {
    /**
     * Drawing categories stored in drawType; the default, graphic, matches the Unknown type set on
     * construction.
     */
    private static final int TYPE_GRAPHIC = 1;
    private static final int TYPE_TEXT_MARKUP = 2;

    private int drawType = TYPE_GRAPHIC;

    public boolean isLock = false;

    public boolean isModify = false;
    public boolean isDrawing = false;
    public boolean isSquareCricle = false;
    public boolean isNewAnnotation = true;
    public boolean isRepair = false;
    /**
     * Every preference key below is built from this value, so until setType runs, style reads and
     * writes go to the Unknown entry.
     */
    public BaseAnnotation.Type type = BaseAnnotation.Type.Unknown;
    public boolean isMove = false;
    public boolean isDrawingFreeText = false;
    public String fontName;

    public PointF startPoint;
    public PointF endPoint;
    public String accountAnnot;
    public int pageNumber;
    public RectF rectf;
    public ArrayList<PointF> vertices = new ArrayList<>();
    public ArrayList<RectF> listRectF;

    public int destPageNo;
    public String URI;
    public FactoryRubberStamp.Stamp stamp = FactoryRubberStamp.Stamp.SBForPublicRelease;
    public String named;
    public RectF originalRect = new RectF();
    public LinkAnnotation.LinkAction linkAction = LinkAnnotation.LinkAction.GoTo;
    public boolean visibleRectangle = false;

    public DrawAnnotation(Context _context) {}

    public String getFontName() {
        return this.fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * Flags, type, vertices, stamp, originalRect and visibleRectangle return to their initial
     * values. startPoint, endPoint, rectf, listRectF, pageNumber, the link fields and fontName are
     * left as they are, and drawType keeps its last category even though type becomes Unknown.
     */
    public void reset() {
        isLock = false;
        isModify = false;
        isDrawing = false;
        isSquareCricle = false;
        isNewAnnotation = true;
        isDrawingFreeText = false;
        isRepair = false;
        type = BaseAnnotation.Type.Unknown;
        isMove = false;
        // clear() empties the list object in place; DrawMultiAnnot assigns this same list to the
        // reader view's vertices, so that list is emptied as well.
        vertices.clear();
        stamp = FactoryRubberStamp.Stamp.SBForPublicRelease;
        // A new RectF is assigned instead of zeroing the old one, so any holder of the previous
        // object keeps its values.
        originalRect = new RectF();
        visibleRectangle = false;
    }

    // reset annotation preferences
    public void resetPreference() {
        // Loops over every Type value, not just the current one, removing each listed style entry;
        // the start and end line styles and the cloudy flag are not among the removals.
        for (BaseAnnotation.Type type : BaseAnnotation.Type.values()) {
            String typeAnnot = type.toString();
            AppPreferences.INSTANCE.removeColorAnnot(typeAnnot);
            AppPreferences.INSTANCE.removeColorBackground(typeAnnot);
            AppPreferences.INSTANCE.removeIndensity(typeAnnot);
            AppPreferences.INSTANCE.removeIntervalsDashAnnot(typeAnnot);
            AppPreferences.INSTANCE.removeIntervalsDashAnnot(typeAnnot);
            AppPreferences.INSTANCE.removeOpacity(typeAnnot);
            AppPreferences.INSTANCE.removeWidthAnnot(typeAnnot);
            AppPreferences.INSTANCE.removeAlignAnnot(typeAnnot);
            AppPreferences.INSTANCE.removeFontSizeAnnot(typeAnnot);
            AppPreferences.INSTANCE.removeFontTypeAnnot(typeAnnot);
        }
    }

    public void setType(BaseAnnotation.Type type) {
        this.type = type;
        // Only the four text-markup kinds switch to TYPE_TEXT_MARKUP; every other type, Unknown
        // included, falls back to graphic. Calling equals on a null argument would throw, so type
        // must be non-null.
        if (type.equals(BaseAnnotation.Type.Highlight) ||
            type.equals(BaseAnnotation.Type.Underline) ||
            type.equals(BaseAnnotation.Type.StrikeOut) ||
            type.equals(BaseAnnotation.Type.Squiggly)) {
            drawType = TYPE_TEXT_MARKUP;
        } else {
            drawType = TYPE_GRAPHIC;
        }
    }

    public boolean isDrawGraphic() {
        return drawType == TYPE_GRAPHIC;
    }

    public boolean isDrawTextMarkup() {
        return drawType == TYPE_TEXT_MARKUP;
    }

    public void setStartPoint(PointF startPoint) {
        this.startPoint = startPoint;
        // A fresh start point marks the annotation as new; setEndPoint leaves that flag untouched.
        isNewAnnotation = true;
    }

    public void setEndPoint(PointF endPoint) {
        this.endPoint = endPoint;
    }

    /**
     * Width is stored per type, so changing type changes what this returns without any field on
     * this object changing.
     */
    public float getmWidthLine() {
        return AppPreferences.INSTANCE.getWidthAnnot(type.toString());
    }

    public void setmWidthLine(float mWidthLine) {
        AppPreferences.INSTANCE.saveWidthAnnot(type.toString(), mWidthLine);
    }

    public float getOpacity() {
        return AppPreferences.INSTANCE.getOpacity(type.toString());
    }

    public void setOpacity(float opacity) {
        AppPreferences.INSTANCE.saveOpacityColorAnnot(type.toString(), opacity);
    }

    public int getColorAnnot() {
        return AppPreferences.INSTANCE.getColorAnnot(type.toString());
    }

    public void setColorAnnot(int color) {
        AppPreferences.INSTANCE.saveColorAnnot(type.toString(), color);
    }

    public float[] getIntervalsDash() {
        // The stored string is split on "-". For "10.0-5.0-", Java's split drops the trailing
        // empty piece, giving [10.0, 5.0]. An empty stored string yields one empty piece, and
        // Float.valueOf then throws NumberFormatException.
        String[] interval = AppPreferences.INSTANCE.getIntervalsDashAnnot(type.toString()).split("-");
        float[] intervalsDash = new float[interval.length];
        for (int i = 0; i < interval.length; i++) {
            intervalsDash[i] = Float.valueOf(interval[i]);
        }
        return intervalsDash;
    }

    public void setIntervalsDash(float[] intervalsDash) {
        String interval = new String();
        for (int i = 0; i < intervalsDash.length; i++) {
            // Each value gets a trailing "-", so {10, 5} becomes "10.0-5.0-". trim strips only
            // whitespace, and getIntervalsDash tolerates the trailing separator.
            interval += (intervalsDash[i] + "-");
        }
        AppPreferences.INSTANCE.saveIntervalsDashAnnot(type.toString(), interval.trim());
        // Saving a dash pattern also switches off the cloudy border for this type.
        AppPreferences.INSTANCE.saveCloudyAnnot(type.toString(), false);
    }

    public LineAnnotation.StyleLELine getStyleLineStart() {
        // The stored name under the "Start" key is matched against each enum's toString; with no
        // match, including when nothing is stored, None is returned.
        for (LineAnnotation.StyleLELine style : LineAnnotation.StyleLELine.values()) {
            if (style.toString().equals(AppPreferences.INSTANCE.getStyleAnnot(type.toString(), "Start"))) {
                return style;
            }
        }
        return LineAnnotation.StyleLELine.None;
    }

    public void setStyleLineStart(LineAnnotation.StyleLELine styleLineStart) {
        AppPreferences.INSTANCE.saveStyleAnnot(type.toString(), styleLineStart.toString(), "Start");
    }

    public LineAnnotation.StyleLELine getStyleLineEnd() {
        // Same lookup as the start style, under the "End" key.
        for (LineAnnotation.StyleLELine style : LineAnnotation.StyleLELine.values()) {
            if (style.toString().equals(AppPreferences.INSTANCE.getStyleAnnot(type.toString(), "End"))) {
                return style;
            }
        }
        return LineAnnotation.StyleLELine.None;
    }

    public void setStyleLineEnd(LineAnnotation.StyleLELine styleLineEnd) {
        AppPreferences.INSTANCE.saveStyleAnnot(type.toString(), styleLineEnd.toString(), "End");
    }

    public int getColorBackground() {
        return AppPreferences.INSTANCE.getColorBackground(type.toString());
    }

    public void setColorBackground(int colorBackground) {
        AppPreferences.INSTANCE.saveColorBackground(type.toString(), colorBackground);
    }

    public boolean isCloudyEnabled() {
        return AppPreferences.INSTANCE.getCloudyAnnot(type.toString());
    }

    public void setCloudyEnabled(boolean cloudyEnabled) {
        AppPreferences.INSTANCE.saveCloudyAnnot(type.toString(), cloudyEnabled);
    }

    public float getIntensity() {
        return AppPreferences.INSTANCE.getIndensity(type.toString());
    }

    public void setIntensity(float indensity) {
        AppPreferences.INSTANCE.saveIndensityAnnot(type.toString(), indensity);
    }

    public int getAlignAnnot() {
        return AppPreferences.INSTANCE.getAlignAnnot(type.toString());
    }

    public void setAlignAnnot(int align) {
        AppPreferences.INSTANCE.saveAlignAnnot(type.toString(), align);
    }

    public float getFontSizeAnnot() {
        return AppPreferences.INSTANCE.getFontSizeAnnot(type.toString());
    }

    public void setFontSizeAnnot(float size) {
        AppPreferences.INSTANCE.saveFontSizeAnnot(type.toString(), size);
    }

    public String getFontTypeAnnot() {
        return AppPreferences.INSTANCE.getFontTypeAnnot(type.toString());
    }

    public void setFontTypeAnnot(String font) {
        AppPreferences.INSTANCE.saveFontTypeAnnot(type.toString(), font);
    }
}
