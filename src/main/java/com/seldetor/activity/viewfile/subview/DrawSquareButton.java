/*
 * A draggable handle for the shape editor, drawn from btn_selection in a 66-pixel box centred on
 * (px, py), one for each of the eight positions in PositionSquare. Drags are reported to the
 * owning DrawSquareCircle as a new point, with a flag that is true only when the finger lifts.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.seldetor.activity.R;

public class DrawSquareButton extends ImageView {

    private int py;
    private int px;
    private PositionSquare position;
    private boolean isSelected = false;
    private DrawSquareCircle squareButton;
    private float dx;
    private float dy;

    public enum PositionSquare {
        LEFTTOP, RIGHTBOTTOM, LEFTBOTTOM, RIGHTTOP,
        ABOVE, BELOW, LEFT_CENTER, RIGHT_CENTER
    }


    public DrawSquareButton(Context context, PositionSquare _position, DrawSquareCircle _squareButton) {
        super(context);
        this.position = _position;
        this.squareButton = _squareButton;

        setPadding(20, 20, 20, 20);
        this.setImageResource(R.drawable.btn_selection);

        this.setVisibility(View.INVISIBLE);
    }

    /**
     * Truncates to int and lays out directly; unlike the stamp handle it does not raise itself,
     * since DrawSquareCircle.show does that for all eight.
     */
    public void setPos(float _px, float _py) {
        this.px = (int) _px;
        this.py = (int) _py;
        this.layout(px - 33, py - 33, px + 33, py + 33);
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
                // A press only resets dx and dy to the centre; nothing is reported until the
                // finger moves or lifts.
                dx = px;
                dy = py;
                break;
            case MotionEvent.ACTION_MOVE:
                // The offset from the handle centre (33 = half of the 66 px box) is added to the
                // handle centre.
                dx = px + event.getX() - 33;
                dy = py + event.getY() - 33;
                this.squareButton.putStartPoint(dx, dy, position, false);
                break;
            case MotionEvent.ACTION_UP:
                // The lift repeats the move computation but passes true, so editButtonSquare
                // receives the final position marked as the end of the drag.
                dx = px + event.getX() - 33;
                dy = py + event.getY() - 33;
                this.squareButton.putStartPoint(dx, dy, position, true);
                break;
        }

        return true;
    }


}
