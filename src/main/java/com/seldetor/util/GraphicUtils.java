/*
 * Maps annotation models onto the drawing settings of a DrawAnnotation, wraps packed pixel arrays
 * as bitmaps and renders a placeholder page thumbnail with instruction text. The two style-copy
 * methods differ in coverage: setAnnotationBefore resets every setting to a default and then
 * overrides the ones the annotation type carries, while setAnnotationInterative touches only the
 * settings that type has. The group color fields hold six-digit hex strings with no leading '#'.
 */
package com.seldetor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.seldetor.activity.viewfile.subview.DrawAnnotation;
import com.seldetor.config.Global;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.annotation.FreeTextAnnotation;
import com.seldetor.model.annotation.InkAnnotation;
import com.seldetor.model.annotation.LineAnnotation;
import com.seldetor.model.annotation.PolygonPolylineAnnotation;
import com.seldetor.model.annotation.SquareCircleAnnotation;
import com.seldetor.model.annotation.TextNoteAnnotation;
import com.mbr.camellia.R;

public class GraphicUtils{
	public static String group_color_green = "40691b";
	public static String group_color_green_bg = "cbe3ba";
	public static String group_color_green_bg_grd = "f3f7ed";
	
	public static String group_color_red = "900e05";
	public static String group_color_red_bg = "faccc6";
	public static String group_color_red_bg_grd = "faecea";

	public static String group_color_blue = "182563";
	public static String group_color_blue_bg = "b7d4f4";
	public static String group_color_blue_bg_grd = "e8f3fe";

	public static String sh_color_text = "000000";
	public static String sh_group_color_yellow_bg = "f9ee70";
	public static String sh_group_color_purple_bg = "8778c8";
	public static String sh_group_color_red_pale_bg = "cd4b32";
	
	public static String sh_group_color_yellow_bg_grd = "fbf7c0";
	public static String sh_group_color_purple_bg_grd = "d1c9fb";
	public static String sh_group_color_red_pale_bg_grd = "fa9f89";
	

    /**
     * rows is the height and cols the width, so bmpArray must hold at least rows*cols packed ARGB
     * ints in row-major order; for example, rows 2 and cols 3 read six entries.
     */
    public static Bitmap bitmapFromByteArray(int rows, int cols, int[] bmpArray) {
        return Bitmap.createBitmap(bmpArray, cols, rows, Bitmap.Config.ARGB_8888);
    }
    
