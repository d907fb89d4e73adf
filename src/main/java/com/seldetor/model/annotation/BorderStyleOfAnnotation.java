/*
 * Reads an annotation's border style dictionary: the style name "S", a dash array "D" used only
 * for the dash style, and the width "W". Results go into public fields that begin as solid, width
 * 1 and a two-element dash array of zeros, and those defaults stay when a key is absent. Style
 * also carries a 1-to-5 index through getIndex.
 */
package com.seldetor.model.annotation;

import android.text.TextUtils;

import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;

public class BorderStyleOfAnnotation implements Cloneable {

    /**
     * The index values run 1 to 5 in declaration order: Solid 1, Dash 2, Beveled 3, Underline 4,
     * Inset 5.
     */
    public  enum Style {
        Solid(1),
        Dash(2),
        Beveled(3),
        Underline(4),
        Inset(5);
        private int index;
        private Style(int i) {
            index= i;
        }

        public int getIndex(){
            return index;
        }

    }

    private CAMDictionaryObject bsDict;

    public float width = 1;

    public float[] Dash = new float[2];

    public Style style = Style.Solid;

    @Override
    public BorderStyleOfAnnotation clone() throws CloneNotSupportedException {
        BorderStyleOfAnnotation o = null;
        try {
            o = (BorderStyleOfAnnotation) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
    public BorderStyleOfAnnotation(){

    }
    public BorderStyleOfAnnotation(CAMDictionaryObject BSDict) {
        this.bsDict = BSDict;
        initBorderStyle();
    }

    public void initBorderStyle() {
        if(bsDict.size() >0){
            CAMNameObject style = ((CAMNameObject) bsDict.get("S"));
            if(style!= null){
                String mStyle = style.getName();
                if(!TextUtils.isEmpty(mStyle)){
                    if(mStyle.equals("D")){
                        this.style  =Style.Dash;
                        // The dash array is replaced only when "D" has entries. Integer entries
                        // are widened to float, so [3, 2] gives {3f, 2f}; any entry that is not an
                        // Integer is cast to Float.
                        CAMArrayObject DashPattern =((CAMArrayObject) bsDict.get("D")) ;
                        if(!(DashPattern == null || DashPattern.size()==0)){
                            this.Dash = new float[DashPattern.size()];

                            for(int i = 0 ; i< DashPattern.size(); i++){
                                if(DashPattern.get(i) instanceof Integer)
                                    this.Dash[i] = 1f * ((Integer)DashPattern.get(i)).intValue();
                                else
                                    this.Dash[i] = (Float) DashPattern.get(i);
                            }
                        }

                    }  else if(mStyle.equals("B")){
                        this.style = Style.Beveled;
                    } else if(mStyle.equals("I")){
                        this.style = Style.Inset;
                    }else if(mStyle.equals("U")){
                        this.style = Style.Underline;
                    }else {
                        this.style = Style.Solid;
                    }
                }
            }
            // W is optional and a missing W keeps the current width; when present it must be
            // numeric, or the Float cast throws.
            if(bsDict.get("W") instanceof  Integer )
                width = 1f * ((Integer)bsDict.get("W")).intValue() ;
            else if(bsDict.get("W") != null)
                width = (Float) bsDict.get("W") ;
        }
    }

    public Style getStyleBorder() {
        return style;
    }

    public void setStyleBorder(Style style) {
        this.style = style;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float[] getDash() {
        return Dash;
    }

    public void setDash(float[] dash) {
        Dash = dash;
    }
}
