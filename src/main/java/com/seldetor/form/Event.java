/*
 * Static bridge to native event state, used by FieldChoice.forceFormat in order: begin with a
 * field's id, set selection and change text, run a script, read the value, then commit.
 */
package com.seldetor.form;

public class Event {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Event() {
    }

    public static void begin(Field target) {
        // A null field is skipped, so nothing reaches the native begin.
        if (target != null)
            Event.begin(target.id);
    }

    public static native void begin(String target);

    public static native void setSelStart(int selStart);

    public static native void setSelEnd(int selEnd);

    public static native void setValue(String value);

    public static native String getValue();

    public static native void setChange(String change);

    public static native void reset();

    public static native void setWillCommit(boolean flag);

    public static native boolean rc();

    public static native boolean commit();

    public static native void setSilenceErrors(boolean flag);

}
