package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.seldetor.activity.R;
import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.core.engine.CAMTextSelection;
import com.seldetor.model.Document;

import java.util.ArrayList;

/**
 * TextSelection of text use a parent view, it will be child of parent view. But operation are performed in Engine side.
 * At the end only display a list of Rect .
 */
public class TextSelection extends View {

	/**
	 * Status only ever takes these two values; code below also tests the CANCELED value as the
	 * literal 0.
	 */
	private static final int CANCELED = 0;
	private static final int FIRST_LONG_PRESS = 1;

	private SelectextButton startPoint;
	private SelectextButton endPoint;

	private PageView parentView;
	private ReaderView grandParent;
	private int status = CANCELED; // Become FIRST_LONG_PRESS after a long press (screen feedback for a long press)
	private boolean isShowButton;
	private CAMTextSelection textSelectEngine; //provide boundary
	private ArrayList<RectF> listRectF;
	private Paint paintForText = new Paint();
	private Paint paintForButton = new Paint();
	private boolean isShow = false;
	private boolean isSearch = false;

	public TextSelection(Context context) {
		super(context);
	}

	/**
	 * The view is added before both handles, so the handles are later children and draw on top of
	 * the highlight.
	 */
	public TextSelection(Context context, CAMTextSelection textSelectEngine, PageView parentView, ReaderView grandParent) {
		super(context);
		this.parentView = parentView;
		isShowButton = true;
		isShow = false;
		this.grandParent = grandParent;
		this.textSelectEngine = textSelectEngine;

		paintForButton.setColor(getResources().getColor(R.color.TEXT_SELECTION_COLOR));
		paintForText.setColor(getResources().getColor(R.color.HIGHLIGHT_COLOR));
		startPoint = new SelectextButton(context, SelectextButton.Position.LEFT, this, grandParent);
		endPoint = new SelectextButton(context, SelectextButton.Position.RIGHT, this, grandParent);

		this.parentView.addView(this);
		this.parentView.addView(startPoint);
		this.parentView.addView(endPoint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Re-read on every draw, so when an annotation is being drawn its rectangle list replaces
		// whatever was set here.
		getListRectF();
		if (listRectF != null && listRectF.size() > 0) {
			int pageNumber = parentView.getPage();
			float scale = parentView.getScale();
			// drawing blocks of hightlights 
			if (isSearch) {
				for (RectF rectF : listRectF) {
					RectF r = Document.getInstance().transformRectMediaboxRadaee(rectF, pageNumber, scale, 0, false);
					canvas.drawRect(r.left, r.top, r.right, r.bottom, paintForText);
				}
			} else {
				for (RectF rectF : listRectF) {
					RectF r = Document.getInstance().transformRect(rectF, pageNumber, scale, 0, false);
					canvas.drawRect(r.left, r.top, r.right, r.bottom, paintForText);
				}
			}
			if (isShowButton) {
				//get 2 RectF in List : left top and right bottom
				RectF startF = Document.getInstance().transformRect(listRectF.get(0), pageNumber, scale, 0, false);
				RectF endF = Document.getInstance().transformRect(listRectF.get(listRectF.size() - 1), pageNumber, scale, 0, false);
				
				// While a handle is being dragged it keeps its own position. The flags are cleared
				// after one draw, so the next draw snaps both handles back to the first and last
				// rectangles.
				if (!startPoint.isSelected() && !endPoint.isSelected()) {
					startPoint.setPos(startF.left, startF.bottom, startF.bottom - startF.top);
					endPoint.setPos(endF.right, endF.bottom, endF.bottom - endF.top);
				} else {
					startPoint.setSelected(false);
					endPoint.setSelected(false);
				}
				startPoint.setVisibility(View.VISIBLE);
				endPoint.setVisibility(View.VISIBLE);
			} else {
				// Handles are still positioned while hidden, so they appear in the right place
				// once buttons are turned on.
				RectF startF = Document.getInstance().transformRect(listRectF.get(0), pageNumber, scale, 0, false);
				RectF endF = Document.getInstance().transformRect(listRectF.get(listRectF.size() - 1), pageNumber, scale, 0, false);
				startPoint.setPos(startF.left, startF.bottom, startF.bottom - startF.top);
				endPoint.setPos(endF.right, endF.bottom, endF.bottom - endF.top);
				startPoint.setVisibility(View.INVISIBLE);
				endPoint.setVisibility(View.INVISIBLE);
			}
		}else{
			// An empty or null list cancels the selection state here as well as hiding the
			// handles.
			startPoint.setVisibility(View.INVISIBLE);
			endPoint.setVisibility(View.INVISIBLE);
			status = CANCELED;
			isShow = false;
			isShowButton= false;
		}
	}

	/**
	 * This will be called by 2 endpoints Buttons
	 * => isShowButton= true
	 * => setShow = true;
	 * 
	 * @param px : clicked point on X axis
	 * @param py : clicked point on Y axis
	 * @param isLeftButton : left => otherwise right endpoint
	 */
	public void selectTextOnPage(int px, int py, boolean isLeftButton) {
		setShowButton(true);
		setShow(true);
		PointF selectPointF;
		if (isLeftButton){
			startPoint.setSelected(true);
			endPoint.setSelected(false);
			selectPointF = new PointF(px-30, py-40);
			selectPointF=Document.getInstance().transformPoint(selectPointF, parentView.getPage(), parentView.getScale(), 0, true); // don't use pageJustifield
			// The left handle restarts the selection at the point, while the right handle extends
			// it from the existing start.
			textSelectEngine.startOnPage(parentView.getPage(), selectPointF, false);

		}else{//move frame from the right side of circle
			endPoint.setSelected(true);
			startPoint.setSelected(false);
			selectPointF = new PointF(px, py-30);
			selectPointF=Document.getInstance().transformPoint(selectPointF, parentView.getPage(), parentView.getScale(), 0, true); // don't use pageJustifield
			textSelectEngine.selectUpTo(parentView.getPage(), selectPointF, true);

		}
		// Refreshes listRectF from the engine before the first or last rectangle is used for the
		// handle and loupe.
		show();
		// display magnifier
		if (isShowButton && listRectF != null && listRectF.size() > 0) {
			if (isLeftButton) {
				RectF start = Document.getInstance().transformRect(listRectF.get(0), parentView.getPage(), parentView.getScale(), 0, false);
				startPoint.setPos(start.left, start.bottom, start.bottom - start.top);
				// Loupe coordinates are in the grandparent's space, so the page view's left and
				// top offsets are added.
				grandParent.showRectLoupe((int) start.left + parentView.getLeft(), (int) start.top + parentView.getTop());
			} else {
				RectF end = Document.getInstance().transformRect(listRectF.get(listRectF.size() - 1), parentView.getPage(), parentView.getScale(),
						0, false);
				endPoint.setPos(end.right, end.bottom, end.bottom - end.top);
				grandParent.showRectLoupe((int) end.right + parentView.getLeft(), (int) end.top + parentView.getTop());
			}
			
			startPoint.setVisibility(View.VISIBLE);
			endPoint.setVisibility(View.VISIBLE);
		} else {
			startPoint.setVisibility(View.GONE);
			endPoint.setVisibility(View.GONE);
		}

	}

	/**
	 * Selects words on the page while the finger moves over the text.
	 * @param x
	 * @param y
	 * @param onMove
	 * @param endMove
	 */
	public void selectWordOnPage(float x, float y, boolean onMove, boolean endMove) {
		setShowButton(false);
		setShow(true);
		Rect viewArea = new Rect(parentView.getLeft(), parentView.getTop(), parentView.getRight(), parentView.getBottom());
		// Converts a grandparent-space touch into page-view-local coordinates before the page
		// transform.
		PointF pointSelected = new PointF(x - viewArea.left, y - viewArea.top);
		
		pointSelected = Document.getInstance().transformPoint(pointSelected, parentView.getPage(), parentView.getScale(), 0, true); // don't use pageJustifield
		if (endMove) { //first select
			status = FIRST_LONG_PRESS;
			setShowButton(true);
			textSelectEngine.selectUpToWordOnPage(parentView.getPage(), pointSelected);
			// If no word is under the press, the context menu is shown and the selection is torn
			// down. The method returns without calling show().
			if (textSelectEngine.getRectText() != null && textSelectEngine.getRectText().size() > 0) {
				// do a rect box
				setListRectF(textSelectEngine.getRectText());
				grandParent.showAnnotationQuickAction();
			} else {
				grandParent.viewPageActivity.showContextMenu(x, y, parentView.mPageNumber);	
				parentView.hideTextSelection();
				return;
			}
		} else {
			//condition to alllow a fast move.
			if (status == 0) {
				//status==0 => if end of Turn on page x,y should help textSelectEngine reset selectionStart
				textSelectEngine.selectWordOnPage(parentView.getPage(), pointSelected);
			} else {
				// In this branch status is already FIRST_LONG_PRESS, so both paths extend the
				// selection up to the word under the point.
				if (onMove){
					textSelectEngine.selectUpToWordOnPage(parentView.getPage(), pointSelected);
					status = FIRST_LONG_PRESS;
				}else if (status == FIRST_LONG_PRESS) {
					status = FIRST_LONG_PRESS;
					textSelectEngine.selectUpToWordOnPage(parentView.getPage(), pointSelected);
				}
			}
		}
		show();
	}

	/**
	 *  This is use for highlight search result and smart zoom
	 *  
	 * @param rectfs
	 * @param search
	 * @param smartZoom
	 */
	public void showHighlight(ArrayList<RectF> rectfs, boolean search, boolean smartZoom) {
		setShowButton(false);
		this.setListRectF(rectfs);

		// Must follow setListRectF, because setListRectF resets isSearch to false.
		this.isSearch = search;
		// This colour lasts only until show() sets the paint back to the selection colour.
		paintForText.setColor(getResources().getColor(smartZoom? R.color.HIGHLIGHT_COLOR_SMART_ZOOM : R.color.HIGHLIGHT_COLOR_SEARCH));
		invalidate();
	}
	
	public void show() {
		paintForText.setColor(getResources().getColor(R.color.HIGHLIGHT_COLOR));
		ArrayList<RectF> rect = textSelectEngine.getRectText();
		// The engine list must be non-null. When it is empty, the annotation's existing rectangles
		// stay on screen.
		if (rect.isEmpty() && grandParent.drawAnnotation!=null) {
			this.setListRectF(grandParent.drawAnnotation.listRectF);
		} else 
			this.setListRectF(rect);// if both screen side is cornered then the currentDrawAnnotation.listRect does not change.
		invalidate();
	}
	
	
	/**
	 * Afterwards the paints and handles are null and the view is detached, so this instance cannot
	 * be drawn or shown again. Each removal is caught on its own, so one failure does not skip the
	 * rest.
	 */
	public void hide() {
		this.setListRectF(null);
		status = CANCELED;
		isShow = false;
		isShowButton= false;
		paintForText= null;
		paintForButton = null;
		if (startPoint != null) {
			try {
				startPoint.setVisibility(View.GONE);
				parentView.removeView(startPoint);
				startPoint = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (endPoint != null) {
			try {
				endPoint.setVisibility(View.GONE);
				parentView.removeView(endPoint);
				endPoint = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try{
			//clean
			setVisibility(View.GONE);
			parentView.removeView(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public SelectextButton getStartPoint() {
		return startPoint;
	}
	public void setStartPoint(SelectextButton startPoint) {
		this.startPoint = startPoint;
	}

	public SelectextButton getEndPoint() {
		return endPoint;
	}
	public void setEndPoint(SelectextButton endPoint) {
		this.endPoint = endPoint;
	}
	public ArrayList<RectF> getListRectF() {
		// The annotation's list takes precedence over the locally stored one.
		if (grandParent.drawAnnotation!=null)
			this.listRectF = grandParent.drawAnnotation.listRectF;
		return listRectF;
	}

	public void setListRectF(ArrayList<RectF> list) {
		this.listRectF = list;
		if (grandParent.drawAnnotation!=null)
			grandParent.drawAnnotation.listRectF = listRectF;
		isSearch= false;
	}
	public CAMTextSelection getTextSelectEngine() {
		return textSelectEngine;
	}
	public void setTextSelectEngine(CAMTextSelection textSelectEngine) {
		this.textSelectEngine = textSelectEngine;
	}
	public boolean isShowButton() {
		return isShowButton;
	}

	public void setShowButton(boolean isShowButton) {
		this.isShowButton = isShowButton;
	}

	public boolean isShow() {
		return isShow;
	}
	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	/**
	* @return true if both buttons are outside of the view of parent. This info is helpful to reset the background.
	*/
	public boolean outScreen(){
		// Handle tops are converted to grandparent space. The result is true only when both are
		// above the top or both are below the bottom.
		if(parentView.getTop()+startPoint.getTop()<0&&parentView.getTop()+endPoint.getTop()<0)
			return true;
		else if((parentView.getTop()+startPoint.getTop()>grandParent.getHeight())&&parentView.getTop()+endPoint.getTop()>grandParent.getHeight())
			return true;
		else
			return false;
	}
}
