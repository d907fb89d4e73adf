package com.seldetor.form;

import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.core.object.CAMStreamObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Field
 * Acro-Forms Field class
 */
public class Field {

    // A unique ID for the field.
    public final String id;

    // Link to parent field if this's a compound field.
    // NULL this's the top field.
    protected Field parent;

    // Children (fields).
    protected List<Field> kids;

    // Widget connected to field
    protected List<Widget> widgets;

    // PDF dictionary object.
    protected CAMDictionaryObject dict;

    // Field name (partial).
    protected String partialName;

    // Alt name
    protected String alternativeName;

    // Export name
    protected String mappingName;

    // Javascript strings of events.
    protected String jsFormat, jsCalc, jsValidation, jsKey;

    // Read only field (cannot be changed by user actions).
    protected boolean readOnly;

    // This field is required.
    protected boolean isRequired;

    // NoExport field.
    protected boolean noExport;

    // Is this a terminal field.
    protected boolean terminal;

    // Has this been modified.
    protected boolean modified;

    // default value
    private String defaultValue;

    // value
    private String value;

    /**
     * Constructor.
     *
     * @param dict   The dictionary object. Must be valid.
     * @param parent Parent field.
     */
    private static long lastId;

    private static synchronized long nextId() {
        return lastId = Math.max(System.nanoTime(), lastId + 1);
    }

    protected Field(final CAMDictionaryObject dict, final Field parent) {

        // A field without a dictionary has nothing to read flags, names or values from, so
        // construction fails at once.
        if (dict == null) throw new RuntimeException("Field must be constructed from a dictionary");

        // The id is the construction time in nanoseconds, as a decimal string, moved on by one
        // when the clock has not moved since the field before, so that each field has its own.
        this.id = String.valueOf(nextId());
        this.dict = dict;
        this.parent = parent;
        this.terminal = false;

        // Kids may be stored by reference, so one level of indirection is resolved before the
        // array test.
        Object kidsTest = dict.get("Kids");

        if (kidsTest != null && kidsTest instanceof CAMIndirectObject) {
            kidsTest = ((CAMIndirectObject) kidsTest).getObjectData();
        }

        this.kids = new ArrayList<>();
        this.widgets = new ArrayList<>();

        if (kidsTest != null && kidsTest instanceof CAMArrayObject) {

            for (Object o : (CAMArrayObject) kidsTest) {

                // Kids that are not dictionaries after resolving are skipped.
                if (o instanceof CAMIndirectObject)
                    o = ((CAMIndirectObject) o).getObjectData();

                CAMDictionaryObject kid;

                if (o != null && o instanceof CAMDictionaryObject)
                    kid = (CAMDictionaryObject) o;
                else
                    continue;

                // FT is tested first, so a dictionary that is both field and widget becomes a
                // field. A Widget-subtyped dictionary without FT becomes a widget of this field,
                // and a kid with neither entry is taken as a field.
                Object ft = kid.get("FT");
                Object st = kid.get("Subtype");

                if (ft != null)
                    this.kids.add(Form.createField(kid, this));
                else if (st != null) {
                    // A kid with another subtype and no FT is skipped.
                    if (st instanceof CAMNameObject && ((CAMNameObject) st).getName().equals("Widget"))
                        createWidget(kid);
                } else
                    this.kids.add(Form.createField(kid, this));

            }

        } else {

            // Without a Kids array, the field dictionary itself is the widget when its Subtype is
            // Widget.
            Object subtype = dict.get("Subtype");

            if (subtype != null && subtype instanceof CAMNameObject && (((CAMNameObject) subtype).getName().equals("Widget")))
                createWidget(dict);
        }

        // Runs after the widgets are created, so terminal is already known here.
        init();
    }

    /**
     * Returns the full name of the field.
     *
     * @return The full name of the field.
     */
    public String getFullName() {
        // Example: parent full name "form" and partial name "total" give "form.total". A top field
        // gives just its partial name.
        StringBuilder str = new StringBuilder();
        if (parent != null) str.append(parent.getFullName());
        if (str.length() > 0) str.append('.');
        str.append(partialName);
        return str.toString();
    }

    /**
     * Returns the partial name of the field.
     *
     * @return The partial name of the field.
     */
    public String getPartialName() {
        return partialName;
    }

