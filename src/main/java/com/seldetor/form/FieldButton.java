package com.seldetor.form;

import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FieldButton
 */
public class FieldButton extends Field {

    public enum TypeButton {Check, Push, Radio}

    // Button type.
    private TypeButton type;

    // The current value.
    private String value;

    // The default value.
    private String defaultValue;

    // Cannot force a radio button to toggle to 'Off' with mouse clicks.
    private boolean noToggleToOff;

    /**
     * Constructor
     *
     * @param dict   The dictionary object. Must be valid.
     * @param parent Parent field.
     */
    protected FieldButton(final CAMDictionaryObject dict, final Field parent) {
        super(dict, parent);
        this.noToggleToOff = false;
        this.type = TypeButton.Check;

        // Push (0x10000) wins over radio (0x8000), and 0x4000 is read only for radios. Without Ff
        // the button stays a check box.
        Object ff = getByKey("Ff");
        if (ff!=null&&ff instanceof Integer){
            int ff0 = (Integer)ff;
            if ((ff0&0x10000)!=0) this.type = TypeButton.Push;
            else if ((ff0&0x8000)!=0) {
                this.type=TypeButton.Radio;
                if ((ff0&0x4000)!=0) this.noToggleToOff=true;
            }
        }
        // Push buttons hold no value.
        if (type.equals(TypeButton.Push)) return;
        // Unlike the inherited keys, V and DV are read from this dictionary only, and only as name
        // objects.
        ff = dict.get("V");
        if (ff!=null&&ff instanceof CAMNameObject) this.value=((CAMNameObject)ff).getName();
        ff = dict.get("DV");
        if (ff!=null&&ff instanceof CAMNameObject) this.defaultValue=((CAMNameObject)ff).getName();
    }

    /**
     * Retrieves the button type.
     *
     * @return The type.
     */
    public TypeButton getType() {
        return this.type;

    }

    /**
     * Gets the current appearance state key (must be one of the possible states).
     *
     * @return The state key.
     */
    public String getAppearanceState() {
        // Looked up through the parents. A non-name entry is returned as its text.
        Object o = getByKey("AS");
        return o!=null?o instanceof CAMNameObject?((CAMNameObject)o).getName():o.toString():null;
    }

    /**
     * Sets the appearance state key (must be one of the possible states).
     *
     * @param str The state key.
     */
    public void setAppearanceState(String str) {
        dict.put("AS", new CAMNameObject(str));
    }

    /**
     * Resets the field to its default value.
     *
     * @return True if anything is modified, false otherwise.
     */
    @Override
    public boolean reset() {
        if (type.equals(TypeButton.Push) || readOnly)
            return false;

        // noToggleToOff would refuse "Off", so it is lifted for the reset and restored afterwards.
        // With no default the button resets to "Off".
        boolean bkup = this.noToggleToOff;
        this.noToggleToOff = false;
        this.modified = setValue(defaultValue != null ? defaultValue : "Off");
        this.noToggleToOff = bkup;
        return this.modified;
    }

    /**
     * Gets the default value.
     *
     * @return The value.
     */
    @Override
    public List<String> getDefaultValue() {
        List<String> ret;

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
     * Gets the value.
     *
     * @return The value.
     */
    @Override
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
     * Sets the value for the button.
     *
     * @param str The string with the new value.
     * @return True if anything has changed, false otherwise.
     */
    @Override
    protected boolean setValue(String... str) {
        if (readOnly || type.equals(TypeButton.Push) || str.length == 0)
            return false;

        // A terminal kid of a button field, given null, sets its parent to "Off" and reports
        // the parent's result.
        if (terminal && parent!=null && parent instanceof FieldButton && str[0]==null){
            if (parent.setValue("Off")){
                this.modified = true;
                Form.notifyDataChanged(this);
                return true;
            }
            return false;
        }

        // Any state other than "Off" counts as on.
        boolean isOn = !"Off".equals(str[0]);
        if (!isOn && noToggleToOff)
            return false;

        String curr = getValue().isEmpty() ? null : getValue().get(0);
        boolean currSet = false, newSet = false;
        // A terminal button walks its own widgets. Otherwise it walks the first widget of each
        // kid, so every kid needs at least one widget.
        int limit = terminal ? widgets.size() : kids.size();

        for (int i = 0; i < limit; i++) {
            WidgetButton n = (WidgetButton) (terminal ? widgets.get(i) : kids.get(i).widgets.get(0));
            String as = n.onStr();
            // The widget showing the old state is switched off. When turning off, the walk stops
            // there.
            if (curr != null && curr.equals(as)) {
                n.setAppearanceState("Off");
                if (!isOn)
                    break;

                currSet = true;
            }
            if (isOn && str[0].equals(as)) {
                n.setAppearanceState(str[0]);
                newSet = true;
            }

            // Both the old and the new widget are found, so the rest need no change.
            if (currSet && newSet)
                break;

        }

        // update only refuses a read-only field, which is excluded above, so a call reaching here
        // reports a change.
        if (update(str[0])) {
            Form.notifyDataChanged(this);
            return true;
        }

        return false;
    }

    @Override
    protected  void directlySetValue(String... str){
        String v = str[0];
        setAppearanceState(v);
        dict.put("V",new CAMNameObject(v));
        value = v;
        modified = true;
        Form.INSTANCE.updateXfaByName(partialName, v);
    }

    /**
     * Updates the button state.
     *
     * @param val The new state.
     * @return True if anything changes, false otherwise.
     */
    private boolean update(String val) {

        if (readOnly) return  false;

        setAppearanceState(val);
        dict.put("V",new CAMNameObject(val));
        value = val;
        modified = true;

        Form.INSTANCE.updateXfaByName(partialName, val);

        return true;
    }
}
