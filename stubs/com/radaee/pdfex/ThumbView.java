/*
 * Stand-in for RadaeePDF's com.radaee.pdfex.ThumbView (the native renderer's thumbnail strip,
 * not to be had here). A plain view that draws small pages of the reader's document in a row,
 * the reader's current page in the middle and framed; a tap on a page sends the reader there.
 */
package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThumbView extends View {
	private static final int GAP = 8;
	private final Paint m_frame = new Paint();
	private PDFReader.Viewer m_viewer;
	private PDFReader m_reader;
	/** Thumbnails of the pages drawn last, by page. */
	private final Map<Integer, Bitmap> m_thumbs = new HashMap<>();
	/** Where each page was drawn last, for taps. */
	private final Map<Integer, RectF> m_places = new HashMap<>();

	public ThumbView(Context context) {
		this(context, null);
	}

	public ThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_frame.setColor(0xFF3399FF);
		m_frame.setStyle(Paint.Style.STROKE);
		m_frame.setStrokeWidth(3);
	}

	public void thumbOpen(PDFReader.Viewer viewer, PDFReader reader) {
		thumbClose();
		m_viewer = viewer;
		m_reader = reader;
		invalidate();
	}

	public void thumbClose() {
		m_viewer = null;
		m_reader = null;
		for (Bitmap bmp : m_thumbs.values()) {
			bmp.recycle();
		}
		m_thumbs.clear();
		m_places.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		m_places.clear();
		Document doc = m_viewer == null ? null : m_viewer.getDocument();
		int h = getHeight() - 2 * GAP;
		if (doc == null || h <= 0 || getWidth() <= 0) {
			return;
		}
		int count = doc.GetPageCount();
		int cur = m_viewer.getCurrentPage();
		if (cur < 0 || cur >= count) {
			return;
		}
		// The current page is centred; the others follow on both sides while they are in view.
		float curWidth = thumbWidth(doc, cur, h);
		float x = (getWidth() - curWidth) / 2f;
		for (int i = cur; i < count && x < getWidth(); i++) {
			float w = thumbWidth(doc, i, h);
			m_places.put(i, new RectF(x, GAP, x + w, GAP + h));
			x += w + GAP;
		}
		x = (getWidth() - curWidth) / 2f - GAP;
		for (int i = cur - 1; i >= 0 && x > 0; i--) {
			float w = thumbWidth(doc, i, h);
			m_places.put(i, new RectF(x - w, GAP, x, GAP + h));
			x -= w + GAP;
		}
		Iterator<Map.Entry<Integer, Bitmap>> old = m_thumbs.entrySet().iterator();
		while (old.hasNext()) {
			Map.Entry<Integer, Bitmap> e = old.next();
			if (!m_places.containsKey(e.getKey()) || e.getValue().getHeight() != h) {
				e.getValue().recycle();
				old.remove();
			}
		}
		for (Map.Entry<Integer, RectF> e : m_places.entrySet()) {
			Bitmap bmp = thumb(doc, e.getKey(), h);
			RectF place = e.getValue();
			if (bmp != null) {
				canvas.drawBitmap(bmp, place.left, place.top, null);
			}
			if (e.getKey() == cur) {
				canvas.drawRect(place, m_frame);
			}
		}
	}

	private static float thumbWidth(Document doc, int pageno, int h) {
		float ph = doc.GetPageHeight(pageno);
		return ph <= 0 ? h : Math.max(1, doc.GetPageWidth(pageno) * h / ph);
	}

	private Bitmap thumb(Document doc, int pageno, int h) {
		Bitmap bmp = m_thumbs.get(pageno);
		if (bmp != null) {
			return bmp;
		}
		float ph = doc.GetPageHeight(pageno);
		Page page = doc.GetPage(pageno);
		if (page == null || ph <= 0) {
			return null;
		}
		float scale = h / ph;
		bmp = Bitmap.createBitmap((int) thumbWidth(doc, pageno, h), h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		Matrix mat = new Matrix(scale, -scale, 0, h);
		page.RenderToBmp(bmp, mat);
		mat.Destroy();
		page.Close();
		m_thumbs.put(pageno, bmp);
		return bmp;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_reader == null) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (Map.Entry<Integer, RectF> e : m_places.entrySet()) {
				if (e.getValue().contains(event.getX(), event.getY())) {
					m_reader.gotoPage(e.getKey());
					break;
				}
			}
		}
		return true;
	}
}
