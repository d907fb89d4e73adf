/*
 * Shows four corner handles around a rubber-stamp annotation on a page and turns handle drags into
 * a new rectangle. draw() maps a page rectangle into view space with Document.transformRect,
 * records it with the stamp and its two corners in the ReaderView's shared drawAnnotation, and
 * places the handles at the corners. A dragged handle calls putStartPoint, which rebuilds the
 * rectangle from the stored corners and hands it to the PageView's editButtonRubberStamp. draw()
 * has to run before any drag, because putStartPoint reads the start and end points it stores.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.model.Document;
import com.seldetor.model.annotation.FactoryRubberStamp;

public class DrawRubberStamp extends View {

    private DrawRubberStampButton leftTopPoint;
    private DrawRubberStampButton rightBottomPoint;
    private DrawRubberStampButton leftBottomPoint;
    private DrawRubberStampButton rightTopPoint;
    private PageView parentView;
    /**
     * Read by draw() to pick show() or hide(); putStartPoint sets it true, so redraws after a drag
     * keep the handles visible.
     */
    private boolean isShowButton;
    private boolean isShow;
    private ReaderView grandParent;

    public DrawRubberStamp(Context context) {
        super(context);
    }

    /**
     * Needs a non-null pageView and parent: this view is added to pageView before the four
     * handles, so they follow it in child order, and later calls read parent.drawAnnotation.
     */
    public DrawRubberStamp(Context c, PageView pageView, ReaderView parent) {
        super(c);

        this.parentView = pageView;
        this.isShowButton = false;
        this.isShow = false;
        this.grandParent = parent;


        this.leftTopPoint = new DrawRubberStampButton(c, DrawRubberStampButton.PositionStamp.LEFTTOP, this);
        this.rightBottomPoint = new DrawRubberStampButton(c, DrawRubberStampButton.PositionStamp.RIGHTBOTTOM, this);
        this.leftBottomPoint = new DrawRubberStampButton(c, DrawRubberStampButton.PositionStamp.LEFTBOTTOM, this);
        this.rightTopPoint = new DrawRubberStampButton(c, DrawRubberStampButton.PositionStamp.RIGHTTOP, this);

        this.parentView.addView(this);
        this.parentView.addView(this.leftTopPoint);
        this.parentView.addView(this.rightBottomPoint);
        this.parentView.addView(this.leftBottomPoint);
        this.parentView.addView(this.rightTopPoint);
    }

    /**
     * Updates only the annotation's rectangle; the stored start and end points and the handle
     * positions stay as they were.
     */
    public void setRect(RectF rect){
        RectF rectf = Document.getInstance().transformRect(rect, this.parentView.getPage(), this.parentView.getScale(), 0, false);
        this.grandParent.drawAnnotation.rectf = rectf ;
    }

    public void draw(RectF rect, FactoryRubberStamp.Stamp stamp) {
        RectF rectf = Document.getInstance().transformRect(rect, this.parentView.getPage(), this.parentView.getScale(), 0, false);
        this.grandParent.drawAnnotation.rectf = rectf ;
        this.grandParent.drawAnnotation.stamp = stamp;

        // Top-left and bottom-right become the annotation's start and end points, which
        // putStartPoint later reads back.
        PointF a = new PointF(rectf.left, rectf.top);
        PointF b = new PointF(rectf.right, rectf.bottom);
        this.grandParent.drawAnnotation.setStartPoint(a);
        this.grandParent.drawAnnotation.setEndPoint(b);

        // The other two corners mix coordinates: for a view rect (10, 20, 110, 120) leftBottom
        // sits at (10, 120) and rightTop at (110, 20).
        this.leftTopPoint.setPos(a.x, a.y);
        this.rightBottomPoint.setPos(b.x, b.y);
        this.leftBottomPoint.setPos(a.x, b.y);
        this.rightTopPoint.setPos(b.x, a.y);

        if (this.isShowButton) {
            show();
        } else {
            hide();
        }
    }

    public void putStartPoint(float px, float py, DrawRubberStampButton.PositionStamp positionStamp) {
        parentView.pagePDF.hideDrawView();
        this.setShowButton(true);
        this.setShow(true);

        // Copies, so reusing A or B below cannot change the stored points before
        // editButtonRubberStamp sees them.
        PointF A = new PointF(this.grandParent.drawAnnotation.startPoint.x, this.grandParent.drawAnnotation.startPoint.y);
        PointF B = new PointF(this.grandParent.drawAnnotation.endPoint.x, this.grandParent.drawAnnotation.endPoint.y);

        PointF a = new PointF();
        PointF b = new PointF();

        // The corner opposite the dragged handle stays fixed: with start (10, 20), end (110, 120)
        // and RIGHTTOP dragged to (150, 5), a becomes (10, 5) and b (150, 120). A null position
        // matches no branch and leaves both at (0, 0).
        if(positionStamp == DrawRubberStampButton.PositionStamp.RIGHTBOTTOM){
            a = A;
            b = new PointF(px, py);
        }
        else if(positionStamp == DrawRubberStampButton.PositionStamp.RIGHTTOP){
            a = new PointF(A.x, py);
            b = new PointF(px, B.y);
        }
        else if(positionStamp == DrawRubberStampButton.PositionStamp.LEFTBOTTOM){
            a = new PointF(px, A.y);
            b = new PointF(B.x, py);
        }
        else if(positionStamp == DrawRubberStampButton.PositionStamp.LEFTTOP){
            a = new PointF(px, py);
            b = B;
        }

        this.parentView.editButtonRubberStamp(a, b, positionStamp);
    }


    /**
     * Hides this view as well as the handles; show() below changes only the handles' visibility.
     */
    public void hide() {

        this.leftTopPoint.setVisibility(View.GONE);
        this.rightBottomPoint.setVisibility(View.GONE);
        this.leftBottomPoint.setVisibility(View.GONE);
        this.rightTopPoint.setVisibility(View.GONE);
        this.setVisibility(View.GONE);
    }

    public void show() {

        this.leftTopPoint.setVisibility(View.VISIBLE);
        this.rightBottomPoint.setVisibility(View.VISIBLE);
        this.leftBottomPoint.setVisibility(View.VISIBLE);
        this.rightTopPoint.setVisibility(View.VISIBLE);

        this.leftTopPoint.bringToFront();
        this.rightBottomPoint.bringToFront();
    }

    public boolean isShowButton() {
        return isShowButton;
    }

    public void setShowButton(boolean showButton) {
        isShowButton = showButton;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }
}
