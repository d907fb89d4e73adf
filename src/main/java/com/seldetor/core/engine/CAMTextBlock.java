/*
 * Collects one page's text-block rectangles into a fixed-size array, converting each from raw
 * coordinates through Document.transformRect for that page.
 */
package com.seldetor.core.engine;

import android.graphics.RectF;

import com.seldetor.model.Document;

public class CAMTextBlock {

  private RectF rectBlock[];
  private int pageNo;

  public CAMTextBlock(int pageNo, int len) {
    rectBlock = new RectF[len];
    this.pageNo = pageNo;
  }

  public void recyle() {
    rectBlock = null;
  }

  /**
   * blockNo must lie within 0..len-1; slots never filled stay null, and after recyle() this throws
   * NullPointerException.
   */
  public void append(int blockNo, double left, double top, double right, double bottom) {

    RectF rect = new RectF((float) left, (float) top, (float) right, (float) bottom);

    rect = Document.getInstance().transformRect(rect, pageNo, 1f, 0, true);

    rectBlock[blockNo] = rect;
  }

  public RectF[] getRectTextBlock() {

    return rectBlock;
  }

}
