package com.seldetor.form;

import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;

import java.util.ArrayList;
import java.util.List;

/**
 * FieldChoice
 */
public class FieldChoice extends Field {

    /**
     * Structure of options.
     */
    public static class Option {

        // Export value.
        public String exportValue;

        // Text value.
        public String optionName;

        // Is this option currently selected?
        public boolean selected;

    }

    // The value(s) for this field.
    private List<String> value;

    // The default value(s) for this field.
    private List<String> defaultValue;

    // Possible values.
    private List<Option> choices;

    // The top most visible option.
    private int topIndex;

    // Can this field be edited?
    private boolean edit;

    // Is this a combo field?
    private boolean combo;

    // Is spell checking disabled?
    private boolean doNotSpellCheck;

    // Are multiple selections possible?
    private boolean multiselect;

    // Commit on change.
    private boolean doCommitOnSelChange;

    // The formatted edit (if any).
    private String formattedChoice;

    // An edited choice?
    private String editedChoice;

    /**
     * Constructor
     *
     * @param dict   The dictionary object. Must be valid.
     * @param parent Parent field.
     */
    protected FieldChoice(final CAMDictionaryObject dict, final Field parent) {
        // The value lists are null until init runs, after the base constructor.
        super(dict, parent);

        // Must exist before init fills it from Opt.
        this.choices = new ArrayList<>();
        this.topIndex = 0;

        init();
    }

    /**
     * Gets the list of options.
     *
     * @return The list.
     */
    public List<Option> getChoices() {
        return this.choices;
    }

    /**
     * Checks that index is in range with the choices.
     *
     * @param x The index to test.
     * @return True if x is in range.
     */
    public boolean checkIndexInRange(int x) {
        // Example: with three choices, 0 to 2 are in range, while 3 and -1 are not.
        return (this.choices != null && x >= 0 && x < this.choices.size());
    }

    /**
     * Returns the index at the top.
     *
     * @return The index (zero based).
     */
    public int topIndex() {
        return this.topIndex;
    }

    /**
     * Is this a combo box?
     *
     * @return Whether it is.
     */
    public boolean combo() {
        return this.combo;
    }

    /**
     * Is this field editable?
     *
     * @return Whether its editable.
     */
    public boolean edit() {
        return this.edit;
    }

    /**
     * Does the item support multi selection?
     *
     * @return Whether it does.
     */
    public boolean multiselect() {
        return this.multiselect;
    }

    /**
     * Returns the no spell checking flag.
     *
     * @return Whether the flag is set.
     */
    public boolean doNotSpellCheck() {
        return this.doNotSpellCheck;
    }

    /**
     * Returns the commit on change flag.
     *
     * @return Whether the flag is set.
     */
    public boolean doCommitOnSelChange() {
        return this.doCommitOnSelChange;
    }

    /**
     * A count of selected options.
     *
     * @return The count.
     */
    public int selectedCount() {
        int ret = 0;
        for (final Option c : this.choices)
            if (c.selected) ++ret;
        return ret;
    }

    /**
     * Deselects all the selections.
     */
    public void deselectAll() {
        // Unlike unselectAll, this also rewrites the value and the V entry.
        if (readOnly) return;
        unselectAll();
        updateSelection();
    }

    /**
     * Unselects all items.
     */
    public void unselectAll() {
        // Only clears the flags. The value and V keep their old content until updateSelection.
        if (readOnly) return;
        for (final Option c : choices) c.selected = false;
    }

    /**
     * Retrieves the last formatted choice.
     *
     * @return The choice.
     */
    public String getFormattedChoice() {
        return formattedChoice;
    }

    /**
     * Retrieves the last edited choice.
     *
     * @return The choice.
     */
    public String getEditedChoice() {
        return editedChoice;
    }

    /**
     * Changes the edited text for a combo box.
     *
     * @param str The new value.
     */
    public void setEditedChoice(String str) {
        if (readOnly)
            return;

        // A null string clears both the edited choice and every selection. On a non-editable field
        // updateSelection ignores the edit, so V follows the now empty selections.
        editedChoice = null;
        unselectAll();
        if (str != null) editedChoice = str;

        updateSelection();
    }

