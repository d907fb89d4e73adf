/*
 * Turns an annotation dictionary into a typed annotation chosen by the name of its "Subtype"
 * entry. Several subtypes share one class: Square with Circle, the four text-markup kinds
 * together, and PolyLine with Polygon. A missing Subtype or any name not listed returns null, so
 * callers must check the result.
 */
package com.seldetor.model.annotation;

import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Page;

/**
 * Factory for creating annotations.
 */
public class FactoryAnnotation {

    /**
     * Names are compared exactly and are case-sensitive, so "square" is not matched and returns
     * null. A Subtype entry that is not a CAMNameObject fails the cast.
     */
    public static BaseAnnotation createAnnotation(Page page, CAMDictionaryObject annotDict) {
        BaseAnnotation tmp = null;

        CAMNameObject subtype = (CAMNameObject) annotDict.get("Subtype");
        if (subtype == null) {
            return null;
        }
        String nameType = subtype.getName();

        if ("Line".equals(nameType)) {
            tmp = new LineAnnotation(page, annotDict);
        } else if ("Square".equals(nameType) || "Circle".equals(nameType)) {
            tmp = new SquareCircleAnnotation(page, annotDict);
        } else if ("Highlight".equals(nameType) || "Underline".equals(nameType)
                || "Squiggly".equals(nameType) ||

                "StrikeOut".equals(nameType)) {
            tmp = new TextMarkupAnnotation(page, annotDict);
        } else if ("Text".equals(nameType)) {
            tmp = new TextNoteAnnotation(page, annotDict);

        } else if ("PolyLine".equals(nameType) ||
                "Polygon".equals(nameType)) {
            tmp = new PolygonPolylineAnnotation(page, annotDict);
        } else if ("Link".equals(nameType)) {
            tmp = new LinkAnnotation(page, annotDict);

        } else if ("Ink".equals(nameType)) {
            tmp = new InkAnnotation(page, annotDict);

        } else if ("FreeText".equals(nameType)) {
            tmp = new FreeTextAnnotation(page, annotDict);

        } else if ("Stamp".equals(nameType)) {
            tmp = new RubberStampAnnotation(page, annotDict);

        } else if ("Sound".equals(nameType)) {
            tmp = new SoundAnnotation(page, annotDict);
        }

        return tmp;
    }

}
