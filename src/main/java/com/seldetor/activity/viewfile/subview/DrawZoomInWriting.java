/*
 * Draws a movable focus box for zoomed-in handwriting over a page: everything outside
 * ZoomInWriting.rect, a static rectangle shared through that class, is darkened and the box is
 * outlined. The box can be dragged by touch, resized by setRectScale, or stepped sideways and line
 * by line with the move methods, which follow the right-to-left handwriting preference. Every
 * change goes through offsetRect, which keeps the box inside the PageView's page rectangle and
 * invalidates; after a move the page's zoom background is redrawn.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.seldetor.activity.viewfile.PageView;
import com.seldetor.model.ZoomInWriting;
import com.seldetor.util.AppPreferences;

public class DrawZoomInWriting extends View {
    private Paint backgroundPaint = null;
    private Paint rectPaint = null;
    /**
     * ARGB with alpha 0x80, so the dimmed area stays half see-through, while the outline colour is
     * fully opaque.
     */
    private int backgroundColor = 0x80000000;
    private int rectColor = 0xff0285BC;

    private float dx, dy;
    private boolean isMoveRect = false;

    private PageView parentView = null;

    public DrawZoomInWriting(Context context) {
        super(context);
    }

    public DrawZoomInWriting(Context context, PageView pageView) {
        super(context);
        this.parentView = pageView;
        this.parentView.addView(this);
        this.bringToFront();

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(this.backgroundColor);
        this.backgroundPaint.setStyle(Paint.Style.FILL);

        this.rectPaint = new Paint();
        this.rectPaint.setColor(this.rectColor);
        this.rectPaint.setStrokeWidth(5.0f);
        this.rectPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Only a press inside the box is taken; returning false otherwise lets touches elsewhere reach
     * the views beneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if(ZoomInWriting.rect != null && ZoomInWriting.rect.contains(event.getX(), event.getY())){
                    parentView.clearZoominBitmap();

                    dx = event.getX();
                    dy = event.getY();
                    isMoveRect = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if(isMoveRect) {
                    parentView.drawZoonInBackgroundPage();
                }
                isMoveRect = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if(isMoveRect && ZoomInWriting.rect != null){
                    // Moves by the change since the last event, then stores the current point as
                    // the new reference.
                    offsetRect(event.getX() - dx, event.getY() - dy);
                    dx = event.getX();
                    dy = event.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * With isSetRect false and an existing box, the box's top-left moves to the point and keeps
     * its size; otherwise initRect builds a new box there.
     */
    public void setRect(float pointX, float pointY, boolean isSetRect){
        if(isSetRect || ZoomInWriting.rect == null) {
            ZoomInWriting.initRect(pointX, pointY);
            offsetRect(0, 0);
        }else {
            offsetRectTo(pointX, pointY);
        }
    }

    public RectF getRect(){
        return ZoomInWriting.rect;
    }

    /**
     * The argument is a relative change: 0.1 scales width and height by 1.1 about the fixed
     * top-left corner, each clamped to ZoomInWriting's min and max sizes. Needs a non-null rect.
     */
    public void setRectScale(float scaleFactor){
        scaleFactor = 1f + scaleFactor;

        float newWidth = Math.max(ZoomInWriting.minWidthSize, Math.min(ZoomInWriting.rect.width() * scaleFactor, ZoomInWriting.maxWidthSize));
        float newHeight = Math.max(ZoomInWriting.minHeightSize, Math.min(ZoomInWriting.rect.height() * scaleFactor, ZoomInWriting.maxHeightSize));
        ZoomInWriting.rect.set(ZoomInWriting.rect.left, ZoomInWriting.rect.top, ZoomInWriting.rect.left + newWidth, ZoomInWriting.rect.top + newHeight);
        offsetRect(0, 0);
        invalidate();
    }

    private void offsetRectTo(float x, float y){
        ZoomInWriting.rect.offsetTo(x, y);
        offsetRect(0, 0);
    }
    private void offsetRect(float _dx, float _dy){
        ZoomInWriting.rect.offset(_dx, _dy);
        RectF rectF = parentView.getPageRect();

        // push the rect back inside the page bounds
        if(!rectF.contains(ZoomInWriting.rect)){
            // Each term is zero on a side already inside: page 0..1000 with box -30..170 gives
            // offsetX 30, and box 850..1050 gives -50. A box wider than the page gets both terms.
            float offsetX = Math.max(0, rectF.left - ZoomInWriting.rect.left) + Math.min(0, rectF.right - ZoomInWriting.rect.right);
            float offsetY = Math.max(0, rectF.top - ZoomInWriting.rect.top) + Math.min(0, rectF.bottom - ZoomInWriting.rect.bottom);
            ZoomInWriting.rect.offset(offsetX, offsetY);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The four bands tile the area outside the box without overlap: top band to the box's
        // right edge, left strip, bottom strip from the box's left edge, and right strip down to
        // the box's bottom.
        if(ZoomInWriting.rect != null) {
            canvas.drawRect(0, 0, ZoomInWriting.rect.right, ZoomInWriting.rect.top, this.backgroundPaint);
            canvas.drawRect(0, ZoomInWriting.rect.top, ZoomInWriting.rect.left, getHeight(), this.backgroundPaint);
            canvas.drawRect(ZoomInWriting.rect.left, ZoomInWriting.rect.bottom, getWidth(), getHeight(), this.backgroundPaint);
            canvas.drawRect(ZoomInWriting.rect.right, 0, getWidth(), ZoomInWriting.rect.bottom, this.backgroundPaint);

            canvas.drawRect(ZoomInWriting.rect, this.rectPaint);
            parentView.drawZoomInBackgroundView();
        }
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }
    public void show(){
        this.setVisibility(View.VISIBLE);
    }

    /**
     * Steps left by getDirectWidth() while the left edge is beyond getDirectBorder(); at the edge
     * it changes line instead, down for right-to-left writing and up otherwise. Returns whether
     * the box moved.
     */
    public boolean moveToLeft(){
        boolean isLastDirect = false;

        if(ZoomInWriting.rect.left > ZoomInWriting.getDirectBorder()){
            offsetRect(-ZoomInWriting.getDirectWidth(), 0);
            isLastDirect = true;
            parentView.drawZoonInBackgroundPage();
        }else if(AppPreferences.INSTANCE.isRightToLeftHandwriting()){
            isLastDirect = moveToDown();
        }else{
            isLastDirect = moveToUp();
        }
        return isLastDirect;
    }

    public boolean moveToRight(){
        boolean isLastDirect = false;

        // Mirror of moveToLeft, measured against the view width minus the border.
        if(ZoomInWriting.rect.right < getWidth() - ZoomInWriting.getDirectBorder()){
            offsetRect(ZoomInWriting.getDirectWidth(), 0);
            isLastDirect = true;
            parentView.drawZoonInBackgroundPage();
        }else if(AppPreferences.INSTANCE.isRightToLeftHandwriting()){
            isLastDirect = moveToUp();
        }else{
            isLastDirect = moveToDown();
        }
        return isLastDirect;
    }
    public boolean moveToDown(){
        boolean isLastDirect = false;
        // Drops by one box height and jumps a full view width sideways, left for left-to-right
        // writing and right otherwise, leaving offsetRect's clamp to hold the box within the page.
        if(ZoomInWriting.rect.bottom < getHeight()){
            if(AppPreferences.INSTANCE.isRightToLeftHandwriting()){
                offsetRect(getWidth(), ZoomInWriting.rect.height());
            }else{
                offsetRect(-getWidth(), ZoomInWriting.rect.height());
            }
            isLastDirect = true;
            parentView.drawZoonInBackgroundPage();
        }
        return isLastDirect;
    }

    private boolean moveToUp(){
        boolean isLastDirect = false;
        // Same jump in the opposite directions, guarded by the top edge instead of the bottom.
        if(ZoomInWriting.rect.top > 0){
            if(AppPreferences.INSTANCE.isRightToLeftHandwriting()){
                offsetRect(-getWidth(), -ZoomInWriting.rect.height());
            }else{
                offsetRect(getWidth(), -ZoomInWriting.rect.height());
            }
            isLastDirect = true;
            parentView.drawZoonInBackgroundPage();
        }
        return isLastDirect;
    }
}
