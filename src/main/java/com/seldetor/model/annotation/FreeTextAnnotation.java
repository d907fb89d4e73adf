/*
 * Models a PDF free-text annotation. It is either created from a rectangle or parsed from an
 * annotation dictionary (DA, Rotate, C, BS, BE, Q, CA). It draws itself on an Android Canvas as a
 * background fill, a solid, dashed or cloudy border, wrapped text and an editing frame. It can
 * also resize its rect to fit the text, render an appearance file through CAMAPEngine and write
 * itself back to a dictionary. fontName, fontSize, mColor and mOpacity are shared by the
 * TextPaint, the drawing code and the DA string written out. Each constructor calls
 * initDrawingSystem, because textPaint and path are created there and later calls rely on them.
 */
package com.seldetor.model.annotation;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.seldetor.core.engine.CAMAPEngine;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.Page;
import com.seldetor.util.DateTimeUtils;
import com.seldetor.util.FontUtils;
import com.seldetor.util.PDFUtils;

public class FreeTextAnnotation extends BaseAnnotation {
    /**
     * Default appearance used when the dictionary has no DA entry. parseDefaultAppearance reads it
     * as red text in font Helv at size 12.
     */
    private static final String DA_CONS = "1 0 0 rg /Helv 12 Tf";
    /**
     * Opacity on a 0..255 scale, so a CA of 0.5 is stored as 127.5. It is cast to int wherever it
     * is applied to a paint.
     */
    private float mOpacity = -1;
    private String da;
    private String textContent;
    private boolean isNoColorBackground;
    private boolean isNoColorAnnot;
    private int mColorBackground = 0xFFFFFEFF;
    private String fontName;
    private int fontSize;
    private int rotation;
    private int quadding;
    /**
     * True from the rect constructor until done(). While true, draw() skips the editing frame.
     */
    private boolean create;

    public BorderStyleOfAnnotation borderStyle;
    public BorderEffectOfAnnotation borderEffect;

    /**
     * Key written to the output dictionary when the annotation colour is switched off.
     */
    private static final String NO_COLOR_KEY = "CAM";
    private boolean show;

    private TextPaint textPaint;

    // for cloud FreeText annotation
    private Path path;
    private RectF cloudyRect;
    /**
     * Nominal scallop length in the cloudy border. generateCloudyPath divides each side by it and
     * takes the floor.
     */
    private static final int MAX_CLUOD_SIZE = 28;

    private float widthText;
    private float heightText;

    public FreeTextAnnotation(Page page, RectF rect) {
        super(page);
        // Sets bits 2, 3 and 4 of the flags, which adds up to 28.
        setAnnotationFlags(1 << 2 | 1 << 3 | 1 << 4);
        borderStyle = new BorderStyleOfAnnotation();
        borderStyle.setWidth(0f);
        borderEffect = new BorderEffectOfAnnotation();
        setRect(rect);
        // New annotations start hidden, so drawText paints no text until setShow(true) is called.
        setShow(false);
        create = true;
        createDate = DateTimeUtils.getLongTime();
        initDrawingSystem();
        quadding = 0;
        // Takes its rotation from the page, whereas a parsed annotation takes it from its own
        // Rotate entry.
        rotation = Document.getInstance().pageRotate(page.getPageNumber());
    }

    public FreeTextAnnotation(Page page, CAMDictionaryObject annotationDict) {
        super(page, annotationDict);
        if ("FreeText".equals(getSubtype())) {
            this.annotationType = Type.FreeText;
        }
        // parse must run before initDrawingSystem, so that textPaint is built from the font name,
        // size and colour read from DA.
        parse();
        getRect();
        getAnnotationFlags();
        textContent = getContent();
        if (textContent == null) {
            textContent = "";
        } else {
            // The pattern matches both CRLF and a lone CR, so each PDF line break becomes the
            // platform separator before layout.
            textContent = textContent.replaceAll("\r\n?", System.getProperty("line.separator"));
        }
        setShow(true);
        create = false;
        initDrawingSystem();
    }

