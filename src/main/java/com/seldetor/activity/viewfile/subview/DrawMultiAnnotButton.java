/*
 * Draggable 66-pixel square handle for one vertex, centred on (px, py) and created invisible. Its
 * index, fixed at construction, names the vertex in the reader view's list. Each move event turns
 * the touch into a new centre and passes it, with that index, to DrawMultiAnnot.interateButton,
 * which may reject the move.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.seldetor.activity.R;

public class DrawMultiAnnotButton extends ImageView {
    private int px;
    private int py;
    private float dx;
    private float dy;
    private boolean isSelected = false;
    private DrawMultiAnnot squareButton;
    private int position;

    public DrawMultiAnnotButton(Context context, int _position, DrawMultiAnnot _squareButton) {
        super(context);
        position = _position;
        squareButton = _squareButton;
        setPadding(20, 20, 20, 20);
        setImageResource(R.drawable.btn_selection);
        setVisibility(INVISIBLE);
    }

    public void setPos(float _px, float _py) {
        px = (int) _px;
        py = (int) _py;
        layout(px-33, py-33, px+33, py+33);
        // Raising the handle on every placement keeps it above views added to the page later.
        bringToFront();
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

        // Returning true for every event, including the ignored ACTION_UP, keeps this view
        // receiving the moves that follow a press.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dx = px;
                dy = py;
                break;
            case MotionEvent.ACTION_MOVE:
                // getX() is relative to this view, whose centre lies 33 px in from its edge. A
                // touch at y = 20 therefore lands 13 px above the current centre py.
                dx = px + event.getX() - 33;
                dy = py + event.getY() - 33;
                squareButton.interateButton(dx, dy, position);
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }
}
