/*
 * Represents a popup annotation read from a PDF dictionary: it draws nothing, converts to no
 * dictionary, and only exposes its Parent reference and Open state, both read lazily.
 */
package com.seldetor.model.annotation;

import android.graphics.Canvas;
import android.text.TextUtils;

import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.Page;

public class PopUpAnnotation extends BaseAnnotation {

    private boolean mOpenFlag = false;
    private String mParent;

    public PopUpAnnotation(Page page, CAMDictionaryObject camDictionaryObject) {
        super(page, camDictionaryObject);
    }

    /**
     * Caches the string form of the Parent dictionary on the first non-empty read; while nothing
     * is cached, each call reads the dictionary again.
     */
    public String getParent() {
        if (TextUtils.isEmpty(mParent)) {
            CAMDictionaryObject cArray = (CAMDictionaryObject) this.annotationDict.get("Parent");
            if (cArray != null && !TextUtils.isEmpty(cArray.toString())) {
                mParent = cArray.toString();
                return mParent;
            }
        }
        return mParent;
    }

    /**
     * Once Open reads as the string open, the flag stays true; until then it is checked again on
     * each call.
     */
    public boolean getOpenFlag() {
        if (!this.mOpenFlag && "open".equals((String) this.annotationDict.get("Open"))) {
            this.mOpenFlag = true;
            return mOpenFlag;
        }
        return mOpenFlag;
    }

    @Override
    public void draw(Document document, int pageNumber, float scale, Canvas canvas) {

    }

    @Override
    public CAMDictionaryObject convertToCAMDictionaryObject(Document document) {
        return null;
    }

    @Override
    public int getColorBackgroud() {
        return -1;
    }
}
