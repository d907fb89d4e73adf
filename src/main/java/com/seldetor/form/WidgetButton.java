/*
 * Widget for the push buttons, radio buttons and check boxes of a FieldButton. The constructor
 * finds this widget's "on" appearance name in AP/N and uses "Yes" when there is none. Selection
 * compares the parent field's value with that name for check boxes, and with the appearance state
 * for radios. toggle and setValue write the name or "Off" into the parent field unless it is
 * read-only. setup builds the paints that draw needs, and draw picks one of three painters by the
 * parent's type.
 */
package com.seldetor.form;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.core.object.CAMStreamObject;
import com.seldetor.model.Document;
import com.seldetor.pdf.action.AbstractAction;
import com.seldetor.pdf.action.Builder;
import com.seldetor.util.FontUtils;

import java.util.List;
import java.util.Map;

public class WidgetButton extends Widget {
    /**
     * Created in setup and null until then; the same paint is restyled for every shape drawn.
     */
    private Paint paint;
    private TextPaint textPaint;
    private String onStr;
    private AbstractAction action;
    /**
     * Offset that moves the caption's baseline so the text sits near the vertical middle.
     */
    private int rowHeight;
    /**
     * Only push-button drawing reads this; the caption shrinks by 2 while it is true.
     */
    private boolean isPressed = false;

    /**
     * The same field as the base class holds, cast; a non-FieldButton field makes the constructor
     * throw ClassCastException.
     */
    private FieldButton parent;

    public WidgetButton(Field field, CAMDictionaryObject dict) {
        super(field, dict);
        parent = (FieldButton) field;
        // AP/N may be inline or an indirect reference; a reference is fetched from the document,
        // and if that is a stream its dictionary's keys are searched.
        Object obj = dict.get("AP");
        if (obj != null && obj instanceof CAMDictionaryObject) {
            obj = ((CAMDictionaryObject) obj).get("N");
            if (obj instanceof CAMIndirectObject) {
                CAMIndirectObject indirect = (CAMIndirectObject) obj;
                obj = Document.getInstance().fetchObject(indirect.getNum(), indirect.getGen(), true);

                if (obj instanceof CAMStreamObject) {
                    obj = ((CAMStreamObject) obj).getDict();
                }
            }

            // The first appearance name other than "Off" is the "on" state.
            if (obj instanceof CAMDictionaryObject) {
                CAMDictionaryObject ap = (CAMDictionaryObject) obj;
                // Order follows the dictionary's iteration, so keys {Off, Choice1} give Choice1.
                for (Map.Entry<String, Object> pair : ap.entrySet()) {
                    if (!pair.getKey().equals("Off")) {
                        onStr = pair.getKey();
                        break;
                    }
                }
            }
        }
        // Falls back when AP is missing, has no N, or lists only Off, so onStr is non-null once
        // construction finishes.
        if (onStr == null) {
            onStr = "Yes";
        }
    }

    @Override
    public void setup() {
        initDrawingSystem();
    }

    /**
     * Built from the widget dictionary on first call and cached; a null result is rebuilt on the
     * next call.
     */
    public AbstractAction getAction() {
        if (action == null) {
            action = Builder.build(dict);
        }
        return action;
    }

    public String onStr() {
        return onStr;
    }

    /**
     * @return true if check
     */
    public boolean isSelected() {
        boolean isChecked = false;
        // A radio is on when its AS equals the field's first value and that value is not Off: AS
        // "B" with value ["B"] is selected, and AS "A" is not.
        if (parent.getType().equals(FieldButton.TypeButton.Radio)) {
            List<String> v = parent.getValue();
            if (!v.isEmpty()) {
                // Appearance state must equal the value
                if (getAppearanceState().equals(parent.getValue().get(0))) {
                    if (!"Off".equals(parent.getValue().get(0))) {
                        isChecked = true;
                    }
                }
            }
        } else if (parent.getType().equals(FieldButton.TypeButton.Check)) {
            // A check box only tests whether the value list contains onStr, ignoring AS; push
            // buttons always report false.
            List<String> v = parent.getValue();
            if (v != null && !v.isEmpty()) {
                isChecked = v.contains(onStr);
            }
        }
        return isChecked;
    }

    public void setAppearanceState(String state) {
        // Read-only fields ignore the call; otherwise AS is written on the widget only when it
        // already has one, and goes to the parent field when it does not.
        if (!parent.readOnly) {
            Object obj = dict.get("AS");
            if (obj != null) {
                dict.put("AS", new CAMNameObject(state));
            } else {
                parent.setAppearanceState(state);
            }
        }
    }

