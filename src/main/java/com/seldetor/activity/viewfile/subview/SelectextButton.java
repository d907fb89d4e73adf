/*
 * A draggable handle marking the left or right end of a text selection. setPos places it from a
 * text position and font size. Drags move its anchor (px, py) and call
 * TextSelection.selectTextOnPage with whether this is the left end. Lifting the finger hides the
 * ReaderView loupe, and the handle starts invisible.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.seldetor.activity.R;
import com.seldetor.activity.viewfile.ReaderView;

public class SelectextButton extends ImageView {
	private static final int HEIGHT = 116;
	private static final int WIDTH = 185;
	private static final int PADDING_WIDTH = 24;
	private static final int PADDING_HEIGHT = 30;
	private Position position;

	public enum Position {
		LEFT, RIGHT
	}

	private ReaderView grandParent;
	private boolean checkSensitive;
	private TextSelection textSelectionView;

	/**
	 * px and py are the selection anchor in page coordinates; tx and ty sum the drag moves until
	 * the sensitivity threshold is passed.
	 */
	private int px, py;
	private float tx, ty;

	private boolean isSelected = false;

	public SelectextButton(Context context, Position pos, TextSelection view,
			ReaderView grand) {
		super(context);
		position = pos;
		textSelectionView = view;
		grandParent = grand;
		if (pos == Position.LEFT) {
			setImageResource(R.drawable.text_select_handle_left);
			setPadding(-74, 0, 72, 0);
		} else if (pos == Position.RIGHT) {
			setImageResource(R.drawable.text_select_handle_right);
			setPadding(-43, 0, 48, 0);
		} else {
			setImageResource(R.drawable.text_select_handle_middle);
		}
		setVisibility(View.INVISIBLE);
	}

	public void setPos(float x, float y, float fontSize) {
		int lx;
		if (position == Position.LEFT) {
			px = (int) x;
			// The left handle's box starts 1.6 times the padding (38.4 px) left of x, so at x=100
			// it starts at 61; the right handle starts 24 px left.
			lx = (int) (px - PADDING_WIDTH * 1.6);
		} else {
			px = (int) x;
			lx = px - PADDING_WIDTH;
		}
		// The anchor sits half a font size above y: y=200 and fontSize=20 give py=190. The image
		// top is y-7.
		py = (int) (y - fontSize / 2);
		int ly = (int) y - PADDING_HEIGHT + 23;
		layout(lx, ly, lx + WIDTH, ly + HEIGHT);
		bringToFront();
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Stores only a local flag and does not call super, so View's own selected state is never
	 * changed by these calls.
	 */
	public void setSelected(boolean selected) {
		isSelected = selected;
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

	public boolean onTouchEvent(MotionEvent event) {
		int mask = event.getActionMasked();
		boolean retval = false;
		switch (mask) {
		// No break: ACTION_DOWN resets the accumulators and then falls into the move handling,
		// where it adds nothing and cannot pass the threshold.
		case MotionEvent.ACTION_DOWN:
			tx = 0;
			ty = 0;
			checkSensitive = true;

		case MotionEvent.ACTION_MOVE:
			if (mask == MotionEvent.ACTION_MOVE) {
				tx += event.getX();
				ty += event.getY();
			}

			// Ignore the first small moves until the accumulated offset passes the threshold
			if (checkSensitive) {
				// Passes only when a running sum exceeds 150 on one axis. For example, moves
				// reporting x=80 then x=90 pass on the second (tx=170), and that move's 90 is
				// added to px.
				if ((tx > 150) || (ty > 150)) {
					px += event.getX();
					py += event.getY();
					textSelectionView.selectTextOnPage(px, py,
							position == Position.LEFT);
					checkSensitive = false;
				}
			} else {
				// After the threshold each move shifts the anchor by the event's view-relative
				// offset and updates the selection at once.
				px += event.getX();
				py += event.getY();
				textSelectionView.selectTextOnPage(px, py,
						position == Position.LEFT);
			}
			retval = true;
			break;
		case MotionEvent.ACTION_UP:
			// Lifting ends the drag by hiding the loupe; the checkSensitive state is left for the
			// next ACTION_DOWN to reset.
			grandParent.hideLoupe();
			retval = true;
			break;
		}
		return retval;
	}

}
