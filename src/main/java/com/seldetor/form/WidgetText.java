/*
 * Draws a text form field onto a Canvas and produces its appearance stream through CAMAPEngine,
 * reading the value and flags from the owning FieldText. setup builds the paints, so it must run
 * before draw or updateApEntry, both of which use textPaint. The font size is fixed at setup from
 * the comb, explicit-size, multiline or box-size rules. Multiline fields without a size are
 * refitted on every draw by a binary search. Value writes are ignored on read-only fields, and a
 * successful write regenerates the appearance stream.
 */
package com.seldetor.form;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;

import com.seldetor.core.engine.CAMAPEngine;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.model.Document;
import com.seldetor.util.FontUtils;

public class WidgetText extends Widget {

    private FieldText parent;

    private Paint paint;

    private TextPaint textPaint;

    /**
     * Inner margin between the box and the text; setup sets it to 0 for comb fields so the cells
     * span the full width.
     */
    private float rectPadding = 1f;

    private int currentFontSize = 12;

    /**
     * Set only for multiline fields with no explicit font size; it allows calculatorTextSize to
     * resize on each draw.
     */
    private boolean isAutoFontSize = false;

    public WidgetText(Field p, CAMDictionaryObject o) {
        super(p, o);
        parent = (FieldText) p;
    }

    public String getDefaultValue() {
        return parent.getDefaultValue().isEmpty() ? "" : parent.getDefaultValue().get(0);
    }

    public String getValue() {
        // Rich-text fields return the rich value and others return the first plain value. Both
        // fall back to "" so callers never get null here.
        return parent.isRichText() ? parent.getRichTextValue() == null ? "" : parent.getRichTextValue()
                : parent.getValue().isEmpty() ? "" : parent.getValue().get(0);
    }

    public String getRichTextValue() {
        return parent.getRichTextValue();
    }

    public boolean multiline() {
        return parent.multiline();
    }

    public boolean password() {
        return parent.password();
    }

    public boolean fileSelect() {
        return parent.fileSelect();
    }

    public boolean doNotSpellCheck() {
        return parent.doNotSpellCheck();
    }

    public boolean doNotScroll() {
        return parent.doNotScroll();
    }

    public boolean comb() {
        return parent.comb();
    }

    public boolean isRichText() {
        return parent.isRichText();
    }

    public int maxLength() {
        return parent.maxLength();
    }

    public boolean isNumberField() {
        return parent.isNumberField();
    }

    public int textAlign() {
        return parent.textAlign();
    }

    /**
     * Maps the field's alignment code (1 centred, 2 opposite side, anything else normal) to the
     * StaticLayout alignment used for multiline drawing.
     */
    public Layout.Alignment getTextAlign() {
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        switch (textAlign()) {
            case 1:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case 2:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }

        return alignment;
    }

    public int getTextGravity() {
        int gravity = Gravity.CENTER;
        switch (textAlign()) {
            case 1:// Center
                gravity = Gravity.CENTER;
                break;
            case 2:// Right
                gravity = Gravity.RIGHT;
                // Single-line fields are also centred vertically, and multiline ones stay
                // top-anchored. Code 1 uses CENTER, which already centres on both axes.
                gravity = multiline() ? gravity : gravity | Gravity.CENTER_VERTICAL;
                break;
            default: // Left
                gravity = Gravity.LEFT;
                gravity = multiline() ? gravity : gravity | Gravity.CENTER_VERTICAL;
                break;
        }

        return gravity;
    }

    public void setValue(String v) {
        if (!parent.readOnly) {
            if (parent.isRichText()) {
                parent.setRichTextValue(v);
            } else {
                parent.setValue(v);
            }

            // Regenerates the appearance stream only after a write that was allowed to happen.
            updateApEntry();
        }
    }

    public int getFontSize() {
        return currentFontSize;
    }

    public int getFontColor() {
        return fontColor;
    }

