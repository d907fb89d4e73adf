/*
 * Models a handwritten signature as an id, a color, a width and an ordered list of Stroke objects.
 * The static block creates the signature temp directory once, when the class loads. parse and
 * toString are inverses over the strokes only: strokes are joined with '|' and each stroke is a
 * space-separated list of coordinates. Color, width and id are not part of that text; the KEY_
 * constants name the fields under which they are stored.
 */
package com.seldetor.model;

import android.text.TextUtils;

import com.seldetor.config.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A signature.
 */
public class Signature {

    public static final String KEY_MAIN = "sign";

    public static final String KEY_ID = "sign_id";

    public static final String KEY_DATA = "sign_data";

    public static final String KEY_COLOR = "sign_color";

    public static final String KEY_WIDTH = "sign_width";

    static {
        File tempsDirSign = new File(Global.TEMPS_DIR_SIGNATURE);
        if (!tempsDirSign.exists()) {
            tempsDirSign.mkdirs();
        }
    }

    private String id;

    private int color;

    private float width;

    private List<Stroke> strokes = new ArrayList<Stroke>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    /**
     * Null or empty data returns before clearing, so the current strokes stay. Otherwise each
     * '|'-separated segment becomes a Stroke with width 0; call setWidth afterwards to give the
     * strokes a usable width.
     */
    public void parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        strokes.clear();
        String[] strs = data.split("\\|");
        for (String str : strs) {
            add(new Stroke(str, 0));
        }
    }

    public List<Stroke> getStrokes() {
        return strokes;
    }

    public void setStrokes(List<Stroke> strokes) {
        this.strokes = strokes;
    }

    /**
     * Pushes the width into every stroke, and each stroke rebuilds its path.
     */
    public void setWidth(float width) {
        this.width = width;
        for (Stroke stroke : strokes) {
            stroke.setWidth(width);
        }
    }

    public void add(Stroke stroke) {
        strokes.add(stroke);
    }

    /**
     * Example: strokes "1.0 2.0" and "3.0 4.0 5.0 6.0" give "1.0 2.0|3.0 4.0 5.0 6.0". With no
     * strokes the result is "".
     */
    @Override
    public String toString() {
        String result = "";
        if (strokes != null && !strokes.isEmpty()) {
            StringBuilder sb1 = new StringBuilder();
            for (Stroke stroke : strokes) {
                sb1.append(stroke.toString());
                sb1.append('|');
            }
            // Removes the '|' added after the last stroke.
            if (sb1.length() > 0) {
                sb1.deleteCharAt(sb1.length() - 1);
            }
            result = sb1.toString();
        }
        return result;
    }
}