    /**
     * Selects the choice at a given index.
     *
     * @param x The index.
     */
    public void selectAt(int x) {
        if (readOnly || x < 0 || x >= choices.size())
            return;
        // In single selection mode the new choice replaces any other.
        if (!multiselect)
            unselectAll();
        // Picking a listed choice discards free text on an editable field.
        if (edit)
            editedChoice = null;
        choices.get(x).selected = true;
        updateSelection();
    }

    /**
     * Toggles the choice at a given index.
     *
     * @param x The index.
     */
    public void toggleAt(int x) {
        if (readOnly || x < 0 || x >= choices.size())
            return;
        if (edit)
            editedChoice = null;
        // Other selections are left as they are, whatever multiselect says.
        choices.get(x).selected = !choices.get(x).selected;
        updateSelection();
    }

    /**
     * Forces select formattedChoice member.
     */
    public void forceFormat() {

        // There is nothing to format when there is neither an edited choice nor a value.
        if (editedChoice == null && getValue().isEmpty()) {
            return;
        }

        // The edited choice takes precedence over the value, and the event spans the whole text.
        // For value "Red" the selection runs from 0 to 3. The script's result is read back from
        // the event before commit.
        if (jsFormat != null) {
            Event.begin(this);
            Event.setSelStart(0);
            Event.setSelEnd(editedChoice != null ? editedChoice.length() : getValue().get(0).length());
            Event.setChange(editedChoice != null ? editedChoice : getValue().get(0));
            JsBridge.INSTANCE.run(jsFormat);
            formattedChoice = Event.getValue();
            Event.commit();
        } else
            formattedChoice = editedChoice != null ? editedChoice : getValue().isEmpty() ? null : getValue().get(0);
    }

    @Override
    public boolean reset() {
        if (readOnly)
            return false;

        // Editable fields only compare the edited text with a single default. On a mismatch a
        // single default becomes the edited text; otherwise the edit is cleared to an empty string
        // and the value lists are left alone.
        if (edit) {
            if (defaultValue.size() == 1 && defaultValue.get(0).equals(editedChoice))
                return false;

            if (defaultValue.size() == 1) {
                editedChoice = defaultValue.get(0);
                unselectAll();
                updateSelection();
                return true;
            }

            editedChoice = "";
            Form.notifyDataChanged(this);
            return true;
        }

        boolean found = true;

        // Order is ignored: value [B, A] matches default [A, B], and nothing changes.
        if (value.size() == defaultValue.size()) {
            for (String v : value) {
                found = defaultValue.contains(v);
                if (!found)
                    break;

            }
        } else
            found = false;

        if (found)
            return false;

        value.clear();
        value.addAll(defaultValue);

        unselectAll();

        // Only default entries that name an option get selected.
        for (Option opt : choices)
            if (value.contains(opt.optionName))
                opt.selected = true;

        updateSelection();

        return true;
    }

    /**
     * Gets the default value.
     *
     * @return The value.
     */
    @Override
    public List<String> getDefaultValue() {
        return defaultValue;
    }

    /**
     * Gets the value.
     *
     * @return The value.
     */
    @Override
    public List<String> getValue() {
        return value;
    }

    /**
     * Sets the value for the choice.
     *
     * @param str The string with the new value.
     * @return Always false.
     */
    @Override
    protected boolean setValue(String... str) {
        // Choices change through selectAt, toggleAt, setEditedChoice or directlySetValue. This
        // path never changes anything.
        return false;
    }

    @Override
    protected  void directlySetValue(String... str){
        // Entries naming no option stay in the value but select nothing. Skips the read-only check
        // and does not notify.
        value.clear();
        for (String v:str){
            value.add(v);
        }
        unselectAll();
        for (Option opt:choices){
            if (value.contains(opt.optionName))
                opt.selected = true;
        }
        // A single value is written as a string. None or several go in as an array.
        if (value.size()==1){
            dict.put("V",value.get(0));
        }else{
            CAMArrayObject arr = new CAMArrayObject();
            for (String s:value)
                arr.add(s);
            dict.put("V",arr);
        }
        modified = true;
    }

