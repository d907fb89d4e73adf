/*
 * Draws a choice form field (a combo box or a list box) onto a Canvas and passes selection and
 * edit requests through to the owning FieldChoice. The constructor builds the paints, row height
 * and arrow shape once, and draw picks the combo or list rendering from parent.combo(). Edits are
 * ignored while the field is read-only. While a custom combo value is being edited, the combo
 * shows an empty edit fill in place of the selected value, and leaving edit mode clears that
 * state.
 */
package com.seldetor.form;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.model.Document;
import com.seldetor.util.FontUtils;

import java.util.List;

public class WidgetChoice extends Widget {

    /**
     * The owning field, cast from the constructor argument; a Field that is not a FieldChoice
     * fails the cast with ClassCastException.
     */
    private FieldChoice parent;

    private boolean doCommitOnSelChange;

    private boolean doNotSpellCheck;

    private TextPaint textPaint;

    private Paint paint;

    private Path arrowPath;

    /**
     * Measured height of one text line plus 4 px; it is the pitch of list rows and sets where the
     * combo baseline goes.
     */
    private int rowHeight;
    /**
     * When true during editing, drawComboBox paints the edit fill and arrow but no selected value.
     */
    private boolean isEditCustomChoice;

    public WidgetChoice(Field p, CAMDictionaryObject o) {
        super(p, o);
        parent = (FieldChoice) p;

        // Runs after the superclass constructor, so it reads fontName and fontSize as that
        // constructor left them.
        initDrawingSystem();
    }

    public List<FieldChoice.Option> getChoices() {
        return parent.getChoices();
    }

    public boolean checkIndexInRange(int index) {
        return parent.checkIndexInRange(index);
    }

    public boolean combo() {
        return parent.combo();
    }

    public boolean multiSelect() {
        return parent.multiselect();
    }

    public boolean doNotSpellCheck() {
        return doNotSpellCheck;
    }

    public boolean doCommitOnSelChange() {
        return doCommitOnSelChange;
    }

    public boolean listBox() {
        return !parent.combo();
    }

    public int selectedCount() {
        return parent.selectedCount();
    }

    public List<String> getSelectedChoice() {
        return parent.getValue();
    }

    public String getEditedChoice() {
        return parent.getEditedChoice();
    }

    /**
     * Sorts the typed text into three cases using checkCustomChoiceExist. With options A and B:
     * "X" is stored as a custom value, and "B" clears the custom value and toggles index 1. Empty
     * text with nothing selected returns 2, which equals the option count, so nothing changes.
     * Empty text with A selected toggles index 0.
     */
    public void setEditedChoice(String editedChoice) {
        if (!parent.readOnly) {
            if (parent.edit()) {
                int indexChoice = checkCustomChoiceExist(editedChoice);

                if (indexChoice == -1) {
                    parent.setEditedChoice(editedChoice);
                } else if (indexChoice == getChoices().size()) {
                    return;
                } else {
                    parent.setEditedChoice(null);
                    toggleAt(indexChoice);
                }
            }
        }
    }

    public boolean isEditCustomChoice() {
        return this.isEditCustomChoice;
    }

    public void setEditCustomChoice(boolean custom) {
        this.isEditCustomChoice = custom;
    }

    @Override
    public void setEditing(boolean b) {
        super.setEditing(b);

        if (!b) {
            // Leaving edit mode drops the custom-choice state so the next draw shows the selected
            // value again.
            this.setEditCustomChoice(false);
        }
    }

    // Returns the index of the matching option, -1 for a custom value,
    // or the option count when the value is empty and nothing is selected.
    private int checkCustomChoiceExist(String value) {
        int indexChoice = -1;

        if (TextUtils.isEmpty(value)) {
            for (int i = 0; i < getChoices().size(); i++) {
                if (getChoices().get(i).selected) {
                    indexChoice = i;
                    break;
                }
            }
            if (indexChoice == -1) {
                indexChoice = getChoices().size();
            }
        } else {
            for (int i = 0; i < getChoices().size(); i++) {
                if (getChoices().get(i).optionName.equals(value)) {
                    indexChoice = i;
                    break;
                }
            }
        }
        return indexChoice;

    }

    public boolean isEdit() {
        return parent.edit();
    }

    public void deselectAll() {
        if (!parent.readOnly) {
            parent.deselectAll();
        }
    }

    public void selectAt(int index) {
        if (!parent.readOnly) {
            parent.selectAt(index);
        }
    }

    public void toggleAt(int index) {
        if (!parent.readOnly) {
            parent.toggleAt(index);
        }
    }

