/*
 * Models a text form field read from a form dictionary. The constructor reads flags, maximum
 * length, default, plain and rich values and alignment. The setters then keep this field, a
 * text-field parent, its siblings and its kids holding the same text. Each accepted change writes
 * V or RV back into the dictionary, copies the text into the XFA data by partial name, marks the
 * field modified and asks Form to recalculate and reformat. forceFormat turns the current plain or
 * rich value into formattedValue, running the field's format script through Event and JsBridge
 * when one is set, and getDrawValue picks the text to show.
 */
package com.seldetor.form;

import android.text.TextUtils;

import com.seldetor.core.object.CAMDictionaryObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FieldText extends Field {

    private String defaultValue;
    private String value;
    private String richValue;
    /**
     * Result of the last forceFormat; when non-empty it wins over every other value in
     * getDrawValue.
     */
    private String formattedValue;

    // flags
    private boolean multiline = false;
    private boolean password = false;
    private boolean fileSelect = false;
    private boolean doNotSpellCheck = false;
    private boolean doNotScroll = false;
    private boolean comb = false;
    private boolean isRichText = false;

    /**
     * The initial 0 is always replaced in init, either by MaxLen or, without an integer MaxLen, by
     * Integer.MAX_VALUE.
     */
    private int maxLength = 0;

    /**
     * Always 0, 1 or 2 after init; see the range rule at the end of init.
     */
    private int textAlign = 0;

    /**
     * init runs only after super(dict, parent) returns, so every flag and value is in place before
     * a caller sees the field.
     */
    protected FieldText(CAMDictionaryObject dict, Field parent) {
        super(dict, parent);
        init();
    }

    public boolean multiline() {
        return multiline;
    }

    public boolean password() {
        return password;
    }

    public boolean fileSelect() {
        return fileSelect;
    }

    public boolean doNotSpellCheck() {
        return doNotSpellCheck;
    }

    public boolean doNotScroll() {
        return doNotScroll;
    }

    public boolean comb() {
        return comb;
    }

    public boolean isRichText() {
        return isRichText;
    }

    public int maxLength() {
        return maxLength;
    }

    public int textAlign() {
        return textAlign;
    }

    /**
     * True only for a comb field with a positive maximum length that is not multiline, password or
     * file-select. Without MaxLen, maxLength is Integer.MAX_VALUE, so the length test alone does
     * not exclude a comb field.
     */
    public boolean divided() {
        return comb && (maxLength > 0) && (!multiline && !password && !fileSelect);
    }

    /**
     * Priority is a non-empty formattedValue, then the rich or plain value (chosen by isRichText)
     * if non-empty, then the default, then "". For example, a plain field with no formatted text,
     * value null and defaultValue "0" draws "0".
     */
    public String getDrawValue() {
        return TextUtils.isEmpty(formattedValue)
                ? TextUtils.isEmpty(isRichText ? richValue : value) ? (TextUtils.isEmpty(defaultValue) ? "" : defaultValue) : isRichText ? richValue : value
                : formattedValue;
    }

    public String getRichTextValue() {
        return richValue;
    }

    /**
     * Does nothing for a read-only field or when the text equals the current one (TextUtils.equals
     * treats two nulls as equal). That equality return is what stops the calls between parent,
     * siblings and kids once all hold the text.
     */
    public void setRichTextValue(String newRichValue) {
        if (!readOnly) {
            if (TextUtils.equals(richValue, newRichValue)) {
                return;
            }

            // A kid of a text field stores the text itself but hands the dictionary write up to
            // the parent, which in turn pushes the text to all its kids. In the sibling loop,
            // fields that already hold the text return at the equality check.
            if (parent != null && parent instanceof FieldText) {
                richValue = newRichValue;
                ((FieldText)parent).setRichTextValue(newRichValue);

                for (Field sibling : parent.kids) {
                    if (sibling instanceof FieldText) {
                        ((FieldText)sibling).setRichTextValue(newRichValue);
                    }
                }
            } else {
                // Only a field without a text-field parent writes the dictionary: null removes RV
                // and empties the XFA node, any other text is written to both.
                richValue = newRichValue;

                if (richValue != null) {
                    dict.put("RV", richValue);
                    Form.INSTANCE.updateXfaByName(partialName, richValue);
                } else {
                    dict.remove("RV");
                    Form.INSTANCE.updateXfaByName(partialName, "");
                }

                for (Field kid : kids) {
                    if (kid instanceof FieldText) {
                        ((FieldText)kid).setRichTextValue(richValue);
                    }
                }
            }

            // This runs even when the call was delegated to the parent, so this field is marked
            // modified and triggers a recalculation pass.
            modified = true;
            Form.notifyDataChanged(this);
        }
    }

    public void forceFormat() {
        if (jsFormat != null && (isRichText ? richValue != null : value != null)) {
            // The event's change and selection cover the whole current value, so the format script
            // sees the entire text, not an edit.
            Event.begin(this);
            Event.setSelStart(0);
            Event.setSelEnd(isRichText ? richValue.length() : value.length());
            Event.setChange(isRichText ? richValue : value);
            JsBridge.INSTANCE.run(jsFormat);
            // The value is read before commit closes the event; without a format script, or with a
            // null value, formattedValue is just the current rich or plain value.
            formattedValue = Event.getValue();
            Event.commit();
        } else {
            formattedValue = isRichText ? richValue : value;
        }
    }

    /**
     * A read-only field returns false and is left unchanged. Otherwise defaultValue goes through
     * the rich or plain setter, chosen by isRichText, and then to each text kid. True is returned
     * even when nothing changed.
     */
    @Override
    public boolean reset() {
        if (!readOnly) {
            if (isRichText) {
                // The rich path goes through setRichTextValue, so RV in the dictionary is updated
                // for this field itself.
                setRichTextValue(defaultValue);
                for (Field kid : kids) {
                    if (kid instanceof FieldText) {
                        ((FieldText)kid).setRichTextValue(defaultValue);
                    }
                }
            } else {
                setValue(defaultValue);
                for (Field kid : kids) {
                    if (kid instanceof FieldText) {
                        ((FieldText)kid).setValue(defaultValue);
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * An empty list when there is no default, otherwise a one-element list; getValue follows the
     * same pattern for the current value.
     */
    @Override
    public List<String> getDefaultValue() {
        return defaultValue == null ? Collections.<String>emptyList() : new ArrayList<String>() {{
            add(defaultValue);
        }};
    }

    @Override
    public List<String> getValue() {
        return value == null ? Collections.<String>emptyList() : new ArrayList<String>() {{
            add(value);
        }};
    }

    /**
     * Only values[0] is used. The method returns false without notifying when the field is
     * read-only, when no argument is passed, or when the text equals the current one (both null or
     * equal strings). That last check ends the recursion through parent, siblings and kids.
     */
    @Override
    protected boolean setValue(String... values) {
        if (readOnly) {
            return false;
        }

        if (values.length == 0) {
            return false;
        }

        if (value == null && values[0] == null) {
            return false;
        }

        if (value != null && value.equals(values[0])) {
            return false;
        }

        value = values[0];

        if (value != null) {
            dict.put("V", value);
            // update partialName's node value if XFA available.
            Form.INSTANCE.updateXfaByName(partialName, values[0]);
        } else {
            dict.remove("V");
            // update partialName's node value if XFA available.
            Form.INSTANCE.updateXfaByName(partialName, "");
        }

        modified = true;

        // update the parent node value
        if (parent != null && parent instanceof FieldText) {
            ((FieldText)parent).setValue(values);

            // update sibling
            for (Field sibling : parent.kids) {
                // Skips this field itself; siblings the parent already updated return early.
                if (sibling instanceof FieldText && sibling.id != id) {
                    ((FieldText)sibling).setValue(values);
                }
            }
        }

        // update the kid node value
        for (Field kid : kids) {
            if (kid instanceof FieldText) {
                ((FieldText)kid).setValue(values[0]);
            }
        }

        // Every field that actually changes reaches this call, so one edit to a group of text
        // fields starts one recalculation pass per changed field.
        Form.notifyDataChanged(this);
        return true;
    }

    /**
     * Writes values[0] into V and the XFA data without the read-only, equality or parent and kid
     * handling. It never calls notifyDataChanged, so Form can store calculation results through it
     * without re-entering that loop. An empty argument list throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected void directlySetValue(String... values) {
        value = values[0];

        if (value != null) {
            dict.put("V", value);
            // update partialName's node value if XFA available.
            Form.INSTANCE.updateXfaByName(partialName, values[0]);
        } else {
            dict.remove("V");
            // update partialName's node value if XFA available.
            Form.INSTANCE.updateXfaByName(partialName, "");
        }

        modified = true;
    }

    private void init() {
        Object objFF = getByKey("Ff");
        // Ff is used only when it is an Integer; otherwise every flag stays false.
        if (objFF != null && objFF instanceof Integer) {
            int flag = (int) objFF;
            // Each flag is one bit of Ff tested by its own mask, so several can be set at once.
            multiline = (flag & 0x1000) != 0;
            password = (flag & 0x2000) != 0;
            fileSelect = (flag & 0x100000) != 0;
            doNotSpellCheck = (flag & 0x400000) != 0;
            doNotScroll = (flag & 0x800000) != 0;
            comb = (flag & 0x1000000) != 0;
            isRichText = (flag & 0x2000000) != 0;
        }

        // The maximum length of the field's text in character
        Object objML = getByKey("MaxLen");
        if (objML != null && objML instanceof Integer) {
            maxLength = (int) objML;
        } else {
            maxLength = Integer.MAX_VALUE;
        }

        // default value. format text
        Object objDV = getByKey("DV");
        if (objDV != null) {
            // CR LF pairs and lone CRs become the platform line separator, so "a\r\nb" and "a\rb"
            // both become "a\nb" where that separator is "\n".
            defaultValue = objDV.toString().replaceAll("\r\n?", System.getProperty("line.separator"));
        }

        // value. format text
        Object objV = getByKey("V");
        if (objV != null) {
            value = objV.toString().replaceAll("\r\n?", System.getProperty("line.separator"));
        }

        // rich text value, falls back to the plain value
        Object objRV = getByKey("RV");
        if (objRV != null) {
            richValue = objRV.toString().replaceAll("\r\n?", System.getProperty("line.separator"));
        } else {
            // Without RV the rich value starts as the plain value, which may be null.
            richValue = value;
        }

        // quadding: 0 left, 1 centered, 2 right
        Object objQ = getByKey("Q");
        if (objQ != null && objQ instanceof Integer) {
            textAlign = (int) objQ;

            // A Q outside 0 to 2 falls back to left; a missing or non-integer Q keeps the initial
            // 0.
            if (textAlign < 0 || textAlign > 2) {
                textAlign = 0;
            }
        }
    }
}
