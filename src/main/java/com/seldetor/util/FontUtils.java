/*
 * Maps font names used as keys to TTF file names under Global.FONTS_DIR, loads those files as
 * Typeface objects, and caches each loaded file. The constructor fills two tables: fontNameMap,
 * which maps many spellings of a name to a file, and fontFreeText, which maps short keys to a
 * display label plus a file. getTypeface reads the first table and getTypefaceFreeText reads the
 * second, but both share typefaceMap. That cache is keyed by file name, so a file loaded by one
 * method is reused by the other. releaseTypeface empties the cache, and getInstances hands out a
 * lazily built shared instance.
 */
package com.seldetor.util;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.seldetor.config.Global;

import java.util.HashMap;

public class FontUtils {
    /**
     * These file names are appended directly to Global.FONTS_DIR, and no separator is added
     * between them.
     */
    public static final String FONT_ARIAL = "arial.ttf";
    public static final String FONT_ARIAL_BOLD = "arialbd.ttf";
    public static final String FONT_ARIAL_ITALIC = "ariali.ttf";
    public static final String FONT_TAHOMA = "tahoma.ttf";
    public static final String FONT_TAHOMA_BOLD = "tahomabd.ttf";
    public static final String FONT_GEORGIA = "georgia.ttf";
    public static final String FONT_GEORGIA_BOLD = "georgiab.ttf";
    public static final String FONT_GEORGIA_ITALIC = "georgiai.ttf";
    public static final String FONT_COMIC_SANSMS = "NoteworthyLight.ttf";
    public static final String FONT_ROBOTO = "Roboto-Regular.ttf";
    public static final String FONT_HELVETICA = "Helvetica.ttf";
    public static final String FONT_HELVETICA_BOLD = "HelveticaBold.ttf";
    public static final String FONT_HELVETICA_ITALIC = "HelveticaItalic.ttf";
    public static final String FONT_HELVETICA_OBLIQUE = "HelveticaOblique.ttf";
    public static final String FONT_HELVETICA_BOLD_OBLIQUE = "HelveticaBoldOblique.ttf";
    public static final String FONT_HELVETICANEUEI_TALIC = "HelveticaNeueItalic.ttf";
    public static final String FONT_HELVETICANEUE_BOLD = "HelveticaNeueBold.ttf";
    public static final String FONT_TIMES_NEW_ROMAN = "TimesRoman.ttf";
    public static final String FONT_TIMES_NEW_ROMAN_ITALIC = "TimesItalic.ttf";
    public static final String FONT_TIMES_NEW_ROMAN_BOLD = "TimesBold.ttf";
    public static final String FONT_TIMES_NEW_ROMAN_BOLD_ITALIC = "TimesBoldItalic.ttf";
    public static final String FONT_COURIER = "Courier.ttf";
    public static final String FONT_COURIER_BOLD = "CourierBold.ttf";
    public static final String FONT_COURIER_OBLIQUE = "CourierOblique.ttf";
    public static final String FONT_COURIER_BOLD_OBLIQUE = "CourierBoldOblique.ttf";
    public static final String FONT_COURIER_ITALIC = "CourierItalic.ttf";
    public static final String FONT_SYMBOL = "Symbol.ttf";
    public static final String FONT_ZAPFDINGBATS = "ZapfDingbats.ttf";
    public static final String FONT_COURIER_NEW = "CourierNew.ttf";
    public static final String FONT_COURIER_NEW_BOLD = "CourierNewBold.ttf";
    public static final String FONT_COURIER_NEW_OBLIQUE = "CourierNewItalic.ttf";
    public static final String FONT_COURIER_NEW_BOLD_OBLIQUE = "CourierNewBoldItalic.ttf";
    /**
     * Built on the first getInstances call; the constructor is public, so any other instance has
     * its own tables and cache.
     */
    private static FontUtils instances = null;
    /**
     * Several keys share one file, so the same Typeface can be reached through many keys.
     */
    public HashMap<String, String> fontNameMap = new HashMap<String, String>();
    /**
     * Keyed by file name, not by lookup key, and shared by both getters.
     */
    private HashMap<String, Typeface> typefaceMap = new HashMap<>();
    public HashMap<String, Fonts> fontFreeText = new HashMap<>();