    public void setValue(boolean isCheck) {
        // true stores onStr and false stores "Off"; push buttons and read-only fields are left
        // alone.
        if (!parent.readOnly && !parent.getType().equals(FieldButton.TypeButton.Push)) {
            if (!isCheck || onStr != null) {
                parent.setValue(isCheck ? onStr : "Off");
            }
        }
    }

    public boolean toggle() {
        boolean isCheck = false;
        if (!isSelected()) {
            isCheck = true;
        }
        // Push buttons are marked pressed and return true without changing any value; check boxes
        // and radios flip between onStr and Off and return false, so toggling a selected radio
        // writes Off.
        if (parent.getType().equals(FieldButton.TypeButton.Push)) {
            setPressed(true);
            return true;
        } else {
            if (!parent.readOnly && !(isCheck && onStr == null)) {
                parent.setValue(isCheck ? onStr : "Off");
            }
        }
        return false;
    }

    public void setPressed(boolean checked) {
        isPressed = checked;
    }

    public Field getField() {
        return parent;
    }

    @Override
    public void draw(Document document, int pageIndex, float zoom, Canvas canvas) {
        // Hidden widgets draw nothing; save and restore stop each painter's scale, rotation and
        // translation from reaching later widgets.
        if (!hidden) {
            canvas.save();
            switch (parent.getType()) {
                case Push:
                    drawPushButton(document, pageIndex, canvas);
                    break;
                case Radio:
                    drawRadioButton(document, pageIndex, canvas);
                    break;
                case Check:
                    drawCheckbox(document, pageIndex, canvas);
                    break;
            }
            canvas.restore();
        }
    }

    private void initDrawingSystem() {
        paint = new Paint();
        paint.setAntiAlias(true);

        textPaint = new TextPaint();
        // fontSize may be 0 here; drawPushButton sets its own size before drawing.
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);