    /**
     * Searches for a field with a given indirect reference.
     *
     * @param r An indirection.
     * @return The matching field or NULL if it could not be found.
     */
    public Field findFieldByIndirect(CAMIndirectObject r) {
        if (r == null)
            return null;

        // Matches on object number and generation. The first match in depth-first order wins.
        CAMIndirectObject me = dict.getIndirectObject();
        if (me != null && r.getGen() == me.getGen() && r.getNum() == me.getNum()) return this;

        Field f;
        for (Field kid : kids) {
            f = kid.findFieldByIndirect(r);
            if (f != null)
                return f;
        }

        return null;
    }

    /**
     * Searches for a widget with a given indirect reference.
     *
     * @param r An indirection.
     * @return The matching widget or NULL if it could not be found.
     */
    public Widget findWidgetByIndirect(CAMIndirectObject r) {
        if (r == null)
            return null;

        // Only terminal fields own widgets, so the search either checks this field's widgets or
        // descends into the kids, never both.
        if (terminal) {
            for (Widget widget : widgets) {
                CAMIndirectObject id = widget.dict.getIndirectObject();
                if (id == null)
                    continue;
                if (id.getNum() == r.getNum() && id.getGen() == r.getGen())
                    return widget;
            }
        } else {
            for (Field kid : kids) {
                Widget n = kid.findWidgetByIndirect(r);
                if (n != null)
                    return n;
            }
        }

        return null;
    }

    /**
     * Formats the external value.
     */
    public void format() {
        // An absent or empty script is never sent to the bridge.
        if (jsFormat != null && !jsFormat.isEmpty())
            JsBridge.INSTANCE.run(jsFormat);
    }

    /**
     * Calculates this field.
     */
    public void calculate() {
        if (jsCalc != null && !jsCalc.isEmpty())
            JsBridge.INSTANCE.run(jsCalc);
    }

    /**
     * Validates this field.
     */
    public void validate() {
        if (jsValidation != null && !jsValidation.isEmpty())
            JsBridge.INSTANCE.run(jsValidation);
    }

    /**
     * Sends the scripts on key stroke.
     */
    public void keyStroked() {
        if (jsKey != null && !jsKey.isEmpty())
            JsBridge.INSTANCE.run(jsKey);
    }

    /**
     * Resets the field to its default value.
     *
     * @return True if anything has been altered, false otherwise.
     */
    public boolean reset() {
        // Read-only fields are left untouched. Otherwise this reports true even when the value
        // already equals the default.
        if (readOnly)
            return false;

        if (defaultValue != null) {
            dict.put("V", defaultValue);
            Form.INSTANCE.updateXfaByName(partialName, defaultValue);
            value = defaultValue;
        } else {
            // With no default, the V entry is removed and XFA is given an empty string.
            dict.remove("V");
            Form.INSTANCE.updateXfaByName(partialName, "");
            value = null;
        }

        return true;
    }

    /**
     * Retrieves the default value.
     *
     * @return The default value.
     */
    public List<String> getDefaultValue() {
        List<String> ret;

        // An unset default is inherited from the parent. The empty list returned at the top is
        // immutable.
        if (defaultValue != null) {
            ret = new ArrayList<>();
            ret.add(defaultValue);
        } else if (parent != null)
            ret = parent.getDefaultValue();
        else
            ret = Collections.emptyList();

        return ret;
    }

    /**
     * Retrieves the current value.
     *
     * @return The value.
     */
    public List<String> getValue() {
        List<String> ret;

        if (value != null) {
            ret = new ArrayList<>();
            ret.add(value);
        } else if (parent != null)
            ret = parent.getValue();
        else
            ret = Collections.emptyList();

        return ret;
    }

    /**
     * Does this field store a number?.
     *
     * @return True if it holds a number, false otherwise.
     */
    public boolean isNumberField() {
        // Detected by the keystroke script calling AFNumber_Keystroke.
        return (jsKey != null && jsKey.startsWith("AFNumber_Keystroke"));
    }

    /**
     * Returns if this field should be exported.
     *
     * @return True if this should not be exported, false otherwise.
     */
    public boolean noExport() {
        return noExport;
    }

    /**
     * Inheritable lookup that walks up the parents until one holds the key. Returns null if none
     * does.
     */
    protected Object getByKey(String str) {

        Object ret = dict.get(str);

        if (ret == null) {
            if (parent == null)
                ret = null;
            else ret = parent.getByKey(str);
        }
        return ret;
    }

