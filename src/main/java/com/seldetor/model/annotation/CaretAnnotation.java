/*
 * Caret annotation that reads its "RD" rectangle and "Sy" symbol name from the annotation
 * dictionary on first request and caches them. draw does nothing and convertToCAMDictionaryObject
 * returns null. getColorBackgroud reports a fixed value.
 */
package com.seldetor.model.annotation;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;

import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.Page;
import com.seldetor.util.PDFUtils;

/**
 * Caret Annotation
 */
public class CaretAnnotation extends BaseAnnotation {

    private RectF mRect;

    private String mSy;

    public CaretAnnotation(Page page, CAMDictionaryObject annotationDict) {
        super(page, annotationDict);
    }

    @Override
    public void draw(Document document, int pageHeight, float zoom, Canvas canvas) {
    }

    /**
     * The first call caches the result; a missing or empty "RD" caches an empty RectF, so later
     * calls never read the dictionary again.
     */
    public RectF getRD() {
        if (mRect == null) {
            mRect = new RectF();
            CAMArrayObject rectCaret = (CAMArrayObject) annotationDict.get("RD");
            if (rectCaret != null && rectCaret.size() != 0) {
                mRect = PDFUtils.convertPDFRect(rectCaret);
            }
        }
        return mRect;
    }

    /**
     * Caches only a non-empty name, so while "Sy" is missing each call checks the dictionary again
     * and returns null.
     */
    public String getSy() {
        if (TextUtils.isEmpty(mSy)) {
            CAMNameObject Sy = (CAMNameObject) annotationDict.get("Sy");
            if (Sy != null && !TextUtils.isEmpty(Sy.getName())) {
                mSy = Sy.getName();
                return mSy;
            }
        }
        return mSy;
    }
    /** {@inheritDoc} */
    @Override
    public int getColorBackgroud() {
        // Opaque white as an ARGB int.
        return 0xFFFFFFFF;
    }

    /** {@inheritDoc} */
    @Override
    public CAMDictionaryObject convertToCAMDictionaryObject(Document document) {
        return null;
    }
}
