/*
 * Sizes the zoom-in writing box through static, process-wide state. setSize must run before
 * initRect, because initRect builds the rect from width and height, and those stay 0 until setSize
 * runs. recycle clears the rect, after which both getters return 0.
 */
package com.seldetor.model;

import android.graphics.RectF;

public class ZoomInWriting {

    public static final float MAX_WIDTH_RATIO = 1f;

    /**
     * The box height is at most one third (320/960) of the valid height.
     */
    public static final float MAX_HEIGHT_RATIO = 320 / 960f;

    public static final float DIRECT_RATIO = 0.8f;

    public static final float DIRECT_BORDER_RATIO = 0.25f;

    public static final float DEFAUT_RATIO = 0.25f;

    public static float height = 0;

    public static float width = 0;

    public static RectF rect = null;

    public static float maxWidthSize = 0;

    public static float minWidthSize = 0;

    public static float maxHeightSize = 0;

    public static float minHeightSize = 0;

    public static final int MAX_OFFSET = 100000;

    public static final int SLIDE_HANDLE_SIZE_DEFAULT = 80;

    public static final int LEAN_HANDLE_SIZE_DEFAULT = 200;

    /**
     * Example: after setSize(1080, 1920), width is 1080 and height is 640. initRect(540, 960) then
     * builds a 270x160 rect with left 405 and top 880. It also sets the max to 540x320 (double)
     * and the min to 135x80 (half).
     */
    public static void initRect(float centerX, float centerY) {
        float left = centerX - width * DEFAUT_RATIO / 2;
        float top = centerY - height * DEFAUT_RATIO / 2;
        rect = new RectF(left, top, left + width * DEFAUT_RATIO, top + height * DEFAUT_RATIO);
        maxWidthSize = rect.width() * 2;
        maxHeightSize = rect.height() * 2;
        minWidthSize = rect.width() * 0.5f;
        minHeightSize = rect.height() * 0.5f;
    }

    public static void setSize(float ValidWidth, float ValidHeight) {
        width = MAX_WIDTH_RATIO * ValidWidth;
        height = MAX_HEIGHT_RATIO * ValidHeight;
    }

    public static void recycle() {
        rect = null;
    }

    /**
     * With a 270-wide rect: 270*0.8 gives 216 here, and getDirectBorder gives 67 because 67.5 is
     * truncated.
     */
    public static int getDirectWidth() {
        return rect == null ? 0 : (int) (rect.width() * DIRECT_RATIO);
    }

    public static int getDirectBorder() {
        return rect == null ? 0 : (int) (rect.width() * DIRECT_BORDER_RATIO);
    }
}