    public FontUtils() {
        fontNameMap.clear();
        // Keys come in several spellings: short forms such as "Helv", hyphenated names such as
        // "Helvetica-Bold", and comma-styled names such as "Arial,Bold". HashMap lookup is exact
        // and case-sensitive, so "HeBo" and "HeBO" are separate entries with different files.
        fontNameMap.put("Helv", FONT_HELVETICA);
        fontNameMap.put("Cour", FONT_COURIER);
        fontNameMap.put("ComicSansMS", FONT_COMIC_SANSMS);
        fontNameMap.put("HeBo", FONT_HELVETICA_BOLD);
        fontNameMap.put("HeOb", FONT_HELVETICA_OBLIQUE);
        fontNameMap.put("HeBO", FONT_HELVETICA_BOLD_OBLIQUE);
        fontNameMap.put("Helvetica", FONT_HELVETICA);
        fontNameMap.put("Helvetica-Bold", FONT_HELVETICA_BOLD);
        fontNameMap.put("Helvetica-Oblique", FONT_HELVETICA_OBLIQUE);
        fontNameMap.put("Helvetica-BoldOblique", FONT_HELVETICA_BOLD_OBLIQUE);
        fontNameMap.put("HelveticaLTStd", FONT_HELVETICA);
        fontNameMap.put("HelveticaLTStd-Bold", FONT_HELVETICA_BOLD);
        fontNameMap.put("HelveticaLTStd-Oblique", FONT_HELVETICA_OBLIQUE);
        fontNameMap.put("HelveticaLTStd-BoldOblique", FONT_HELVETICA_BOLD_OBLIQUE);
        fontNameMap.put("ZaDb", FONT_ZAPFDINGBATS);
        fontNameMap.put("HelveticaNeueLTStd-Bd", FONT_HELVETICANEUE_BOLD);
        fontNameMap.put("HelveticaNeueLTStd-It", FONT_HELVETICANEUEI_TALIC);
        fontNameMap.put("TiBo", FONT_TIMES_NEW_ROMAN_BOLD);
        fontNameMap.put("Courier", FONT_COURIER);
        fontNameMap.put("Courier-Oblique", FONT_COURIER_OBLIQUE);
        fontNameMap.put("Courier-Bold", FONT_COURIER_BOLD);
        fontNameMap.put("Courier-BoldOblique", FONT_COURIER_BOLD_OBLIQUE);
        fontNameMap.put("Times-Roman", FONT_TIMES_NEW_ROMAN);
        fontNameMap.put("Times-Italic", FONT_TIMES_NEW_ROMAN_ITALIC);
        fontNameMap.put("Times-Bold", FONT_TIMES_NEW_ROMAN_BOLD);
        fontNameMap.put("Times-BoldItalic", FONT_TIMES_NEW_ROMAN_BOLD_ITALIC);
        fontNameMap.put("Symbol", FONT_SYMBOL);
        fontNameMap.put("ZapfDingbats", FONT_ZAPFDINGBATS);
        // From here on, some values are string literals instead of constants; they equal the
        // constant file names, for example "arial.ttf" equals FONT_ARIAL.
        fontNameMap.put("CourierNew", "CourierNew.ttf");
        fontNameMap.put("CourierNew,Italic", "CourierNewItalic.ttf");
        fontNameMap.put("CourierNew,Bold", "CourierNewBold.ttf");
        fontNameMap.put("CourierNew,BoldItalic", "CourierNewBoldItalic.ttf");
        fontNameMap.put("Arial", "arial.ttf");
        fontNameMap.put("Arial,Italic", "ariali.ttf");
        fontNameMap.put("Arial,Bold", "arialbd.ttf");
        // The bold-italic Arial keys here and below resolve to the Helvetica bold-oblique file,
        // since no Arial bold-italic file name is defined.
        fontNameMap.put("Arial,BoldItalic", "HelveticaBoldOblique.ttf");
        fontNameMap.put("TimesNewRoman", "TimesRoman.ttf");
        fontNameMap.put("TimesNewRoman,Italic", "TimesItalic.ttf");
        fontNameMap.put("TimesNewRoman,Bold", "TimesBold.ttf");
        fontNameMap.put("TimesNewRoman,BoldItalic", "TimesBoldItalic.ttf");
        fontNameMap.put("ArialMT", "arial.ttf");
        fontNameMap.put("ArialMT,Italic", "ariali.ttf");
        fontNameMap.put("ArialMT,Bold", "arialbd.ttf");
        fontNameMap.put("ArialMT,BoldItalic", "HelveticaBoldOblique.ttf");
        fontNameMap.put("ArialMT-Oblique", "ariali.ttf");
        fontNameMap.put("ArialMT-Bold", "arialbd.ttf");
        fontNameMap.put("ArialMT-BoldOblique", "HelveticaBoldOblique.ttf");
        fontNameMap.put("Arial-ObliqueMT", "ariali.ttf");
        fontNameMap.put("Arial-BoldMT", "arialbd.ttf");
        fontNameMap.put("Arial-BoldObliqueMT", "HelveticaBoldOblique.ttf");
        fontNameMap.put("CourierStd", FONT_COURIER);
        fontNameMap.put("CourierStd-Oblique", FONT_COURIER_OBLIQUE);
        fontNameMap.put("CourierStd-Bold", FONT_COURIER_BOLD);
        fontNameMap.put("CourierStd-BoldOblique", FONT_COURIER_BOLD_OBLIQUE);
        fontNameMap.put("Courier-ObliqueStd", FONT_COURIER_OBLIQUE);
        fontNameMap.put("Courier-BoldStd", FONT_COURIER_BOLD);
        fontNameMap.put("Courier-BoldObliqueStd", FONT_COURIER_BOLD_OBLIQUE);
        fontNameMap.put("CourierStd,Italic", FONT_COURIER_OBLIQUE);
        fontNameMap.put("CourierStd,Bold", FONT_COURIER_BOLD);
        fontNameMap.put("CourierStd,BoldItalic", FONT_COURIER_BOLD_OBLIQUE);
        // Filled last so that both tables are ready before the constructor returns.
        initFontFreeText();
    }

