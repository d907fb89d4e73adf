/*
 * Represents a FileAttachment annotation on a page. It reads the FS and Name entries from the
 * annotation dictionary on first request and caches the first non-empty value of each in a field.
 */
package com.seldetor.model.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.Page;

public class FileAttachmentAnnotation extends BaseAnnotation {
    private String mFilePath;
    private String mName;
    public FileAttachmentAnnotation(Page page, CAMDictionaryObject annotationDict) {
        super(page, annotationDict);
        String subType =  getSubtype();
        // The type is set only when the dictionary's subtype is FileAttachment; otherwise
        // annotationType is left as it is.
        if ("FileAttachment".equals(subType)){
            annotationType =  Type.FileAttachment;
        }
    }

    @Override
    public void draw(Document document, int pageNumber, float scaleZoomKeepAspectRatio, Canvas canvas) {

    }

    /**
     * Caches the first non-empty FS value. An empty result is looked up again on every call. A file
     * specification dictionary gives its F entry.
     */
    public String getFS() {
        if (TextUtils.isEmpty(mFilePath)) {
            Object fs = annotationDict.get("FS");
            // An indirect reference is resolved first, so a referenced file specification
            // dictionary is also unwrapped in the next step.
            if (fs instanceof CAMIndirectObject) fs = ((CAMIndirectObject) fs).getObjectData();
            if (fs instanceof CAMDictionaryObject) fs = ((CAMDictionaryObject) fs).get("F");
            // A plain string FS is used as it is; any other non-null kind of value makes this cast
            // throw ClassCastException.
            String filePath = (String) fs;
            if (!TextUtils.isEmpty(filePath)) {
                mFilePath = filePath;

                return mFilePath;
            }
        }

        return mFilePath;
    }

    public String getName() {
        if (TextUtils.isEmpty(mName)) {
            // A missing Name gives null here, and the method then returns the current cached
            // value, which stays null until a non-empty name has been read.
            CAMNameObject name = (CAMNameObject)annotationDict.get("Name");
            if (name != null && !TextUtils.isEmpty(name.getName())) {
                mName = name.getName();

                return mName;
            }
        }

        return mName;
    }

    @Override
    public CAMDictionaryObject convertToCAMDictionaryObject(Document document) {
        return null;
    }

    @Override
    public int getColorBackgroud() {
        return Color.WHITE;
    }

}
