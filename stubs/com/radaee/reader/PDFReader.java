/*
 * Stand-in for RadaeePDF's com.radaee.reader.PDFReader (the native renderer's reading view, not
 * to be had here). A plain view that shows one page of the Document it is given, fitted to the
 * view and drawn through Page.RenderToBmp, keeps the current page, pages back and forth, and
 * finds words (Page.FindOpen), going to the page of each match and marking it. The ratio given
 * to open() is kept and handed back by get_viewer().viewGetRatio(); the page is always fitted.
 */
package com.radaee.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdfex.ThumbView;

import java.util.ArrayList;
import java.util.List;

public class PDFReader extends View {
	/** The reader's state as the thumbnail strip reads it. */
	public class Viewer {
		public float viewGetRatio() {
			return m_ratio;
		}

		public Document getDocument() {
			return m_doc;
		}

		public int getCurrentPage() {
			return m_cur;
		}
	}

	private final Viewer m_viewer = new Viewer();
	private final Paint m_findPaint = new Paint();
	private Document m_doc;
	private int m_cur;
	private float m_ratio;
	private ThumbView m_thumb;
	/** Told when the reader shows another page. */
	private PDFReader m_listener;
	/** The current page drawn at m_scale, and the page it shows. */
	private Bitmap m_bmp;
	private int m_bmpPage = -1;
	private float m_scale;
	private String m_findKey;
	private int m_findPage;
	private int m_findMatch;
	/** Rectangles (page coordinates) of the characters of the marked match on m_findPage. */
	private List<float[]> m_findRects;

	public PDFReader(Context context) {
		this(context, null);
	}

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_findPaint.setColor(0x600000FF);
		m_findPaint.setStyle(Paint.Style.FILL);
	}

	public void open(Document doc, int pageno, float ratio, Activity activity) {
		m_doc = doc;
		m_ratio = ratio;
		m_cur = Math.max(0, Math.min(pageno, doc.GetPageCount() - 1));
		dropBitmap();
		findEnd();
	}

	public Viewer get_viewer() {
		return m_viewer;
	}

	public void setViewListener(PDFReader listener) {
		m_listener = listener;
	}

	public void set_thumb(ThumbView thumb) {
		m_thumb = thumb;
	}

	/** Lets go of the document (it stays open: its owner closes it). */
	public void close() {
		m_doc = null;
		m_cur = 0;
		dropBitmap();
		findEnd();
		invalidate();
	}

	public int getCurrentPage() {
		return m_cur;
	}

	public void gotoPage(int pageno) {
		if (m_doc == null) {
			return;
		}
		int count = m_doc.GetPageCount();
		if (count <= 0) {
			return;
		}
		pageno = Math.max(0, Math.min(pageno, count - 1));
		if (pageno == m_cur) {
			return;
		}
		m_cur = pageno;
		invalidate();
		if (m_listener != null) {
			m_listener.OnPageChanged(pageno);
		}
	}

	public void nextPage() {
		gotoPage(m_cur + 1);
	}

	public void previosPage() {
		gotoPage(m_cur - 1);
	}

	/** As a listener: the thumbnail strip follows the page shown. */
	void OnPageChanged(int pageno) {
		if (m_thumb != null) {
			m_thumb.invalidate();
		}
	}

	public void findNext(String key) {
		find(key, 1);
	}

	public void findPrevious(String key) {
		find(key, -1);
	}

	public void findEnd() {
		m_findKey = null;
		m_findRects = null;
		invalidate();
	}

	/**
	 * Marks the next (dir 1) or previous (dir -1) match of key, from the match marked last, or
	 * from the current page when the key is new or the reader went to another page. Stops at the
	 * end of the document.
	 */
	private void find(String key, int dir) {
		if (m_doc == null || key == null || key.length() == 0) {
			return;
		}
		int pageno;
		int match;
		if (!key.equals(m_findKey) || m_findPage != m_cur || m_findRects == null) {
			pageno = m_cur;
			match = dir > 0 ? 0 : Integer.MAX_VALUE;
		} else {
			pageno = m_findPage;
			match = m_findMatch + dir;
		}
		int count = m_doc.GetPageCount();
		while (pageno >= 0 && pageno < count) {
			Page page = m_doc.GetPage(pageno);
			Page.Finder finder = page.FindOpen(key, false, false);
			int found = finder.GetCount();
			if (match > found - 1 && dir < 0) {
				match = found - 1;
			}
			if (match >= 0 && match < found) {
				int first = finder.GetFirstChar(match);
				List<float[]> rects = new ArrayList<>();
				for (int i = first; i < first + key.length(); i++) {
					float[] rect = new float[4];
					page.ObjsGetCharRect(i, rect);
					rects.add(rect);
				}
				finder.Close();
				page.Close();
				m_findKey = key;
				m_findPage = pageno;
				m_findMatch = match;
				m_findRects = rects;
				gotoPage(pageno);
				invalidate();
				return;
			}
			finder.Close();
			page.Close();
			pageno += dir;
			match = dir > 0 ? 0 : Integer.MAX_VALUE;
		}
	}

	private void dropBitmap() {
		if (m_bmp != null) {
			m_bmp.recycle();
			m_bmp = null;
		}
		m_bmpPage = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_doc == null || getWidth() <= 0 || getHeight() <= 0 || m_doc.GetPageCount() <= 0) {
			return;
		}
		float pw = m_doc.GetPageWidth(m_cur);
		float ph = m_doc.GetPageHeight(m_cur);
		if (pw <= 0 || ph <= 0) {
			return;
		}
		float scale = Math.min(getWidth() / pw, getHeight() / ph);
		int bw = Math.max(1, (int) (pw * scale));
		int bh = Math.max(1, (int) (ph * scale));
		if (m_bmp == null || m_bmpPage != m_cur || m_bmp.getWidth() != bw || m_bmp.getHeight() != bh) {
			dropBitmap();
			m_bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
			m_bmp.eraseColor(Color.WHITE);
			Page page = m_doc.GetPage(m_cur);
			if (page != null) {
				Matrix mat = new Matrix(scale, -scale, 0, bh);
				page.RenderToBmp(m_bmp, mat);
				mat.Destroy();
				page.Close();
			}
			m_bmpPage = m_cur;
			m_scale = scale;
		}
		float left = (getWidth() - bw) / 2f;
		float top = (getHeight() - bh) / 2f;
		canvas.drawBitmap(m_bmp, left, top, null);
		if (m_findRects != null && m_findPage == m_cur) {
			Matrix mat = new Matrix(m_scale, -m_scale, left, top + bh);
			float[] out = new float[4];
			for (float[] rect : m_findRects) {
				Global.ToDIBRect(mat, rect, out);
				canvas.drawRect(out[0], out[1], out[2], out[3], m_findPaint);
			}
			mat.Destroy();
		}
	}
}
