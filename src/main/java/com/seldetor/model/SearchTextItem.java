/*
 * Holds one search hit: a page number, the rectangles covering the match, and three text strings
 * kept in a fixed-size array.
 */
package com.seldetor.model;

import android.graphics.RectF;

import java.util.ArrayList;

public class SearchTextItem {

    private int mPageNo;

    private ArrayList<RectF> mRectf;

    private String[] mText;

    /**
     * Page -1 marks the item as unset; the array has exactly the three slots setText fills.
     */
    public SearchTextItem() {
        mPageNo = -1;
        mRectf = new ArrayList<RectF>();
        mText = new String[3];
    }

    /**
     * Keeps the given list and array as passed; setText later writes indexes 0 to 2, so txt needs
     * at least three slots.
     */
    public SearchTextItem(int pageNo, ArrayList<RectF> rect, String[] txt) {
        mPageNo = pageNo;
        mRectf = rect;
        mText = txt;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public void setPageNo(int pageNo) {
        this.mPageNo = pageNo;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this item.
     */
    public ArrayList<RectF> getRectf() {
        return mRectf;
    }

    public void setRectf(ArrayList<RectF> rectf) {
        this.mRectf = rectf;
    }

    public String[] getText() {
        return mText;
    }

    /**
     * Writes into the existing array rather than replacing it, so any caller still holding the
     * result of getText sees the new strings.
     */
    public void setText(String stb, String text1, String text2) {
        mText[0] = stb;
        mText[1] = text1;
        mText[2] = text2;
    }

}
