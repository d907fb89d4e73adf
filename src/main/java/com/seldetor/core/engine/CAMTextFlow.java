/*
 * Accumulates one page's extracted text and a list of rectangles, skipping any rectangle equal to
 * the one stored just before it.
 */
package com.seldetor.core.engine;

import android.graphics.RectF;

import com.seldetor.model.Document;

public class CAMTextFlow {
  private String text;
  private RectF coordinate[];
  private int size;
  private int pageNo;

  public CAMTextFlow(int pageNo, int length) {
    text = new String();
    // Capacity is length + 10; more distinct appends than that throw
    // ArrayIndexOutOfBoundsException, and unused slots stay null in getRectCoordinate.
    coordinate = new RectF[length + 10];
    this.pageNo = pageNo;
    size = 0;
  }

  public void recyle() {
    coordinate = null;
  }

  /**
   * Only consecutive duplicates are dropped: appending (1,2,3,4), (1,2,3,4), (5,6,7,8) stores two
   * rects, while (1,2,3,4), (5,6,7,8), (1,2,3,4) stores three. The comparison uses the transformed
   * values.
   */
  public void append(double left, double top, double right, double bottom) {
    RectF rect = new RectF((float) left, (float) top, (float) right, (float) bottom);
    // Rects whose top-left corner is at the origin are kept untransformed
    if (left != 0 || top != 0) {
      rect = Document.getInstance().transformRect(rect, pageNo, 1f, 0, true);
    }
    // Set up text coordinate
    if (size > 0
        && (rect.left != coordinate[size - 1].left || rect.top != coordinate[size - 1].top
            || rect.right != coordinate[size - 1].right || rect.bottom != coordinate[size - 1].bottom)) {
      coordinate[size] = rect;
      size++;
    } else if (size == 0) {
      coordinate[size] = rect;
      size++;
    }
  }

  /**
   * Replaces the text instead of concatenating it.
   */
  public void appendText(String txt) {
    this.text = txt;
  }

  public String getText() {
    return text;
  }

  public RectF[] getRectCoordinate() {
    return coordinate;
  }

}
