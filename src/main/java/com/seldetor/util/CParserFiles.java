/*
 * Stores a list of opened documents, each a path and a name, as a JSON array string in
 * AppPreferences, and offers null-tolerant readers for org.json values. getPathOpened parses the
 * stored array, keeps entries whose file still exists and, if any were dropped, writes the shorter
 * list back. pushPathOpened appends an entry and caps the list by device type, while
 * removePathOpened starts from getPathOpened and rewrites the store without the matching entry.
 * Each method reads the preference fresh and saves a whole new string, so no call order is needed
 * between them. The get*Value helpers swallow JSONException and return a default of empty string,
 * false or 0.
 */
package com.seldetor.util;

import android.text.TextUtils;
import android.util.Log;

import com.seldetor.config.Global;
import com.seldetor.model.CFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CParserFiles {
    /**
     * Returns entries in stored order. A null or empty preference yields an empty list and writes
     * nothing. An entry without "path" reads as "", and new File("") does not exist, so that entry
     * is dropped like a deleted file.
     */
    public static List<FileDoc> getPathOpened() {
        List<FileDoc> fileDocs = new ArrayList<>();
        String pathOpen = AppPreferences.INSTANCE.getPathOpened();
        boolean isDelFile = false;
        if (!TextUtils.isEmpty(pathOpen)) {
            try {
                JSONArray jsonArray = new JSONArray(pathOpen);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objPathOpened = jsonArray.getJSONObject(i);
                    String path = getStringValue(objPathOpened, "path");
                    if (new File(path).exists()) {
                        FileDoc fileDoc = new FileDoc(getStringValue(objPathOpened, "name"), path);
                        fileDocs.add(fileDoc);
                    } else {
                        isDelFile = true;
                    }
                }
            } catch (JSONException e) {
                // A parse failure ends the loop early. Entries read before it are still returned,
                // but they are written back only if a missing file had already been seen.
                e.printStackTrace();
            }
        }
        // Rebuilding from fileDocs leaves the store holding only existing files. For example,
        // three stored entries with the second file deleted are saved back as a new two-element
        // array with keys path and name.
        if (isDelFile) {
            AppPreferences.INSTANCE.removePathOpened();
            JSONArray jsonArray = new JSONArray();
            for (FileDoc filePath : fileDocs) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("path", filePath.filePath);
                    obj.put("name", filePath.fileName);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                jsonArray.put(obj);
            }
            AppPreferences.INSTANCE.savePathOpened(jsonArray.toString());
        }
        return fileDocs;
    }

    /**
     * Appends the new entry at the end, so the oldest entry sits at index 0. With no stored list,
     * a one-element array is saved.
     */
    public static void pushPathOpened(String path, String name) {
        String pathOpen = AppPreferences.INSTANCE.getPathOpened();
        JSONObject obj = new JSONObject();
        try {
            obj.put("path", path);
            obj.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(pathOpen)) {
            try {
                JSONArray jsonArray = new JSONArray(pathOpen);
                // The cap is checked before appending, and one oldest entry is dropped only when
                // the length already exceeds the limit. On a phone (limit 3) the list grows 1, 2,
                // 3, 4. At 4, index 0 is dropped and the new entry added, so it stays at 4.
                if (jsonArray.length() > (Global.isTablet ? Constants.MAX_TAB_VIEW_PAGE_TABLET : Constants.MAX_TAB_VIEW_PAGE_PHONE)) {
                    ArrayList<String> arr = new ArrayList<String>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objPathOpened = jsonArray.getJSONObject(i);
                        arr.add(objPathOpened.toString());
                    }
                    arr.remove(0);
                    // ArrayList.toString joins the element JSON texts as "[a, b]", which parses
                    // back as a JSON array.
                    jsonArray = new JSONArray(arr.toString());
                }
                jsonArray.put(obj);
                AppPreferences.INSTANCE.savePathOpened(jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(obj);
            AppPreferences.INSTANCE.savePathOpened(jsonArray.toString());
        }
    }

    /**
     * Matches on both name and path with equals and removes only the first match. Because it
     * starts from getPathOpened, entries for missing files have already been pruned and saved
     * before the match.
     */
    public static void removePathOpened(String path, String name) {
        List<FileDoc> fileDocs = getPathOpened();
        boolean isDel = false;
        for (FileDoc fileDoc : fileDocs) {
            if (fileDoc.fileName.equals(name) && fileDoc.filePath.equals(path)) {
                // The break right after removing stops the for-each before its iterator advances
                // over the changed list.
                fileDocs.remove(fileDoc);
                Log.i("Camellia", "Removed File");
                isDel = true;
                break;
            }
        }
        // An empty result, whether or not anything matched, is stored as "" rather than "[]", and
        // getPathOpened reads that as no list. If nothing matched and entries remain, nothing is
        // written.
        if (fileDocs == null || fileDocs.isEmpty()) {
            AppPreferences.INSTANCE.savePathOpened("");
        } else if (isDel) {
            JSONArray jsonArray = new JSONArray();
            for (FileDoc fileDoc : fileDocs) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("path", fileDoc.filePath);
                    obj.put("name", fileDoc.fileName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(obj);
            }
            AppPreferences.INSTANCE.savePathOpened(jsonArray.toString());
        }
    }

    public static ArrayList<CFileItem> listFilesGooDrive(String response) {
        ArrayList<CFileItem> files = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objFileItem = jsonArray.getJSONObject(i);
                // A missing "userPermission" object gives null, and getStringValue then returns
                // "", so the role check fails instead of throwing.
                JSONObject objPermission = getJSONObject(objFileItem, "userPermission");
                String role = getStringValue(objPermission, "role");
                JSONObject objLabel = getJSONObject(objFileItem, "labels");
                // A missing "labels" object counts as not trashed.
                boolean isTrashed = objLabel != null && getBooleanValue(objLabel, "trashed");
                if (role.equals("owner") && !isTrashed) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Returns null when obj is null, when the key is absent, or when the value is not an array.
     */
    public static JSONArray getJsonArray(JSONObject obj, String childName) {
        JSONArray result = null;
        try {
            if (obj != null) {
                if (obj.has(childName)) {
                    result = obj.getJSONArray(childName);
                }
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Returns null when the key is absent or holds JSON null. The object itself must be non-null,
     * since calling isNull on null throws.
     */
    public static JSONObject getJSONObject(JSONObject o, String key) {
        JSONObject d = null;
        try {
            if (!o.isNull(key))
                d = o.getJSONObject(key);
        } catch (JSONException ignored) {
        }
        return d;
    }

    /**
     * Unlike the other readers, accepts a null object. It returns "" for a null object, for a
     * missing key, and for a value that reads as "null" in any letter case.
     */
    public static String getStringValue(JSONObject o, String key) {
        String d = "";
        try {
            if (o != null) {
                d = o.getString(key);
                if (d == null || d.equalsIgnoreCase("null")) {
                    d = "";
                }
            }
        } catch (JSONException ignored) {
            d = "";
        }
        return d;
    }

    /**
     * Returns false for a missing or JSON-null key and for a value org.json cannot read as a
     * boolean.
     */
    public static boolean getBooleanValue(JSONObject o, String key) {
        boolean d = false;
        try {
            if (!o.isNull(key)) {
                d = o.getBoolean(key);
            }
        } catch (JSONException ignored) {
        }
        return d;
    }

    /**
     * Returns 0 for a missing, JSON-null or non-numeric value.
     */
    public static double getDoubleValue(JSONObject o, String key) {
        double d = 0;
        try {
            if (!o.isNull(key)) {
                d = o.getDouble(key);
            }
        } catch (JSONException ignored) {
        }
        return d;
    }

    /**
     * Reads a double and narrows it to float, so precision beyond float is lost. Missing or
     * unreadable values give 0.
     */
    public static float getFloatValue(JSONObject o, String key) {
        float d = 0;
        try {
            if (!o.isNull(key)) {
                d = (float) o.getDouble(key);
            }
        } catch (JSONException ignored) {
        }
        return d;
    }

    /**
     * Returns 0 when the value is missing or unreadable. A fractional number is truncated, so 2.9
     * reads as 2.
     */
    public static int getIntergerValue(JSONObject o, String key) {
        int d = 0;
        try {
            if (!o.isNull(key)) {
                d = o.getInt(key);
            }
        } catch (JSONException ignored) {
        }
        return d;
    }

    /**
     * Mutable pair that holds one stored entry in memory. getPathOpened fills fileName from "name"
     * and filePath from "path".
     */
    public static class FileDoc {
        public String fileName;
        public String filePath;

        public FileDoc(String fileName, String filePath) {
            this.fileName = fileName;
            this.filePath = filePath;
        }
    }
}