    /**
     * Sets the value for this field.
     *
     * @param str The value.
     * @return True if anything changed, false otherwise.
     */
    protected boolean setValue(String... str) {

        // Only the first element is used. Returns false when read-only, when given no values, or
        // when the value would not change (null to null, or an equal string).
        if (readOnly || str.length == 0)
            return false;

        if (value == null && str[0] == null)
            return false;

        if (value != null && value.equals(str[0]))
            return false;

        value = str[0];
        if (value != null) {
            dict.put("V", value);
            Form.INSTANCE.updateXfaByName(partialName, str[0]);
        } else {
            dict.remove("V");
            Form.INSTANCE.updateXfaByName(partialName, "");
        }

        // Unlike directlySetValue, this path notifies the form of the change.
        modified = true;
        Form.notifyDataChanged(this);

        return true;
    }

    /**
     * Writes without the read-only or unchanged checks and without notifying the form. str must
     * hold at least one element.
     */
    protected void directlySetValue(String... str) {

        value = str[0];
        if (value != null) {
            dict.put("V", value);
            Form.INSTANCE.updateXfaByName(partialName, str[0]);
        } else {
            dict.remove("V");
            Form.INSTANCE.updateXfaByName(partialName, "");
        }

        modified = true;
    }

    /**
     * Initialize fields from the dictionary entries.
     */
    private void init() {
        // Ff bits: 1 read-only, 2 required, 4 no export. Every key here is looked up through the
        // parents, so a kid without T reports its parent's partial name.
        Object flags = getByKey("Ff");
        if (flags!=null&&flags instanceof Integer){
            readOnly = ((Integer)flags&1)!=0;
            isRequired = ((Integer)flags&2)!=0;
            noExport = ((Integer)flags&4)!=0;
        }
        flags = getByKey("T");
        if (flags!=null&&flags instanceof String)
            partialName = flags.toString();
        flags = getByKey("TU");
        if (flags!=null&&flags instanceof String)
            alternativeName = flags.toString();
        flags = getByKey("TM");
        if (flags!=null&&flags instanceof String)
            mappingName = flags.toString();

        flags = getByKey("AA");
        if (flags!=null&&flags instanceof CAMDictionaryObject){
            CAMDictionaryObject aa = (CAMDictionaryObject)flags;
            jsFormat = getJavascript(aa,"F");
            jsCalc = getJavascript(aa,"C");
            jsValidation = getJavascript(aa,"V");
            jsKey = getJavascript(aa,"K");
        }
        // Name objects give their name. Any other type is kept as its toString text.
        flags = getByKey("V");
        if (flags!=null){
            if (flags instanceof CAMNameObject){
                value = ((CAMNameObject)flags).getName();
            }else value=flags.toString();
        }
        flags = getByKey("DV");
        if (flags!=null){
            if (flags instanceof CAMNameObject){
                defaultValue = ((CAMNameObject)flags).getName();
            }else defaultValue=flags.toString();
        }
    }

    /**
     * The action may be indirect, and its JS entry may be a string or a stream. Anything else
     * yields null.
     */
    private String getJavascript(CAMDictionaryObject aa,String key){
        String ret = null;
        Object o = aa.get(key);
        if (o!=null){
            if (o instanceof CAMIndirectObject){
                o=((CAMIndirectObject)o).getObjectData();
            }
            if (o instanceof CAMDictionaryObject){
                Object js = ((CAMDictionaryObject)o).get("JS");
                if (js!=null){
                    if (js instanceof String)
                        ret = js.toString();
                    else if (js instanceof CAMStreamObject)
                        ret = ((CAMStreamObject)js).getDataAsString();
                }
            }
        }
        return ret;
    }

    /**
     * Marks the field terminal even when its class has no widget type. In that case no widget is
     * added.
     */
    private void createWidget(CAMDictionaryObject kid) {
        terminal = true;
        Widget widget = null;
        if (this instanceof FieldButton) {
            widget = new WidgetButton(this, kid);
        } else if (this instanceof FieldText)
            widget = new WidgetText(this, kid);
        else if (this instanceof FieldChoice)
            widget = new WidgetChoice(this, kid);
        if (widget != null)
            this.widgets.add(widget);
    }

}
