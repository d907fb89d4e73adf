/*
 * Keeps the app's settings and saved state in the default SharedPreferences: viewer options,
 * annotation tool defaults, page navigation, file-manager state, clipboard-style file paths and
 * per-service cloud account data. The single enum constant holds one SharedPreferences reference
 * that assignContext sets. Every other method reads or writes through that reference, so
 * assignContext must run with a non-null Context before any getter or setter, or the call throws
 * NullPointerException. Writers open an editor, put or remove keys and commit synchronously. Many
 * keys join a caller-supplied prefix (an annotation type, a file-manager mode or a cloud service
 * type) with a fixed suffix, so each prefix gets its own copy of the setting.
 */
package com.seldetor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.seldetor.activity.FileManagerActivity;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.model.BaseAnnotation;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ref to SharedPreference
 */
public enum AppPreferences {
    /**
     * The one enum constant is the shared access point; the JVM creates it exactly once, and all
     * state hangs off its pre field.
     */
    INSTANCE;

    /**
     * Null until assignContext succeeds; no method here checks it, so each accessor depends on
     * that earlier call.
     */
    private SharedPreferences pre;


    private static final String APP_FIRST_RUN_DATE = "app_first_run_date";

    /**
     * Binds only once: after pre is set, later calls are ignored even with a different Context. A
     * null context leaves pre unset, so a later call can still bind it.
     */
    public static void assignContext(Context context) {
        if (INSTANCE.pre == null && context != null) {
            INSTANCE.pre = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Stores the date as epoch milliseconds, so the date must be non-null.
     */
    public void saveAppFirstRunDate(Date date) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putLong(APP_FIRST_RUN_DATE, date.getTime());
        editor.commit();
    }

    /**
     * Returns 0 when no date has been saved, which lets callers tell a first run apart from a
     * stored timestamp.
     */
    public long getAppFirstRunDate() {
        return pre.getLong(APP_FIRST_RUN_DATE, 0);
    }

    private static final String DOCUMENT_DIR = "document_dir";

    public void saveDocumentDir(String path) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(DOCUMENT_DIR, path);
        editor.commit();
    }

    /**
     * Returns null when no directory has been saved.
     */
    public String getDocumenetDir() {
        return pre.getString(DOCUMENT_DIR, null);
    }


