/*
 * Stand-in for RadaeePDF's com.radaee.pdf.Global (native PDF renderer, not to be had here).
 * Library-wide settings, the pixel buffers the renderer draws into (DIBs, and locked android
 * Bitmaps, both addressed by int handles) and the maps between page and bitmap coordinates.
 * Pixels are ARGB ints as android.graphics.Bitmap.getPixels gives them.
 */
package com.radaee.pdf;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Global {
	private static volatile boolean hideAnnots = false;
	private static final Map<Integer, Pixels> buffers = new ConcurrentHashMap<>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	/** A w x h buffer of ARGB pixels, row by row. */
	static class Pixels {
		int w, h;
		int[] px;

		Pixels(int w, int h) {
			this.w = w;
			this.h = h;
			px = new int[Math.max(w, 0) * Math.max(h, 0)];
		}
	}

	/** PDFBox, behind this stand-in, needs no start-up and no licence. */
	public static void Init(Context context) {
	}

	/** The native library removes its temporary files here; this stand-in writes none. */
	public static void RemoveTmp() {
	}

	/** Whether Page.Render and Page.RenderToBmp leave the annotations out; for every document. */
	public static void setHideAnnots(boolean hide) {
		hideAnnots = hide;
	}

	static boolean isHideAnnots() {
		return hideAnnots;
	}

	/**
	 * A transparent w x h buffer. A non-zero dib is reused (same handle), its pixels kept when the
	 * size is the same.
	 */
	public static int dibGet(int dib, int w, int h) {
		Pixels old = dib != 0 ? buffers.get(dib) : null;
		if (old != null) {
			if (old.w != w || old.h != h) {
				buffers.put(dib, new Pixels(w, h));
			}
			return dib;
		}
		int handle = nextHandle.getAndIncrement();
		buffers.put(handle, new Pixels(w, h));
		return handle;
	}

	public static void dibFree(int dib) {
		buffers.remove(dib);
	}

	/** Takes a copy of the bitmap's pixels to draw into; unlockBitmap writes them back. */
	public static int lockBitmap(Bitmap bitmap) {
		Pixels p = new Pixels(bitmap.getWidth(), bitmap.getHeight());
		bitmap.getPixels(p.px, 0, p.w, 0, 0, p.w, p.h);
		int handle = nextHandle.getAndIncrement();
		buffers.put(handle, p);
		return handle;
	}

	public static void unlockBitmap(Bitmap bitmap, int bmp) {
		Pixels p = buffers.remove(bmp);
		if (p != null && bitmap.isMutable()) {
			bitmap.setPixels(p.px, 0, p.w, 0, 0, Math.min(p.w, bitmap.getWidth()), Math.min(p.h, bitmap.getHeight()));
		}
	}

	/** Draws the DIB over the locked bitmap with its top left at (x, y), alpha blended. */
	public static void drawToBmp(int bmp, int dib, int x, int y) {
		Pixels dst = buffers.get(bmp);
		Pixels src = buffers.get(dib);
		if (dst == null || src == null) {
			return;
		}
		for (int row = 0; row < src.h; row++) {
			int ty = y + row;
			if (ty < 0 || ty >= dst.h) {
				continue;
			}
			for (int col = 0; col < src.w; col++) {
				int tx = x + col;
				if (tx < 0 || tx >= dst.w) {
					continue;
				}
				int i = ty * dst.w + tx;
				dst.px[i] = blend(src.px[row * src.w + col], dst.px[i]);
			}
		}
	}

	/** Inverts the colours of the locked bitmap (night mode); alpha is kept. */
	public static void invertBmp(int bmp) {
		Pixels p = buffers.get(bmp);
		if (p == null) {
			return;
		}
		for (int i = 0; i < p.px.length; i++) {
			p.px[i] ^= 0x00FFFFFF;
		}
	}

	static Pixels getPixels(int handle) {
		return buffers.get(handle);
	}

	/** Source over destination, non-premultiplied ARGB. */
	static int blend(int src, int dst) {
		int sa = src >>> 24;
		if (sa == 255) {
			return src;
		}
		if (sa == 0) {
			return dst;
		}
		int da = dst >>> 24;
		int oa = sa + da * (255 - sa) / 255;
		int r = channel(src >> 16, sa, dst >> 16, da, oa);
		int g = channel(src >> 8, sa, dst >> 8, da, oa);
		int b = channel(src, sa, dst, da, oa);
		return (oa << 24) | (r << 16) | (g << 8) | b;
	}

	private static int channel(int s, int sa, int d, int da, int oa) {
		s &= 0xFF;
		d &= 0xFF;
		return (s * sa * 255 + d * da * (255 - sa)) / (255 * oa);
	}

	/** Page rect {left, bottom, right, top} (y up) to bitmap rect {left, top, right, bottom}. */
	public static void ToDIBRect(Matrix mat, float[] pdfRect, float[] dibRect) {
		mapRect(mat, false, pdfRect, dibRect);
	}

	/** Bitmap rect to page rect, the inverse of ToDIBRect. */
	public static void ToPDFRect(Matrix mat, float[] dibRect, float[] pdfRect) {
		mapRect(mat, true, dibRect, pdfRect);
	}

	public static void ToDIBPoint(Matrix mat, float[] pdfPoint, float[] dibPoint) {
		map(mat, false, pdfPoint[0], pdfPoint[1], dibPoint, 0);
	}

	public static void ToPDFPoint(Matrix mat, float[] dibPoint, float[] pdfPoint) {
		map(mat, true, dibPoint[0], dibPoint[1], pdfPoint, 0);
	}

	/** Maps the corners and returns the bounds, smaller values first. */
	private static void mapRect(Matrix mat, boolean inverse, float[] in, float[] out) {
		float[] pts = new float[8];
		map(mat, inverse, in[0], in[1], pts, 0);
		map(mat, inverse, in[2], in[1], pts, 2);
		map(mat, inverse, in[0], in[3], pts, 4);
		map(mat, inverse, in[2], in[3], pts, 6);
		out[0] = Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6]));
		out[1] = Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7]));
		out[2] = Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6]));
		out[3] = Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7]));
	}

	private static void map(Matrix m, boolean inverse, float x, float y, float[] out, int at) {
		if (!inverse) {
			out[at] = m.a * x + m.c * y + m.e;
			out[at + 1] = m.b * x + m.d * y + m.f;
			return;
		}
		float det = m.a * m.d - m.b * m.c;
		if (det == 0) {
			out[at] = 0;
			out[at + 1] = 0;
			return;
		}
		float dx = x - m.e;
		float dy = y - m.f;
		out[at] = (m.d * dx - m.c * dy) / det;
		out[at + 1] = (m.a * dy - m.b * dx) / det;
	}
}
