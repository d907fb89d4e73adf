/*
 * Manages eight resize handles, four at the corners and four at the edge midpoints, around a shape
 * annotation on a page. draw() maps a page rectangle into view space with Document.transformRect,
 * stores it and its top-left and bottom-right corners in the ReaderView's shared drawAnnotation,
 * and places the handles. Each handle drag arrives at putStartPoint, which keeps the edges that
 * handle does not control and passes the new corners, the annotation type and whether the finger
 * has lifted to PageView.editButtonSquare. draw() has to run first, because putStartPoint reads
 * the stored corners.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.model.Document;

public class DrawSquareCircle extends View {

    private DrawSquareButton leftTopPoint;
    private DrawSquareButton rightBottomPoint;
    private DrawSquareButton leftBottomPoint;
    private DrawSquareButton rightTopPoint;
    private DrawSquareButton abovePoint;
    private DrawSquareButton belowPoint;
    private DrawSquareButton leftCenterPoint;
    private DrawSquareButton rightCenterPoint;
    private PageView parentView;
    /**
     * Chosen by draw() between show() and hide(); putStartPoint sets it true so later redraws keep
     * the handles visible.
     */
    private boolean isShowButton;
    private boolean isShow;
    private ReaderView grandParent;

    public DrawSquareCircle(Context context) {
        super(context);
    }

    /**
     * Requires non-null pageView and parent; this view is added to pageView before the eight
     * handles, so they follow it in child order.
     */
    public DrawSquareCircle(Context c, PageView pageView, ReaderView parent) {
        super(c);

        this.parentView = pageView;
        this.isShowButton = false;
        this.isShow = false;
        this.grandParent = parent;


        this.leftTopPoint = new DrawSquareButton(c, DrawSquareButton.PositionSquare.LEFTTOP, this);
        this.rightBottomPoint = new DrawSquareButton(c, DrawSquareButton.PositionSquare.RIGHTBOTTOM, this);
        this.leftBottomPoint = new DrawSquareButton(c, DrawSquareButton.PositionSquare.LEFTBOTTOM, this);
        this.rightTopPoint = new DrawSquareButton(c, DrawSquareButton.PositionSquare.RIGHTTOP, this);
        this.abovePoint = new DrawSquareButton(c, DrawSquareButton.PositionSquare.ABOVE, this);
        this.belowPoint = new DrawSquareButton(c, DrawSquareButton.PositionSquare.BELOW, this);
        this.leftCenterPoint = new DrawSquareButton(c, DrawSquareButton.PositionSquare.LEFT_CENTER, this);
        this.rightCenterPoint = new DrawSquareButton(c, DrawSquareButton.PositionSquare.RIGHT_CENTER, this);

        this.parentView.addView(this);
        this.parentView.addView(this.leftTopPoint);
        this.parentView.addView(this.rightBottomPoint);
        this.parentView.addView(this.leftBottomPoint);
        this.parentView.addView(this.rightTopPoint);
        this.parentView.addView(this.abovePoint);
        this.parentView.addView(this.belowPoint);
        this.parentView.addView(this.leftCenterPoint);
        this.parentView.addView(this.rightCenterPoint);
    }

    /**
     * Replaces only the annotation's rectangle; start and end points and handle positions are left
     * alone.
     */
    public void setRect(RectF rect){
        RectF rectf = Document.getInstance().transformRect(rect, this.parentView.getPage(), this.parentView.getScale(), 0, false);
        this.grandParent.drawAnnotation.rectf = rectf ;
    }

    public void draw(RectF rect) {
        RectF rectf = Document.getInstance().transformRect(rect, this.parentView.getPage(), this.parentView.getScale(), 0, false);
        this.grandParent.drawAnnotation.rectf = rectf ;

        PointF a = new PointF(rectf.left, rectf.top);
        PointF b = new PointF(rectf.right, rectf.bottom);
        this.grandParent.drawAnnotation.setStartPoint(a);
        this.grandParent.drawAnnotation.setEndPoint(b);

        // Midpoints for the edge handles: for a view rect (0, 0, 100, 60), aX is 50 and aY 30, so
        // abovePoint sits at (50, 0) and rightCenterPoint at (100, 30).
        float aX = (a.x+b.x)/2;
        float aY = (a.y+b.y)/2;
        this.leftTopPoint.setPos(a.x, a.y);
        this.rightBottomPoint.setPos(b.x, b.y);
        this.leftBottomPoint.setPos(a.x, b.y);
        this.rightTopPoint.setPos(b.x, a.y);
        this.abovePoint.setPos(aX, a.y);
        this.belowPoint.setPos(aX, b.y);
        this.leftCenterPoint.setPos(a.x, aY);
        this.rightCenterPoint.setPos(b.x, aY);

        if (this.isShowButton) {
            show();
        } else {
            hide();
        }
    }

    public void putStartPoint(float px, float py, DrawSquareButton.PositionSquare positionSquare, boolean isUp) {
        parentView.pagePDF.hideDrawView();
        this.setShowButton(true);
        this.setShow(true);

        // Copies of the stored corners, so a branch that reuses A or B cannot change
        // drawAnnotation before editButtonSquare runs.
        PointF A = new PointF(this.grandParent.drawAnnotation.startPoint.x, this.grandParent.drawAnnotation.startPoint.y);
        PointF B = new PointF(this.grandParent.drawAnnotation.endPoint.x, this.grandParent.drawAnnotation.endPoint.y);

        // A null positionSquare matches no branch and leaves both corners at (0, 0).
        PointF a = new PointF();
        PointF b = new PointF();

        // Corner handles move both coordinates of their corner and keep the opposite one: with
        // start (10, 20) and end (110, 120), LEFTBOTTOM dragged to (0, 150) gives a (0, 20) and b
        // (110, 150).
        if(positionSquare == DrawSquareButton.PositionSquare.RIGHTBOTTOM){
            a = A;
            b = new PointF(px, py);
        }
        else if(positionSquare == DrawSquareButton.PositionSquare.RIGHTTOP){
            a = new PointF(A.x, py);
            b = new PointF(px, B.y);
        }
        else if(positionSquare == DrawSquareButton.PositionSquare.RIGHT_CENTER){
            a = A;
            b = new PointF(px, B.y);
        }
        else if(positionSquare == DrawSquareButton.PositionSquare.LEFTBOTTOM){
            a = new PointF(px, A.y);
            b = new PointF(B.x, py);
        }
        else if(positionSquare == DrawSquareButton.PositionSquare.LEFTTOP){
            a = new PointF(px, py);
            b = B;
        }else if(positionSquare == DrawSquareButton.PositionSquare.LEFT_CENTER){
            a = new PointF(px, A.y);
            b = B;
        }else if(positionSquare == DrawSquareButton.PositionSquare.ABOVE){
            a = new PointF(A.x, py);
            b = B;
        }else if(positionSquare == DrawSquareButton.PositionSquare.BELOW){
            a = A;
            b = new PointF(B.x, py);
        }

        // isUp comes from the handle's ACTION_UP, so the page view gets repeated calls during a
        // drag and a call marked true when the finger lifts.
        this.parentView.editButtonSquare(a, b, this.grandParent.drawAnnotation.type, isUp);
    }


    /**
     * Hides this view along with every handle; show() leaves this view's own visibility unchanged.
     */
    public void hide() {

        this.leftTopPoint.setVisibility(View.GONE);
        this.rightBottomPoint.setVisibility(View.GONE);
        this.leftBottomPoint.setVisibility(View.GONE);
        this.rightTopPoint.setVisibility(View.GONE);
        this.abovePoint.setVisibility(View.GONE);
        this.belowPoint.setVisibility(View.GONE);
        this.leftCenterPoint.setVisibility(View.GONE);
        this.rightCenterPoint.setVisibility(View.GONE);
        this.setVisibility(View.GONE);
    }

    public void show() {

        this.leftTopPoint.setVisibility(View.VISIBLE);
        this.rightBottomPoint.setVisibility(View.VISIBLE);
        this.leftBottomPoint.setVisibility(View.VISIBLE);
        this.rightTopPoint.setVisibility(View.VISIBLE);
        this.abovePoint.setVisibility(View.VISIBLE);
        this.belowPoint.setVisibility(View.VISIBLE);
        this.leftCenterPoint.setVisibility(View.VISIBLE);
        this.rightCenterPoint.setVisibility(View.VISIBLE);

        this.leftTopPoint.bringToFront();
        this.rightBottomPoint.bringToFront();
        this.leftBottomPoint.bringToFront();
        this.rightTopPoint.bringToFront();
        this.abovePoint.bringToFront();
        this.belowPoint.bringToFront();
        this.leftCenterPoint.bringToFront();
        this.rightCenterPoint.bringToFront();

        // Invalidates the page so it redraws with the handles visible and on top.
        this.parentView.invalidate();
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
