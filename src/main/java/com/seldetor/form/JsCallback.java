/*
 * Static methods that give messages, an alert dialog and form field access as plain strings, with
 * no instances allowed. Lookups of message text, field names, ids and values return an empty
 * string where a null or a miss would occur, except the array lookup, which passes Form's result
 * through. Field access goes to the static Form methods, so it reflects the form Form is holding
 * at the time. Alerts need an Activity assigned first and are otherwise dropped.
 */
package com.seldetor.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings({ "unused" })
public class JsCallback {
    /**
     * Predefined string sent via javascript bridge.
     */
    private final static HashMap<String, String> PREDEFINED = new HashMap<String, String>();

    static {
        // The %s placeholders are format arguments that the caller fills in, one for the single
        // bounds and two for the range message.
        PREDEFINED.put("IDS_GREATER_THAN", "Invalid value: must be greater than or equal to %s.");
        PREDEFINED.put("IDS_GT_AND_LT", "Invalid value: must be greater than or equal to %s and less than or equal to %s.");
        PREDEFINED.put("IDS_LESS_THAN", "Invalid value: must be less than or equal to %s.");

        PREDEFINED.put("IDS_INVALID_MONTH", "** Invalid **");
        // This entry ends with a space and IDS_INVALID_DATE2 starts with one, so the two can be
        // joined around a field name and a format.
        PREDEFINED.put("IDS_INVALID_DATE", "Invalid date/time: please ensure that the date/time exists. Field ");
        PREDEFINED.put("IDS_INVALID_DATE2", " should match format ");
        PREDEFINED.put("IDS_INVALID_VALUE", "The value entered does not match the format of the field");

        PREDEFINED.put("IDS_AM", "am");
        PREDEFINED.put("IDS_PM", "pm");

        // Each name is followed by its month number in brackets; short forms repeat the number,
        // and May appears only once because its short form is the same word.
        PREDEFINED.put("IDS_MONTH_INFO", "January[1]February[2]March[3]April[4]May[5]June[6]July[7]August[8]September[9]October[10]November[11]December[12]Jan[1]Feb[2]Mar[3]Apr[4]Jun[6]Jul[7]Aug[8]Sep[9]Oct[10]Nov[11]Dec[12]");
        // Numbering starts with Sunday as 1, and the three-letter forms repeat the same numbers.
        PREDEFINED.put("IDS_DAY_INFO", "Sunday[1]Monday[2]Tuesday[3]Wednesday[4]Thursday[5]Friday[6]Saturday[7]Sun[1]Mon[2]Tue[3]Wed[4]Thu[5]Fri[6]Sat[7]");
    }

    // Shared dialog host for all callbacks; it stays null until assignActivity is called, and
    // while it is null callback_Alert does nothing.
    private static Activity activity;

    private JsCallback() {
    }

    /**
     * Link and assign the dialog host.
     *
     * @param act Activity which hosts the dialog
     */
    public static void assignActivity(Activity act) {
        JsCallback.activity = act;
    }

    // Unknown keys, null included, give an empty string rather than null.
    public static String callback_GetPredefinedString(String key) {
        String value = PREDEFINED.get(key);
        return value == null ? "" : value;
    }

    // Posts to the UI thread, so it can be called from any thread; it returns before the dialog
    // appears and does not wait for OK.
    public static void callback_Alert(final String message) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Not cancelable, so only the OK button closes the dialog.
                    AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(false).setTitle(null).setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.show();
                }
            });
        }
    }

    // Maps an id to the field's full name; the name lookup below goes the other way, from a name
    // to an id.
    public static String callback_FindFieldById(String id) {
        Field field = Form.findFieldById(id);
        return field == null ? "" : field.getFullName();
    }

    public static String callback_FindFieldByName(String name) {
        Field field = Form.findFieldByName(name);
        return field == null ? "" : field.id;
    }

    // A multi-valued field yields only its first entry; a null or empty list gives "".
    public static String callback_GetFieldValueById(String id) {
        List<String> value = Form.getValue(id);
        return value == null || value.isEmpty() ? "" : value.get(0);
    }

    // Same first-entry rule as the current value, applied to the field's default value.
    public static String callback_GetFieldDefaultValueById(String id) {
        List<String> value = Form.getDefaultValue(id);
        return value == null || value.isEmpty() ? "" : value.get(0);
    }

    public static void callback_SetFieldValueById(String id, String value) {
        Form.setValue(id, value);
    }

    // Unlike the other lookups, this passes Form's array through without turning null into an
    // empty value.
    public static String[] callback_GetFieldArrayById(String id) {
        return Form.getFieldArrayById(id);
    }
}