    public boolean isAutoFontSize() {
        return isAutoFontSize;
    }

    @Override
    public Field getField() {
        return parent;
    }

    @Override
    public void updateApEntry() {
        float[] r = {rectf.left, rectf.top, rectf.right, rectf.bottom};
        String value = parent.getDrawValue();

        if (password()) {
            // Masks every character that is not already '*', so "ab*c" becomes "****" and the
            // stream shows only the length.
            value = value.replaceAll("[^*]", "*");
        }
        // The nanoTime suffix gives each regeneration its own output path. If drawing fails, the
        // path is cleared to null.
        apOutputPath = CAMAPEngine.getPath() + System.nanoTime();

        if (!CAMAPEngine.drawWidgetText(apOutputPath, colorBorder, colorBackground, fontColor, textAlign(), r,
                textPaint.getTextSize(), 1f, value, multiline(), rotate)) {
            apOutputPath = null;
        }
    }

    @Override
    public void draw(Document document, int pageNumber, float zoom, Canvas canvas) {

        if (hidden)
            return;

        drawText(document, canvas, zoom);

    }

    @Override
    public void setup() {
        initDrawingSystem();
    }

    private void drawText(Document document, Canvas canvas, float zoom) {

        // While editing, only the edit fill and a border one unit taller on each side are drawn;
        // the text itself is not painted.
        if (editing) {
            // Fill Highlight
            paint.setColor(0xfffefde6);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rectf, paint);

            // Draw Border
            RectF borderRect = new RectF(rectf);
            borderRect.inset(0, -1);
            paint.setColor(0xffff0000);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            canvas.drawRect(borderRect, paint);
        } else {

            // Fill Background
            paint.setStrokeWidth(1);
            paint.setColor(parent.isRequired ? (document.isHighlightForm() ? 0xfffed3d9 : colorBackground)
                    : (document.isHighlightForm() ? 0x6076a3fe : colorBackground));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rectf, paint);

