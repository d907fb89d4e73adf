/*
 * Declares static native calls that write annotations (ink, notes, highlights, lines, shapes,
 * stamps, free text, form text, sound) into the PDF at a given file path, each returning a
 * boolean, and makes sure the folder named by Global.TEMPS_DIR_AP exists. The class loads no
 * native library itself, so these calls work only once a library providing them is loaded;
 * otherwise they throw UnsatisfiedLinkError.
 */
package com.seldetor.core.engine;

import com.seldetor.config.Global;

import java.io.File;

public class CAMAPEngine {

	/**
	 * Private constructor: every member is static, so the class is never instantiated.
	 */
	private CAMAPEngine() {
	}

	/**
	 * Arrays such as points, widthAndHeight and rect go straight to native code, which defines
	 * their layout; nothing is checked on this side.
	 */
	public static native boolean drawInkAnnotation(String filePath, float[] points, int annotColor,
			float opacity, int pageNo, float[] widthAndHeight, int[] strokeGroup, float[] rect);

	public static native boolean drawTextNote(String filePath, float[] points, String popupText,
			int annotColor, int pageNo, int iconIndex);

	public static native boolean drawHighlight(String filePath, float[] quadpoints, float[] widthAndHeight,
			int annotColor, int pageNo, int opacity);

	public static native boolean drawLine(String filePath, float[] from, float[] to, int pageNo,
			int annotColor, int opacity, float lineThinkness, float[] widthAndHeight);

	public static native boolean drawUnderline(String filePath, float[] points, float[] widthAndHeight,
			int annotColor, int pageNo, int opacity);

	public static native boolean drawStrikeOut(String filePath, float[] points, float[] widthAndHeight,
			int annotColor, int pageNo, int opacity);

	public static native boolean drawSquiggly(String filePath, float[] points, float[] widthAndHeight,
			int annotColor, int pageNo, int opacity);

	public static native boolean drawFreeText(String filePath, int pageNo, int annotColor, int fontSize,
			float[] widthAndHeight, float dash1, float dash2, String content, boolean isForm,
			int alignment, int opacity);

	/**
	 * Unlike the other draw calls, this one and drawPolygonPolyline take a leading boolean that
	 * selects the shape, placed before the file path.
	 */
	public static native boolean drawSquareCircle(boolean isSquare, String filePath, float[] rectPoints,
			int annotColor, int pageNo, float lineThinkness, float[] widthAndHeight, boolean needFill,
			boolean needDash, int interiorColor, float dash1, float dash2);

	public static native boolean drawPolygonPolyline(boolean isPolygon, String filePath,
			float[] points, float[] clipRect, int annotColor, int pageNo, float lineThinkness,
			float[] widthAndHeight, boolean needFill, int interiorColor, int opacity);

	public static native boolean drawStamp(String filePath, int pageNo, int stampSource,
			int annotColor, float[] clipRect, float scaleWidth, float scaleHeight,
			float dashSpace, String pngPath, String imageBitmap, int alignment, int opacity,
			boolean isFX, boolean isFY, int fontSize);

	public static native boolean drawWidgetText(String filePath, int pageNo, int clipWidth,
			int clipHeight, int annotColor, float[] clipRect, float thinkness, float dashSpace,
			String text, boolean isMultiline, int alignment);

	/**
	 * Takes no page number or colour, only the file, the image path, the stamp dimensions and an
	 * opacity.
	 */
	public static native boolean drawCustomStamp(String filePath, String pngPath, float[] stampDimension, int opacity);
	public static native boolean drawSound(String filePath, float[] points, String imagePath, int annotColor,
			int pageNo, int iconIndex);

  static {
    // Runs once when the class initialises, before any static method can run. A null TEMPS_DIR_AP
    // makes this throw, and the class then fails to initialise.
    File storage = new File(Global.TEMPS_DIR_AP);
    if (!storage.exists()) {
      storage.mkdirs();
    }
  }

  /**
   * Repeats the existence check so that a folder removed after initialisation is recreated before
   * the path is handed out; it returns the Global string, not the File.
   */
  public static String getPath() {
    File storage = new File(Global.TEMPS_DIR_AP);
    if (!storage.exists()) {
      storage.mkdirs();
    }
    return Global.TEMPS_DIR_AP;
  }
}
