/*
 * Base for the widget annotations of a form field. The constructor reads the annotation dictionary
 * into drawing state: the rectangle from Rect, visibility from the F flags, colors, caption and
 * rotation from MK, and font name, size and color from DA. Subclasses provide setup and draw.
 * getByKey reads the widget dictionary first and falls back to the owning Field for missing keys,
 * and reset and readOnly go straight to that Field. merge swaps in a new dictionary but refreshes
 * only the rectangle.
 */
package com.seldetor.form;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.model.Document;
import com.seldetor.util.FontUtils;
import com.seldetor.util.PDFUtils;

/**
 * Base class represents a widget.
 */
@SuppressWarnings("unused")
public abstract class Widget {
    public static final float RECT_PADDING = 1f;

    /**
     * Subclasses use this size when DA gives no positive size.
     */
    public static final int FONT_SIZE_DEFAULT = 12;

    /**
     * Alpha 0x60 makes the highlight translucent, while the required and focus colors below are
     * fully opaque.
     */
    protected static final int HIGHTLIGHT_COLOR = 0x6076a3fe;

    protected static final int REQUIRED_COLOR = 0xfffed3d9;

    protected static final int TEXT_FOCUS_COLOR = 0xfffefde6;

    protected static final float BORDER_WIDTH = 1.0f;

    /**
     * Replaced wholesale by merge; getByKey reads it before the field.
     */
    protected CAMDictionaryObject dict;
    /**
     * Owning field; getByKey falls back to it for keys this widget's dictionary lacks.
     */
    private Field field;
    protected int colorBorder;
    protected int colorBackground;
    /**
     * Stays null when Rect is missing, not an array, or empty.
     */
    protected RectF rectf;
    /**
     * Stays false when F is absent or not an Integer.
     */
    protected boolean hidden;
    protected boolean editing;
    protected int rotate;
    protected int fontSize;
    protected String fontName;
    protected int fontColor;
    protected String title;
    protected String apOutputPath;

