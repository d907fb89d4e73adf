/*
 * A single pen stroke, stored as parallel x and y arrays and a width, together with a Path built
 * from them. Every constructor and setWidth call generatePath, so the path always matches the
 * current points and width. draw fills the path for one or two points and strokes it for more, and
 * toString writes the "x y x y" text that the String constructor reads back.
 */
package com.seldetor.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.seldetor.util.MathUtils;

public class Stroke {

    private float[] x, y;
    private float width;
    public static final float WIDTH_SCALE = 1.3f;
    private Path path;

    /**
     * The arrays are kept as passed, and generatePath reads x[0], so at least one point is needed.
     */
    public Stroke(float[] x, float[] y, float width) {
        this.x = x;
        this.y = y;
        this.width = width;
        generatePath();
    }

    public Stroke(Stroke s) {
        x = MathUtils.copyOf(s.x, s.x.length);
        y = MathUtils.copyOf(s.y, s.y.length);
        width = s.width;
        generatePath();
    }

    /**
     * Reads space-separated x y pairs and drops an unpaired last token: "10 20 30 40 50" gives
     * x=[10,30] and y=[20,40]. The input needs at least one full pair for generatePath to have a
     * first point.
     */
    public Stroke(String strokeStr, float width) {
        String[] cor = strokeStr.split(" ");
        int len = cor.length;
        if (cor.length % 2 == 1) {
            len--;
        }
        x = new float[len / 2];
        y = new float[len / 2];
        for (int i = 0; i < len; i += 2) {
            x[i / 2] = Float.parseFloat(cor[i]);
            y[i / 2] = Float.parseFloat(cor[i + 1]);
        }
        this.width = width;
        generatePath();
    }

    /**
     * Euclidean distance: (0,0) to (3,4) gives 5.
     */
    public static float getDistance(float start_x, float start_y, float end_x, float end_y) {
        return (float) Math.sqrt((start_x - end_x) * (start_x - end_x) + (start_y - end_y)
                * (start_y - end_y));
    }

    public void setWidth(float width) {
        this.width = width;
        generatePath();
    }

    public void draw(Canvas canvas, Paint paint) {
        // One or two points are drawn as a filled dot, which matches the circles generatePath
        // builds for those cases.
        paint.setStyle(x.length == 1 || x.length == 2 ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0, z = x.length; i < z; i++) {
            result.append(x[i]);
            result.append(' ');
            result.append(y[i]);
            result.append(' ');
        }
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * The Path is reused and reset on every rebuild. A single point becomes a circle of radius
     * width*2.132 (1.3*4.1/2.5); width 5 gives about 10.66. Two points give the same circle at
     * their midpoint. Three or more points are joined by quadratic curves that use each inner
     * point as the control point and end at the midpoint to the next point, and a line finishes
     * the path at the last point.
     */
    private void generatePath() {
        if (path == null) {
            path = new Path();
        }
        path.reset();
        path.moveTo(x[0], y[0]);
        if (x.length == 1) {
            path.addCircle(x[0], y[0], width * WIDTH_SCALE * 4.1f / 2.5f, Path.Direction.CCW);
        } else if (x.length == 2) {
            path.addCircle((x[0] + x[1]) / 2, (y[0] + y[1]) / 2, width * WIDTH_SCALE * 4.1f / 2.5f,
                    Path.Direction.CCW);
        } else {
            for (int i = 1; i < x.length - 1; i++) {
                path.quadTo(x[i], y[i], (x[i] + x[i + 1]) / 2, (y[i] + y[i + 1]) / 2);
            }
            path.lineTo(x[x.length - 1], y[y.length - 1]);
        }
    }
}
