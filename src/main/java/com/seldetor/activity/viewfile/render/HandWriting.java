/*
 * Captures a handwritten stroke on a PageView. Touch points are mapped through the target's
 * zoom-in writing transform, stored relative to the target in fixed 1024-point buffers, and
 * optionally drawn live as a smoothed path on an overlay view. initForPageView must run first to
 * set the target and the paint. setDrawingProperties then styles the paint, and onActionDown,
 * onActionMove and finishCurrentStroke handle one stroke and hand its points to the page's
 * pagePDF. An over-long stroke is split: the full buffer is submitted and a new stroke starts at
 * the current point.
 */
package com.seldetor.activity.viewfile.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.seldetor.activity.viewfile.PageView;
import com.seldetor.util.MathUtils;

/**
 * 全程手写输入
 */
public enum HandWriting {

    /**
     * There is a single shared instance, so all of its state belongs to whichever PageView was set
     * last.
     */
    INSTANCE;

    private PageView target;
    private Path inkPath;
    private View inkView;
    private Paint inkPaint;
    private int inkId;
    // 保存上一个点的坐标
    private float last_X, last_Y;
    // 记录笔画溢出
    private boolean overflow;

    // 笔画数组
    private float[] stroke_x;
    private float[] stroke_y;
    /**
     * Index of the last stored point, at most 1023.
     */
    private int stroke_index;

    /**
     * 为当前PageView设置数据
     *
     * @param pageView      要显示的PageView
     * @param isZoomWriting 是否为zoom in 手写
     */
    public void initForPageView(PageView pageView, boolean isZoomWriting) {
        target = pageView;

        assertTargetValid();
        if (!isZoomWriting) {
            if (inkView == null) {
                // 生成内嵌视图
                inkView = new View(pageView.getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        if ((inkPath != null) && (inkPaint != null)) {
                            canvas.drawPath(inkPath, inkPaint);
                        }
                    }
                };
                pageView.addView(inkView);
            }

            // 设置视图大小
            int inkviewLeft = (int) pageView.getRectF().left;
            int inkviewTop = (int) Math.max(pageView.getRectF().top, 0);
            // Sized from BitmapHolder, so initMemoryCache must already have set the view size.
            int inkviewWidth = BitmapHolder.getInstance().getWidth();
            int inkviewHeight = BitmapHolder.getInstance().getHeight();

            inkView.layout(inkviewLeft, inkviewTop, inkviewLeft + inkviewWidth, inkviewTop + inkviewHeight);
            inkView.bringToFront();
            inkView.setVisibility(View.VISIBLE);

            if (inkPath == null)
                inkPath = new Path();
            // Each init starts the live path empty.
            inkPath.reset();
        }