    public static void setAnnotationBefore(DrawAnnotation drawAnnotation,BaseAnnotation baseAnnotation){
    	// The defaults are width 1, opacity 255, opaque red stroke, fully transparent background,
    	// no line endings, no cloud border and intensity 1. Each one is kept for any setting the
    	// matched type does not supply.
    	float tmpWidthLine = 1;
		float tmpOpacity = 255;
		int	tmpColorAnnot = Color.argb(255, 255, 0, 0);
		int	tmpColorBackground = Color.argb(0, 255, 255, 255);
		// A new float[2] is {0, 0}. This dash array applies only when the annotation is none of
		// the listed types.
		float []tmpIntervalsDash = new float[2];
		LineAnnotation.StyleLELine tmpStyleLineStart = LineAnnotation.StyleLELine.None;
		LineAnnotation.StyleLELine tmpStyleLineEnd = LineAnnotation.StyleLELine.None;
		boolean tmpCloudEffect = false;
		float tmpIntensity = 1;
		
		if(baseAnnotation instanceof LineAnnotation){
			tmpWidthLine = ((LineAnnotation)baseAnnotation).borderStyle.width;
			tmpOpacity = ((LineAnnotation)baseAnnotation).getOpacity();
			tmpColorAnnot = ((LineAnnotation)baseAnnotation).getColor();
			tmpIntervalsDash = ((LineAnnotation)baseAnnotation).borderStyle.Dash;
			tmpStyleLineStart = ((LineAnnotation)baseAnnotation).getStyleLineStart();
			tmpStyleLineEnd = ((LineAnnotation)baseAnnotation).getStyleLineEnd();
		}else if(baseAnnotation instanceof PolygonPolylineAnnotation){
			tmpWidthLine = ((PolygonPolylineAnnotation)baseAnnotation).borderStyle.width;
			tmpOpacity = ((PolygonPolylineAnnotation)baseAnnotation).getOpacity();
			tmpColorAnnot = ((PolygonPolylineAnnotation)baseAnnotation).getColor();
			
			tmpIntervalsDash = ((PolygonPolylineAnnotation)baseAnnotation).borderStyle.Dash;
			// Polygons get a background fill and every other type in this class gets line endings.
			// The branches exclude each other, so a polygon keeps the None endings.
			if(baseAnnotation.getAnnottationType().equals(BaseAnnotation.Type.Polygon)){
				tmpColorBackground = ((PolygonPolylineAnnotation)baseAnnotation).getColorBackgroud();
			}else{
				tmpStyleLineStart = ((PolygonPolylineAnnotation)baseAnnotation).getStartLE();
				tmpStyleLineEnd = ((PolygonPolylineAnnotation)baseAnnotation).getEndLE();
			}
		}else if(baseAnnotation instanceof SquareCircleAnnotation){
			tmpWidthLine = ((SquareCircleAnnotation)baseAnnotation).borderStyle.width;
			tmpOpacity = ((SquareCircleAnnotation)baseAnnotation).getOpacity();
			tmpColorAnnot = ((SquareCircleAnnotation)baseAnnotation).getColor();
			tmpIntervalsDash = ((SquareCircleAnnotation)baseAnnotation).borderStyle.Dash;
			tmpColorBackground = ((SquareCircleAnnotation)baseAnnotation).getColorBackgroud();
			
			// The cloud border is enabled only when the style is exactly "C". A null style gives
			// false, because "C".equals(null) is false.
			tmpCloudEffect = "C".equals(((SquareCircleAnnotation)baseAnnotation).borderEffect.getStyle());
			tmpIntensity = ((SquareCircleAnnotation)baseAnnotation).borderEffect.intensity;
		}else if(baseAnnotation instanceof FreeTextAnnotation){
			tmpWidthLine = ((FreeTextAnnotation)baseAnnotation).borderStyle.width;
			tmpOpacity = ((FreeTextAnnotation)baseAnnotation).getOpacity();
			tmpColorAnnot = ((FreeTextAnnotation)baseAnnotation).getColor();
			tmpIntervalsDash = ((FreeTextAnnotation)baseAnnotation).borderStyle.Dash;
			tmpColorBackground = ((FreeTextAnnotation)baseAnnotation).getColorBackgroud();

			tmpCloudEffect = "C".equals(((FreeTextAnnotation)baseAnnotation).borderEffect.tmpStyle);
			tmpIntensity = ((FreeTextAnnotation)baseAnnotation).borderEffect.intensity;
		}else if(baseAnnotation instanceof InkAnnotation){
			tmpWidthLine = ((InkAnnotation)baseAnnotation).borderStyle.width;
			tmpOpacity = ((InkAnnotation)baseAnnotation).getOpacity();
			tmpColorAnnot = ((InkAnnotation)baseAnnotation).getColor();
			tmpIntervalsDash = ((InkAnnotation)baseAnnotation).borderStyle.Dash;
		}
		// All nine setters run on every call, so an annotation of an unlisted type, such as a text
		// note, puts the DrawAnnotation back to the defaults above.
		drawAnnotation.setmWidthLine(tmpWidthLine);
		drawAnnotation.setOpacity(tmpOpacity);
		drawAnnotation.setColorAnnot(tmpColorAnnot);
		drawAnnotation.setColorBackground(tmpColorBackground);
		drawAnnotation.setIntervalsDash(tmpIntervalsDash);
		drawAnnotation.setStyleLineStart(tmpStyleLineStart);
		drawAnnotation.setStyleLineEnd(tmpStyleLineEnd);
		drawAnnotation.setCloudyEnabled(tmpCloudEffect);
		drawAnnotation.setIntensity(tmpIntensity);
    }
    
    
    /**
     * Copies the drawing style of an existing annotation onto the given DrawAnnotation.
     */
    public static void setAnnotationInterative(DrawAnnotation drawAnnotation,BaseAnnotation annot){
		// Only the properties of the matched type are written. Settings from an earlier call, for
		// example a background color, remain for types that do not set them.
		if(annot instanceof LineAnnotation){
			LineAnnotation l = (LineAnnotation) annot;
			drawAnnotation.setmWidthLine(l.borderStyle.width);
			drawAnnotation.setIntervalsDash(l.borderStyle.Dash);
			drawAnnotation.setStyleLineStart(l.getStyleLineStart());
			drawAnnotation.setStyleLineEnd(l.getStyleLineEnd());
			drawAnnotation.setOpacity(l.getOpacity());
			drawAnnotation.setColorAnnot(l.getColor());
		}else if(annot instanceof SquareCircleAnnotation){
			SquareCircleAnnotation s = (SquareCircleAnnotation)annot;
			drawAnnotation.setmWidthLine(s.borderStyle.width);
			drawAnnotation.setIntervalsDash(s.borderStyle.Dash);
			drawAnnotation.setOpacity(s.getOpacity());
			drawAnnotation.setColorAnnot(s.getColor());
			drawAnnotation.setColorBackground(s.getColorBackgroud());
			
			boolean tmpCloudEffect = "C".equals(s.borderEffect.getStyle());
			drawAnnotation.setCloudyEnabled(tmpCloudEffect);
			drawAnnotation.setIntensity(s.borderEffect.intensity);
		}else if(annot instanceof PolygonPolylineAnnotation){
			PolygonPolylineAnnotation p =(PolygonPolylineAnnotation)annot;
			drawAnnotation.setmWidthLine(p.borderStyle.width);
			drawAnnotation.setIntervalsDash(p.borderStyle.Dash);
			drawAnnotation.setOpacity(p.getOpacity());
			drawAnnotation.setColorAnnot(p.getColor());
			// A type that is neither Polygon nor PolyLine sets neither the background nor the line
			// endings.
			if(p.getAnnottationType().equals(BaseAnnotation.Type.Polygon)){
				drawAnnotation.setColorBackground(p.getColorBackgroud());
			}else if(p.getAnnottationType().equals(BaseAnnotation.Type.PolyLine)){
				drawAnnotation.setStyleLineStart(p.getStartLE());
				drawAnnotation.setStyleLineEnd(p.getEndLE());
			}
		}else if(annot instanceof FreeTextAnnotation){
			FreeTextAnnotation f =(FreeTextAnnotation)annot;
			drawAnnotation.setmWidthLine(f.borderStyle.width);
			drawAnnotation.setIntervalsDash(f.borderStyle.Dash);
			drawAnnotation.setOpacity(f.getOpacity());
			drawAnnotation.setColorAnnot(f.getColor());
			// Free text is the only type that also passes font name, font size, font type and
			// alignment (quadding).
			drawAnnotation.setFontName(f.getFontName());
			drawAnnotation.setColorBackground(f.getColorBackgroud());
	     	// cloudyEffect
			boolean tmpCloudEffect = "C".equals(f.borderEffect.getStyle());
			drawAnnotation.setCloudyEnabled(tmpCloudEffect);
			drawAnnotation.setIntensity(f.borderEffect.intensity);
			drawAnnotation.setAlignAnnot(f.getQuadding());
			drawAnnotation.setFontSizeAnnot(f.getFontSize());
			drawAnnotation.setFontTypeAnnot(f.getFontType());
		}else if(annot instanceof TextNoteAnnotation){
			// text notes carry no drawing style
		}else if(annot instanceof InkAnnotation){
			 // Ink strokes have no fill, endings or border effect, so only width, dash, opacity
			 // and color are copied.
			 InkAnnotation i = (InkAnnotation)annot;
			 drawAnnotation.setmWidthLine(i.borderStyle.width);
			 drawAnnotation.setIntervalsDash(i.borderStyle.Dash);
			 drawAnnotation.setOpacity(i.getOpacity());
			 drawAnnotation.setColorAnnot(i.getColor());
			 
		}
    }
    