    /**
     * Fills every field from annotationDict. A missing or malformed entry falls back to a default:
     * DA_CONS, rotation 0, no background, a new border style and effect, left alignment and full
     * opacity.
     */
    private void parse() {
        Object o = annotationDict.get("DA");
        da = o == null ? DA_CONS : o.toString();
        parseDefaultAppearance();
        o = annotationDict.get("Rotate");
        rotation = o == null ? 0 : (int) o;

        Object arrayObject = annotationDict.get("C");
        // A missing, non-array or empty C entry means no background. The colour is zeroed and
        // convertToCAMDictionaryObject then writes no C entry back.
        if (arrayObject == null || !(arrayObject instanceof CAMArrayObject) || ((CAMArrayObject) arrayObject).isEmpty()) {
            isNoColorBackground = true;
            mColorBackground = 0;
        } else {
            isNoColorBackground = false;
            mColorBackground = PDFUtils.convertPDFColor((CAMArrayObject) arrayObject);
        }

        // The border objects are built here only if they are still null, so a value already
        // present is kept.
        if (borderStyle == null) {
            Object borderStyleObject = annotationDict.get("BS");
            if (borderStyleObject == null || !(borderStyleObject instanceof CAMDictionaryObject)
                    || ((CAMDictionaryObject) borderStyleObject).isEmpty()) {
                borderStyle = new BorderStyleOfAnnotation();
            } else {
                borderStyle = new BorderStyleOfAnnotation((CAMDictionaryObject) borderStyleObject);
            }
        }

        if (borderEffect == null) {
            Object borderEffectObject = annotationDict.get("BE");
            if (borderEffectObject == null || !(borderEffectObject instanceof CAMDictionaryObject)
                    || ((CAMDictionaryObject) borderEffectObject).isEmpty()) {
                borderEffect = new BorderEffectOfAnnotation();
            } else {
                borderEffect = new BorderEffectOfAnnotation((CAMDictionaryObject) borderEffectObject);
            }
        }

        Object alignText = annotationDict.get("Q");
        // Any Q that is not an Integer counts as 0. drawText maps 0 to ALIGN_NORMAL, 1 to
        // ALIGN_CENTER and anything else to ALIGN_OPPOSITE.
        if (alignText == null || !(alignText instanceof Integer)) {
            quadding = 0;
        } else {
            quadding = Integer.valueOf((int) alignText);
        }
        Object opacityObject = annotationDict.get("CA");
        if (opacityObject == null) {
            mOpacity = 255;
        } else {
            String opacityString = opacityObject.toString();
            if (!TextUtils.isEmpty(opacityString)) {
                // Scales the PDF 0..1 opacity to 0..255. For example, "0.4" gives 102.
                mOpacity = Float.valueOf(opacityString) * 255;
            } else {
                mOpacity = 255;
            }
        }
    }