    public static FontUtils getInstances() {
        if (instances == null) {
            instances = new FontUtils();
        }
        return instances;
    }

    /**
     * Each short key maps to a display label and a file. The same key can mean a different file
     * than in fontNameMap: "Cour" gives CourierNew.ttf here but Courier.ttf there, so the two
     * getters can return different typefaces for one key.
     */
    private void initFontFreeText() {
        fontFreeText.clear();
        fontFreeText.put("Times", new Fonts("Times New Roman", FONT_TIMES_NEW_ROMAN));
        fontFreeText.put("Time", new Fonts("Times New Italic", FONT_TIMES_NEW_ROMAN_ITALIC));
        fontFreeText.put("TimesB", new Fonts("Times Bold", FONT_TIMES_NEW_ROMAN_BOLD));
        fontFreeText.put("Cour", new Fonts("Courier New", FONT_COURIER_NEW));
        fontFreeText.put("CourirO", new Fonts("Courier New Italic", FONT_COURIER_NEW_OBLIQUE));
        fontFreeText.put("Couri", new Fonts("Courier New Bold", FONT_COURIER_NEW_BOLD));
        fontFreeText.put("Robo", new Fonts("Roboto Regular", FONT_ROBOTO));
        fontFreeText.put("Helv", new Fonts("Helvetica", FONT_HELVETICA));
        fontFreeText.put("Helve", new Fonts("Helvetica Bold", FONT_HELVETICA_BOLD));
        fontFreeText.put("Helveia", new Fonts("Helvetica Neue Italic", FONT_HELVETICANEUEI_TALIC));
        fontFreeText.put("Aria", new Fonts("Arial", FONT_ARIAL));
        fontFreeText.put("Geor", new Fonts("Georgia", FONT_GEORGIA));
        fontFreeText.put("Taho", new Fonts("Tahoma", FONT_TAHOMA));
        fontFreeText.put("Symb", new Fonts("Symbol", FONT_SYMBOL));
        fontFreeText.put("Zapf", new Fonts("Zapf Dingbats", FONT_ZAPFDINGBATS));
        fontFreeText.put("Comi", new Fonts("Comic Sans MS", FONT_COMIC_SANSMS));
    }

    /**
     * Example: "Times-Bold" resolves to "TimesBold.ttf"; if it is not cached, the file at
     * Global.FONTS_DIR + "TimesBold.ttf" is loaded and stored, and later calls return the cached
     * object. An unknown key gives a null name, which TextUtils.isEmpty treats as empty, so the
     * method returns null without touching the cache.
     */
    public Typeface getTypeface(String fontPDFKey) {
        Typeface typeface = null;
        String fontName = fontNameMap.get(fontPDFKey);
        if (!TextUtils.isEmpty(fontName)) {
            // The file is reloaded when it is absent from the cache or mapped to null.
            if (!typefaceMap.containsKey(fontName) || typefaceMap.get(fontName) == null) {
                try {
                    typefaceMap.put(fontName, Typeface.createFromFile(Global.FONTS_DIR + fontName));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Nothing is cached when loading throws, so the next call for the same file
                    // tries again.
                    return typeface;
                }
            }
            typeface = typefaceMap.get(fontName);
        }
        return typeface;
    }

    /**
     * Unknown keys return null at once. Known keys load through the same typefaceMap, so a file
     * already loaded by getTypeface is not read again.
     */
    public Typeface getTypefaceFreeText(String fontPDFKey) {
        Typeface typeface = null;
        if (fontFreeText.get(fontPDFKey) == null) {
            return typeface;
        }
        String fontName = fontFreeText.get(fontPDFKey).fontFile;
        if (!TextUtils.isEmpty(fontName)) {
            if (!typefaceMap.containsKey(fontName) || typefaceMap.get(fontName) == null) {
                try {
                    typefaceMap.put(fontName, Typeface.createFromFile(Global.FONTS_DIR + fontName));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            typeface = typefaceMap.get(fontName);
        }
        return typeface;
    }

    /**
     * A non-static inner class, so each instance is bound to the FontUtils that created it;
     * fontName is the display label and fontFile the file under Global.FONTS_DIR.
     */
    public class Fonts {
        public String fontName, fontFile;

        public Fonts(String fontName, String fontFile) {
            this.fontName = fontName;
            this.fontFile = fontFile;
        }
    }

    public Typeface getCheckboxFont() {
        // Goes through fontNameMap to ZapfDingbats.ttf, so the result is cached and is null if
        // that file cannot be loaded.
        return getTypeface("ZapfDingbats");
    }

    public String getFontPath(String fontFamily) {
        // Builds a path without loading or checking the file; for an unknown key, string
        // concatenation appends the text "null" to the directory.
        return Global.FONTS_DIR + fontNameMap.get(fontFamily);
    }

    public void releaseTypeface() {
        // Only the cache is cleared; both name tables stay intact, and later lookups load the
        // files from disk again.
        if (typefaceMap != null) {
            typefaceMap.clear();
        }
    }
}