    /**
     * Scans from the end so that the highest selected index wins. Returns -1 for a null or empty
     * list, or when no option is selected.
     */
    public int lastItemSelectedIndex() {
        int lastIndexSelected = -1;

        if (parent.getChoices() == null || parent.getChoices().isEmpty()) {
            return lastIndexSelected;
        }
        for (int i = parent.getChoices().size() - 1; i >= 0; i--) {
            if (parent.getChoices().get(i).selected) {
                lastIndexSelected = i;
                break;
            }
        }
        return lastIndexSelected;
    }

    @Override
    public Field getField() {
        return parent;
    }

    @Override
    public void draw(Document document, int pageNumber, float zoom, Canvas canvas) {

        // Returns before save(), so no canvas state is pushed for hidden widgets.
        if (hidden)
            return;

        // Both drawing paths change the matrix and clip, and this save is undone by the matching
        // restore below. drawComboArrow also restores and then saves again, which keeps the pair
        // balanced.
        canvas.save();

        if (parent.combo()) {
            drawComboBox(document, pageNumber, canvas);
        } else {
            drawListBox(document, pageNumber, canvas);
        }

        canvas.restore();
    }

    @Override
    public void setup() {
    }

    private void initDrawingSystem() {
        paint = new Paint();
        paint.setAntiAlias(true);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        if (FontUtils.getInstances().getTypeface(fontName) != null) {
            textPaint.setTypeface(FontUtils.getInstances().getTypeface(fontName));
        }
        // A non-positive size is replaced in the inherited field itself, so later readers of
        // fontSize see 12.
        if (fontSize <= 0) {
            fontSize = 12;
        }
        textPaint.setTextSize(fontSize);

        Rect bounds = new Rect();
        // Measures the first five characters of the sample string. Their bounds height plus 4
        // becomes the row pitch, so rowHeight - 4 is the text height used later for vertical
        // centring.
        textPaint.getTextBounds("abc123", 0, 5, bounds);
        rowHeight = bounds.height() + 4;

        arrowPath = new Path();
        // The triangle sits entirely left of and around the origin (x from -10 to -2). Translating
        // the origin to the right edge therefore puts the arrow just inside the box.
        arrowPath.moveTo(-2, 2);
        arrowPath.lineTo(-10, 2);
        arrowPath.lineTo(-6, -4);
        arrowPath.close();
    }

    private void drawComboBox(Document document, int pageNumber, Canvas canvas) {
        int rotate = getRotate();

        // Fill Background
        paint.setStrokeWidth(1);
        // Read-only fields keep their own background. Required fields get a fixed fill only when
        // form highlighting is on. Other fields get a translucent fill under highlighting.
        paint.setColor(parent.readOnly ? colorBackground
                : parent.isRequired ? (document.isHighlightForm() ? 0xfffed3d9 : colorBackground)
                        : document.isHighlightForm() ? 0x6076a3fe : colorBackground);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rectf, paint);