    /**
     * Resets to no font, size 0 and black, then scans DA separately for the font part before Tf
     * and the colour part before rg. Each part sits in its own try block, so a bad size leaves the
     * colour parse unaffected.
     */
    private void parseDefaultAppearance() {
        fontName = null;
        fontSize = 0;
        mColor = Color.BLACK;
        if (TextUtils.isEmpty(da)) {
            return;
        }
        if (da.contains("Tf")) {
            try {
                int start = da.indexOf("/");
                int end = da.indexOf("Tf");
                if (start != -1 && end != -1 && start < end) {
                    // Takes the text between the slash and the space before Tf. For DA_CONS that
                    // is "Helv 12", which gives fontName Helv and fontSize 12.
                    String fontSetting = da.substring(start + 1, end - 1);
                    String[] stringArray = fontSetting.split(" ");
                    if (stringArray.length >= 1) {
                        fontName = stringArray[0];
                    }
                    if (stringArray.length >= 2) {
                        // A non-integer size such as 12.5 throws here. The exception is caught,
                        // fontName stays set and fontSize stays 0, and later code treats 0 as 12.
                        fontSize = Integer.parseInt(stringArray[1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (da.contains("rg")) {
            try {
                int start = da.indexOf("Tf");
                int end = da.indexOf("rg");
                // When Tf comes before rg, the colour text starts three characters after Tf.
                // Otherwise it starts at 0. For DA_CONS, Tf comes after rg, so "1 0 0" is read
                // from the start.
                if (start != -1 && start <= end) {
                    start += 3;
                } else {
                    start = 0;
                }
                if (start != -1 && end != -1) {
                    String fontColor = da.substring(start, end - 1).trim();
                    String[] stringArray = fontColor.split(" ");
                    int lenght = stringArray.length;
                    // Fewer than three numbers leaves mColor black.
                    if (lenght < 3) {
                        return;
                    }
                    // Uses the last three numbers before rg, so any leading tokens are ignored.
                    // For example, "1 0 0" becomes rgb(255, 0, 0).
                    int r = Math.round(Float.valueOf(stringArray[lenght - 3]) * 255);
                    int g = Math.round(Float.valueOf(stringArray[lenght - 2]) * 255);
                    int b = Math.round(Float.valueOf(stringArray[lenght - 1]) * 255);
                    mColor = Color.rgb(r, g, b);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fits the rect around the current text, then clears create so that draw() starts showing the
     * editing frame.
     */
    public void done() {
        updateTextRectWithNewFontSize(10.0f);
        create = false;
    }

    public String getCurrentTextContent() {
        return textContent;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setBackgroundColor(int color) {
        mColorBackground = color;
    }

    public float getOpacity() {
        return mOpacity;
    }

    public void setOpacity(float alpha) {
        mOpacity = alpha;
    }

    public int getQuadding() {
        return quadding;
    }

    public void setQuadding(int quadding) {
        this.quadding = quadding;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Truncates the size to a whole number, because fontSize is an int and the DA string is
     * written with that value.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = (int) fontSize;
    }

    public String getFontType() {
        return fontName;
    }

    public void setFontType(String font) {
        fontName = font;
    }

    /**
     * colorTypeBackground selects which flag the value goes to. True sets the background flag,
     * which skips the fill. False sets the annotation flag, which skips the text and border
     * stroke.
     */
    public void setCheckNoColor(boolean isNoColor, boolean colorTypeBackground) {
        if (colorTypeBackground) {
            isNoColorBackground = isNoColor;
        } else {
            isNoColorAnnot = isNoColor;
        }
    }

    public void setTextContent(String s) {
        // Null and empty input are both stored as "", so drawText and the writers never see null
        // from this path.
        if (TextUtils.isEmpty(s)) {
            this.textContent = "";
        } else {
            this.textContent = s;
        }
    }

    public void setShow(boolean isShow) {
        show = isShow;
    }

    /**
     * Insets the rect by twice the border width on each side, the same inset drawText gets inside
     * a border. If the inset collapses it, an empty rect is returned. For example, a width of 3 on
     * a rect 10 wide gives left 6 and right 4, so the result is empty.
     */
    public RectF getContentBound() {
        RectF rect = new RectF(getRect());
        rect.left += borderStyle.width * 2;
        rect.top += borderStyle.width * 2;
        rect.right -= borderStyle.width * 2;
        rect.bottom -= borderStyle.width * 2;
        if (rect.left >= rect.right || rect.top >= rect.bottom) {
            return new RectF(0, 0, 0, 0);
        }
        return rect;
    }

    /**
     * The inverse of getContentBound: it grows the given content rect by twice the border width on
     * each side and stores that as the annotation rect.
     */
    public void editPropertyRectFreeText(RectF newRect) {
        setRect(new RectF(newRect.left - borderStyle.width * 2, newRect.top - borderStyle.width * 2, newRect.right + borderStyle.width * 2, newRect.bottom + borderStyle.width * 2));
    }

    @SuppressLint("WrongCall")
    @Override
    public void draw(Document document, int pageIndex, float scale, Canvas canvas) {
        Paint paint = new Paint();
        RectF viewRect = getRect();

        // A zero width means no border at all. The text then gets the full rect, with no inset.
        if (borderStyle.width == 0f) {
            // no border: only the background fill and the text
            if (!isNoColorBackground) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mColorBackground);
                paint.setAlpha((int) mOpacity);
                canvas.drawRect(viewRect, paint);
            }
            drawText(canvas, viewRect);

        } else {
            if (!isNoColorBackground) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mColorBackground);
                paint.setAlpha((int) mOpacity);
                // The cloudy style fills after the stroke instead, using the path. With the
                // annotation colour off, the fill is inset by the border width.
                if (!"C".equals(borderEffect.tmpStyle)) {
                    if (isNoColorAnnot) {
                        canvas.drawRect(new RectF(viewRect.left + borderStyle.width, viewRect.top + borderStyle.width, viewRect.right - borderStyle.width, viewRect.bottom - borderStyle.width), paint);
                    } else {
                        canvas.drawRect(viewRect, paint);
                    }
                }
            }
            paint.setColor(mColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha((int) mOpacity);
            if ("C".equals(borderEffect.tmpStyle)) {
                // The cloud is stroked at twice the border width. The later fill of the same path
                // covers the inner half, so about one border width stays visible outside the
                // cloud.
                paint.setStrokeWidth(borderStyle.width * 2);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setAntiAlias(true);
                // The path is built even when the stroke is skipped, because the background fill
                // below draws the same path.
                generateCloudyPath(viewRect.left + borderStyle.width, viewRect.top + borderStyle.width, viewRect.right - borderStyle.width, viewRect.bottom - borderStyle.width);
                if (!isNoColorAnnot) {
                    canvas.drawPath(path, paint);
                }
            } else {
                paint.setStrokeWidth(borderStyle.width);
                paint.setPathEffect(new DashPathEffect(borderStyle.Dash, 0f));
                if (!isNoColorAnnot) {
                    // Inset by half the stroke width so the whole stroke, including dashes, lies
                    // inside viewRect.
                    canvas.drawRect(new RectF(viewRect.left + borderStyle.width / 2, viewRect.top + borderStyle.width / 2, viewRect.right - borderStyle.width / 2, viewRect.bottom - borderStyle.width / 2), paint);
                }
            }

            if (!isNoColorBackground) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mColorBackground);
                paint.setAlpha((int) mOpacity);
                if ("C".equals(borderEffect.tmpStyle)) {
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setAntiAlias(true);
                    canvas.drawPath(path, paint);
                }
            }

            // Text is inset by twice the border width on every side, matching getContentBound.
            drawText(canvas, new RectF(viewRect.left + borderStyle.width * 2, viewRect.top + borderStyle.width * 2,
                    viewRect.right - borderStyle.width * 2, viewRect.bottom - borderStyle.width * 2));
        }

        if (isEdit && !create) {
            // A flag of 1 << 7 (128) draws the square view with its handles and buttons hidden.
            // Otherwise they are shown. In both cases a dashed blue frame outlines the rect.
            if (flagAnnotation == 1 << 7) {
                page.getInstanceDrawSquareView().setShow(false);
                page.getInstanceDrawSquareView().setShowButton(false);
                page.getInstanceDrawSquareView().draw(viewRect);
            } else {
                page.getInstanceDrawSquareView().setShow(true);
                page.getInstanceDrawSquareView().setShowButton(true);
                page.getInstanceDrawSquareView().draw(viewRect);
            }
            paint.setStrokeWidth(2.0f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLUE);
            paint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0f));
            canvas.drawRect(viewRect, paint);
        }

        if (commentArray != null && !commentArray.isEmpty()) {
            drawThreadCommentIcon(document, pageIndex, scale, canvas, viewRect);
        }
    }

    /**
     * The argument only matters when it equals 1, which returns false with no change. Otherwise
     * the text is laid out with the current font, wrapped at the page width left of the rect, and
     * the rect is reshaped to fit. The left and bottom stay fixed.
     */
    public boolean updateTextRectWithNewFontSize(float value) {
        boolean result = false;
        if (value == 1)
            return false;
        try {
            if ((fontName != null) && (FontUtils.getInstances().getTypefaceFreeText(fontName) != null)) {
                textPaint.setTypeface(FontUtils.getInstances().getTypefaceFreeText(fontName));
            }
            textPaint.setTextSize(fontSize == 0 ? 12 : fontSize);
            int screenSize = (int) Document.getInstance().getPageWidth(page.getPageNumber());
            // A negative left is pulled to 0 and the right edge moves inward by the same amount.
            // For example, left -5 and right 100 become 0 and 95.
            if (mRect.left < 0) {
                mRect.inset(-mRect.left, 0);
            }
            int newRatioScreenSize = screenSize - (int) mRect.left;
            StaticLayout mTextLayout = new StaticLayout(
                    textContent,
                    textPaint,
                    newRatioScreenSize,
                    quadding == 0 ? Layout.Alignment.ALIGN_NORMAL :
                            quadding == 1 ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_OPPOSITE,
                    1.0f,
                    0.0f,
                    false);
            int offset = 10;
            offset += (int) borderStyle.getWidth();
            heightText = mTextLayout.getHeight() + offset;
            widthText = 0;

            for (int i = 0; i < mTextLayout.getLineCount(); i++) {
                if (mTextLayout.getLineWidth(i) + offset > widthText) {
                    widthText = mTextLayout.getLineWidth(i) + offset;
                }
            }
            // The top is set to bottom minus the text height. drawText lays lines out from the
            // bottom edge toward smaller y, so this keeps the first line anchored at the bottom.
            mRect.set(mRect.left, mRect.bottom - heightText, mRect.left + widthText, mRect.bottom);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public void updateApEntry(Document doc) {
        float[] rect = new float[]{mRect.left, mRect.top, mRect.right, mRect.bottom};
        // nanoTime makes each output path distinct. If drawing fails, the path is reset to null.
        apOutputPath = CAMAPEngine.getPath() + System.nanoTime();
        if (textContent == null) {
            textContent = "";
        }
        boolean ok = CAMAPEngine.drawFreeText(apOutputPath, mColor, mColorBackground, mColor,
                rect, textPaint.getTextSize(), (int) borderStyle.width, textContent, true,
                rotation, (int) mOpacity);
        if (!ok) {
            apOutputPath = null;
        }
    }

    @Override
    public CAMDictionaryObject convertToCAMDictionaryObject(Document doc) {
        CAMDictionaryObject dict = new CAMDictionaryObject();

        dict.put("Type", new CAMNameObject("Annot"));
        dict.put("Subtype", PDFUtils.getSubType(annotationType));
        dict.put("Rect", PDFUtils.convertRectToPDF(this.mRect));
        dict.put("BS", convertBorderDictionaryObject());
        dict.put("BE", convertBorderEffectDictionaryObject());
        // Divides by 255 to undo the scaling done in parse, so a stored 127.5 is written as 0.5.
        dict.put("CA", mOpacity / 255);
        dict.put("T", getAccountAnnot());
        dict.put("Q", quadding);

        if (!isNoColorBackground) {
            dict.put("C", PDFUtils.convertColorToPDF(mColorBackground));
        }

        if (flagAnnotation != 0) {
            dict.put("Lock", flagAnnotation);
        }
        if (isNoColorAnnot) {
            dict.put(NO_COLOR_KEY, "CAM");
        }
        // Rebuilds DA in the "r g b rg /font size Tf" order that parseDefaultAppearance reads,
        // falling back to Helv and 12. Red at the default font gives "1.0 0.0 0.0 rg /Helv 12 Tf".
        StringBuilder daSb = new StringBuilder();
        float r = Color.red(mColor) / (float) 255;
        daSb.append(r + " ");
        float g = Color.green(mColor) / (float) 255;
        daSb.append(g + " ");
        float b = Color.blue(mColor) / (float) 255;
        daSb.append(b + " ");
        daSb.append("rg");
        daSb.append(" /");
        daSb.append(fontName == null ? "Helv" : fontName);
        daSb.append(" ");
        daSb.append(fontSize == 0 ? 12 : fontSize);
        daSb.append(" Tf");

        dict.put("DA", daSb.toString());
        // Rotation 0 is omitted, which matches the default parse applies when Rotate is absent.
        if (rotation != 0) {
            dict.put("Rotate", rotation);
        }
        dict.put("Contents", textContent == null ? "" : textContent);
        if (modifyDate != 0) {
            dict.put("M", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(modifyDate, "yyyyMMddHHmmssZ")));
        }
        if (createDate != 0) {
            dict.put("CreationDate", DateTimeUtils.reconfigDateString(DateTimeUtils.getStringTime(createDate, "yyyyMMddHHmmssZ")));
        }

        return dict;
    }

    @Override
    protected FreeTextAnnotation clone() {
        // super.clone is followed by new border style and effect objects for the clone. The Dash
        // array itself is passed to setDash as it is.
        FreeTextAnnotation clone = (FreeTextAnnotation) super.clone();
        BorderStyleOfAnnotation tmpbss = new BorderStyleOfAnnotation();
        tmpbss.setDash(borderStyle.Dash);
        tmpbss.setWidth(borderStyle.width);
        clone.borderStyle = tmpbss;
        BorderEffectOfAnnotation bss = new BorderEffectOfAnnotation();
        bss.setIntensity(borderEffect.intensity);
        bss.setStyle(borderEffect.tmpStyle);
        clone.borderEffect = bss;
        return clone;
    }

    private CAMDictionaryObject convertBorderDictionaryObject() {
        CAMDictionaryObject dict = new CAMDictionaryObject();
        dict.put("W", borderStyle.width);
        // A first dash entry of 0 is written as a solid border (S) with no D array. Otherwise it
        // is written as dashed (D), with the array. Dash must hold at least one value.
        if (borderStyle.Dash[0] == 0) {
            dict.put("S", new CAMNameObject("S"));
        } else {
            dict.put("S", new CAMNameObject("D"));
            dict.put("D", PDFUtils.convertArrayToPDF(borderStyle.Dash));
        }

        return dict;
    }

    private CAMDictionaryObject convertBorderEffectDictionaryObject() {
        CAMDictionaryObject dict = new CAMDictionaryObject();
        dict.put("S", new CAMNameObject(borderEffect.tmpStyle));
        // The intensity is written only for the cloudy style "C".
        if ("C".equals(borderEffect.tmpStyle)) {
            dict.put("I", borderEffect.intensity);
        }

        return dict;
    }

    // DRAWING
    private void initDrawingSystem() {
        // Font and size fall back to the default typeface and 12 when fontName is null or unknown
        // to FontUtils, or fontSize is 0. drawText and updateTextRectWithNewFontSize reapply these
        // settings each time they run.
        textPaint = new TextPaint();
        textPaint.setColor(mColor);
        textPaint.setAntiAlias(true);
        if (fontName != null && FontUtils.getInstances().getTypefaceFreeText(fontName) != null) {
            textPaint.setTypeface(FontUtils.getInstances().getTypefaceFreeText(fontName));
        }
        textPaint.setTextSize(fontSize == 0 ? 12 : fontSize);
        textPaint.setAlpha((int) getOpacity());

        // cloudy FreeText annotation
        path = new Path();
        cloudyRect = new RectF();
    }

    /**
     * Rebuilds the path as scallops around the rectangle, going clockwise from the top-left. Each
     * side gets floor(length / MAX_CLUOD_SIZE) scallops, stretched to fill it, so a width of 100
     * gives 3 scallops of about 33.3. Each count is at least 1, so a side shorter than
     * MAX_CLUOD_SIZE gets a single scallop.
     */
    private void generateCloudyPath(float left, float top, float right, float bottom) {
        path.reset();
        int countCloudX = Math.max(1, (int) ((right - left) / MAX_CLUOD_SIZE));
        int countCloudY = Math.max(1, (int) ((bottom - top) / MAX_CLUOD_SIZE));
        float widthCloud = (right - left) / countCloudX;
        float heightCloud = (bottom - top) / countCloudY;

        // The first arc rect is 32 tall, centred on the top edge and one scallop wide, centred on
        // the left edge. It starts at its lower-left point and sweeps 270 degrees around the
        // corner.
        cloudyRect.top = top - 16.0f;
        cloudyRect.bottom = top + 16.0f;
        cloudyRect.left = left - widthCloud / 2;
        cloudyRect.right = left + widthCloud / 2;
        path.moveTo(left, cloudyRect.bottom);
        path.arcTo(cloudyRect, 90, 270);
        // Each side scallop is a 180-degree arc in the next rect along. Corner arcs sweep 270
        // degrees so they turn the path onto the next side. After the top side, the rect is
        // centred horizontally on the right edge.
        for (int i = 0; i < countCloudX - 1; i++) {
            cloudyRect.left = cloudyRect.right;
            cloudyRect.right = cloudyRect.left + widthCloud;
            path.arcTo(cloudyRect, 180, 180);
        }
        cloudyRect.left = cloudyRect.right;
        cloudyRect.right = cloudyRect.left + widthCloud;
        path.arcTo(cloudyRect, 180, 270);
        for (int i = 0; i < countCloudY - 1; i++) {
            cloudyRect.top = cloudyRect.bottom;
            cloudyRect.bottom = cloudyRect.top + heightCloud;
            path.arcTo(cloudyRect, 270, 180);
        }
        cloudyRect.top = cloudyRect.bottom;
        cloudyRect.bottom = cloudyRect.top + heightCloud;
        path.arcTo(cloudyRect, 270, 270);
        // The bottom and left sides walk back the way the path came. The angles start at 0 and 90
        // so each arc still bulges outward.
        for (int i = 0; i < countCloudX - 1; i++) {
            cloudyRect.right = cloudyRect.left;
            cloudyRect.left = cloudyRect.right - widthCloud;
            path.arcTo(cloudyRect, 0, 180);
        }
        cloudyRect.right = cloudyRect.left;
        cloudyRect.left = cloudyRect.right - widthCloud;
        path.arcTo(cloudyRect, 0, 270);
        for (int i = 0; i < countCloudY - 1; i++) {
            cloudyRect.bottom = cloudyRect.top;
            cloudyRect.top = cloudyRect.bottom - heightCloud;
            path.arcTo(cloudyRect, 90, 180);
        }
        // Closing the path lets it be used both as a stroke and as the fill region in draw().
        path.close();
    }

    private void drawText(Canvas canvas, RectF viewRect) {
        // No text is drawn while the annotation is hidden, while the annotation colour is off, or
        // while the content is empty.
        if (show && !isNoColorAnnot && !TextUtils.isEmpty(textContent)) {

            textPaint.setColor(mColor);
            if ((fontName != null) && FontUtils.getInstances().getTypefaceFreeText(fontName) != null) {
                textPaint.setTypeface(FontUtils.getInstances().getTypefaceFreeText(fontName));
            }
            textPaint.setTextSize(fontSize == 0 ? 12 : fontSize);
            float widthTextPadding = 1f;
            canvas.save();
            canvas.clipRect(viewRect);
            // Flips the y-axis and rotates about the rect's left/top point. The translate that
            // follows picks a start corner per rotation, so layout lines advance toward smaller
            // rect y.
            canvas.scale(1, -1);
            canvas.rotate(-rotation, viewRect.left, -viewRect.top);
            float widthTextView;
            // At 90 and 270 degrees the text runs along the rect's height, so the height becomes
            // the wrap width. Unknown angles are drawn as 0.
            switch (rotation) {
                case 0:
                default:
                    canvas.translate(viewRect.left + widthTextPadding, -viewRect.bottom);
                    widthTextView = viewRect.width();
                    break;
                case 90:
                    canvas.translate(viewRect.left + widthTextPadding, -viewRect.top);
                    widthTextView = viewRect.height();
                    break;
                case 180:
                    canvas.translate(viewRect.left + widthTextPadding - viewRect.width(), -viewRect.top);
                    widthTextView = viewRect.width();
                    break;
                case 270:
                    canvas.translate(viewRect.left + widthTextPadding - viewRect.height(), -viewRect.top - viewRect.width());
                    widthTextView = viewRect.height();
                    break;
            }
            canvas.translate(0, widthTextPadding);
            // Removes 1 unit of padding on each side. The translate above shifts the text 1 unit
            // off the edge.
            widthTextView -= 2 * widthTextPadding;
            StaticLayout mTextLayout = new StaticLayout(
                    textContent,
                    textPaint,
                    (int) widthTextView,
                    quadding == 0 ? Layout.Alignment.ALIGN_NORMAL :
                            quadding == 1 ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_OPPOSITE,
                    1.0f,
                    0.0f,
                    false);
            mTextLayout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public int getColorBackgroud() {
        return mColorBackground;
    }

    public String getFontName() {
        return fontName;
    }
}