            // Draw Border
            paint.setColor(parent.isRequired ? (document.isHighlightForm() ? colorBorder : 0xfffed3d9) : colorBorder);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rectf, paint);

            // Draw Text
            String value = parent.getDrawValue();
            if (!TextUtils.isEmpty(value)) {
                if (password()) {
                    value = value.replaceAll("[^*]", "*");
                }
                RectF r = new RectF(rectf);
                // Sorting makes left < right and top < bottom, so the clip and the width/height
                // values are positive even if the stored rectangle is inverted.
                r.sort();

                int rotate = getRotate();

                canvas.save();
                // Clip Area
                canvas.clipRect(r);

                // Undo global mirror
                canvas.scale(1, -1);
                // Apply local rotation
                canvas.rotate(-rotate, r.left, -r.top);
                // Apply textPaint position compensation rotation
                float width, height;
                switch (rotate) {
                    case 90:
                        canvas.translate(r.left + rectPadding, -r.top);
                        // For 90 and 270 degrees the text runs along the box's height, so width
                        // and height swap.
                        width = r.height();
                        height = r.width();
                        break;
                    case 180:
                        canvas.translate(r.left + rectPadding - r.width(), -r.top);
                        width = r.width();
                        height = r.height();
                        break;
                    case 270:
                        canvas.translate(r.left + rectPadding - r.height(), -r.top - r.width());
                        width = r.height();
                        height = r.width();
                        break;
                    default:
                        canvas.translate(r.left + rectPadding, -r.bottom);
                        width = r.width();
                        height = r.height();
                        break;
                }

                if (parent.divided()) {
                    // Splits the width into maxLength equal cells and centres each character in
                    // its cell. Example: width 100 and maxLength 10 give cells of 10, so character
                    // 3 is drawn at x = 35. Characters past maxLength are not drawn.
                    float combWidth = width / maxLength();

                    for (int i = 0; i < maxLength() && i < value.length(); i++) {
                        String str = String.valueOf(value.charAt(i));

                        float x = (i * combWidth) + combWidth / 2;
                        // Subtracting half of ascent + descent moves the baseline so the glyph
                        // body is centred on height / 2.
                        float y = height / 2 - (textPaint.ascent() + textPaint.descent()) / 2;

                        canvas.drawText(str, x, y, textPaint);
                    }
                } else if (multiline()) {
                    // Shifts the text down by the padding and narrows it by the padding on both
                    // sides before fitting and wrapping.
                    canvas.translate(0, rectPadding);
                    width -= 2 * rectPadding;
                    calculatorTextSize(value, width, height);
                    int w = (int) (width);
                    TextPaint textPaint1 = textPaint;
                    Layout.Alignment alignment = getTextAlign();
                    float lineSpacingMultiplier = 1.0f;

                    StaticLayout mTextLayout = new StaticLayout(value, textPaint1, w, alignment, lineSpacingMultiplier,
                            0.0f, false);

                    mTextLayout.draw(canvas);

                } else {
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(value, 0, value.length(), bounds);
                    // Leftover space after the padding and the text width decides the x position:
                    // 0 for left, all of it for right, half for centre. Example: width 100,
                    // padding 1 and text width 40 give avail 58, so centred text starts at 29.
                    float avail = width - 2 * rectPadding - textPaint.measureText(value);
                    float x = textAlign() == 1 ? avail / 2 : textAlign() == 2 ? avail : 0;
                    canvas.drawText(value, x, height / 2 + (bounds.bottom - bounds.top) / 2, textPaint);
                }

                canvas.restore();
            }
        }
    }

    private void initDrawingSystem() {
        // The null checks mean a repeated setup keeps the first paints and font size instead of
        // recalculating them.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setColor(fontColor);
            textPaint.setStyle(Paint.Style.FILL);

            textPaint.setAntiAlias(true);
            if (FontUtils.getInstances().getTypeface(fontName) != null) {
                textPaint.setTypeface(FontUtils.getInstances().getTypeface(fontName));
            }

            if (parent.divided()) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                float combWidth = getRect().width() / maxLength();
                // Comb size is the smaller of cell width and box height, minus 2. Example: a 100
                // by 20 box with maxLength 10 gives min(10, 20) - 2 = 8.
                currentFontSize = (int) Math.min(combWidth, getRect().height()) - 2;
                rectPadding = 0;
            } else if (fontSize > 0) {
                currentFontSize = fontSize;
            } else if (multiline()) {
                isAutoFontSize = true;
                currentFontSize = 12;
            } else {
                // A single-line field with no size uses the smaller box side minus 2; a 200 by 20
                // box gives 18.
                currentFontSize = (int) Math.min(getRect().width(), getRect().height()) - 2;
            }
            textPaint.setTextSize(currentFontSize);
        }
    }

    /**
     * Halves the size range from 0 to 100 until it is at most 0.1 wide, which takes ten passes. It
     * keeps the lower bound, which is the largest size found whose wrapped layout is shorter than
     * the height. The result stays on textPaint, so updateApEntry also uses it afterwards.
     */
    private void calculatorTextSize(String text, float width, float height) {
        if (!isAutoFontSize || TextUtils.isEmpty(text)) {
            return;
        }
        float minTextSize = 0, maxTextSize = 100;
        float textSizeTmp;
        final float maxLoop = 0.1f;

        int textWidth = (int) width;
        float textHeight = height;

        // Binary search for the largest text size that fits the height
        while ((maxTextSize - minTextSize) > maxLoop) {
            textSizeTmp = (maxTextSize + minTextSize) / 2;
            textPaint.setTextSize(textSizeTmp);
            StaticLayout staticLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f,
                    0.0f, false);
            if (staticLayout.getHeight() >= textHeight) {
                maxTextSize = textSizeTmp;
            } else {
                minTextSize = textSizeTmp;
            }
        }
        textPaint.setTextSize(minTextSize);
    }
}