        // Draw Border
        paint.setColor(editing ? 0xffff0000
                : parent.isRequired ? (document.isHighlightForm() ? colorBorder : 0xfffed3d9) : colorBorder);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rectf, paint);

        // Draw Text
        if (editing && isEditCustomChoice) {
            paint.setColor(0xfffefde6);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rectf, paint);

            drawComboArrow(canvas, rotate);

        } else {
            String value = getSelectedChoice().isEmpty() ? null : getSelectedChoice().get(0);
            if (!TextUtils.isEmpty(value)) {

                // Undo global mirror
                canvas.scale(1, -1);
                // Apply local rotation
                canvas.rotate(-rotate, rectf.left, -rectf.top);
                // Apply textPaint position compensation rotation
                float x = 0, y = 0, w = 0;
                canvas.translate(rectf.left, -rectf.top);
                switch (rotate) {
                    case 90:
                        x = 1;
                        // In the flipped space, the baseline is placed half the text height past
                        // the box centre. For example, with a height of 20 and rowHeight 14, the
                        // default case gives y = -10 + 5 = -5. The (rowHeight - 4) / 2 term uses
                        // integer division.
                        y = (rectf.width() / 2) + (rowHeight - 4) / 2;
                        w = rectf.height();
                        break;
                    case 180:
                        x = -rectf.width() + 1;
                        y = (rectf.height() / 2) + (rowHeight - 4) / 2;
                        w = rectf.width();
                        break;
                    case 270:
                        x = -rectf.height() + 1;
                        y = (-rectf.width() / 2) + (rowHeight - 4) / 2;
                        w = rectf.height();
                        break;
                    default:
                        x = 1;
                        y = (-rectf.height() / 2) + (rowHeight - 4) / 2;
                        w = rectf.width();
                        break;
                }

                // Keeps 15 units clear for the arrow. With w = 100, only the characters that fit
                // in 85 are drawn; the rest is cut off without an ellipsis.
                int index = textPaint.breakText(value, true, w - 15, null);

                canvas.drawText(value, 0, index, x, y, textPaint);

            }

            drawComboArrow(canvas, rotate);

        }

    }

    /**
     * Drops the text transforms by restoring the state saved in draw, then saves again so that
     * draw's closing restore still has a matching save.
     */
    private void drawComboArrow(Canvas canvas, int rotate) {
        // Draw ComboBox Arrow
        canvas.restore();
        canvas.save();

        // Apply local rotation
        canvas.rotate(rotate, rectf.centerX(), rectf.centerY());
        // Apply arrow position compensation rotation
        if (rotate == 90) {
            // These offsets move the arrow origin so that, after the rotation about the centre,
            // the arrow lands at the visual right edge for each rotation.
            canvas.translate(rectf.right + rectf.height() / 2 - 10, rectf.centerY());
        } else if (rotate == 180) {
            canvas.translate(rectf.right, rectf.centerY());
        } else if (rotate == 270) {
            canvas.translate(rectf.right + rectf.width() / 2, rectf.centerY());
        } else {
            canvas.translate(rectf.right, rectf.centerY());
        }
        paint.setColor(0xff000000);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);
    }

    private void drawListBox(Document document, int pageNumber, Canvas canvas) {

        // Fill Background
        paint.setColor(document.isHighlightForm() && !parent.readOnly ? 0x6076a3fe : colorBackground);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rectf, paint);

        // Draw Border
        paint.setColor(editing ? 0xffff0000 : parent.isRequired ? 0xfffed3d9 : colorBorder);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRect(rectf, paint);

        // Draw Text
        if (parent.getChoices() == null || parent.getChoices().isEmpty()) {
            // With no options, only the background and border are drawn, and no transform or clip
            // is applied.
            return;
        }

        int rotate = getRotate();
        // Clip Area
        canvas.clipRect(rectf);

        // Undo global mirror
        canvas.scale(1, -1);
        // Apply local rotation
        canvas.rotate(-rotate, rotate == 90 ? rectf.left : rectf.right, rotate == 270 ? -rectf.bottom : -rectf.top);
        // Apply textPaint position compensation rotation
        int offsetY = 0;

        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);

        int lastItemSelectedIndex = lastItemSelectedIndex();
        if (lastItemSelectedIndex != -1) {
            // Scrolls the list so the last selected row is visible. The usable height is rounded
            // down to whole rows. Example: rowHeight 14, box height 50 gives 42 (three rows). If
            // the last selection is index 4, then 5*14 - 42 = 28, so offsetY = -28 and the list
            // shifts up two rows.
            int heightReal = rotate % 180 == 0 ? (int) rectf.height() : (int) rectf.width();
            heightReal = ((heightReal / rowHeight) * rowHeight);
            offsetY = -Math.max(0, ((lastItemSelectedIndex + 1) * rowHeight) - heightReal);
        }

        RectF r = null;
        switch (rotate) {
            case 90:
                canvas.translate(1, rectf.height());
                r = new RectF(rectf.left + 1, -rectf.bottom + offsetY + 2, rectf.left + rectf.height() - 1,
                        -rectf.bottom + offsetY + rowHeight + 2);
                break;
            case 180:
                canvas.translate(rectf.width() + 1, rectf.height());
                r = new RectF(rectf.left + 1, -rectf.bottom + offsetY + 2, rectf.right - 1,
                        -rectf.bottom + offsetY + rowHeight + 2);
                break;
            case 270:
                canvas.translate(rectf.width() + 1, 0);
                r = new RectF(rectf.left + 1, -rectf.bottom + offsetY + 2, rectf.left + rectf.height() - 1,
                        -rectf.bottom + offsetY + rowHeight + 2);
                break;
            default:
                canvas.translate(1, 0);
                r = new RectF(rectf.left + 1, -rectf.bottom + offsetY + 2, rectf.left + rectf.width() - 1,
                        -rectf.bottom + offsetY + rowHeight + 2);
                break;
        }

        // Each row's highlight is drawn before the rectangle and offsetY advance, and its text is
        // drawn after. This puts each baseline at the bottom edge of its own highlighted row.
        for (FieldChoice.Option o : parent.getChoices()) {
            if (o.selected) {
                canvas.drawRect(r, paint);
            }
            r.offset(0, rowHeight);
            offsetY += rowHeight;
            canvas.drawText(o.optionName, rectf.left + 1, -rectf.bottom + offsetY, textPaint);
        }
    }
}
