/*
 * Draggable 66-pixel square handle centred on (px, py) for one end of a line, created invisible
 * and shown by DrawLine. Each move event turns the touch into a new centre and hands it to
 * DrawLine.putStartPoint, flagged as the left end when the position is LEFT.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.seldetor.activity.R;

public class DrawLineButton extends ImageView {
    public enum Position { LEFT, RIGHT }

    private int px;
    private int py;
    private float dx;
    private float dy;
    private boolean isSelected = false;
    private DrawLine drawLine;
    private Position position;

    public DrawLineButton(Context context, Position _position, DrawLine drawline) {
        super(context);
        position = _position;
        drawLine = drawline;
        setPadding(20, 20, 20, 20);
        setImageResource(R.drawable.btn_selection);
        setVisibility(INVISIBLE);
    }

    public void setPos(float _px, float _py) {
        // Casting truncates, so 12.7 becomes 12; layout then spans 33 pixels on each side of that
        // centre.
        px = (int) _px;
        py = (int) _py;
        layout(px-33, py-33, px+33, py+33);
    }

    public PointF getPos() {
        return new PointF(px, py);
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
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

        // Returning true for every event keeps this view receiving the move events that follow a
        // press.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dx = px;
                dy = py;
                break;
            case MotionEvent.ACTION_MOVE:
                // getX() is relative to this view, whose centre lies 33 px in from its edge. A
                // touch at x = 40 therefore lands 7 px right of the current centre px.
                dx = px + event.getX() - 33;
                dy = py + event.getY() - 33;
                drawLine.putStartPoint(dx, dy, position == Position.LEFT);
                break;
        }
        return true;
    }
}
