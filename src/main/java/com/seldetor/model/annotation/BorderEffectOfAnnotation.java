/*
 * Reads the border-effect style ("S") and intensity ("I") of an annotation from its dictionary.
 * Intensity is read only for the cloudy style; solid and any other style get 0. The no-argument
 * constructor sets a solid style with no dictionary.
 */
package com.seldetor.model.annotation;

import android.text.TextUtils;

import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;

public class BorderEffectOfAnnotation implements Cloneable {

    public final static String STYLE_SOLID = "S";

    public final static String STYLE_CLOUDY = "C";

    public final static  int INTENSITY = 0;

    private CAMDictionaryObject bsDict;

    public  String tmpStyle;

    public float intensity;

    @Override
    public BorderEffectOfAnnotation clone() throws CloneNotSupportedException {
        BorderEffectOfAnnotation o = null;
        try {
            o = (BorderEffectOfAnnotation) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
    public BorderEffectOfAnnotation(){
        tmpStyle = STYLE_SOLID;
        intensity  = 0;
    }
    public BorderEffectOfAnnotation(CAMDictionaryObject BEDict) {
        this.bsDict = BEDict;
        initBorderEffect();
    }

    /**
     * A missing or empty "S" falls back to solid with intensity 0. For cloudy, "I" may be Float or
     * Integer; any other type leaves intensity at its current value.
     */
    public void initBorderEffect() {
        Object s = bsDict.get("S");
        tmpStyle = s != null ? ((CAMNameObject) s).getName() : null;
        if(TextUtils.isEmpty(tmpStyle)){
            tmpStyle  = STYLE_SOLID;
            intensity  = INTENSITY;
        }else{
            if(tmpStyle.equals(STYLE_CLOUDY)){
               Object i =  bsDict.get("I");
               if(i instanceof Float){
                   intensity = (Float) i ;
               }else if(i instanceof Integer){
                   intensity = (Integer) i ;
               }
            }  else
                intensity  = INTENSITY;
        }
    }

    public String getStyle() {
        return tmpStyle;
    }

    public void setStyle(String style) {
        this.tmpStyle = style;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