    public Widget(Field field, CAMDictionaryObject dict) {
        this.dict = dict;
        this.field = field;
        editing = false;
        rotate = 0;

        // PDFUtils turns the PDF array into a RectF; nothing else here reads Rect.
        Object objRect = dict.get("Rect");
        if (objRect != null && (objRect instanceof CAMArrayObject)) {
            CAMArrayObject rect = (CAMArrayObject) objRect;
            if (rect != null && rect.size() != 0) {
                rectf = PDFUtils.convertPDFRect(rect);
            }
        }

        Object objF = dict.get("F");
        if (objF != null && (objF instanceof Integer)) {
            int F = (Integer) objF;
            // Bit values 1 and 2 each hide the widget: F = 4 leaves it visible, while F = 6 hides
            // it.
            hidden = (F & 1) != 0 || (F & 2) != 0;
        }

        Object objMK = dict.get("MK");
        if (objMK != null && (objMK instanceof CAMDictionaryObject)) {
            CAMDictionaryObject MK = (CAMDictionaryObject) objMK;

            // A missing BC gives a fully transparent border; an empty BC array leaves the field at
            // 0, which is also transparent.
            Object objBorderColor = MK.get("BC");
            if (objBorderColor != null && (objBorderColor instanceof CAMArrayObject)) {
                CAMArrayObject BC = (CAMArrayObject) objBorderColor;
                if (!BC.isEmpty()) {
                    colorBorder = PDFUtils.convertPDFColor(BC);
                }
            } else {
                colorBorder = Color.argb(0, 0xff, 0xff, 0xff);
            }

            // Same rules as the border: a missing BG gives transparent, and an empty array leaves
            // 0.
            Object objBackgroundColor = MK.get("BG");
            if (objBackgroundColor != null && (objBackgroundColor instanceof CAMArrayObject)) {
                CAMArrayObject BG = (CAMArrayObject) objBackgroundColor;
                if (!BG.isEmpty()) {
                    colorBackground = PDFUtils.convertPDFColor(BG);
                }
            } else {
                colorBackground = Color.argb(0, 0xff, 0xff, 0xff);
            }

            // T takes precedence over CA as the caption; with neither present, title stays null.
            Object objT = MK.get("T");
            if (objT != null) {
                title = objT.toString();
            } else {
                Object caValue = MK.get("CA");
                if (caValue != null) {
                    title = caValue.toString();
                }
            }
            // Kept in degrees as stored; WidgetButton lays out captions for 90, 180 and 270 and
            // treats any other value as unrotated.
            Object objR = MK.get("R");
            if (objR != null) {
                rotate = (Integer) objR;
            }
        }

        Object objDA = dict.get("DA");
        // Black is the result whenever DA is missing or its color cannot be parsed.
        fontColor = Color.BLACK;
        if (objDA != null) {
            String da = objDA.toString();
            String[] daSplit = da.split("/");
            // Without a "/" there is no font name, so the name and size are cleared.
            if (daSplit.length < 2) {
                fontName = null;
                fontSize = 0;
                fontColor = Color.BLACK;
            } else {
                String[] split = daSplit[1].split(" ");
                // With a leading name, "/Helv 12 Tf 0 0 1 rg" splits into [Helv, 12, Tf, 0, 0, 1,
                // rg], giving font Helv, size 12 and color rgb(0, 0, 255).
                if (da.startsWith("/")) {
                    fontName = split[0];
                    if (split.length >= 2) {
                        try {
                            fontSize = Integer.parseInt(split[1]);
                        } catch (final NumberFormatException ignored) {
                            fontSize = 0;
                        }
                    }

                    if (split.length >= 7 && da.contains("rg")) {
                        try {
                            fontColor = Color.rgb(
                                    Math.round(Float.valueOf(split[3]) * 255f),
                                    Math.round(Float.valueOf(split[4]) * 255f),
                                    Math.round(Float.valueOf(split[5]) * 255f));
                        } catch (final NumberFormatException ignored) {
                            fontColor = Color.BLACK;
                        }
                    } else {
                        fontColor = Color.BLACK;
                    }
                } else {
                    // Color first, as in "0 0 1 rg /Helv 12 Tf": the text before "/" gives [0, 0,
                    // 1, rg] for the color, and this branch leaves fontName null and fontSize 0.
                    split = daSplit[0].split(" ");
                    if (split.length >= 3 && da.contains("rg")) {
                        try {
                            fontColor = Color.rgb(
                                    Math.round(Float.valueOf(split[0]) * 255f),
                                    Math.round(Float.valueOf(split[1]) * 255f),
                                    Math.round(Float.valueOf(split[2]) * 255f));
                        } catch (final NumberFormatException ignored) {
                            fontColor = Color.BLACK;
                        }
                    } else {
                        fontColor = Color.BLACK;
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole dictionary but refreshes only the rectangle; flags, colors, caption and
     * font keep the values the constructor read from the old dictionary.
     */
    public void merge(CAMDictionaryObject details) {
        this.dict = details;
        Object objRect = dict.get("Rect");
        if (objRect != null && (objRect instanceof CAMArrayObject)) {
            CAMArrayObject rect = (CAMArrayObject) objRect;
            if (rect != null && rect.size() != 0) {
                rectf = PDFUtils.convertPDFRect(rect);
            }
        }
    }

    /**
     * Through getByKey, a widget without AS reports the field's AS, and null when neither has one.
     */
    public String getAppearanceState() {
        Object obj = getByKey("AS");
        return obj != null ? obj.toString() : null;
    }

    public RectF getRect() {
        return rectf;
    }

    /**
     * Returns the plain annotation rectangle; WidgetButton overrides this with an enlarged one.
     */
    public RectF getBoundaryRect() {
        if (this instanceof WidgetButton) {
            ((WidgetButton) this).getBoundaryRect();
        }
        return rectf;
    }

    public int getColorBackground() {
        return colorBackground;
    }

    public int getRotate() {
        return rotate;
    }

    public void setEditing(boolean edit) {
        editing = edit;
    }

    public boolean reset() {
        return field.reset();
    }

    public boolean readOnly() {
        return this.field.readOnly;
    }

    public Field getField() {
        return field;
    }

    /**
     * The widget's own entry wins; only a missing entry is looked up on the field.
     */
    protected Object getByKey(String key) {
        Object obj = dict.get(key);
        if (obj == null) {
            if (field == null) {
                return null;
            } else {
                obj = field.getByKey(key);
            }
        }
        return  obj;
    }

    public boolean hidden() {
        return hidden;
    }

    /**
     * Uses the default typeface when FontUtils has none for fontName.
     */
    public Typeface getTypeface() {
        Typeface typeface = FontUtils.getInstances().getTypeface(fontName);
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    public void updateApEntry() {
        apOutputPath = null;
    }

    public abstract void draw(Document document, int pageIndex, float zoom, Canvas canvas);

    /**
     * Prepares drawing resources; WidgetButton's draw uses paints created here, so setup must run
     * first.
     */
    public abstract void setup();
}
