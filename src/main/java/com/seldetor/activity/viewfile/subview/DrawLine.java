/*
 * Shows a line annotation's two endpoints as draggable handles on a PageView, adding itself and
 * both DrawLineButton handles to that view. onDraw turns page-space endpoints into view
 * coordinates, places the handles and stores the view points in the reader view's drawAnnotation.
 * A dragged handle calls putStartPoint, which stores the new view point, converts it back to page
 * space and passes it to editLine.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.model.Document;

public class DrawLine extends View {
    private PageView parentView;
    private ReaderView grandParent;
    private DrawLineButton startPoint;
    private DrawLineButton endPoint;
    private boolean isShowButton;

    public DrawLine(Context context) {
        super(context);
    }

    public DrawLine(Context context, PageView parentView, ReaderView grandParent) {
        super(context);
        this.parentView = parentView;
        isShowButton = false;
        this.grandParent = grandParent;
        startPoint = new DrawLineButton(context, DrawLineButton.Position.LEFT, this);
        endPoint = new DrawLineButton(context, DrawLineButton.Position.RIGHT, this);
        this.parentView.addView(this);
        this.parentView.addView(startPoint);
        this.parentView.addView(endPoint);
        this.bringToFront();
    }

    public void onDraw(PointF start, PointF end) {
        // The false flag converts page coordinates to view coordinates at the current scale;
        // putStartPoint passes true for the reverse.
        PointF startF = Document.getInstance().transformPoint(start, parentView.getPage(), parentView.getScale(), 0, false);
        PointF endF = Document.getInstance().transformPoint(end, parentView.getPage(), parentView.getScale(), 0, false);
        startPoint.setPos(startF.x, startF.y);
        endPoint.setPos(endF.x, endF.y);
        grandParent.drawAnnotation.setStartPoint(startF);
        grandParent.drawAnnotation.setEndPoint(endF);
        if (isShowButton) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Requires drawAnnotation.endPoint to be set, as onDraw does. The move is applied if the
     * dragged point or the stored end point lies inside the page rect inset by 30; for
     * (0,0,600,800) that is (30,30,570,770), so a drag to (10,400) counts only when the end point
     * is inside.
     */
    public void putStartPoint(float px, float py, boolean isLeftButton) {
        setShowButton(true);
        RectF pageRect = parentView.getPageRect();
        pageRect.inset(30,30);
        PointF selectPointF = new PointF(px, py);
        if (pageRect.contains(selectPointF.x, selectPointF.y) || pageRect.contains(grandParent.drawAnnotation.endPoint.x, grandParent.drawAnnotation.endPoint.y)) {
            if (isLeftButton) {
                grandParent.drawAnnotation.setStartPoint(selectPointF);
                selectPointF = Document.getInstance().transformPoint(selectPointF, parentView.getPage(), parentView.getScale(), 0, true);
                parentView.editLine(selectPointF, isLeftButton);
            }else{
                grandParent.drawAnnotation.setEndPoint(selectPointF);
                selectPointF = Document.getInstance().transformPoint(selectPointF, parentView.getPage(), parentView.getScale(), 0, true);
                parentView.editLine(selectPointF, isLeftButton);
            }
        }
    }

    public void hide() {
        startPoint.setVisibility(GONE);
        endPoint.setVisibility(GONE);
        setVisibility(GONE);
    }

    /**
     * Only the handles are made visible; this view's own visibility is left as set, unlike hide,
     * which sets all three views to GONE.
     */
    public void show() {
        startPoint.setVisibility(VISIBLE);
        endPoint.setVisibility(VISIBLE);
        startPoint.bringToFront();
        endPoint.bringToFront();
        parentView.invalidate();
    }

    public boolean isShowButton() {
        return isShowButton;
    }

    public void setShowButton(boolean isShowButton) {
        this.isShowButton = isShowButton;
    }
}
