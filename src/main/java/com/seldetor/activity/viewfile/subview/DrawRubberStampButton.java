/*
 * A draggable handle drawn from btn_selection inside a 66-pixel square centred on (px, py); moving
 * a finger on it reports the new centre and its corner to the owning DrawRubberStamp.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.seldetor.activity.R;

public class DrawRubberStampButton extends ImageView {

    private int py;
    private int px;
    private PositionStamp position;
    private boolean isSelected = false;
    private DrawRubberStamp stampButton;
    private float dx;
    private float dy;

    public enum PositionStamp {
        LEFTTOP, RIGHTBOTTOM, LEFTBOTTOM, RIGHTTOP
    }


    public DrawRubberStampButton(Context context, PositionStamp _position, DrawRubberStamp _squareButton) {
        super(context);
        this.position = _position;
        this.stampButton = _squareButton;

        setPadding(20, 20, 20, 20);
        this.setImageResource(R.drawable.btn_selection);

        this.setVisibility(View.INVISIBLE);
    }

    /**
     * Coordinates are truncated to int and layout is called directly, so the box spans 33 pixels
     * on each side of the centre, and the handle is raised above its siblings.
     */
    public void setPos(float _px, float _py) {
        this.px = (int) _px;
        this.py = (int) _py;
        this.layout(px - 33, py - 33, px + 33, py + 33);
        this.bringToFront();
    }

    public PointF getPos() {
        return new PointF(this.px, this.py);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public boolean isOpaque() {
        return true;
    }

    public int getPx() {
        return px;
    }

    public int getPy() {
        return py;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dx = px;
                dy = py;
                break;
            case MotionEvent.ACTION_MOVE:
                // getX is relative to the handle's left edge, px - 33: centre (200, 300) and a
                // touch at (40, 10) give (207, 277).
                dx = px + event.getX() - 33;
                dy = py + event.getY() - 33;
                this.stampButton.putStartPoint(dx, dy, position);
                break;
        }

        // Returning true keeps the rest of the gesture coming to this handle; only moves are
        // reported, and ACTION_UP does nothing.
        return true;
    }
}
