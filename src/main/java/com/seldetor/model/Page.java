/*
 * Keeps the annotation and form-field state of one document page and draws it. getListAnnotation
 * loads the page's dictionaries once into saved lists of text markups, graphics and widgets. An
 * annotation being created or edited moves to a pending list until saveNewAnnotation,
 * abortNewAnnotation or deleteAnnotationFromFile ends the edit, queueing it on the Document and
 * pushing an event on the reader view's undo stack. Toolbar text markups wait in the
 * CAMMarkupManager page cache until saved. Overlay views are created lazily against the PageView
 * set by initSubView, which must run before them and before any scale-based conversion.
 */
package com.seldetor.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.activity.viewfile.subview.DrawAnnotation;
import com.seldetor.activity.viewfile.subview.DrawLine;
import com.seldetor.activity.viewfile.subview.DrawMultiAnnot;
import com.seldetor.activity.viewfile.subview.DrawRubberStamp;
import com.seldetor.activity.viewfile.subview.DrawSquareCircle;
import com.seldetor.activity.viewfile.subview.DrawZoomInWriting;
import com.seldetor.activity.viewfile.subview.FormCallback;
import com.seldetor.activity.viewfile.subview.TextSelection;
import com.seldetor.core.engine.CAMMarkupManager;
import com.seldetor.core.engine.CAMMarkupManager.MarkupCache;
import com.seldetor.core.engine.CAMTextSelection;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.form.Event;
import com.seldetor.form.Form;
import com.seldetor.form.Widget;
import com.seldetor.form.WidgetButton;
import com.seldetor.form.WidgetChoice;
import com.seldetor.form.WidgetText;
import com.seldetor.model.BaseAnnotation.Type;
import com.seldetor.model.annotation.FactoryAnnotation;
import com.seldetor.model.annotation.FactoryRubberStamp.Stamp;
import com.seldetor.model.annotation.FreeTextAnnotation;
import com.seldetor.model.annotation.InkAnnotation;
import com.seldetor.model.annotation.LineAnnotation;
import com.seldetor.model.annotation.LineAnnotation.StyleLELine;
import com.seldetor.model.annotation.LinkAnnotation;
import com.seldetor.model.annotation.LinkAnnotation.LinkAction;
import com.seldetor.model.annotation.PolygonPolylineAnnotation;
import com.seldetor.model.annotation.RubberStampAnnotation;
import com.seldetor.model.annotation.SoundAnnotation;
import com.seldetor.model.annotation.SquareCircleAnnotation;
import com.seldetor.model.annotation.TextMarkupAnnotation;
import com.seldetor.model.annotation.TextNoteAnnotation;
import com.seldetor.pdf.action.AbstractAction;
import com.seldetor.pdf.action.Goto;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.PDFUtils;
import com.seldetor.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class Page {
	private Document doc = null;

	/**
	 * Null until getListAnnotation runs, and null again after recycleAnnotationArray. A null value
	 * is the signal that the saved lists must be loaded.
	 */
	private List<BaseAnnotation> listAnnotation;
	/**
	 * Saved text markups of this page, drawn by the inactive pass.
	 */
	private List<TextMarkupAnnotation> listTextMarkupsAnnotation;
	/**
	 * Saved graphic annotations, that is those PDFUtils.isGraphicAnnot accepts, in draw order;
	 * later entries are drawn on top.
	 */
	private List<BaseAnnotation> listGraphicsAnnotation;
	/**
	 * Text markups taken out of the saved list for editing. They are drawn by the active pass
	 * until saved or aborted.
	 */
	private List<TextMarkupAnnotation> listNewTextMarkupsAnnotation;
	/**
	 * Pending graphic annotation. Nearly every method reads only index 0 as the current one;
	 * existNewAnnotation looks at the last entry.
	 */
	private List<BaseAnnotation> listNewGraphicsAnnotation;
	/**
	 * Clone taken before an annotation is edited. Abort restores it, a save records it as the
	 * event's before state, and deleteAnnotationFromFile removes it.
	 */
	private BaseAnnotation baseAnnotBackup;
	/**
	 * Position the edited graphic had in listGraphicsAnnotation, so save and abort can put it back
	 * in the same draw order. It is -1 when there is none, which includes every text markup.
	 */
	private int indexAnnotBackup;
	/**
	 * Last clone handed to the activity by setUpdateListAnnot.
	 */
	private BaseAnnotation updateAnnot;
	/**
	 * Widgets of form fields on this page in dictionary order. Next and previous field navigation
	 * walks this same order.
	 */
	private List<Widget> listWidget;
	/**
	 * Index into listWidget of the focused field; -1 means no field is being edited. The draw
	 * passes use it to decide which pass paints the widgets.
	 */
	private int widgetSelectedIndex = -1;
	private TextSelection textSelectionView;
	private CAMTextSelection textSelectEngine;
	private DrawLine drawLineView;
	private DrawSquareCircle drawSquareView;
	private DrawMultiAnnot drawMultiView;
	private DrawZoomInWriting drawZoomInWriting;
	private PageView pageView;
	/**
	 * Static, so it is shared by every Page; the last initSubView call sets it for all of them.
	 */
	private static ReaderView readerView;
	private static Context context;
	/**
	 * Clones of the saved inks, taken by retrieveInkAnnotations before erasing starts. Parallel to
	 * backupIndexes.
	 */
	private ArrayList<InkAnnotation> backupInks;
	/**
	 * Position in listGraphicsAnnotation of each clone in backupInks.
	 */
	private ArrayList<Integer> backupIndexes;
	private int pageNumber;
	private DrawRubberStamp drawRubberStamp;

	/**
	 * Only the pending lists are created here. The saved lists stay null until getListAnnotation
	 * loads them from the document.
	 */
	public Page(Document doc, int pageNumber) {
		this.doc = doc;
		this.pageNumber = pageNumber;

		updateAnnot = null;
		indexAnnotBackup = -1;
		listNewTextMarkupsAnnotation = new ArrayList<TextMarkupAnnotation>();
		listNewGraphicsAnnotation = new ArrayList<BaseAnnotation>();
	}

	/**
	 * Sets the views that the overlays and coordinate conversions use. context and readerView are
	 * static, so this call also changes them for every other Page.
	 */
	public void initSubView(Context _context, PageView _parentView,
			ReaderView _grandParent) {
		context = _context;
		pageView = _parentView;
		readerView = _grandParent;
	}

	public Context getContext() {
		return context;
	}

	public void close() {

	}

	/**
	 * Frees the text selection engine and detaches the overlay views, so the getInstance methods
	 * build fresh ones afterwards.
	 */
	public void recyleSubView() {
		if (textSelectEngine != null) {
			textSelectEngine.recycle();
			textSelectEngine = null;
		}
		if (textSelectionView != null) {
			textSelectionView.hide();
			SystemUtils.unbindReferences(textSelectionView);
			textSelectionView = null;
		}
		if (drawLineView != null) {
			SystemUtils.unbindReferences(drawLineView);
			drawLineView = null;
		}
		if (drawSquareView != null) {
			drawSquareView.hide();
			SystemUtils.unbindReferences(drawSquareView);
			drawSquareView = null;
		}
		if (drawMultiView != null) {
			drawMultiView.hide();
			SystemUtils.unbindReferences(drawMultiView);
			drawMultiView = null;
		}
		if (drawZoomInWriting != null) {
			drawZoomInWriting.hide();
			SystemUtils.unbindReferences(drawZoomInWriting);
			drawZoomInWriting = null;
		}
	}

	/**
	 * The engine is ensured first because the selection view is constructed around it.
	 */
	public TextSelection getInstanceTextSelectionView() {
		getTextSelectEngine();
		if (textSelectionView == null) {
			textSelectionView = new TextSelection(context, textSelectEngine,
					pageView, readerView);
			// Covers the page at once, as layoutDrawView does when the page is laid out again.
			textSelectionView.layout(0, 0, pageView.getWidth(), pageView.getHeight());
		}
		textSelectionView.setVisibility(View.VISIBLE);
		return textSelectionView;
	}

	/**
	 * Expects a view already built by getInstanceTextSelectionView; hasTextSelectionView tells
	 * whether one exists.
	 */
	public TextSelection getTextSelectionView() {
		textSelectionView.setVisibility(View.VISIBLE);
		return textSelectionView;
	}

	public boolean hasTextSelectionView() {
		return textSelectionView != null;
	}

	/**
	 * Only the view is dropped. textSelectEngine is kept for the next selection view.
	 */
	public void hideTextSelectionView() {
		if (textSelectionView != null) {
			textSelectionView.hide();
			textSelectionView = null;
		}
	}

	/**
	 * Loads the saved lists first, so the answer holds even for a page not yet drawn. Pending
	 * annotations and widgets count too.
	 */
	public boolean hasAnnot() {
		getListAnnotation();
		return ((listGraphicsAnnotation != null && !listGraphicsAnnotation
				.isEmpty())
				|| (listTextMarkupsAnnotation != null && !listTextMarkupsAnnotation
						.isEmpty())
				|| (listNewGraphicsAnnotation != null && !listNewGraphicsAnnotation
						.isEmpty())
				|| (listNewTextMarkupsAnnotation != null && !listNewTextMarkupsAnnotation
						.isEmpty()) 
				|| (listWidget != null && !listWidget.isEmpty()));
	}

	/**
	 * Looks only at saved text markups, not at pending or cached ones.
	 */
	public boolean hasHighlightAnnot() {
		if (listTextMarkupsAnnotation != null
				&& !listTextMarkupsAnnotation.isEmpty()) {
			for (TextMarkupAnnotation annot : listTextMarkupsAnnotation) {
				if (annot.getAnnottationType().equals(
						BaseAnnotation.Type.Highlight)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unlike hasAnnot, this does not load the lists, so it is false for a page whose lists have
	 * not been loaded.
	 */
	public boolean hasInactiveAnnot() {
		return ((listGraphicsAnnotation != null && !listGraphicsAnnotation
				.isEmpty())
				|| (listTextMarkupsAnnotation != null && !listTextMarkupsAnnotation
						.isEmpty()) || (listWidget != null && !listWidget
				.isEmpty()));
	}

	/**
	 * Returns true unless every source the active pass draws is empty. That means no pending
	 * markups or graphics, no focused widget, no eraser session, and no cached toolbar markups for
	 * this page.
	 */
	public boolean hasActiveAnnot() {
		boolean result = true;
		if ((listNewGraphicsAnnotation == null || listNewGraphicsAnnotation
				.isEmpty())
				&& (listNewTextMarkupsAnnotation == null || listNewTextMarkupsAnnotation
						.isEmpty())
				&& widgetSelectedIndex == -1
				&& !readerView.isErasing()) {
			MarkupCache cache = CAMMarkupManager.get().getPageCache(pageNumber);
			if(cache == null || cache.getAnnotation().isEmpty()) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Hides each overlay that exists; views not yet created are skipped.
	 */
	public void hideDrawView() {
		if (drawLineView != null) {
			drawLineView.hide();
		}
		if (drawSquareView != null) {
			drawSquareView.hide();
		}
		if (drawMultiView != null) {
			drawMultiView.hide();
		}
		if (drawRubberStamp != null) {
			drawRubberStamp.hide();
		}
		if (drawZoomInWriting != null) {
			drawZoomInWriting.hide();
		}
	}

	/**
	 * Called with the page bounds, so each existing overlay covers the whole page after a
	 * relayout.
	 */
	public void layoutDrawView(int l, int t, int r, int b) {
		if (drawLineView != null) {
			drawLineView.layout(l, t, r, b);
		}
		if (drawSquareView != null) {
			drawSquareView.layout(l, t, r, b);
		}
		if (drawMultiView != null) {
			drawMultiView.layout(l, t, r, b);
		}
		if (drawZoomInWriting != null) {
			drawZoomInWriting.layout(l, t, r, b);
		}
		if (textSelectionView != null) {
			textSelectionView.layout(l, t, r, b);
		}
	}

	public PageView getPageView() {
		return pageView;
	}

	/**
	 * Created on first use and kept until recyleSubView drops it.
	 */
	public DrawZoomInWriting getInstanceDrawZoomInWriting() {
		if (drawZoomInWriting == null) {
			drawZoomInWriting = new DrawZoomInWriting(context, pageView);
		}
		return drawZoomInWriting;
	}

	/**
	 * bringToFront runs when hiding too; it only affects stacking order.
	 */
	public void setShowDrawZoomInWriting(boolean isShow) {
		if (drawZoomInWriting != null) {
			drawZoomInWriting.setVisibility(isShow ? View.VISIBLE : View.GONE);
			drawZoomInWriting.bringToFront();
		}
	}

	/**
	 * Lazily creates the line overlay. A reused view is shown and raised only when it was hidden,
	 * so a visible one keeps its place in the stack.
	 */
	public DrawLine getInstanceDrawLineView() {
		if (drawLineView == null) {
			drawLineView = new DrawLine(context, pageView, readerView);
		} else {
			if (drawLineView.getVisibility() != View.VISIBLE) {
				drawLineView.setVisibility(View.VISIBLE);
				drawLineView.bringToFront();
			}
		}
		return drawLineView;
	}

	/**
	 * Same lazy pattern as the line overlay, for squares and circles.
	 */
	public DrawSquareCircle getInstanceDrawSquareView() {
		if (drawSquareView == null) {
			drawSquareView = new DrawSquareCircle(context, pageView, readerView);
		} else {
			if (drawSquareView.getVisibility() != View.VISIBLE) {
				drawSquareView.setVisibility(View.VISIBLE);
				drawSquareView.bringToFront();
			}
		}
		return drawSquareView;
	}

	/**
	 * Lets callers test for the square overlay without creating it.
	 */
	public boolean checkDrawSquareViewWasInit() {
		return (drawSquareView != null);
	}

	/**
	 * Same lazy pattern, for the rubber stamp overlay.
	 */
	public DrawRubberStamp getInstanceDrawStampView() {
		if (drawRubberStamp == null) {
			drawRubberStamp = new DrawRubberStamp(context, pageView, readerView);
		} else {
			if (drawRubberStamp.getVisibility() != View.VISIBLE) {
				drawRubberStamp.setVisibility(View.VISIBLE);
				drawRubberStamp.bringToFront();
			}
		}
		return drawRubberStamp;
	}

	/**
	 * Same lazy pattern, for the overlay that handles other annotation kinds.
	 */
	public DrawMultiAnnot getInstanceDrawMultiView() {
		if (drawMultiView == null) {
			drawMultiView = new DrawMultiAnnot(context, pageView, readerView);
		} else {
			if (drawMultiView.getVisibility() != View.VISIBLE) {
				drawMultiView.setVisibility(View.VISIBLE);
				drawMultiView.bringToFront();
			}
		}
		return drawMultiView;
	}

	/**
	 * Delegates to the Document with this page's number, so setPageNumber changes which page these
	 * lookups hit.
	 */
	public RectF getMediaBox() {
		return doc.pageMediaBox(pageNumber);
	}

	public int getRotate() {
		return doc.pageRotate(pageNumber);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * Created on demand; recyleSubView recycles and clears it.
	 */
	public CAMTextSelection getTextSelectEngine() {
		if (textSelectEngine == null) {
			textSelectEngine = new CAMTextSelection();
		}
		return textSelectEngine;
	}

	/**
	 * Passes the page view's current scale. revert is forwarded unchanged to
	 * PDFUtils.convertVerticesPoint.
	 */
	public ArrayList<PointF> getVertices(ArrayList<PointF> listPoint,
			boolean revert) {
		return PDFUtils.convertVerticesPoint(doc, pageNumber,
				pageView.getScale(), listPoint, revert);
	}

	/**
	 * Moves the matching saved annotation into a pending list for editing and returns it, or
	 * returns null. A match is the same generation and object number when isNew is false, or the
	 * same id in either case. Graphics are searched first and their index is kept in
	 * indexAnnotBackup. For a text markup the index stays -1, so a later save appends it at the
	 * end.
	 */
	public BaseAnnotation cloneAnnotation(int Gen, int Num, long IDAnnot,
			boolean isNew) {
		// Clears any earlier backup, so a failed search leaves no stale state behind.
		baseAnnotBackup = null;
		indexAnnotBackup = -1;

		if (listGraphicsAnnotation != null && listGraphicsAnnotation.size() > 0) {
			for (int i = 0; i < listGraphicsAnnotation.size(); i++) {
				BaseAnnotation annotation = listGraphicsAnnotation.get(i);
				if ((annotation.getGen() == Gen && annotation.getNum() == Num && !isNew)
						|| annotation.getId() == IDAnnot) {
					// The clone, not the live object, is the backup, because the live object
					// changes while it is edited.
					baseAnnotBackup = annotation.clone();

					indexAnnotBackup = i;
					annotation.setEdit(true);
					listNewGraphicsAnnotation.add(annotation);
					// Removed by index right after the add. The method returns at once, so the
					// shifted indices are never visited.
					listGraphicsAnnotation.remove(i);
					return annotation;
				}
			}
		}

		if (listTextMarkupsAnnotation != null
				&& listTextMarkupsAnnotation.size() > 0) {
			for (BaseAnnotation annotation : listTextMarkupsAnnotation) {
				if ((annotation.getGen() == Gen && annotation.getNum() == Num && !isNew)
						|| annotation.getId() == IDAnnot) {
					baseAnnotBackup = annotation.clone();
					annotation.setEdit(true);
					listNewTextMarkupsAnnotation
							.add((TextMarkupAnnotation) annotation);
					// The removal inside the for-each is followed at once by return, so the
					// iterator is never used after the list changes.
					listTextMarkupsAnnotation.remove(annotation);
					return annotation;
				}
			}
		}
		return null;
	}

	/**
	 * Loads the page's annotations only while listAnnotation is null. Loading also clears both
	 * pending lists, so a reload after recycleAnnotationArray drops any annotation that was
	 * mid-edit.
	 */
	public void getListAnnotation() {
		if (listAnnotation == null) {
			ArrayList<CAMDictionaryObject> annotDictArray = doc
					.annotationsFromPage(pageNumber);
			listAnnotation = new ArrayList<BaseAnnotation>();
			listTextMarkupsAnnotation = new ArrayList<TextMarkupAnnotation>();
			listGraphicsAnnotation = new ArrayList<BaseAnnotation>();
			listNewTextMarkupsAnnotation.clear();
			listNewGraphicsAnnotation.clear();
			listWidget = new ArrayList<Widget>();
			ArrayList<BaseAnnotation> listComment = new ArrayList<BaseAnnotation>();
			for (CAMDictionaryObject camDictionaryObject : annotDictArray) {
				// The cast assumes Subtype is a name object. A missing Subtype gives null, and the
				// dictionary goes on to FactoryAnnotation.
				CAMNameObject subtype = (CAMNameObject) camDictionaryObject
						.get("Subtype");
				// Widgets are kept apart from annotations. The form model supplies the Widget for
				// this dictionary, and a dictionary with no matching widget is skipped.
				if (subtype != null && subtype.equals("Widget")) {
					Widget widget = Form.INSTANCE
							.findWidgetByIndirect(camDictionaryObject
									.getIndirectObject());
					if (widget != null) {
						listWidget.add(widget);
					}
					continue;
				}

				// FactoryAnnotation returns null for dictionaries it does not build, and those are
				// skipped.
				BaseAnnotation annot = FactoryAnnotation.createAnnotation(this,
						camDictionaryObject);
				if (annot != null) {
					// An annotation with an in-reply-to reference is a comment. Comments are
					// collected and attached only after every top-level annotation is known, so a
					// reply listed before its parent still finds it.
					if (annot.getIrtObject() == null) {
						// listAnnotation was created above, so the add branch is the one that runs
						// here.
						if (listAnnotation == null) {
							listAnnotation = new ArrayList<BaseAnnotation>();
						} else {
							listAnnotation.add(annot);
							// A top-level annotation that is neither a text markup nor a graphic
							// stays only in listAnnotation, and the draw methods here never paint
							// it.
							if (PDFUtils.isTextmarkupAnnot(annot
									.getAnnottationType())) {
								listTextMarkupsAnnotation
										.add((TextMarkupAnnotation) annot);
							} else if (PDFUtils.isGraphicAnnot(annot
									.getAnnottationType())) {
								listGraphicsAnnotation.add(annot);
							}
						}
					} else {
						listComment.add(annot);
					}
				}
			}

			// Each reply is attached to the first top-level annotation with the same object and
			// generation numbers. A reply whose parent is not found is dropped. The cast assumes
			// replies are text notes.
			for (BaseAnnotation annot : listComment) {
				CAMIndirectObject irtObject = annot.getIrtObject();
				for (int i = 0; i < listAnnotation.size(); i++) {
					BaseAnnotation annotf = listAnnotation.get(i);
					if (annotf != null && annotf.getNum() == irtObject.getNum()
							&& annotf.getGen() == irtObject.getGen()) {
						annotf.addComment((TextNoteAnnotation) annot);
						break;
					}
				}
			}
			listComment.clear();
		}
	}

	/**
	 * Draws only the form widgets inside viewArea. Widgets are painted with sourceScale, while the
	 * canvas matrix uses scale.
	 */
	synchronized public void drawPartOfForm(RectF viewArea, Canvas canvas,
			float scale, float sourceScale) {
		try {
			getListAnnotation();
			canvas.save();
			// Shifts only by a positive offset. A viewArea.left of 120 gives a translate of -120,
			// while a left of -30 gives 0.
			canvas.translate(Math.min(-viewArea.left, 0),
					Math.min(-viewArea.top, 0));
			canvas.clipRect(viewArea);
			// After this, the canvas works in page units, so each draw call gets page-space
			// geometry.
			doc.setMatrixForCanvas(canvas, pageNumber, scale, 0);
			for (Widget widget : listWidget) {
				widget.draw(doc, pageNumber, sourceScale, canvas);
			}
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws every widget without clipping, for callers that render a whole page.
	 */
	synchronized public void drawAllForm(Canvas canvas, float scale,
			float sourceScale) {
		try {
			getListAnnotation();
			canvas.save();
			doc.setMatrixForCanvas(canvas, pageNumber, scale, 0);
			for (Widget widget : listWidget) {
				widget.draw(doc, pageNumber, sourceScale, canvas);
			}
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws what is being edited: pending and cached text markups, the pending graphic (or the
	 * saved inks while erasing), and the widgets while a field is focused. drawInactiveAnnot draws
	 * the complementary set, so each item appears in one pass only.
	 */
	synchronized public void drawActiveAnnot(PageView pv, Canvas canvas,
			float scale) {
		try {
			getListAnnotation();
			canvas.save();

			RectF viewArea = pv.getRectF();
			canvas.translate(Math.min(-viewArea.left, 0),
					Math.min(-viewArea.top, 0));
			canvas.clipRect(viewArea);

			// The blending pass runs before the page matrix is set. It stops at the first
			// annotation that reports drawing, so at most one blended draw happens across the
			// pending and cached markups.
			boolean hasBleding = false;
			for (TextMarkupAnnotation annotation : listNewTextMarkupsAnnotation) {
				if (annotation.drawBlending(canvas, pv)) {
					hasBleding = true;
					break;
				}
			}

			//get current pending annotation which has not been saved yet
			MarkupCache cache = CAMMarkupManager.get().getPageCache(pageNumber);
			// Cached markups are skipped here once a pending markup already blended.
			if (!hasBleding && cache != null) {
				ArrayList<TextMarkupAnnotation> annots = cache.getAnnotation();
				for (TextMarkupAnnotation annotation : annots) {
					if (annotation.drawBlending(canvas, pv)) {
						hasBleding = true;
						break;
					}
				}
			}

			doc.setMatrixForCanvas(canvas, pageNumber, scale, 0);
			for (TextMarkupAnnotation annotation : listNewTextMarkupsAnnotation) {
				annotation.draw(doc, pageNumber, scale, canvas);
			}

			//draw current annotation
			if (cache != null) {
				ArrayList<TextMarkupAnnotation> annots = cache.getAnnotation();
				for (TextMarkupAnnotation annotation : annots) {
					annotation.draw(doc, pageNumber, scale, canvas);
				}
			}

			// While erasing, the saved inks change live under the eraser. They are painted in this
			// pass and left out of drawInactiveAnnot.
			if (readerView.isErasing()) {
				for (BaseAnnotation baseAnnotation : listGraphicsAnnotation) {
					if (baseAnnotation instanceof InkAnnotation) {
						baseAnnotation.draw(doc, pageNumber, scale, canvas);
					}
				}
			} else {
				for (BaseAnnotation baseAnnotation : listNewGraphicsAnnotation) {
					baseAnnotation.draw(doc, pageNumber, scale, canvas);
				}
			}

			// Widgets belong to the active pass only while a field is focused, so the focus
			// highlight can update without redrawing the inactive layer.
			if (widgetSelectedIndex != -1 ) {
				for (Widget widget : listWidget) {
					widget.draw(doc, pageNumber, pv.getSourceScale(), canvas);
				}
			}
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws saved text markups and saved graphics, leaving out inks while erasing. It draws the
	 * widgets only when no field is focused.
	 */
	synchronized public void drawInactiveAnnot(PageView pv, RectF viewArea,
			Canvas canvas, float scale) {
		try {
			getListAnnotation();
			canvas.save();
			canvas.translate(Math.min(-viewArea.left, 0),
					Math.min(-viewArea.top, 0));
			canvas.clipRect(viewArea);
			doc.setMatrixForCanvas(canvas, pageNumber, scale, 0);

			for (TextMarkupAnnotation annotation : listTextMarkupsAnnotation) {
				annotation.draw(doc, pageNumber, scale, canvas);
			}

			if (readerView.isErasing()) {
				for (BaseAnnotation baseAnnotation : listGraphicsAnnotation) {
					if (!(baseAnnotation instanceof InkAnnotation)) {
						baseAnnotation.draw(doc, pageNumber, scale, canvas);
					}
				}
			} else {
				for (BaseAnnotation baseAnnotation : listGraphicsAnnotation) {
					baseAnnotation.draw(doc, pageNumber, scale, canvas);
				}
			}

			if (widgetSelectedIndex == -1) {
				for (Widget widget : listWidget) {
					widget.draw(doc, pageNumber, pv.getSourceScale(), canvas);
				}
			}
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws saved and pending annotations and every widget in one pass, clipped to viewArea.
	 */
	synchronized public void drawAllAnnot(PageView pv, RectF viewArea,
			Canvas canvas, float scale) {
		try {
			getListAnnotation();
			canvas.save();
			canvas.translate(Math.min(-viewArea.left, 0),
					Math.min(-viewArea.top, 0));
			canvas.clipRect(viewArea);

			doc.setMatrixForCanvas(canvas, pageNumber, scale, 0);

			for (TextMarkupAnnotation annotation : listTextMarkupsAnnotation) {
				annotation.draw(doc, pageNumber, scale, canvas);
			}

			for (TextMarkupAnnotation annotation : listNewTextMarkupsAnnotation) {
				annotation.draw(doc, pageNumber, scale, canvas);
			}

			for (BaseAnnotation baseAnnotation : listGraphicsAnnotation) {
				baseAnnotation.draw(doc, pageNumber, scale, canvas);
			}

			for (BaseAnnotation baseAnnotation : listNewGraphicsAnnotation) {
				baseAnnotation.draw(doc, pageNumber, scale, canvas);
			}
			for (Widget widget : listWidget) {
				widget.draw(doc, pageNumber, pv.getSourceScale(), canvas);
			}

			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders the saved annotations and widgets onto a canvas covering the whole page. When the
	 * lists were not loaded before the call, they are loaded for this draw and dropped again at
	 * the end.
	 */
	synchronized public void drawAllAnnot(Document document, Canvas canvas,
			float scale) {
		try {
			boolean isFirstTime = false;
			if (listAnnotation == null) {
				isFirstTime = true;
			}
			getListAnnotation();
			canvas.save();
			doc.setMatrixForCanvas(canvas, pageNumber, scale, 0);
			for (TextMarkupAnnotation annotation : listTextMarkupsAnnotation) {
				annotation.draw(doc, pageNumber, scale, canvas);
			}

			for (BaseAnnotation baseAnnotation : listGraphicsAnnotation) {
				// Text notes get twice the scale here, so their icons appear at double size in
				// this rendering.
				baseAnnotation
						.draw(doc, pageNumber,
								baseAnnotation instanceof TextNoteAnnotation ? 2 * scale
										: scale, canvas);
			}

			for (Widget widget : listWidget) {
				widget.draw(doc, pageNumber, scale, canvas);
			}

			// The saved lists are dropped only when this call loaded them, so a page already in
			// use keeps its lists.
			if (isFirstTime) {
				recycleAnnotationArray();
			}
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like drawAllAnnot on a whole-page canvas, except that each rubber stamp is told the
	 * rotation passed in before it is drawn.
	 */
	synchronized public void drawAllAnnotPageManagement(Document document,
			Canvas canvas, float scale, int rotate) {
		try {
			boolean isFirstTime = false;
			if (listAnnotation == null) {
				isFirstTime = true;
			}
			getListAnnotation();
			canvas.save();
			doc.setMatrixForCanvas(canvas, pageNumber, scale, 0);
			for (TextMarkupAnnotation annotation : listTextMarkupsAnnotation) {
				annotation.draw(doc, pageNumber, scale, canvas);
			}
			for (BaseAnnotation baseAnnotation : listGraphicsAnnotation) {
				// setNewRotation changes the stamp object itself. If the lists were already loaded
				// before this call, the new rotation stays on the saved stamp afterwards.
				if (baseAnnotation instanceof RubberStampAnnotation) {
					((RubberStampAnnotation) baseAnnotation)
							.setNewRotation(rotate);
				}
				baseAnnotation
						.draw(doc, pageNumber,
								baseAnnotation instanceof TextNoteAnnotation ? 2 * scale
										: scale, canvas);
			}

			for (Widget widget : listWidget) {
				widget.draw(doc, pageNumber, scale, canvas);
			}

			if (isFirstTime) {
				recycleAnnotationArray();
			}
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<TextMarkupAnnotation> getListTextMarkupsAnnotation() {
		return listTextMarkupsAnnotation;
	}

	/**
	 * Replaces the saved list with the one given; no copy is made here.
	 */
	public void setListTextsAnnotation(
			List<TextMarkupAnnotation> listTextsAnnotation) {
		listTextMarkupsAnnotation = listTextsAnnotation;
	}

	/**
	 * Loads on first use, so callers get a list rather than null.
	 */
	public List<BaseAnnotation> getListGraphicAnnotation() {
		getListAnnotation();
		return listGraphicsAnnotation;
	}

	/**
	 * Builds a text markup in the colour and opacity stored in preferences for its subtype. It is
	 * saved at once, with no pending stage, and an undo event is pushed. The saved list must
	 * already be loaded, since the markup is added to it directly.
	 */
	public void addNewTextMarkupByQuickAction(ArrayList<RectF> listRectF,
			BaseAnnotation.Type subType) {
		TextMarkupAnnotation annotation = new TextMarkupAnnotation(this,
				subType, listRectF);
		annotation.setNew(true);
		annotation.setColor(AppPreferences.INSTANCE.getColorAnnot(subType
				.toString()));
		annotation.setOpacity(AppPreferences.INSTANCE.getOpacity(subType
				.toString()));
		listTextMarkupsAnnotation.add(annotation);
		saveAnnotationToFile(annotation);
	}

	/**
	 * Toolbar markups wait in the CAMMarkupManager page cache until saveNewAnnotation. With
	 * isNewAnnotation false, the last cached markup is replaced, so a selection being dragged
	 * keeps updating one markup; in a cache of 3, the entry at index 2 is replaced. A null or
	 * empty rect list does nothing.
	 */
	public void addNewTextMarkupByToolbar(ArrayList<RectF> listRectF,
			BaseAnnotation.Type subType, int color, float opacity,
			boolean isNewAnnotation) {
		if (listRectF != null && !listRectF.isEmpty()) {
			TextMarkupAnnotation annot = new TextMarkupAnnotation(this,
					subType, listRectF);
			annot.setNew(true);
			annot.setColor(color);
			annot.setOpacity(opacity);
			MarkupCache cache = CAMMarkupManager.get().getPageCache(
					pageNumber);
			if (cache == null) {
				CAMMarkupManager.get().addAnnotation(pageNumber, annot);
			} else {
				int size = cache.getAnnotation().size();
				if (size > 0 && !isNewAnnotation) {
					cache.getAnnotation().set(size - 1, annot);
				} else {
					cache.addAnnotation(annot);
				}
			}
		}
	}

	/**
	 * Applies to the last pending text markup only; with no markup being edited, nothing changes.
	 */
	public void editTextMarkupColor(int color) {
		if (!listNewTextMarkupsAnnotation.isEmpty()) {
			listNewTextMarkupsAnnotation
					.get(listNewTextMarkupsAnnotation.size() - 1)
					.setColor(color);
			listNewTextMarkupsAnnotation
					.get(listNewTextMarkupsAnnotation.size() - 1)
					.setModifyDate();
		}
	}

	public void editTextMarkupOpacity(float opacity) {
		if (!listNewTextMarkupsAnnotation.isEmpty()) {
			listNewTextMarkupsAnnotation
					.get(listNewTextMarkupsAnnotation.size() - 1)
					.setOpacity(opacity);
			listNewTextMarkupsAnnotation
					.get(listNewTextMarkupsAnnotation.size() - 1)
					.setModifyDate();
		}
	}
	
	/**
	 * The first call creates the pending line with every style argument. Later calls, while any
	 * annotation is pending, only move its points and rect. Those calls ignore the style arguments
	 * and cast the pending annotation to a line.
	 */
	public void addNewLineAnnotation(PointF startPoint, PointF endPoint,
			RectF rectf, float width, float opacity, float[] dash, int color,
			StyleLELine startStyle, StyleLELine endStyle) {
		if (listNewGraphicsAnnotation.size() == 0) {
			LineAnnotation lineAnnot = new LineAnnotation(this, startPoint,
					endPoint);
			lineAnnot.setAnnotationType(BaseAnnotation.Type.Line);
			lineAnnot.setNew(true);
			lineAnnot.setEdit(true);
			lineAnnot.setRect(rectf);

			lineAnnot.borderStyle.setWidth(width);
			lineAnnot.setOpacity(opacity);
			lineAnnot.borderStyle.setDash(dash);
			lineAnnot.setColor(color);
			lineAnnot.setStyleLineStart(startStyle);
			lineAnnot.setStyleLineEnd(endStyle);

			listNewGraphicsAnnotation.add(lineAnnot);
		} else {
			LineAnnotation lineAnnot = (LineAnnotation) listNewGraphicsAnnotation
					.get(0);
			lineAnnot.setPoint(startPoint, endPoint);
			lineAnnot.setRect(rectf);
		}
	}

	/**
	 * Moves one end of the pending line to point: checkPoint true moves the start, false moves the
	 * end. The fixed end and the new point are converted with the flag false, then the rect they
	 * span is converted back with true, so the rect and the points stay in step.
	 */
	public void editButtonLineAnnotation(PointF point, boolean checkPoint) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof LineAnnotation) {
			LineAnnotation lineAnnot = (LineAnnotation) listNewGraphicsAnnotation
					.get(0);
			PointF[] pointf = lineAnnot.getPoint();
			PointF start = doc.transformPoint(pointf[0], pageNumber,
					pageView.getScale(), 0, false);
			PointF end = doc.transformPoint(pointf[1], pageNumber,
					pageView.getScale(), 0, false);
			PointF tmp = doc.transformPoint(point, pageNumber,
					pageView.getScale(), 0, false);
			if (checkPoint) {
				RectF rectF = doc.transformRect(new RectF(tmp.x, tmp.y, end.x,
						end.y), pageNumber, pageView.getScale(), 0, true);
				lineAnnot.setPoint(point, pointf[1]);
				lineAnnot.setRect(rectF);
			} else {
				RectF rectF = doc.transformRect(new RectF(start.x, start.y,
						tmp.x, tmp.y), pageNumber, pageView.getScale(), 0, true);
				lineAnnot.setPoint(pointf[0], point);
				lineAnnot.setRect(rectF);
			}
		}
	}

	/**
	 * Restyles the pending line or polyline. Any other pending type only has its modify date
	 * updated.
	 */
	public void editPropertyLine(float width, float opacity, float[] dash,
			int color, StyleLELine start, StyleLELine end) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation baseAnnot = listNewGraphicsAnnotation.get(0);
			baseAnnot.setModifyDate();
			if (baseAnnot instanceof LineAnnotation) {
				LineAnnotation lineAnnot = (LineAnnotation) baseAnnot;
				lineAnnot.borderStyle.setWidth(width);
				lineAnnot.setOpacity(opacity);
				lineAnnot.borderStyle.setDash(dash);
				lineAnnot.setColor(color);
				lineAnnot.setStyleLineStart(start);
				lineAnnot.setStyleLineEnd(end);
			} else if (baseAnnot instanceof PolygonPolylineAnnotation) {
				PolygonPolylineAnnotation polyline = (PolygonPolylineAnnotation) baseAnnot;
				polyline.borderStyle.setWidth(width);
				polyline.setOpacity(opacity);
				polyline.borderStyle.setDash(dash);
				polyline.setColor(color);
				polyline.setStartLE(start);
				polyline.setEndLE(end);
			}
		}
	}

	/**
	 * Hit-tests a touch point against the saved annotations, then picks one, moves it into the
	 * pending list for editing, and returns it. Returns null when nothing is hit. Graphics are
	 * searched before text markups, so a shape drawn over a highlight wins.
	 */
	public BaseAnnotation interativeAnnotation(PointF point) {
		// Only the annotation picked here is pending afterwards. Whatever was pending before is
		// not returned to the saved lists by this call.
		listNewGraphicsAnnotation.clear();
		listNewTextMarkupsAnnotation.clear();
		baseAnnotBackup = null;

		ArrayList<BaseAnnotation> listAnnot = new ArrayList<BaseAnnotation>();
		if (listGraphicsAnnotation != null && listGraphicsAnnotation.size() > 0) {
			// The walk starts from the last saved graphic, which is drawn on top, so hits are
			// gathered topmost first.
			for (int i = listGraphicsAnnotation.size() - 1; i >= 0; i--) {
				BaseAnnotation annot = listGraphicsAnnotation.get(i);
				RectF rectf = annot.getRect();
				if (!annot.getAnnottationType().equals(BaseAnnotation.Type.Link)) {
					// Thin annotations get a wider hit area. A rect from x 100 to 110 is 10 wide,
					// under 20, so it is tested as 70 to 140. Links keep their exact rect.
					if (rectf.right - rectf.left < 20) {
						rectf = new RectF(rectf.left - 30, rectf.top,
								rectf.right + 30, rectf.bottom);
					}
					if (rectf.bottom - rectf.top < 20) {
						rectf = new RectF(rectf.left, rectf.top - 30,
								rectf.right, rectf.bottom + 30);
					}
				}
				if (rectf.contains(point.x, point.y)) {
					listAnnot.add(annot);
				}
			}
			if (listAnnot.size() > 0) {
				int indexAnnot = 0;
				RectF rectF = listAnnot.get(0).getRect();
				// Among the hits, a later one replaces the choice when the current choice's rect
				// contains it, so of nested annotations the innermost is picked. This test uses
				// the real rects, not the widened ones.
				for (int i = 1; i < listAnnot.size(); i++) {
					if (rectF.contains(listAnnot.get(i).getRect())) {
						rectF = listAnnot.get(i).getRect();
						indexAnnot = i;
					}
				}
				BaseAnnotation annotation = listAnnot.get(indexAnnot);
				// A link is returned so its action can run, but it is not moved into editing and
				// no backup is made.
				if (!annotation.getAnnottationType().equals(Type.Link)) {
					baseAnnotBackup = annotation.clone();
					indexAnnotBackup = listGraphicsAnnotation
							.indexOf(annotation);
					annotation.setEdit(true);
					listNewGraphicsAnnotation.add(annotation);
					listGraphicsAnnotation.remove(annotation);
				}
				return annotation;
			}
		}

		if (listTextMarkupsAnnotation != null
				&& listTextMarkupsAnnotation.size() > 0) {
			// For text markups the point must fall inside one of the markup's own rects, not its
			// overall bounds. The last saved markup that matches wins.
			for (int i = listTextMarkupsAnnotation.size() - 1; i >= 0; i--) {
				TextMarkupAnnotation annot = listTextMarkupsAnnotation.get(i);
				for (RectF rectF : annot.getListRectF()) {
					if (rectF.contains(point.x, point.y)) {
						baseAnnotBackup = annot.clone();
						annot.setEdit(true);
						listNewTextMarkupsAnnotation.add(annot);
						listTextMarkupsAnnotation.remove(annot);
						return annot;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Applies a drag result to the pending graphic according to its type. Polygons and polylines
	 * take pointArr, converted with the page view scale into stored vertices and a bounding rect;
	 * every other type takes rect.
	 */
	public void editInterativeAnnotation(PointF start, PointF end, RectF rect,
			ArrayList<PointF> pointArr) {
		if (listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation annot = listNewGraphicsAnnotation.get(0);
			if (annot.getAnnottationType().equals(Type.Line)) {
				((LineAnnotation) annot).setPoint(start, end);
				((LineAnnotation) annot).setRect(rect);
			} else if (annot.getAnnottationType().equals(Type.Square)
					|| annot.getAnnottationType().equals(Type.Circle)) {
				((SquareCircleAnnotation) annot).setRect(rect);
			} else if (annot.getAnnottationType().equals(Type.Text)) {
				((TextNoteAnnotation) annot).setRect(rect);
			} else if (annot.getAnnottationType().equals(Type.FreeText)) {
				((FreeTextAnnotation) annot).setRect(rect);
			} else if (annot.getAnnottationType().equals(Type.Polygon)
					|| annot.getAnnottationType().equals(Type.PolyLine)) {
				((PolygonPolylineAnnotation) annot)
						.setVertices(PDFUtils.convertVerticesPoint(doc,
								pageNumber, pageView.getScale(), pointArr, true));
				((PolygonPolylineAnnotation) annot)
						.setRect(PDFUtils.convertVerticesToRect(doc, pageNumber,
								pageView.getScale(), pointArr));
			} else if (annot.getAnnottationType().equals(Type.Ink)) {
				((InkAnnotation) annot).setScaleRect(rect, true);
			} else if (annot.getAnnottationType().equals(Type.Sound)) {
				((SoundAnnotation) annot).setRect(rect);
			} else if (annot.getAnnottationType().equals(Type.Link)) {
				((LinkAnnotation) annot).setRect(rect);
			}
		}
	}

	/**
	 * The first call creates the pending square or circle with its style; later calls only resize
	 * it, and do nothing when the pending annotation is of another type. cloudyEnabled selects
	 * border effect style C, otherwise S.
	 */
	public void addNewSquareCircle(RectF rectf, float width, float opacity,
			float[] dash, int colorBorder, int colorBackgroud,
			boolean cloudyEnabled, float intensity, BaseAnnotation.Type annot) {
		if (listNewGraphicsAnnotation.size() == 0) {
			SquareCircleAnnotation squareAnnot = new SquareCircleAnnotation(
					this, rectf);
			squareAnnot.setAnnotationType(annot);
			squareAnnot.setNew(true);
			squareAnnot.setEdit(true);

			squareAnnot.borderStyle.setWidth(width);
			squareAnnot.setOpacity(opacity);
			squareAnnot.borderStyle.setDash(dash);
			squareAnnot.setColor(colorBorder);
			squareAnnot.setColorBackground(colorBackgroud);
			squareAnnot.borderEffect.setStyle(cloudyEnabled ? "C" : "S");
			squareAnnot.borderEffect.setIntensity(intensity);

			listNewGraphicsAnnotation.add(squareAnnot);
		} else if (listNewGraphicsAnnotation.get(0) instanceof SquareCircleAnnotation) {
			SquareCircleAnnotation squareAnnot = (SquareCircleAnnotation) listNewGraphicsAnnotation
					.get(0);
			squareAnnot.setRect(rectf);
		}
	}

	/**
	 * Restyles the pending square, circle or polygon. A polygon takes no border effect.
	 */
	public void editPropertySquare(float width, float opacity, float[] dash,
			int color, int colorBackground, boolean cloudyEnabled,
			float intensity) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation baseAnnot = listNewGraphicsAnnotation.get(0);
			baseAnnot.setModifyDate();
			if (baseAnnot instanceof SquareCircleAnnotation) {
				SquareCircleAnnotation squareCircle = (SquareCircleAnnotation) baseAnnot;
				squareCircle.borderStyle.setWidth(width);
				squareCircle.setOpacity(opacity);
				squareCircle.borderStyle.setDash(dash);
				squareCircle.setColor(color);
				squareCircle.setColorBackground(colorBackground);
				squareCircle.borderEffect.setStyle(cloudyEnabled ? "C" : "S");
				squareCircle.borderEffect.setIntensity(intensity);
			} else if (baseAnnot instanceof PolygonPolylineAnnotation) {
				PolygonPolylineAnnotation polygon = (PolygonPolylineAnnotation) baseAnnot;
				polygon.borderStyle.setWidth(width);
				polygon.setOpacity(opacity);
				polygon.borderStyle.setDash(dash);
				polygon.setColor(color);
				polygon.setColorBackground(colorBackground);
			}
		}
	}

	/**
	 * The cast is chosen by type, so type has to match the pending annotation's own type.
	 */
	public void editButtonSquare(RectF rect, Type type) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0) {
			if (type.equals(Type.Circle) || type.equals(Type.Square)) {
				SquareCircleAnnotation squareCircle = (SquareCircleAnnotation) listNewGraphicsAnnotation
						.get(0);
				squareCircle.setRect(rect);
			} else if (type.equals(Type.FreeText)) {
				((FreeTextAnnotation) listNewGraphicsAnnotation.get(0))
						.setRect(rect);
			} else if (type.equals(Type.Ink)) {
				((InkAnnotation) listNewGraphicsAnnotation.get(0)).setScaleRect(
						rect, false);
			} else if (type.equals(Type.Link)) {
				((LinkAnnotation) listNewGraphicsAnnotation.get(0)).setRect(rect);
			}
		}
	}

	/**
	 * Creates a reply note to annotParent and queues it on the Document as new right away.
	 * baseAnnotBackup must be set, as it is after interativeAnnotation or cloneAnnotation picked
	 * the parent. The backup gets the note only while it has no comments yet.
	 */
	public void addComment(Context context, RectF rectf, Type annot,
			String value, BaseAnnotation annotParent) {
		TextNoteAnnotation stickyNoteAnnotation = new TextNoteAnnotation(this,
				rectf, annotParent);
		stickyNoteAnnotation.setNew(true);
		stickyNoteAnnotation.setTextContent(value);

		if (baseAnnotBackup.getCommentArray() == null
				|| baseAnnotBackup.getCommentArray().isEmpty()) {
			baseAnnotBackup.addComment(stickyNoteAnnotation);
		}
		annotParent.addComment(stickyNoteAnnotation);
		doc.addToListNewAnnotation(stickyNoteAnnotation);
	}

	/**
	 * A saved comment is queued as changed. A comment not yet saved is taken out of the Document's
	 * lists and queued as new again, so it stays queued once, with its new text.
	 */
	public void editComment(Context context, RectF rectf, Type annot,
			String value, TextNoteAnnotation stickyNoteAnnotation) {
		if (listGraphicsAnnotation.contains(stickyNoteAnnotation)) {
			listGraphicsAnnotation.remove(stickyNoteAnnotation);
		}
		stickyNoteAnnotation.setTextContent(value);
		stickyNoteAnnotation.setModifyDate();
		if (!stickyNoteAnnotation.isNew) {
			stickyNoteAnnotation.setEdit(true);
			doc.addToListChangeAnnotation(stickyNoteAnnotation);
		} else {
			doc.removeAnnotationFromList(stickyNoteAnnotation);
			doc.addToListNewAnnotation(stickyNoteAnnotation);
		}
	}

	/**
	 * The comment is taken out of the Document's pending lists. It is queued for deletion only
	 * when it carries an annotation dictionary.
	 */
	public void removeComment(Context context,
			TextNoteAnnotation stickyNoteAnnotation) {
		doc.removeAnnotationFromList(stickyNoteAnnotation);
		if (stickyNoteAnnotation.annotationDict != null) {
			doc.addToListDeleteAnnotation(stickyNoteAnnotation);
		}
	}
	
	/**
	 * The first call creates the pending note; later calls update its rect and text while the
	 * pending annotation is a note.
	 */
	public void addNewTextNote(Context context, RectF rectf, Type annot,
			String value, BaseAnnotation annotParent) {
		if (listNewGraphicsAnnotation.size() == 0) {
			TextNoteAnnotation noteAnnotation = new TextNoteAnnotation(this,
					rectf, annotParent);
			noteAnnotation.setAnnotationType(annot);
			noteAnnotation.setTextContent(value);
			noteAnnotation.setNew(true);
			noteAnnotation.setEdit(true);
			listNewGraphicsAnnotation.add(noteAnnotation);
		} else if (listNewGraphicsAnnotation.get(0) instanceof TextNoteAnnotation) {
			TextNoteAnnotation noteAnnotation = (TextNoteAnnotation) listNewGraphicsAnnotation
					.get(0);
			noteAnnotation.setRect(rectf);
			noteAnnotation.setTextContent(value);
		}
	}

	/**
	 * Returns the sound annotation only when it is created. A later call that just moves it
	 * returns null.
	 */
	public SoundAnnotation addNewSoundNote(Context context, RectF rectf,
			Type annot) {
		if (listNewGraphicsAnnotation.size() == 0) {
			SoundAnnotation annotation = new SoundAnnotation(this, rectf);
			annotation.setAnnotationType(annot);
			annotation.setNew(true);
			annotation.setEdit(true);
			listNewGraphicsAnnotation.add(annotation);
			return annotation;
		} else if (listNewGraphicsAnnotation.get(0) instanceof SoundAnnotation) {
			SoundAnnotation noteAnnotation = (SoundAnnotation) listNewGraphicsAnnotation
					.get(0);
			noteAnnotation.setRect(rectf);
		}
		return null;
	}

	/**
	 * Only the first value is used. With no value, neither the text nor the modify date changes.
	 */
	public void editPropertyTextNote(String... value) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof TextNoteAnnotation) {
			TextNoteAnnotation noteAnnotation = (TextNoteAnnotation) listNewGraphicsAnnotation
					.get(0);

			if (value.length > 0) {
				noteAnnotation.setTextContent(value[0]);
				noteAnnotation.setModifyDate();
			}
		}
	}

	/**
	 * Changes colour and modify date only when the pending annotation is a text note.
	 */
	public void editColorTextNote(int color) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof TextNoteAnnotation) {
			TextNoteAnnotation noteAnnotation = (TextNoteAnnotation) listNewGraphicsAnnotation
					.get(0);
			noteAnnotation.setColor(color);
			noteAnnotation.setModifyDate();

		}
	}

	public void editSoundProperty(float opacity) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof SoundAnnotation) {
			SoundAnnotation noteAnnotation = (SoundAnnotation) listNewGraphicsAnnotation
					.get(0);
			noteAnnotation.setOpacity(opacity);
			noteAnnotation.setModifyDate();
		}
	}

	/**
	 * Resizes the pending note; type is not consulted.
	 */
	public void editButtonTextNote(RectF rect, Type type) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof TextNoteAnnotation) {
			TextNoteAnnotation noteAnnotation = (TextNoteAnnotation) listNewGraphicsAnnotation
					.get(0);
			noteAnnotation.setRect(rect);

		}
	}
	
	/**
	 * Starts a new pending free text. A free text already pending is finished and saved first, and
	 * true is returned. The save clears the pending list, so the new free text then sits at index
	 * 0. A colour with alpha 0 is marked as no colour; the flag passed with it is true for the
	 * background and false for the border.
	 */
	public boolean addNewFreeText(RectF rectf, float width, float opacity,
			float[] dash, int colorBorder, int colorBackgroud,
			boolean cloudyEnabled, float intensity, int align, float fontSize,
			String font, BaseAnnotation.Type annot) {
		boolean anotherFreeTextExist = false;
		if (listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation currentAnnot = listNewGraphicsAnnotation.get(0);

			if (currentAnnot instanceof FreeTextAnnotation) {
				currentAnnot.setEdit(false);
				((FreeTextAnnotation) currentAnnot).setShow(true);
				((FreeTextAnnotation) currentAnnot).done();
				listGraphicsAnnotation.add(currentAnnot);
				saveAnnotationToFile(currentAnnot);
				anotherFreeTextExist = true;
			}
		}

		FreeTextAnnotation free = new FreeTextAnnotation(this, rectf);
		free.setAnnotationType(annot);
		free.setNew(true);
		free.setEdit(true);

		free.borderStyle.setWidth(width);
		free.setOpacity(opacity);
		free.borderStyle.setDash(dash);
		free.setQuadding(align);
		free.setFontSize(fontSize);
		free.setFontType(font);
		free.setColor(colorBorder);
		free.setBackgroundColor(colorBackgroud);
		free.setCheckNoColor(Color.alpha(colorBackgroud) == 0, true);
		free.setCheckNoColor(Color.alpha(colorBorder) == 0, false);
		free.borderEffect.setStyle(cloudyEnabled ? "C" : "S");
		free.borderEffect.setIntensity(intensity);

		listNewGraphicsAnnotation.add(free);
		return anotherFreeTextExist;
	}

	/**
	 * Returns whatever updateTextRectWithNewFontSize reports for the pending free text, or false
	 * when none is pending.
	 */
	public boolean editPropertyFreeText(float width, float opacity,
			float[] dash, int color, int colorBackground,
			boolean cloudyEnabled, float intensity, int align, float fontSize,
			String font, String... value) {
		boolean result = false;
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof FreeTextAnnotation) {
			FreeTextAnnotation free = (FreeTextAnnotation) listNewGraphicsAnnotation
					.get(0);

			
			// The ratio is taken before setFontSize replaces the old size. Going from 12 to 18
			// gives 1.5; swapping the two steps would always give 1.
			result = free.updateTextRectWithNewFontSize(fontSize / free.getFontSize());
			free.borderStyle.setWidth(width);
			free.setOpacity(opacity);
			free.borderStyle.setDash(dash);
			free.setColor(color);
			free.setQuadding(align);
			free.setFontSize(fontSize);
			free.setFontType(font);
			free.setBackgroundColor(colorBackground);
			free.setCheckNoColor(Color.alpha(colorBackground) == 0, true);
			free.setCheckNoColor(Color.alpha(color) == 0, false);
			free.borderEffect.setStyle(cloudyEnabled ? "C" : "S");
			free.borderEffect.setIntensity(intensity);

			if (value.length > 0) {
				free.setTextContent(value[0]);
			}
			free.setModifyDate();
		}
		return result;
	}

	public void editFreeTextContent(String newContent) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof FreeTextAnnotation) {
			FreeTextAnnotation free = (FreeTextAnnotation) listNewGraphicsAnnotation
					.get(0);
			free.setTextContent(newContent);
			free.setModifyDate();
		}
	}

	public void editPropertyRectFreeText(RectF rect) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof FreeTextAnnotation) {
			((FreeTextAnnotation) listNewGraphicsAnnotation.get(0))
					.editPropertyRectFreeText(rect);
		}
	}
	
	/**
	 * Returns the content bound of the pending free text, converted with the page view scale
	 * through the Document singleton. Returns null when the pending annotation is not a free text.
	 */
	public RectF getTransformedFreeTextBound() {
		return (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0 && listNewGraphicsAnnotation
				.get(0) instanceof FreeTextAnnotation) ? Document
				.getInstance().transformRect(
						((FreeTextAnnotation) listNewGraphicsAnnotation.get(0))
								.getContentBound(), pageNumber,
						pageView.getScale(), 0, false) : null;
	}

	/**
	 * inset(5, -10) narrows the rect by 5 on each side and grows it by 10 at the top and bottom.
	 * So 100..200 by 50..80 becomes 105..195 by 40..90.
	 */
	public RectF getTransformedFreeTextBoundForEditText() {
		RectF result = getTransformedFreeTextBound();
		if (result != null) {
			result.inset(5, -10);
		}
		return result;
	}
	
	/**
	 * Returns an empty string when nothing is pending or when the pending graphic is neither a
	 * free text nor a note.
	 */
	public String getCurrentAnnotationTextContent() {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation annot = listNewGraphicsAnnotation.get(0);
			if (annot.annotationType.equals(BaseAnnotation.Type.FreeText)) {
				FreeTextAnnotation free = (FreeTextAnnotation) annot;
				return free.getCurrentTextContent();
			} else if (annot.annotationType.equals(BaseAnnotation.Type.Text)) {
				TextNoteAnnotation text = (TextNoteAnnotation) annot;
				return text.getCurrentTextContent();
			}
		}
		return "";
	}

	/**
	 * A pending graphic is preferred over a pending text markup.
	 */
	public BaseAnnotation getCurrentAnnotation() {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0) {
			return listNewGraphicsAnnotation.get(0);
		} else if(listNewTextMarkupsAnnotation != null
				&& listNewTextMarkupsAnnotation.size() > 0) {
			return listNewTextMarkupsAnnotation.get(0);
		}
		return null;
	}

	/**
	 * Returns 0 when no graphic is pending.
	 */
	public int getCurrentAnnotationFlags() {
		int flags = 0;
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation annot = listNewGraphicsAnnotation.get(0);
			flags = annot.getAnnotationFlags();
		}
		return flags;
	}

	public void setAnnotationFlags(int flag) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation annot = listNewGraphicsAnnotation.get(0);
			annot.setAnnotationFlags(flag);
		}
	}

	/**
	 * Reuses a pending ink, so further strokes join it. Otherwise it clears the pending list and
	 * starts a new ink whose edit flag is false, which marks freehand drawing as opposed to an ink
	 * picked for editing.
	 */
	public void addNewInk(float width, float opacity, float[] dash, int color) {
		InkAnnotation ink;
		if (listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof InkAnnotation) {
			ink = (InkAnnotation) listNewGraphicsAnnotation.get(0);
		} else {
			listNewGraphicsAnnotation.clear();
			ink = new InkAnnotation(this);
			ink.setNew(true);
			ink.setEdit(false);
			listNewGraphicsAnnotation.add(ink);
		}

		ink.setAnnotationType(BaseAnnotation.Type.Ink);
		ink.setColor(color);
		ink.setOpacity(opacity);
		ink.borderStyle.setWidth(width);
		ink.borderStyle.setDash(dash);
		ink.setCheckNoColor(Color.alpha(color) == 0);
	}

	/**
	 * Converts the stroke points in place, so the caller's arrays hold the converted values
	 * afterwards. y must be at least as long as x. Each conversion returns the point that is used
	 * for the next one.
	 */
	public void finishCurrentStroke(float[] x, float[] y) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof InkAnnotation) {
			InkAnnotation ink = (InkAnnotation) listNewGraphicsAnnotation
					.get(0);
			PointF tmp = new PointF();
			for (int i = 0; i < x.length; i++) {
				tmp.set(x[i], y[i]);
				tmp = doc.transformPoint(tmp, pageNumber, pageView.getScale(),
						0, true);
				x[i] = tmp.x;
				y[i] = tmp.y;
			}
			ink.addStroke(x, y);
		}
	}

	/**
	 * Resizes the pending ink around a centre point, keeping its aspect ratio, and sets its width
	 * to scalingRatio times the media box width. A media width of 600 and a ratio of 0.5 give 300.
	 * For a 100 by 50 ink the factor is 3, so the height becomes 150 and the rect spans the centre
	 * ±150 by ±75.
	 */
	public void requestInkTransform(float centerX, float centerY,
			float scalingRatio) {
		if (listNewGraphicsAnnotation != null
				&& !listNewGraphicsAnnotation.isEmpty()
				&& listNewGraphicsAnnotation.get(0) instanceof InkAnnotation) {
			PointF center = new PointF(centerX, centerY);
			center = doc.transformPoint(center, pageNumber, pageView.getScale(),
					0, true);

			InkAnnotation ink = (InkAnnotation) listNewGraphicsAnnotation
					.get(0);
			RectF r = ink.getRect();

			final float preferredWidth = getMediaBox().width() * scalingRatio;
			// An ink rect of zero width makes this ratio infinite, or NaN when preferredWidth is
			// also 0.
			float ratio = preferredWidth / r.width();
			final float preferredHeight = r.height() * ratio;

			RectF newRect = new RectF(center.x - preferredWidth / 2, center.y
					- preferredHeight / 2, center.x + preferredWidth / 2,
					center.y + preferredHeight / 2);

			ink.setScaleRect(newRect, false);
		}
	}

	public void undoInk() {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof InkAnnotation) {
			((InkAnnotation) listNewGraphicsAnnotation.get(0)).undo();
		}
	}

	public void redoInk() {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof InkAnnotation) {
			((InkAnnotation) listNewGraphicsAnnotation.get(0)).redo();
		}
	}

	/**
	 * For an ink picked for editing, the style is applied in place. During freehand drawing, a
	 * style change saves the strokes so far as their own annotation and starts a new ink, so each
	 * style run becomes one annotation.
	 */
	public void editPropertyInk(float width, float opacity, float[] dash,
			int color) {
		if (listNewGraphicsAnnotation != null
				&& listNewGraphicsAnnotation.size() > 0
				&& listNewGraphicsAnnotation.get(0) instanceof InkAnnotation) {
			InkAnnotation ink = (InkAnnotation) listNewGraphicsAnnotation
					.get(0);
			if (ink.isEdit) {
				ink.borderStyle.setWidth(width);
				ink.borderStyle.setDash(dash);
				ink.setColor(color);
				ink.setOpacity(opacity);
			} else {
				if (!ink.isEmpty()) {
					saveInkAnnotation();
				}
				addNewInk(width, opacity, dash, color);
			}
		}
	}
	
	/**
	 * Erases from every saved ink directly. retrieveInkAnnotations must snapshot them first so
	 * that abortNewAnnotation can restore them.
	 */
	public void eraseInkPath(PointF center, float radius) {
		for (BaseAnnotation base : listGraphicsAnnotation) {
			if (base instanceof InkAnnotation) {
				((InkAnnotation) base).erasePath(doc.transformPoint(center,
						pageNumber, pageView.getScale(), 0, true), radius);
			}
		}
	}

	/**
	 * The first call creates the pending polygon, storing both the bounding rect and the converted
	 * vertices; later calls replace only its geometry.
	 */
	public void addNewPolygon(ArrayList<PointF> vertices, float width,
			float opacity, float[] dash, int colorBorder, int colorBackgroud) {
		if (listNewGraphicsAnnotation.size() == 0) {
			PolygonPolylineAnnotation polyAnnot = new PolygonPolylineAnnotation(
					this);
			polyAnnot.setAnnotationType(BaseAnnotation.Type.Polygon);
			polyAnnot.setNew(true);
			polyAnnot.setEdit(true);

			polyAnnot.setRect(PDFUtils.convertVerticesToRect(doc, pageNumber,
					pageView.getScale(), vertices));
			polyAnnot.setVertices(PDFUtils.convertVerticesPoint(doc,
					pageNumber, pageView.getScale(), vertices, true));

			polyAnnot.borderStyle.setWidth(width);
			polyAnnot.setOpacity(opacity);
			polyAnnot.borderStyle.setDash(dash);
			polyAnnot.setColor(colorBorder);
			polyAnnot.setColorBackground(colorBackgroud);

			listNewGraphicsAnnotation.add(polyAnnot);
		} else if (listNewGraphicsAnnotation.get(0) instanceof PolygonPolylineAnnotation) {
			PolygonPolylineAnnotation polyAnnot = (PolygonPolylineAnnotation) listNewGraphicsAnnotation
					.get(0);
			polyAnnot.setVertices(PDFUtils.convertVerticesPoint(doc,
					pageNumber, pageView.getScale(), vertices, true));
			polyAnnot.setRect(PDFUtils.convertVerticesToRect(doc, pageNumber,
					pageView.getScale(), vertices));
		}
	}
	
	/**
	 * Same pattern as addNewPolygon, with line-ending styles instead of a fill colour.
	 */
	public void addNewPolyline(ArrayList<PointF> vertices, float width,
			float opacity, float[] dash, int color, StyleLELine startStyle,
			StyleLELine endStyle) {
		if (listNewGraphicsAnnotation.size() == 0) {
			PolygonPolylineAnnotation polylineAnnot = new PolygonPolylineAnnotation(
					this);
			polylineAnnot.setAnnotationType(BaseAnnotation.Type.PolyLine);
			polylineAnnot.setNew(true);
			polylineAnnot.setEdit(true);

			polylineAnnot.setRect(PDFUtils.convertVerticesToRect(doc,
					pageNumber, pageView.getScale(), vertices));
			polylineAnnot.setVertices(PDFUtils.convertVerticesPoint(doc,
					pageNumber, pageView.getScale(), vertices, true));

			polylineAnnot.borderStyle.setWidth(width);
			polylineAnnot.setOpacity(opacity);
			polylineAnnot.borderStyle.setDash(dash);
			polylineAnnot.setColor(color);
			polylineAnnot.setStartLE(startStyle);
			polylineAnnot.setEndLE(endStyle);
			listNewGraphicsAnnotation.add(polylineAnnot);
		} else if (listNewGraphicsAnnotation.get(0) instanceof PolygonPolylineAnnotation) {
			PolygonPolylineAnnotation polylineAnnot = (PolygonPolylineAnnotation) listNewGraphicsAnnotation
					.get(0);
			polylineAnnot.setVertices(PDFUtils.convertVerticesPoint(doc,
					pageNumber, pageView.getScale(), vertices, true));
			polylineAnnot.setRect(PDFUtils.convertVerticesToRect(doc,
					pageNumber, pageView.getScale(), vertices));
		}
	}

	/**
	 * The stamp starts with the page's rotation as both its rotation and its new rotation.
	 */
	public void addNewRubberStamp(Stamp stamp, RectF rectf) {
		if (listNewGraphicsAnnotation.isEmpty()) {
			RubberStampAnnotation rubberStamp = new RubberStampAnnotation(this,
					stamp.toString());
			rubberStamp.setAnnotationType(Type.Stamp);
			rubberStamp.setNew(true);
			rubberStamp.setEdit(true);
			rubberStamp.setRect(rectf);
			rubberStamp.setRotate(getRotate());
			rubberStamp.setNewRotation(getRotate());
			listNewGraphicsAnnotation.add(rubberStamp);
		} else if (listNewGraphicsAnnotation.get(0) instanceof RubberStampAnnotation) {
			RubberStampAnnotation rubberStamp = (RubberStampAnnotation) listNewGraphicsAnnotation
					.get(0);
			rubberStamp.setRect(rectf);
		}

	}

	/**
	 * Only the field for the chosen action is copied (page number, URI or named action), and then
	 * initLinkAction builds the action from it. The same happens when an existing pending link is
	 * updated.
	 */
	public void addNewLinkAnnotation(RectF rectf, DrawAnnotation drawAnnotation) {
		if (listNewGraphicsAnnotation.isEmpty()) {
			LinkAnnotation linkAnnotation = new LinkAnnotation(this, rectf);
			linkAnnotation.setNew(true);
			linkAnnotation.setEdit(true);
			linkAnnotation.setVisibleRectangle(drawAnnotation.visibleRectangle);
			linkAnnotation.setLinkAction(drawAnnotation.linkAction);
			if (drawAnnotation.linkAction.equals(LinkAction.GoTo)) {
				linkAnnotation.setPageNo(drawAnnotation.destPageNo);
			} else if (drawAnnotation.linkAction.equals(LinkAction.URI)) {
				linkAnnotation.setURI(drawAnnotation.URI);
			} else if (drawAnnotation.linkAction.equals(LinkAction.Named)) {
				linkAnnotation.setNamed(drawAnnotation.named);
			}
			linkAnnotation.initLinkAction(doc);
			listNewGraphicsAnnotation.add(linkAnnotation);
		} else if (listNewGraphicsAnnotation.get(0) instanceof LinkAnnotation) {
			LinkAnnotation linkAnnotation = (LinkAnnotation) listNewGraphicsAnnotation
					.get(0);
			linkAnnotation.setRect(rectf);
			linkAnnotation.setVisibleRectangle(drawAnnotation.visibleRectangle);
			linkAnnotation.setLinkAction(drawAnnotation.linkAction);
			if (drawAnnotation.linkAction.equals(LinkAction.GoTo)) {
				linkAnnotation.setPageNo(drawAnnotation.destPageNo);
			} else if (drawAnnotation.linkAction.equals(LinkAction.URI)) {
				linkAnnotation.setURI(drawAnnotation.URI);
			} else if (drawAnnotation.linkAction.equals(LinkAction.Named)) {
				linkAnnotation.setNamed(drawAnnotation.named);
			}
			linkAnnotation.initLinkAction(doc);
		}
	}

	/**
	 * With isCheck, returns the saved graphic of the given type with the latest modify date, to
	 * serve as a style source; on a tie, the one later in the list wins. Without isCheck, returns
	 * the pending annotation only when it is of that type.
	 */
	public BaseAnnotation getStyleAnnotation(boolean isCheck, Type type) {
		BaseAnnotation baseAnnot = null;
		ArrayList<BaseAnnotation> listAnnot = new ArrayList<BaseAnnotation>();
		if (isCheck) {
			if (listGraphicsAnnotation != null
					&& listGraphicsAnnotation.size() > 0) {
				for (int i = listGraphicsAnnotation.size() - 1; i >= 0; i--) {
					BaseAnnotation annot = listGraphicsAnnotation.get(i);
					if (annot.getAnnottationType().equals(type))
						listAnnot.add(annot);
				}
				if (listAnnot.size() > 1) {
					baseAnnot = listAnnot.get(0);
					for (int i = 1; i < listAnnot.size(); i++)
						if (listAnnot.get(i).getModifyDate() > baseAnnot
								.getModifyDate())
							baseAnnot = listAnnot.get(i);
				} else if (listAnnot.size() == 1)
					baseAnnot = listAnnot.get(0);
			}
		} else {
			if (listNewGraphicsAnnotation.size() > 0) {
				BaseAnnotation annot = listNewGraphicsAnnotation.get(0);
				if (annot.getAnnottationType().equals(type))
					baseAnnot = annot;
			}
		}
		return baseAnnot;
	}

	/**
	 * For a line, alpha 0 means no colour: 0x80FF0000 becomes 0x00FF0000, and turning colour back
	 * on gives 0xFFFF0000, so any earlier alpha is lost. Notes and sounds are set to 0 for no
	 * colour, and the colour that comes back is opaque black.
	 */
	public void setNoColorAnnot(boolean isNoColor, boolean colorTypeBackground) {
		if (listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation annot = listNewGraphicsAnnotation.get(0);

			if (annot.getAnnottationType().equals(BaseAnnotation.Type.Line)) {
				LineAnnotation annotation = (LineAnnotation) annot;
				annotation.setCheckNoColor(isNoColor);
				if (isNoColor) {
					annotation.setColor(Color.argb(0,
							Color.red(annotation.getColor()),
							Color.green(annotation.getColor()),
							Color.blue(annotation.getColor())));
				} else {
					annotation.setColor(Color.rgb(
							Color.red(annotation.getColor()),
							Color.green(annotation.getColor()),
							Color.blue(annotation.getColor())));
				}
			} else if (annot.getAnnottationType().equals(Type.Circle)
					|| annot.getAnnottationType().equals(Type.Square)) {
				SquareCircleAnnotation annotation = (SquareCircleAnnotation) annot;
				annotation.setCheckNoColor(isNoColor, colorTypeBackground);
			} else if (annot.getAnnottationType().equals(Type.Polygon)
					|| annot.getAnnottationType().equals(Type.PolyLine)) {
				PolygonPolylineAnnotation polyAnnot = (PolygonPolylineAnnotation) annot;
				polyAnnot.setCheckNoColor(isNoColor, colorTypeBackground);
			} else if (annot.getAnnottationType().equals(BaseAnnotation.Type.Ink)) {
				InkAnnotation ink = (InkAnnotation) annot;
				if (ink.isEdit) {
					ink.setCheckNoColor(isNoColor);
				} else {
					if (!ink.isEmpty()) {
						saveInkAnnotation();
						pageView.drawAllAnnot();
					}
				}
			} else if (annot.getAnnottationType().equals(BaseAnnotation.Type.FreeText)) {
				FreeTextAnnotation annotation = (FreeTextAnnotation) annot;
				annotation.setCheckNoColor(isNoColor, colorTypeBackground);
			} else if (annot.getAnnottationType().equals(Type.Text)) {
				TextNoteAnnotation annotation = (TextNoteAnnotation) annot;
				if (isNoColor) {
					annotation.setColor(0);
				} else {
					annotation.setColor(Color.rgb(
							Color.red(annotation.getColor()),
							Color.green(annotation.getColor()),
							Color.blue(annotation.getColor())));
				}

			} else if (annot.getAnnottationType().equals(Type.Sound)) {
				SoundAnnotation annotation = (SoundAnnotation) annot;
				if (isNoColor) {
					annotation.setColor(0);
				} else {
					annotation.setColor(Color.rgb(
							Color.red(annotation.getColor()),
							Color.green(annotation.getColor()),
							Color.blue(annotation.getColor())));
				}

			}
		}
	}

	/**
	 * Records an undo step and clears the redo stack, since a new action ends any redo chain.
	 */
	private void setDocumentEventAnnotation(BaseAnnotation currentAnnot,
			BaseAnnotation historyAnnot, int eventType, int typeAnnot,
			int typeList) {
		DocumentEvent documentEvent = new DocumentEvent();
		documentEvent.typeAnnot = typeAnnot;
		documentEvent.eventType = eventType;
		documentEvent.afterAnnot = currentAnnot;
		documentEvent.beforAnnot = historyAnnot;
		documentEvent.page = this;
		documentEvent.typeList = typeList;

		readerView.mUndoStack.push(documentEvent);
		readerView.mRedoStack.clear();
	}

	/**
	 * Puts annot back into the saved list for its type without touching the Document's queues.
	 */
	public void addAnnotation(BaseAnnotation annot, int typeAnnot) {
		if (typeAnnot == DocumentEvent.GRAPHIC_ANNOT) {
			listGraphicsAnnotation.add(annot);
		} else {
			listTextMarkupsAnnotation.add((TextMarkupAnnotation) annot);

		}
	}

	/**
	 * Matches by id, not by identity, so a clone can stand for the annotation. The break right
	 * after the removal keeps the for-each from advancing over the changed list.
	 */
	public void removeAnnotation(BaseAnnotation annot, int typeAnnot) {
		List listGraphicsAnnotation;
		if (typeAnnot == DocumentEvent.GRAPHIC_ANNOT) {
			listGraphicsAnnotation = this.listGraphicsAnnotation;
		} else {
			listGraphicsAnnotation = listTextMarkupsAnnotation;
		}
		for (BaseAnnotation annotation : (List<BaseAnnotation>) listGraphicsAnnotation) {
			if (annot.getId() == annotation.getId()) {
				listGraphicsAnnotation.remove(annotation);
				break;
			}
		}
	}

	/**
	 * Ends the current edit by saving, in this order: an eraser session, pending text markups, the
	 * pending graphic, then the cached toolbar markups. Each save goes through
	 * saveAnnotationToFile, which clears the pending lists and the backup, so each later step sees
	 * only what the earlier steps left.
	 */
	public void saveNewAnnotation() {
		if (backupInks != null && backupInks.size() > 0) {
			// Eraser session: backupIndexes point into listGraphicsAnnotation as it was when
			// retrieveInkAnnotations ran. The list must not be reordered in between. Ink that was
			// fully erased is queued for deletion (or, when not yet saved, taken out of the pending
			// additions) with an undo event; any other ink is saved as a change.
			for (int i = 0; i < backupInks.size(); i++) {
				if (((InkAnnotation) listGraphicsAnnotation.get(backupIndexes
						.get(i))).isEmpty()) {
					if (!listGraphicsAnnotation.get(backupIndexes.get(i)).isNew())
						doc.addToListDeleteAnnotation(listGraphicsAnnotation
								.get(backupIndexes.get(i)));
					doc.removeAnnotationFromList(listGraphicsAnnotation.get(backupIndexes.get(i)));
					setDocumentEventAnnotation(listGraphicsAnnotation.get(backupIndexes.get(i)), null, DocumentEvent.ANNOT_REMOVED, DocumentEvent.GRAPHIC_ANNOT, DocumentEvent.LIST_DELETE);
				} else {
					saveAnnotationToFile(listGraphicsAnnotation
							.get(backupIndexes.get(i)));
				}
			}
			// The snapshot is cleared, so a later abortNewAnnotation does not restore these inks
			// again.
			backupIndexes.clear();
			backupInks.clear();
		}

		if (listNewTextMarkupsAnnotation.size() > 0) {
			// When the first pending markup is new, every pending markup is saved. Otherwise only
			// the first is saved, being the one picked for editing.
			if (listNewTextMarkupsAnnotation.get(0).isNew) {
				// The markups are copied out first because saveAnnotationToFile clears
				// listNewTextMarkupsAnnotation, which would empty the list being iterated.
				ArrayList<TextMarkupAnnotation> listSaveTextMarkupAnnotations = new ArrayList<TextMarkupAnnotation>();

				for (int i = 0; i < listNewTextMarkupsAnnotation.size(); i++) {
					TextMarkupAnnotation annotation = listNewTextMarkupsAnnotation
							.get(i);
					annotation.setEdit(false);
					annotation.setNew(true);
					listSaveTextMarkupAnnotations.add(annotation);
				}
				for (TextMarkupAnnotation annotation : listSaveTextMarkupAnnotations) {
					listTextMarkupsAnnotation.add(annotation);
					saveAnnotationToFile(annotation);
					AppPreferences.INSTANCE.putRecentColor(annotation);
				}
			} else {
				TextMarkupAnnotation annotation = listNewTextMarkupsAnnotation
						.get(0);
				annotation.setEdit(false);
				listTextMarkupsAnnotation.add(annotation);
				saveAnnotationToFile(annotation);
				AppPreferences.INSTANCE.putRecentColor(annotation);
			}
		}


		if (listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation annotation = listNewGraphicsAnnotation.get(0);
			if(annotation instanceof PolygonPolylineAnnotation) {
				((PolygonPolylineAnnotation) annotation).setChanged(true);
			}
			// A free text is finished and shown before it is stored, just as addNewFreeText does
			// with one it replaces.
			if (annotation instanceof FreeTextAnnotation) {
				((FreeTextAnnotation) annotation).setShow(true);
				((FreeTextAnnotation) annotation).done();
			}
			// An edited annotation goes back at its old index, so draw order and hit-test order
			// stay the same; a new annotation is appended.
			if (indexAnnotBackup != -1 && baseAnnotBackup != null) {
				listGraphicsAnnotation.add(indexAnnotBackup, annotation);
			} else {
				listGraphicsAnnotation.add(annotation);
			}

			// An empty ink is put back in the saved list but is neither queued nor recorded, and
			// it keeps its edit flag.
			boolean inkBreak = false;

			if (annotation instanceof InkAnnotation) {
				if (((InkAnnotation) annotation).isEmpty()) {
					inkBreak = true;
				}
			}

			if (!inkBreak) {
				annotation.setEdit(false);
				saveAnnotationToFile(annotation);
				AppPreferences.INSTANCE.putRecentColor(annotation);
			}
		}
		
		//check current annotation to save
		MarkupCache cache = CAMMarkupManager.get().getPageCache(pageNumber);
		// Every cached toolbar markup is treated as new: it is added to the saved list and queued,
		// and then the cache is emptied.
		if (cache  != null) {
			ArrayList<TextMarkupAnnotation> annots = cache.getAnnotation();
			for (TextMarkupAnnotation annot : annots) {
				annot.setEdit(false);
				annot.setNew(true);
				listTextMarkupsAnnotation.add(annot);
				saveAnnotationToFile(annot);
				AppPreferences.INSTANCE.putRecentColor(annot);
			}
			cache.recycle();
		}
	}

	/**
	 * Saves the pending ink on its own. The edit flag is cleared on whatever is pending, even a
	 * non-ink, which then stays pending.
	 */
	public void saveInkAnnotation() {
		if (listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation annotation = listNewGraphicsAnnotation.get(0);
			annotation.setEdit(false);

			if (annotation instanceof InkAnnotation) {
				listGraphicsAnnotation.add(annotation);
				saveAnnotationToFile(annotation);
			}
		}
	}

	/**
	 * Restores the backed-up ink annotations, or discards the annotation
	 * being edited and puts its backup back.
	 */
	public void abortNewAnnotation() {
		// An eraser session takes priority: only the inks are restored, and the pending lists and
		// the backup are left as they are.
		if (backupInks != null && backupInks.size() > 0) {
			for (int i = 0; i < backupInks.size(); i++) {
				listGraphicsAnnotation.set(backupIndexes.get(i),
						backupInks.get(i));
			}
			backupIndexes.clear();
			backupInks.clear();

		} else {
			if (baseAnnotBackup != null) {
				// A backed-up text markup is appended, since no index is kept for markups, while a
				// graphic goes back at indexAnnotBackup. Restoring the clone discards the changes
				// made during the edit.
				if (!listNewTextMarkupsAnnotation.isEmpty()
						&& listNewTextMarkupsAnnotation.get(0).isEdit
						&& baseAnnotBackup instanceof TextMarkupAnnotation) {
					listTextMarkupsAnnotation
							.add((TextMarkupAnnotation) baseAnnotBackup);
				} else if (!listNewGraphicsAnnotation.isEmpty()
						&& listNewGraphicsAnnotation.get(0).isEdit
						&& indexAnnotBackup != -1) {
					listGraphicsAnnotation.add(indexAnnotBackup,
							baseAnnotBackup);
				}
			}
			listNewTextMarkupsAnnotation.clear();
			listNewGraphicsAnnotation.clear();
			baseAnnotBackup = null;
			indexAnnotBackup = -1;
		}
	}

	/**
	 * Deletes the annotation picked for editing by way of its backup. It is queued for deletion
	 * only when not new, removed from the Document's pending lists either way, and recorded as an
	 * undo step. Without a backup, only the pending lists are cleared.
	 */
	public void deleteAnnotationFromFile() {
		if (baseAnnotBackup != null) {
			if (!baseAnnotBackup.isNew) {
				doc.addToListDeleteAnnotation(baseAnnotBackup);
			}
			doc.removeAnnotationFromList(baseAnnotBackup);
			setUpdateListAnnot(baseAnnotBackup);

			setDocumentEventAnnotation(baseAnnotBackup, null,
					DocumentEvent.ANNOT_REMOVED,
					baseAnnotBackup instanceof TextMarkupAnnotation ? DocumentEvent.TEXTMARKUP_ANNOT
							: DocumentEvent.GRAPHIC_ANNOT,
					DocumentEvent.LIST_DELETE);
			baseAnnotBackup = null;
			indexAnnotBackup = -1;
		}

		listNewTextMarkupsAnnotation.clear();
		listNewGraphicsAnnotation.clear();
	}

	/**
	 * Queues the annotation as new or changed and records an undo event, with a clone as the after
	 * state and baseAnnotBackup as the before state. It then notifies the activity and ends the
	 * edit by clearing the pending lists and the backup, so callers must read those before calling
	 * it.
	 */
	private void saveAnnotationToFile(BaseAnnotation annotation) {

		int typeList = DocumentEvent.LIST_NEW;
		if (annotation.isNew()) {
			doc.addToListNewAnnotation(annotation);
		} else {
			doc.addToListChangeAnnotation(annotation);
			typeList = DocumentEvent.LIST_CHANGE;

		}
		setDocumentEventAnnotation(
				annotation.clone(),
				baseAnnotBackup,
				DocumentEvent.ANNOT_ADDED,
				annotation instanceof TextMarkupAnnotation ? DocumentEvent.TEXTMARKUP_ANNOT
						: DocumentEvent.GRAPHIC_ANNOT, typeList);

		setUpdateListAnnot(annotation);

		listNewTextMarkupsAnnotation.clear();
		listNewGraphicsAnnotation.clear();
		baseAnnotBackup = null;
		indexAnnotBackup = -1;
	}

	/**
	 * The activity gets a clone, so later edits to the live annotation do not change what it
	 * holds.
	 */
	public void setUpdateListAnnot(BaseAnnotation annot) {
		updateAnnot = annot.clone();
		readerView.getViewPageActivity().updateListAnnot(updateAnnot);
	}

	/**
	 * Looks at the last pending graphic, unlike most methods here, which use the first.
	 */
	public boolean existNewAnnotation() {
		boolean hasFreeText = false;
		if (listNewGraphicsAnnotation.size() > 0) {
			BaseAnnotation annot = listNewGraphicsAnnotation
					.get(listNewGraphicsAnnotation.size() - 1);
			if (annot instanceof FreeTextAnnotation) {
				hasFreeText = true;
			}
		}
		return hasFreeText;
	}

	/**
	 * Snapshots each saved ink as a clone, with its index, before erasing starts. Returns false
	 * when the page has no ink to erase. The indexes stay valid only while the saved list keeps
	 * its order until saveNewAnnotation or abortNewAnnotation.
	 */
	public boolean retrieveInkAnnotations() {
		if (backupInks == null) {
			backupInks = new ArrayList<InkAnnotation>();
			backupIndexes = new ArrayList<Integer>();
		}
		backupInks.clear();
		backupIndexes.clear();

		for (int i = 0; i < listGraphicsAnnotation.size(); i++) {
			BaseAnnotation base = listGraphicsAnnotation.get(i);
			if (base instanceof InkAnnotation) {
				backupInks.add((InkAnnotation) base.clone());
				backupIndexes.add(i);
			}
		}

		return backupInks.size() != 0;
	}

	/**
	 * Drops the saved lists. The next getListAnnotation reloads them from the document, rebuilds
	 * listWidget and clears the pending lists.
	 */
	private void recycleAnnotationArray() {
		listAnnotation.clear();
		listAnnotation = null;
		listTextMarkupsAnnotation.clear();
		listTextMarkupsAnnotation = null;
		listGraphicsAnnotation.clear();
		listGraphicsAnnotation = null;
	}

	/**
	 * Focuses the topmost editable, visible widget under the point, searching from the end of
	 * listWidget, and returns it; returns null when none is hit. Read-only and hidden widgets are
	 * skipped as if they were absent.
	 */
	public Widget interactiveWidget(PointF point, String outputValue)
			throws Exception {
		int old = widgetSelectedIndex;
		for (int i = listWidget.size() - 1; i >= 0; i--) {
			Widget widget = listWidget.get(i);
			if (!widget.readOnly() && !widget.hidden()) {
				RectF r = widget.getBoundaryRect();
				// sort() orders the edges, so a rect stored with its top below its bottom still
				// contains points.
				r.sort();
				if (r.contains(point.x, point.y)) {
					widgetSelectedIndex = i;
					// old is range-checked because it may be -1, or past the end after nextField.
					// A field that was focused gets outputValue committed, and moving to a field
					// other than a text field removes the text editor.
					if (old >= 0 && old < listWidget.size()) {
						onFieldUpdated(listWidget.get(old), outputValue);
						if (!(widget instanceof WidgetText)) {
							pageView.removeFormTextEditting();
							return widget;
						}
					}
					return widget;
				}

			}
		}

		return null;
	}

	/**
	 * Focuses the first field (true) or the last, without checking the read-only or hidden flags.
	 */
	public void setActiveWidget(boolean first) {
		if (listWidget != null && !listWidget.isEmpty()) {
			int old = widgetSelectedIndex;
			widgetSelectedIndex = first ? 0 : (listWidget.size() - 1);
			Widget widget = listWidget.get(widgetSelectedIndex);
			if (old >= 0 && old < listWidget.size()
					&& !(widget instanceof WidgetText)) {
				pageView.removeFormTextEditting();
			}
		}
	}

	/**
	 * Acts on the focused widget: a button toggles and runs its action, while a choice or text
	 * field is handed to the callback. Returns whether the reader view reported performing an
	 * action.
	 */
	public boolean formOnclick(FormCallback callback, boolean directly) {
		boolean performed = false;
		if (listWidget != null && !listWidget.isEmpty()
				&& widgetSelectedIndex >= 0
				&& widgetSelectedIndex < listWidget.size()) {
			setFormFocus();
			Widget widget = listWidget.get(widgetSelectedIndex);
			if (widget instanceof WidgetButton) {
				final WidgetButton button = (WidgetButton) widget;
				if (directly && button.toggle()) {
					// The pressed look is cleared 70 ms later through a Handler on the calling
					// thread, so the press stays visible until the redraw.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							button.setPressed(false);
							pageView.drawActiveAnnot();
						}
					}, 70);
					AbstractAction action = button.getAction();
					if (action != null) {
						// A Goto action is given this page before it runs.
						if (action instanceof Goto) {
							((Goto) action).setPage(this);
						}
						performed = readerView.performAction(action);
					}
				}
			} else if (widget instanceof WidgetChoice) {
				callback.onChoiceClick((WidgetChoice) widget);
			} else if (widget instanceof WidgetText) {
				callback.onTextClick((WidgetText) widget);
			}
		}
		return performed;
	}

	/**
	 * Updates the focused choice field. In a single-select editable choice, the index one past the
	 * last choice is the custom-entry row: with 3 choices, index 3 opens custom editing instead of
	 * selecting an entry.
	 */
	public void onChoiceToggle(int index, boolean isSelected) {
		if (listWidget.get(widgetSelectedIndex) instanceof WidgetChoice) {
			WidgetChoice widget = (WidgetChoice) listWidget
					.get(widgetSelectedIndex);
			if (widget.multiSelect()) {
				widget.toggleAt(index);
			} else {
				if (widget.isEdit() && index == widget.getChoices().size()) {
					widget.setEditCustomChoice(true);
					pageView.addFormCustomChoice(widget);
				} else {
					widget.selectAt(index);	
				}
			}
		}
	}

	/**
	 * Commits outputValue to the focused field, then clears the focus both here and on every
	 * widget.
	 */
	public void onDoneEditForm(String outputValue) {
		if (widgetSelectedIndex >= 0 && widgetSelectedIndex < listWidget.size()) {
			onFieldUpdated(listWidget.get(widgetSelectedIndex), outputValue);
		}
		widgetSelectedIndex = -1;
		removeFormFocus();
	}

	public boolean isEditForm() {
		return (widgetSelectedIndex != -1);
	}

	/**
	 * An index of -1 or past the end raises IndexOutOfBoundsException, which is caught, so null
	 * means there is no valid field.
	 */
	public Widget getEditingWidget() {
		Widget widget = null;
		try {
			widget = listWidget.get(widgetSelectedIndex);
		} catch (IndexOutOfBoundsException e) {
			
		}
		return widget;
	}

	/**
	 * Every widget loses the editing flag first, so at most one is marked as editing.
	 */
	private void setFormFocus() {
		removeFormFocus();
		if (!listWidget.isEmpty() && widgetSelectedIndex >= 0
				&& widgetSelectedIndex < listWidget.size()) {
			listWidget.get(widgetSelectedIndex).setEditing(true);
		}
	}

	/**
	 * Returns null when no field in range is focused.
	 */
	public RectF formFieldRect() {
		return listWidget != null && !listWidget.isEmpty() && widgetSelectedIndex >= 0 && widgetSelectedIndex < listWidget.size() ? listWidget.get(widgetSelectedIndex).getRect() : null;
	}
	private void removeFormFocus() {
		for (Widget widget : listWidget) {
			widget.setEditing(false);
		}
	}
	
	/**
	 * Resets the focused field; returns false when none is focused.
	 */
	public boolean resetWidget() {
		return !listWidget.isEmpty() && widgetSelectedIndex >= 0
				&& widgetSelectedIndex < listWidget.size() ? listWidget
				.get(widgetSelectedIndex).reset() : false;
	}

	/**
	 * Commits outputValue to the focused field, then moves to the next editable, visible one.
	 * Moving from a text field to another kind swaps in a dummy text view. When no later field
	 * qualifies, the index stays at listWidget.size(), which isEditForm still counts as editing
	 * but every range check treats as no field, and false is returned.
	 */
	public boolean nextField(String outputValue) {
		boolean moved = false;
		if (!listWidget.isEmpty() && widgetSelectedIndex >= 0
				&& widgetSelectedIndex < listWidget.size()) {
			Widget current = listWidget.get(widgetSelectedIndex);
			onFieldUpdated(current, outputValue);
			Widget widget;
			do {
				++widgetSelectedIndex;
				if (widgetSelectedIndex >= listWidget.size()) {
					break;
				}
				widget = listWidget.get(widgetSelectedIndex);
				if (!widget.readOnly() && !widget.hidden()) {
					if (current instanceof WidgetText
							&& !(widget instanceof WidgetText)) {
						pageView.removeFormTextEditting();
						pageView.addDummyText();
					}
					moved = true;
					break;
				}

			} while (true);
		}
		return moved;
	}

	/**
	 * Mirrors nextField going backwards. Running past the start leaves the index at -1, which ends
	 * form editing as isEditForm sees it.
	 */
	public boolean previousFiled(String outputValue) {
		boolean moved = false;
		if (!listWidget.isEmpty() && widgetSelectedIndex >= 0
				&& widgetSelectedIndex < listWidget.size()) {
			Widget current = listWidget.get(widgetSelectedIndex);
			onFieldUpdated(current, outputValue);
			Widget widget;
			do {
				--widgetSelectedIndex;
				if (widgetSelectedIndex < 0) {
					break;
				}
				widget = listWidget.get(widgetSelectedIndex);
				if (!widget.readOnly() && !widget.hidden()) {
					if (current instanceof WidgetText
							&& !(widget instanceof WidgetText)) {
						pageView.removeFormTextEditting();
						pageView.addDummyText();
					}
					moved = true;
					break;
				}
			} while (true);
		}
		return moved;
	}

	/**
	 * True only for a focused field in range that is a text field.
	 */
	public boolean currentFieldIsText() {
		return (listWidget != null && !listWidget.isEmpty()
				&& widgetSelectedIndex >= 0
				&& widgetSelectedIndex < listWidget.size() && (listWidget
				.get(widgetSelectedIndex) instanceof WidgetText));
	}

	/**
	 * Runs the field's keystroke and validation events on textOutputValue and stores the value
	 * only when the event commits. A keystroke the field rejects still ends its event with a
	 * commit call but stores nothing. A null value means there is nothing to commit. A choice runs
	 * this only when the value differs from its current edited choice.
	 */
	public void onFieldUpdated(Widget widget, String textOutputValue) {
		if (textOutputValue != null) {
			if (widget instanceof WidgetChoice) {
				WidgetChoice choice = (WidgetChoice) widget;
				String alreadyChoice = choice.getEditedChoice();
				if (!textOutputValue.equals(alreadyChoice)) {
					Event.begin(choice.getField());
					Event.setValue(textOutputValue);
					// The selection end is 0 and the start is the text length, so "Hello" gives 0
					// and 5.
					Event.setSelEnd(0);
					Event.setSelStart(textOutputValue.length());
					Event.setChange(textOutputValue);
					Event.setWillCommit(true);
					Event.setSilenceErrors(false);
					choice.getField().keyStroked();
					if (Event.rc()) {
						choice.getField().validate();
						if (Event.commit()) {
							choice.setEditedChoice(textOutputValue);
						}
					} else {
						Event.commit();
					}
				}

			} else if (widget instanceof WidgetText) {
				WidgetText text = (WidgetText) widget;
				Event.begin(text.getField());
				Event.setValue(textOutputValue);
				Event.setSelEnd(0);
				Event.setSelStart(textOutputValue.length());
				Event.setChange(textOutputValue);
				Event.setWillCommit(true);
				Event.setSilenceErrors(false);
				text.getField().keyStroked();
				if (Event.rc()) {
					text.getField().validate();
					if (Event.commit()) {
						text.setValue(textOutputValue);
					}
				} else {
					Event.commit();
				}

			}
		}
	}

	/**
	 * Returns the default value of the focused text field, or an empty string when no field, or a
	 * field other than a text field, is focused.
	 */
	public String getFormTextDefaultValue() {
		if (widgetSelectedIndex >= 0 && widgetSelectedIndex < listWidget.size()) {
			Widget widget = listWidget.get(widgetSelectedIndex);
			return widget != null && widget instanceof WidgetText ? ((WidgetText) widget)
					.getDefaultValue() : "";
		}
		return "";
	}
}