        Rect bounds = new Rect();
        textPaint.getTextBounds("abc123", 0, 5, bounds);
        // Integer division: a bounds height of 9 gives 9 / 2 - 1 = 3.
        rowHeight = bounds.height() / 2 - 1;
    }

    private void drawPushButton(Document document, int pageIndex, Canvas canvas) {
        paint.setColor(colorBackground);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rectf, paint);

        paint.setColor(colorBorder);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(BORDER_WIDTH);
        canvas.drawRect(rectf, paint);

        if (editing) {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(BORDER_WIDTH);
            canvas.drawRect(rectf, paint);
        }

        String desc;
        // Caption order is alternativeName first, then the MK title, then partialName.
        if (TextUtils.isEmpty(parent.alternativeName)) {
            if (TextUtils.isEmpty(title)) {
                desc = parent.partialName;
            } else {
                desc = title;
            }
        } else {
            desc = parent.alternativeName;
        }
        if (!TextUtils.isEmpty(desc)) {
            final int rotation = getRotate();
            // After flipping y, rectangle coordinates must be negated, hence -rectf.top; the
            // rotation pivots on that corner before the origin moves there.
            canvas.scale(1, -1);
            canvas.rotate(-rotation, rectf.left, -rectf.top);
            // Normal(horizontal) canvas
            canvas.translate(rectf.left, -rectf.top);

            float centerX;
            float centerY;
            float maxWidth;
            // At 90 and 270 the caption runs along the height; unrotated, a rectangle 100 wide and
            // 20 high with rowHeight 3 gives center (50, -7) and width 100.
            switch (rotation) {
                case 90:
                    centerX = rectf.height() / 2;
                    centerY = rectf.width() / 2 + rowHeight;
                    maxWidth = rectf.height();
                    break;
                case 180:
                    centerX = -rectf.width() / 2;
                    centerY = rectf.height() / 2 + rowHeight;
                    maxWidth = rectf.width();
                    break;
                case 270:
                    centerX = -rectf.height() / 2;
                    centerY = -rectf.width() / 2 + rowHeight;
                    maxWidth = rectf.height();
                    break;
                default:
                    centerX = rectf.width() / 2;
                    centerY = -rectf.height() / 2 + rowHeight;
                    maxWidth = rectf.width();
                    break;
            }

            int currentFont;
            // A DA without a positive size falls back to 12.
            if (fontSize > 0) {
                currentFont = fontSize;
            } else {
                currentFont = FONT_SIZE_DEFAULT;
            }
            textPaint.setTextSize((isPressed ? currentFont - 2 : currentFont));
            // Text takes the border color unless that color is fully transparent, in which case it
            // is black.
            textPaint.setColor(Color.alpha(colorBorder) == 0 ? Color.BLACK : colorBorder);
            // breakText counts the characters that fit in maxWidth; the rest is cut off, not
            // wrapped.
            int numOfChars = textPaint.breakText(desc, true, maxWidth, null);
            canvas.drawText(desc, 0, numOfChars, centerX, centerY, textPaint);
        }
    }

    private void drawRadioButton(Document document, int pageIndex, Canvas canvas) {
        final int requiredColor = REQUIRED_COLOR;
        final int highlightColor = HIGHTLIGHT_COLOR;

        paint.setStrokeWidth(BORDER_WIDTH);

        // With form highlighting on, the fill is REQUIRED_COLOR for required fields and
        // HIGHTLIGHT_COLOR for the rest; with it off, the fill is white.
        paint.setColor(parent.isRequired ? (document.isHighlightForm() ? requiredColor : Color.WHITE) :
                (document.isHighlightForm() ? highlightColor : Color.WHITE));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(getBorderSquare(), paint);

        // Required fields get a REQUIRED_COLOR outline only while highlighting is off; in every
        // other case the outline is black.
        paint.setColor(parent.isRequired ? (document.isHighlightForm() ? Color.BLACK : requiredColor) :
                Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(getBorderSquare(), paint);

        if (editing) {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(BORDER_WIDTH);
            canvas.drawRect(rectf, paint);
        }

        if (isSelected()) {
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(getCheckSquare(), paint);
        }
    }

    private RectF getBorderSquare() {
        float xx = rectf.centerX(), yy = rectf.centerY();
        // r is minus half the shorter side, so xx + r is left and yy + r is top: a 20x10 rectangle
        // centered at (50, 50) gives (45, 45, 55, 55).
        float r = -Math.min(Math.abs(rectf.width()), Math.abs(rectf.height())) / 2;
        return new RectF(xx + r, yy + r, xx - r, yy - r);
    }

    private RectF getCheckSquare() {
        float xx = rectf.centerX(), yy = rectf.centerY();
        // Half the border circle's radius: the same 20x10 rectangle gives (47.5, 47.5, 52.5,
        // 52.5).
        float r = -Math.min(Math.abs(rectf.width()), Math.abs(rectf.height())) / 4;
        return new RectF(xx + r, yy + r, xx - r, yy - r);
    }

    @Override
    public RectF getBoundaryRect() {
        // Grows the rectangle by a third of its shorter side on every edge, so a 30x12 rectangle
        // has w = 4 and becomes 38x20.
        float w = Math.min(rectf.width(), rectf.height()) / 3;
        RectF boundaryRect = new RectF(rectf);
        boundaryRect.inset(-w, -w);
        return boundaryRect;
    }

    /**
     * Draw checkbox.
     */
    private void drawCheckbox(Document document, int pageIndex, Canvas canvas) {
        final int requiredColor = REQUIRED_COLOR;
        final int highlightColor = HIGHTLIGHT_COLOR;

        paint.setStrokeWidth(BORDER_WIDTH);

        paint.setColor(parent.isRequired ? (document.isHighlightForm() ? requiredColor : Color.WHITE) :
                (document.isHighlightForm() ? highlightColor : Color.WHITE));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rectf, paint);

        // Unlike the radio, the red editing outline replaces the border rather than being drawn
        // over it.
        paint.setColor(this.editing ? Color.RED : (parent.isRequired ?
                (document.isHighlightForm() ? Color.BLACK : requiredColor) :
                Color.BLACK));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rectf, paint);

        if (isSelected()) {
            final int rotation = getRotate();
            // Normal(horizontal) canvas
            canvas.scale(1, -1);
            canvas.translate(rectf.centerX(), -rectf.centerY());
            canvas.rotate(-rotation);

            // The check mark is sized to the rectangle's shorter side.
            float fontSize = Math.min(Math.abs(rectf.width()), Math.abs(rectf.height()));

            textPaint.setTextSize(fontSize);
            textPaint.setTypeface(FontUtils.getInstances().getCheckboxFont());
            textPaint.setTextAlign(Paint.Align.CENTER);

            String s = Character.toString('\u2713');
            Rect bounds = new Rect();
            textPaint.getTextBounds(s, 0, 1, bounds);

            // The baseline is offset by half the glyph's bounds height so the mark sits around the
            // origin, which is now the rectangle's center.
            canvas.drawText(s, 0, (bounds.bottom - bounds.top) / 2,
                    textPaint);
        }
    }
}