        if (inkPaint == null) {
            inkPaint = new Paint();
            // 初始化画笔
            inkPaint.setStyle(Paint.Style.STROKE);
            inkPaint.setAntiAlias(true);
            inkPaint.setDither(true);
            inkPaint.setStrokeCap(Paint.Cap.ROUND);
            inkPaint.setStrokeJoin(Paint.Join.ROUND);

            // The buffers are created together with the paint, so they exist only after the first
            // init.
            stroke_x = new float[1024];
            stroke_y = new float[1024];
        }
    }

    public Paint getPaint() {
        return inkPaint;
    }

    public void invalidateView(PageView pageView) {
        if (pageView == target) {
            if (inkView != null)
                target.removeView(inkView);
            // Cleared only for the current target, so the next init builds a new inkView.
            inkView = null;
            target = null;
        }
    }

    public void setDrawingProperties(float width, float alpha, float[] dash, int color, boolean currentInk) {
        assertTargetValid();

        if (currentInk) {
            target.pagePDF.addNewInk(width, alpha, dash, color);
        }

        inkPaint.setPathEffect(new DashPathEffect(dash, 0));
        // Width scales with page and zoom; e.g. width 2 at page scale 1.5 and zoom scale 1 draws 3
        // px.
        inkPaint.setStrokeWidth(width * target.getScale() * target.getZoomInWritingScale());
        inkPaint.setColor(color);
        // A fully transparent colour stays invisible whatever alpha is passed.
        inkPaint.setAlpha((Color.alpha(color) == 0) ? 0 : (int) alpha);
    }

    public void onActionDown(MotionEvent event) {
        // 目标合法性检查
        assertTargetValid();

        // 将坐标转换到PDFView上
        PointF pf = target.getZoomInWritingPoint(event.getX(), event.getY());

        stroke_index = 0;
        // The first pointer's id is kept so onActionMove can read historical samples.
        inkId = event.getPointerId(0);
        // Stored points are relative to the target's top-left corner. The path below keeps the
        // view x and shifts y only by a non-negative top.
        stroke_x[0] = pf.x - target.getLeft();
        stroke_y[0] = pf.y - target.getTop();

        // 初始化
        overflow = false;

        // 如果需要画笔路径，则生成之
        if (inkPath != null) {
            last_X = pf.x;
            last_Y = pf.y - (target.getTop() >= 0 ? target.getTop() : 0);
            inkPath.moveTo(last_X, last_Y);
        }
    }

    public void onActionMove(MotionEvent event) {
        float x, y;
        // 转换后的原始坐标
        float l, t;

        // 目标合法性检查
        assertTargetValid();

        PointF pf = target.getZoomInWritingPoint(event.getX(), event.getY());

        int historySize = event.getHistorySize();
        // Walks every batched historical sample and then the current point, in time order.
        for (int i = 0; i <= historySize; i++) {

            // At 1022 points, finishCurrentStroke adds the 1023rd point, submits the buffer and
            // restarts through onActionDown, so the stroke continues from index 0.
            if (stroke_index == 1022) {
                overflow = true;
                finishCurrentStroke(event);
            }

            if ((i == historySize)) { // 最后一个点
                l = pf.x;
                t = pf.y;
            } else {
                // 获取曾经经过的轨迹
                try {
                    PointF pt = target.getZoomInWritingPoint(event.getHistoricalX(inkId, i), event.getHistoricalY(inkId, i));
                    l = pt.x;
                    t = pt.y;
                } catch (Exception e) {
                    // A sample that cannot be read is skipped.
                    continue;
                }
            }

            x = l;
            y = t - (target.getTop() >= 0 ? target.getTop() : 0);

            if ((inkPath != null) && (inkView != null)) {
                // 生成路径
                inkPath.quadTo(last_X, last_Y, (last_X + x) / 2, (last_Y + y) / 2);
                last_X = x;
                last_Y = y;

                // 刷新视图
                inkView.invalidate();
            }

            // Keeps writes inside the 1024-element buffers.
            if (stroke_index == 1023)
                return;

            stroke_index++;
            stroke_x[stroke_index] = l - target.getLeft();
            stroke_y[stroke_index] = t - target.getTop();
        }
    }

    public void finishCurrentStroke(MotionEvent event) {
        // 将坐标转换到PDFView上
        PointF pf = target.getZoomInWritingPoint(event.getX(), event.getY());

        // 目标合法性检查
        assertTargetValid();

        // Appends the lift point only if the buffer has room.
        if (stroke_index < 1023) {
            stroke_index++;
            stroke_x[stroke_index] = pf.x - target.getLeft();
            stroke_y[stroke_index] = pf.y - target.getTop();
        }

        // 不需要把笔画画出来
        if (!overflow && (inkView != null))
            inkView.setVisibility(View.GONE);

        // Submits copies sized to the filled part, so the buffers can be reused for the next
        // stroke.
        target.pagePDF.finishCurrentStroke(MathUtils.copyOf(stroke_x, stroke_index + 1), MathUtils.copyOf(stroke_y, stroke_index + 1));
        target.drawActiveAnnot();

        // 笔画溢出时从当前点开始新的笔画
        if (overflow)
            onActionDown(event);

    }

    private void assertTargetValid() {
        // Thrown when no target is set, e.g. after invalidateView has cleared it.
        if (target == null) {
            throw new RuntimeException("HandWriting target is invalid!");
        }
    }
}