    /**
     * Updates the value and the dictionary from the edited choice
     * or the currently selected options.
     */
    private void updateSelection() {
        if (readOnly) return;
        value.clear();

        // An edited choice only wins on editable fields.
        if (edit && editedChoice != null) {
            dict.put("V", editedChoice);
            value.add(editedChoice);
        } else {
            int nSelected = selectedCount();
            if (nSelected == 0)
                dict.remove("V");
            else if (nSelected == 1) {
                // With one selection, V is a plain string. Options with a null name are skipped.
                for (Option c : choices) {
                    if (c.selected && c.optionName != null) {
                        value.add(c.optionName);
                        dict.put("V", c.optionName);
                        break;
                    }
                }
            } else {
                for (Option c : choices) {
                    if (c.selected && c.optionName != null)
                        value.add(c.optionName);
                }
                // Several selections are written as an array in option order.
                CAMArrayObject arr = new CAMArrayObject();
                for (String v : value)
                    arr.add(v);
                dict.put("V", arr);
            }
        }
        // Marked modified and notified even when nothing differs.
        modified = true;
        Form.notifyDataChanged(this);
    }

    /**
     * Initialize an options structure list.
     */
    private void init() {
        value = new ArrayList<>();
        defaultValue = new ArrayList<>();
        Object flags = getByKey("Ff");
        if (flags!=null&&flags instanceof Integer){
            // Ff bits: 0x20000 combo, 0x40000 edit, 0x200000 multiselect, 0x400000 no spell check,
            // 0x4000000 commit on change.
            combo = ((Integer)flags & 0x20000) != 0;
            edit = ((Integer)flags & 0x40000) != 0;
            multiselect = ((Integer)flags & 0x200000) != 0;
            doNotSpellCheck = ((Integer)flags & 0x400000) != 0;
            doCommitOnSelChange = ((Integer)flags & 0x4000000) != 0;
        }
        // TI is not inherited from parents.
        flags = dict.get("TI");//optional
        if (flags!=null&&flags instanceof Integer)
            topIndex = (Integer)flags;
        flags = getByKey("Opt");
        if (flags!=null&&flags instanceof CAMArrayObject){
            CAMArrayObject arr = (CAMArrayObject)flags;
            for (Object o:arr){
                // A plain string is both export value and name. A pair gives the export value,
                // then the name. Shorter arrays and other entries are skipped.
                if (o instanceof String) {
                    Option c = new Option();
                    c.exportValue = o.toString();
                    c.optionName=o.toString();
                    choices.add(c);
                }else if (o instanceof CAMArrayObject){
                    CAMArrayObject oar = (CAMArrayObject)o;
                    if (oar.size()>=2){
                        Option c = new Option();
                        c.exportValue = oar.get(0).toString();
                        c.optionName=oar.get(1).toString();
                        choices.add(c);
                    }
                }
            }
        }
        flags = getByKey("V");
        if (flags!=null){
            // The first option with that name is selected. An unmatched string becomes the edited
            // choice.
            if (flags instanceof String) {
                boolean matched = false;
                for (Option opt : choices) {
                    if (opt.optionName != null && opt.optionName.equals(flags.toString())) {
                        opt.selected = true;
                        matched = true;
                        value.add(opt.optionName);
                        break;
                    }
                }
                if (!matched) {
                    //A value not among the options is taken as a user-entered choice.
                    editedChoice = flags.toString();
                    value.add(editedChoice);
                }
            }else if (flags instanceof CAMArrayObject){
                // From an array, only entries naming an option are kept, in option order. Unknown
                // entries are dropped.
                CAMArrayObject arr = (CAMArrayObject)flags;
                for (Option opt : choices) {
                    if (opt.optionName != null && arr.contains(opt.optionName)) {
                        opt.selected = true;
                        value.add(opt.optionName);
                    }
                }
            }
        }
        flags = getByKey("DV");
        if (flags!=null){
            if (flags instanceof String){
                boolean matched = false;
                for (Option opt : choices) {
                    if (opt.optionName != null && opt.optionName.equals(flags.toString())) {
                        matched = true;
                        defaultValue.add(opt.optionName);
                        break;
                    }
                }
                // Unlike V, an unmatched default string is kept as it is.
                if (!matched) {
                    defaultValue.add(flags.toString());
                }
            }else if (flags instanceof CAMArrayObject){
                CAMArrayObject arr = (CAMArrayObject)flags;
                for (Option opt : choices) {
                    if (opt.optionName != null && arr.contains(opt.optionName)) {
                        defaultValue.add(opt.optionName);
                    }
                }
            }
        }
    }

}