    /**
     * Despite the parameter name, the value is an already serialised string, stored exactly as
     * passed.
     */
    public void saveFileRecent(String arrayList) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString("Camellia_FileRecent", arrayList);
        editor.commit();
    }

    /**
     * Falls back to the text of an empty JSON array, so a caller that parses the result gets an
     * empty list rather than null.
     */
    public String getFileRecent() {
        return pre.getString("Camellia_FileRecent", "[]");
    }

    /**
     * After removal, getFileRecent returns its "[]" default again.
     */
    public void clearRecent() {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove("Camellia_FileRecent");
        editor.commit();
    }

    /**
     * The caller's key is used verbatim, with no prefix or suffix, so it must not clash with any
     * other key in the same preferences file.
     */
    public void savePageNumber(int pageNo, String key) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(key, pageNo);
        editor.commit();
    }

    /**
     * Returns 0 for a key that has never been saved.
     */
    public int getPageNumber(String key) {
        return pre.getInt(key, 0);

    }

    /**
     * Removes only the page number. The scale saved by savePageScale sits under key + "PAGE SCALE"
     * and stays.
     */
    public void removePageNumber(String key) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Appends a suffix so scale and page number can share one caller key; key "a.pdf" stores its
     * scale under "a.pdfPAGE SCALE".
     */
    public void savePageScale(float scale, String key) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putFloat(key + "PAGE SCALE", scale);
        editor.commit();
    }

    /**
     * Returns 3 when no scale has been saved for this key.
     */
    public float getPageScale(String key) {
        return pre.getFloat(key + "PAGE SCALE", 3f);

    }

    /**
     * String values stored under "preferences_page_turning"; getPageTurning returns one of these,
     * or whatever other text was written under that key.
     */
    public static final String VERTICAL_SCROLLING = "Continuous";
    public static final String HORIZONTAL = "Horizontal";
    public static final String VERTICAL = "Vertical";

    /**
     * Defaults to continuous vertical scrolling when nothing is stored.
     */
    public String getPageTurning() {
        return pre.getString("preferences_page_turning", VERTICAL_SCROLLING);
    }
    /**
     * String values stored under "preferences_cloud_sync_mode".
     */
    public static final String CLOUD_DISABLE = "Disable";
    public static final String CLOUD_WIFI = "Wifi";
    public static final String CLOUD_WIFI_3G = "Wifi + 3G";
    /**
     * Defaults to Wifi-only sync when the mode is unset.
     */
    public String getCloudSyncMode() {
        return pre.getString("preferences_cloud_sync_mode", CLOUD_WIFI);
    }

    /**
     * String values stored under "preferences_page_view".
     */
    public static final String PAGEVIEW_FIT_WIDTH = "Fit Width";
    public static final String PAGEVIEW_FIT_SCREEN = "Fit Screen";

    public String getPageView() {
        return pre.getString("preferences_page_view", PAGEVIEW_FIT_WIDTH);
    }

    public static final String PAGE_RENDER_NORMAL = "Normal";
    public static final String PAGE_RENDER_SPEED = "Speed";

    /**
     * Defaults to the "Normal" render mode when nothing is stored.
     */
    public String getPageRenderMode() {
        return pre.getString("preferences_render_mode", PAGE_RENDER_NORMAL);
    }

    public static final String THEME_VIEW_LIGHT = "Light";
    public static final String THEME_VIEW_DARK = "Dark";

    /**
     * The dark theme is the default when nothing is stored.
     */
    public String getThemeView() {
        return pre.getString("preferences_theme_view", THEME_VIEW_DARK);
    }

    /**
     * Shares its key with getThemeView, so the saved value replaces the dark default.
     */
    public void saveThemeView(String theme){
        SharedPreferences.Editor editor = pre.edit();
        editor.putString("preferences_theme_view", theme);
        editor.commit();
    }

    /**
     * Exact string match against "Dark". It is true when nothing is stored, because of
     * getThemeView's default, and false for any other text.
     */
    public boolean isDarkTheme(){
        return getThemeView().equals(THEME_VIEW_DARK);
    }

    /**
     * OUTLINE_NORMAL and PAGE_RENDER_NORMAL are both "Normal"; they are told apart only by the
     * preference key they are stored under.
     */
    public static final String OUTLINE_NORMAL = "Normal";
    public static final String OUTLINE_LARGE = "Large";

    public String getOutlineTextSize() {
        return pre.getString("preferences_outline_text_size", OUTLINE_NORMAL);
    }

    /**
     * Returns an empty author name when none is configured.
     */
    public String getAnnotationAuthor() {
        return pre.getString("preferences_author", "");
    }

    /**
     * Key is the type name plus "_Color"; Highlight is stored under "Highlight_Color".
     */
    public void saveColorAnnot(String typeAnnot, int color) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(typeAnnot + "_Color", color);
        editor.commit();
    }

    /**
     * The default depends on the type: opaque yellow for Text and Highlight, opaque red for every
     * other type string.
     */
    public int getColorAnnot(String typeAnnot) {
        return pre.getInt(typeAnnot + "_Color", (BaseAnnotation.Type.Text.toString().equals(typeAnnot) || (BaseAnnotation.Type.Highlight.toString().equals(typeAnnot)))
                ? Color.argb(255, 255, 255, 0) : Color.argb(255, 255, 0, 0));
    }

    /**
     * After removal, getColorAnnot returns its type-dependent default again.
     */
    public void removeColorAnnot(String typeAnnot) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "_Color");
        editor.commit();
    }

    /**
     * Key is the type name plus "Color_Backgroud", so each type keeps its own background colour.
     */
    public void saveColorBackground(String typeAnnot, int isColor) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(typeAnnot + "Color_Backgroud", isColor);
        editor.commit();
    }

    /**
     * The default is fully transparent (alpha 0), which putRecentColor treats as nothing to
     * record.
     */
    public int getColorBackground(String typeAnnot) {
        return pre.getInt(typeAnnot + "Color_Backgroud", Color.argb(0, 255, 255, 255));
    }

    public void removeColorBackground(String typeAnnot) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "Color_Backgroud");
        editor.commit();
    }

    /**
     * Stored as a float under the type name plus "_Opacity".
     */
    public void saveOpacityColorAnnot(String typeAnnot, float opacity) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putFloat(typeAnnot + "_Opacity", opacity);
        editor.commit();
    }

    /**
     * Returns 255 for a type whose opacity has never been saved.
     */
    public float getOpacity(String typeAnnot) {
        return pre.getFloat(typeAnnot + "_Opacity", 255);
    }

    public void removeOpacity(String typeAnnot) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "_Opacity");
        editor.commit();
    }

    /**
     * Stores the width per type under the type name plus "_Width".
     */
    public void saveWidthAnnot(String typeAnnot, float width) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putFloat(typeAnnot + "_Width", width);
        editor.commit();
    }

    /**
     * The default width is 0 for FreeText and 1 for every other type.
     */
    public float getWidthAnnot(String typeAnnot) {
        return pre.getFloat(typeAnnot + "_Width", BaseAnnotation.Type.FreeText.toString().equals(typeAnnot) ? 0 : 1);
    }

    public void removeWidthAnnot(String typeAnnot) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "_Width");
        editor.commit();
    }

    /**
     * Stored per type under the type name plus "_Indensity".
     */
    public void saveIndensityAnnot(String typeAnnot, float indensity) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putFloat(typeAnnot + "_Indensity", indensity);
        editor.commit();
    }

    /**
     * Returns 1 when no value has been saved for this type.
     */
    public float getIndensity(String typeAnnot) {
        return pre.getFloat(typeAnnot + "_Indensity", 1);
    }

    public void removeIndensity(String typeAnnot) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "_Indensity");
        editor.commit();
    }

    /**
     * Stores the alignment as an int per type.
     */
    public void saveAlignAnnot(String typeAnnot, int align) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(typeAnnot + "_Align", align);
        editor.commit();
    }

    /**
     * Returns 0 when no alignment has been saved for this type.
     */
    public int getAlignAnnot(String typeAnnot) {
        return pre.getInt(typeAnnot + "_Align", 0);
    }

    public void removeAlignAnnot(String typeAnnot) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "_Align");
        editor.commit();
    }

    /**
     * Stores the font size per type under the type name plus "_Font_Size".
     */
    public void saveFontSizeAnnot(String typeAnnot, float fontSize) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putFloat(typeAnnot + "_Font_Size", fontSize);
        editor.commit();
    }

    /**
     * Returns 12 when no font size has been saved for this type.
     */
    public float getFontSizeAnnot(String typeAnnot) {
        return pre.getFloat(typeAnnot + "_Font_Size", 12);
    }

    public void removeFontSizeAnnot(String typeAnnot) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "_Font_Size");
        editor.commit();
    }

    public void saveFontTypeAnnot(String typeAnnot, String fontType) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(typeAnnot + "_Font_Type", fontType);
        editor.commit();
    }

    /**
     * Returns "Helv" when no font has been saved for this type.
     */
    public String getFontTypeAnnot(String typeAnnot) {
        return pre.getString(typeAnnot + "_Font_Type", "Helv");
    }

    public void removeFontTypeAnnot(String typeAnnot) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "_Font_Type");
        editor.commit();
    }


    /**
     * The dash pattern is kept as one string per type, stored as passed.
     */
    public void saveIntervalsDashAnnot(String typeAnnot, String intervalDash) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(typeAnnot + "_IntervalDash", intervalDash);
        editor.commit();
    }

    /**
     * Returns "0-0" when no pattern has been saved.
     */
    public String getIntervalsDashAnnot(String typeAnnot) {
        return pre.getString(typeAnnot + "_IntervalDash", "0-0");
    }

    public void removeIntervalsDashAnnot(String typeAnnot) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "_IntervalDash");
        editor.commit();
    }

    /**
     * Per-type boolean stored under the type name plus "_Cloudy".
     */
    public void saveCloudyAnnot(String typeAnnot, boolean isCloudy) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(typeAnnot + "_Cloudy", isCloudy);
        editor.commit();
    }

    /**
     * Returns false when the flag has never been saved for this type.
     */
    public boolean getCloudyAnnot(String typeAnnot) {
        return pre.getBoolean(typeAnnot + "_Cloudy", false);
    }

    public void removeCloudyAnnot(String typeAnnot) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "_Cloudy");
        editor.commit();
    }


    /**
     * The key joins three parts, so each annotation type keeps a separate style per sub-type;
     * typeAnnot "A" with type "B" is stored under "A_Style_B".
     */
    public void saveStyleAnnot(String typeAnnot, String style, String type) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(typeAnnot + "_Style_" + type, style);
        editor.commit();
    }

    public String getStyleAnnot(String typeAnnot, String type) {
        // Returns "None" when no style has been saved for this pair.
        return pre.getString(typeAnnot + "_Style_" + type, "None");
    }

    public void removeStyleAnnot(String typeAnnot, String type) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(typeAnnot + "_Style_" + type);
        editor.commit();
    }

    public static final String PIN_TOOLBAR_RIGHT = "pin_toolbar_right";

    /**
     * Global flag, not keyed per type.
     */
    public void savePinToolbar(boolean isPin) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(PIN_TOOLBAR_RIGHT, isPin);
        editor.commit();
    }

    public boolean isPinToolbar() {
        return pre.getBoolean(PIN_TOOLBAR_RIGHT, false);
    }

    /**
     * Recent colours are one JSON string under KEY_COLOR_RECENT, shaped as {typeName: {"bg_color":
     * [{"color_value": int}, ...], "st_color": [...]}}, with the newest entry first.
     */
    public static final String KEY_COLOR_RECENT = "Recent Colors";
    public static final String KEY_COLOR_TYPE_BG = "bg_color";
    public static final String KEY_COLOR_TYPE_STROKE = "st_color";
    public static final String KEY_COLOR_VALUE = "color_value";
    /**
     * The index is 1-based. The method returns 0 when nothing is stored, when the type or array is
     * missing (the JSONException is caught), or when the index is outside 1..array length.
     */
    public int getRecentColor(boolean bg, BaseAnnotation.Type type, int index) {
        String recent = pre.getString(KEY_COLOR_RECENT, null);
        int color = 0;
        if (recent != null) {
            try {
                JSONObject jsRecent = new JSONObject(recent);
                JSONObject jsType = jsRecent.getJSONObject(type.toString());
                JSONArray jsColors = jsType.getJSONArray(bg ? KEY_COLOR_TYPE_BG : KEY_COLOR_TYPE_STROKE);
                // Index 1 maps to array position 0, the most recently added colour.
                if (index >= 1 && index <= jsColors.length()) {
                    JSONObject jsColor = jsColors.getJSONObject(index - 1);
                    color = (int) jsColor.getInt(KEY_COLOR_VALUE);
                }
            } catch (JSONException e) {
            }
        }
        return color;
    }

    /**
     * Records the background and the stroke colour separately; each call applies its own filter,
     * so a transparent background is skipped while the stroke may still be added.
     */
    public void putRecentColor(BaseAnnotation annot) {
        putRecentColor(true, annot.getAnnottationType(), annot.getColorBackgroud());
        putRecentColor(false, annot.getAnnottationType(), annot.getColor());
    }

    /**
     * Adds the colour to the front of the list for this type and kind (background or stroke),
     * creating missing JSON levels as needed, then rewrites the whole JSON string in one commit.
     */
    public void putRecentColor(boolean bg, BaseAnnotation.Type type, int color) {
        // Skips zero, fully transparent and already-listed colours. A colour already in the list
        // keeps its position and is not moved to the front.
        if (color == 0 || Color.alpha(color) == 0 || isRecentColorAlreadyUsed(bg, type, color)) {
            return;
        }
        String recent = pre.getString(KEY_COLOR_RECENT, null);
        // Nothing stored yet: builds a new root holding only this type with a one-element array.
        if (recent == null) {
            // insert new
            try {
                JSONObject jsColor = new JSONObject();
                jsColor.put(KEY_COLOR_VALUE, color);
                JSONArray jsColors = new JSONArray();
                jsColors.put(jsColor);
                JSONObject jsType = new JSONObject();
                jsType.put(bg ? KEY_COLOR_TYPE_BG : KEY_COLOR_TYPE_STROKE, jsColors);
                JSONObject jsRecent = new JSONObject();
                jsRecent.put(type.toString(), jsType);

                SharedPreferences.Editor editor = pre.edit();
                editor.putString(KEY_COLOR_RECENT, jsRecent.toString());
                editor.commit();
            } catch (JSONException e) {
            }
        } else {
            // found
            try {
                JSONObject jsRecent = new JSONObject(recent);
                // The type already has an entry; only its bg or st array is replaced or created,
                // and other types stay as they were.
                if (jsRecent.has(type.toString())) {
                    JSONObject jsType = jsRecent.getJSONObject(type.toString());
                    // Builds a new array with the new colour first, then copies older entries
                    // after it.
                    if (jsType.has(bg ? KEY_COLOR_TYPE_BG : KEY_COLOR_TYPE_STROKE)) {
                        JSONObject jsColor = new JSONObject();
                        jsColor.put(KEY_COLOR_VALUE, color);
                        JSONArray jsNewColors = new JSONArray();
                        jsNewColors.put(jsColor);
                        JSONArray jsColors = jsType.getJSONArray(bg ? KEY_COLOR_TYPE_BG : KEY_COLOR_TYPE_STROKE);
                        // Copies at most three older entries, so each list holds at most four.
                        // Existing [a,b,c,d] plus e becomes [e,a,b,c], and d is dropped.
                        int total = jsColors.length() > 3 ? 3 : jsColors.length();
                        for (int i = 0; i < total; i++) {
                            jsNewColors.put(jsColors.getJSONObject(i));
                        }
                        jsType.put(bg ? KEY_COLOR_TYPE_BG : KEY_COLOR_TYPE_STROKE, jsNewColors);
                    } else {
                        JSONObject jsColor = new JSONObject();
                        jsColor.put(KEY_COLOR_VALUE, color);
                        JSONArray jsColors = new JSONArray();
                        jsColors.put(jsColor);
                        jsType.put(bg ? KEY_COLOR_TYPE_BG : KEY_COLOR_TYPE_STROKE, jsColors);
                    }
                    // Puts the type object back under its name before the whole root is serialised
                    // and committed.
                    jsRecent.put(type.toString(), jsType);
                    SharedPreferences.Editor editor = pre.edit();
                    editor.putString(KEY_COLOR_RECENT, jsRecent.toString());
                    editor.commit();
                } else {
                    JSONObject jsColor = new JSONObject();
                    jsColor.put(KEY_COLOR_VALUE, color);
                    JSONArray jsColors = new JSONArray();
                    jsColors.put(jsColor);
                    JSONObject jsType = new JSONObject();
                    jsType.put(bg ? KEY_COLOR_TYPE_BG : KEY_COLOR_TYPE_STROKE, jsColors);
                    jsRecent.put(type.toString(), jsType);
                    SharedPreferences.Editor editor = pre.edit();
                    editor.putString(KEY_COLOR_RECENT, jsRecent.toString());
                    editor.commit();
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Used by putRecentColor to avoid duplicates. It returns false for zero or transparent
     * colours, and also when the stored JSON lacks this type or array, because the JSONException
     * is caught.
     */
    public boolean isRecentColorAlreadyUsed(boolean bg, BaseAnnotation.Type type, int color) {
        if (color == 0 || Color.alpha(color) == 0) {
            return false;
        }
        String recent = pre.getString(KEY_COLOR_RECENT, null);
        if (recent != null) {
            try {
                JSONObject jsRecent = new JSONObject(recent);
                JSONObject jsType = jsRecent.getJSONObject(type.toString());
                JSONArray jsColors = jsType.getJSONArray(bg ? KEY_COLOR_TYPE_BG : KEY_COLOR_TYPE_STROKE);
                // Linear scan over the list, which holds at most four entries when built by
                // putRecentColor.
                for (int i = 0; i < jsColors.length(); i++) {
                    JSONObject jsColor = jsColors.getJSONObject(i);
                    if (color == jsColor.getInt(KEY_COLOR_VALUE)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }


    public static final String KEY_SIGNATURE = "Signature";

    public String getSavedSignature() {
        // Returns an empty string when no signature has been saved.
        return pre.getString(KEY_SIGNATURE, "");
    }

    public void saveSignature(String sig) {
        // Stores the signature string exactly as passed, with a synchronous commit.
        pre.edit().putString(KEY_SIGNATURE, sig).commit();
    }

    public boolean isKeepScreen() {
        return pre.getBoolean("preferences_keepscreen", false);
    }

    public boolean isNightMode() {
        return pre.getBoolean("preferences_night_mode", false);
    }

    public boolean isUsingImmersiveMode() {
        return pre.getBoolean("preferences_immersive_mode", false);
    }

    /**
     * Backup defaults to on when the preference is unset.
     */
    public boolean isBackupEnabled() {
        return pre.getBoolean("preferences_backup", true);
    }

    /**
     * Form highlighting defaults to on when unset.
     */
    public boolean isFormHighlight() {
        return pre.getBoolean("preferences_form_highlight", true);
    }

    public boolean isRightToLeftHandwriting() {
        return pre.getBoolean("preferences_right_to_left_handwriting", false);
    }

    /**
     * Auto-saving annotations defaults to on when unset.
     */
    public boolean isAutoSaveAnnotation() {
        return pre.getBoolean("preferences_auto_save", true);
    }

    public static final String BACK_VIEW = "back_view";

    /**
     * Despite the parameter name, this takes a string, stored as passed; getBackPageView returns
     * "[]" when nothing is saved.
     */
    public void saveBackPageView(String pageNo) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(BACK_VIEW, pageNo);
        editor.commit();
    }

    public String getBackPageView() {
        return pre.getString(BACK_VIEW, "[]");
    }

    public static final String FORWARD_VIEW = "forward_view";

    public void saveForwardPageView(int pageNo) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(FORWARD_VIEW, pageNo);
        editor.commit();
    }

    /**
     * Returns -1 when no forward page has been saved.
     */
    public int getForwardPageView() {
        return pre.getInt(FORWARD_VIEW, -1);
    }


    public static final String VIEW_BY_LIST = "View Mode";

    /**
     * Stored under the key "View Mode"; list view is the default when unset.
     */
    public void setViewByList(boolean list) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(VIEW_BY_LIST, list);
        editor.commit();
    }

    public boolean isViewByList() {
        return pre.getBoolean(VIEW_BY_LIST, true);
    }

    /**
     * The mode's string form is used directly as the key, so each file-manager mode keeps its own
     * sort choice.
     */
    public void setSortByName(FileManagerActivity.Mode mode, boolean sortByName) {
        pre.edit().putBoolean(mode.toString(), sortByName).commit();
    }

    public boolean isSortByName(FileManagerActivity.Mode mode) {
        // When unset, sorting by name is on for every mode except Recent.
        return pre.getBoolean(mode.toString(), mode != FileManagerActivity.Mode.Recent);
    }

    public static final String COUNT_OPENED_DOC = "count_opened_doc";

    public void saveCountOpenPage(int count) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(COUNT_OPENED_DOC, count);
        editor.commit();
    }

    /**
     * Returns 0 when no count has been saved or after removeCountOpenPage.
     */
    public int getCountOpenPage() {
        return pre.getInt(COUNT_OPENED_DOC, 0);
    }

    public void removeCountOpenPage() {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(COUNT_OPENED_DOC);
        editor.commit();
    }

    private static final String MULTI_TAB_PATH = "multi_tab_path";

    public void savePathOpened(String path) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(MULTI_TAB_PATH, path);
        editor.commit();
    }

    /**
     * Returns an empty string when no path is stored.
     */
    public String getPathOpened() {
        return pre.getString(MULTI_TAB_PATH, "");
    }

    public void removePathOpened() {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(MULTI_TAB_PATH);
        editor.commit();
    }

    public static final String EDIT_ANNOT_ON_PAGE = "edit_annot_page";

    public void saveEditAnnotPage(boolean isEdit) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(EDIT_ANNOT_ON_PAGE, isEdit);
        editor.commit();
    }

    /**
     * Returns false when the flag is unset or after removeEditAnnotPage.
     */
    public boolean isEditAnnotPage() {
        return pre.getBoolean(EDIT_ANNOT_ON_PAGE, false);
    }

    public void removeEditAnnotPage() {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(EDIT_ANNOT_ON_PAGE);
        editor.commit();
    }

    private static final String FILE_PDF_PATH_COPY = "file_pdf_path_copy";

    public void saveFilePathCopy(String filePath) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(FILE_PDF_PATH_COPY, filePath);
        editor.commit();
    }

    /**
     * Returns an empty string when no copy path is stored.
     */
    public String getFilePathCopy() {
        return pre.getString(FILE_PDF_PATH_COPY, "");
    }

    public void clearFilePathCopy() {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(FILE_PDF_PATH_COPY);
        editor.commit();
    }

    private static final String NUMBER_FILE_PDF_COPY = "number_file_pdf_copy";

    public void saveNumberFileCopy(int numberPages) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(NUMBER_FILE_PDF_COPY, numberPages);
        editor.commit();
    }

    /**
     * Returns 0 when nothing has been saved or after clearNumberFileCopy.
     */
    public int getNumberFileCopy() {
        return pre.getInt(NUMBER_FILE_PDF_COPY, 0);
    }

    public void clearNumberFileCopy() {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(NUMBER_FILE_PDF_COPY);
        editor.commit();
    }

    private static final String FILE_PDF_PATH_STAMP = "file_path_stamp";

    public void saveFilepPathStamp(String filePath) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(FILE_PDF_PATH_STAMP, filePath);
        editor.commit();
    }

    /**
     * Returns an empty string when no stamp path is stored.
     */
    public String getFilepPathStamp() {
        return pre.getString(FILE_PDF_PATH_STAMP, "");
    }

    public void clearFilepPathStamp() {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(FILE_PDF_PATH_STAMP);
        editor.commit();
    }

    private static final String KEY_LAST_PATH = "Last Viewed Path";

    /**
     * Each mode has its own key; "Last Viewed Path" plus the mode name. Returns null when that
     * mode has no saved path.
     */
    public String getLastViewedPath(FileManagerActivity.Mode mode) {
        return pre.getString(KEY_LAST_PATH + mode.toString(), null);
    }

    /**
     * Returns the result of commit, which is true only when the value was written to storage.
     */
    public boolean setLastViewedPath(FileManagerActivity.Mode mode, String path) {
        return pre.edit().putString(KEY_LAST_PATH + mode.toString(), path).commit();
    }

    private static final String KEY_LAST_TAB = "Last Viewed Cloud";

    /**
     * Stores only the mode's name; getLastViewTab returns that string, or null, and callers must
     * map it back to a mode.
     */
    public void saveLastViewedTab(FileManagerActivity.Mode mode) {
        pre.edit().putString(KEY_LAST_TAB, mode.toString()).commit();
    }

    public String getLastViewTab() {
        return pre.getString(KEY_LAST_TAB, null);
    }


    private static final String CLOUD_EDIT_FILE = "cloud_edit_file";

    /**
     * Only sets the flag to true; removeCloudeEditFile clears it, and isCloudeEditFile then
     * returns false.
     */
    public void saveCloudeEditFile() {
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(CLOUD_EDIT_FILE, true);
        editor.commit();
    }

    public boolean isCloudeEditFile() {
        return pre.getBoolean(CLOUD_EDIT_FILE, false);
    }

    public void removeCloudeEditFile() {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(CLOUD_EDIT_FILE);
        editor.commit();
    }

    private static final String CLOUD_ACCOUNT = "cloud_account";

    /**
     * The key is the service type's string form followed by "cloud_account", so each service keeps
     * its own account.
     */
    public void saveCloudAccount(CManager.CServiceType cType, String account) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(cType + CLOUD_ACCOUNT, account);
        editor.commit();
    }

    public String getCloudAccount(CManager.CServiceType cType) {
        return pre.getString(cType + CLOUD_ACCOUNT, null);
    }

    private static final String CLOUD_CURSOR = "cloud_cursor";

    /**
     * Per-service cursor string; getCloudCursor returns null for a service that has none saved.
     */
    public void saveCloudCursor(CManager.CServiceType cType, String cursor) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(cType + CLOUD_CURSOR, cursor);
        editor.commit();
    }

    public String getCloudCursor(CManager.CServiceType cType) {
        return pre.getString(cType + CLOUD_CURSOR, null);
    }

    private static final String CLOUD_TOKEN_KEY = "cloud_token_key";

    /**
     * Per-service token, keyed like the account as the service name plus a fixed suffix.
     */
    public void saveCloudTokenKey(CManager.CServiceType cType, String tokenKey) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(cType + CLOUD_TOKEN_KEY, tokenKey);
        editor.commit();
    }

    public String getCloudTokenKey(CManager.CServiceType cType) {
        return pre.getString(cType + CLOUD_TOKEN_KEY, null);
    }

    private static final String CLOUD_SECRET = "cloud_secret";

    /**
     * Per-service secret, keyed as the service name plus "cloud_secret"; null when not saved.
     */
    public void saveCloudSecret(CManager.CServiceType cType, String secret) {
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(cType + CLOUD_SECRET, secret);
        editor.commit();
    }

    public String getCloudSecret(CManager.CServiceType cType) {
        return pre.getString(cType + CLOUD_SECRET, null);
    }

    /**
     * Removes all four per-service entries in one commit, so every per-service getter then returns
     * null for that service.
     */
    public void removeCloudInfo(CManager.CServiceType cType) {
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(cType + CLOUD_ACCOUNT);
        editor.remove(cType + CLOUD_CURSOR);
        editor.remove(cType + CLOUD_SECRET);
        editor.remove(cType + CLOUD_TOKEN_KEY);
        editor.commit();
    }
}