    /**
     * No view is read. The bitmap is built from scratch, PAGE_THUMB_SIZE wide and 1.3 times as
     * tall; with a width of 200, the height is (int)(200*1.3f) = 260.
     */
    public static Bitmap getBitmapFromView(Context activity) {
    	int width = Global.PAGE_THUMB_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, (int)(width*1.3f), Bitmap.Config.ARGB_8888);
        // The background is filled before the canvas draws, so the white text lands on this color
        // and not on transparent pixels.
        bitmap.eraseColor(activity.getResources().getColor(R.color.hoho_tobarleft));
        Canvas c = new Canvas(bitmap);

        TextPaint textpaint = new TextPaint();
        textpaint.setColor(Color.WHITE);
        // Paint text size is in pixels, so the text does not scale with screen density.
        textpaint.setTextSize(25);

        // StaticLayout wraps the two lines to the bitmap width and centers each one, with a line
        // spacing multiplier of 1.0 and no extra spacing.
        StaticLayout mTextLayout = new StaticLayout("Tap to paste pages here\nLong-press and drag to reorder",textpaint,width,Layout.Alignment.ALIGN_CENTER,1.0f,0.0f,false);
        // A layout draws from the canvas origin, so this shift starts the text block one third of
        // the way down the bitmap.
        c.translate(0,bitmap.getHeight()/3);
        mTextLayout.draw(c);
        return bitmap;
    }

}
