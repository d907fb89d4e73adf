/*
 * Stand-in for RadaeePDF's com.radaee.pdf.Page (native PDF renderer, not to be had here).
 * One page of a Document, handed on to Apache PDFBox: PDFRenderer draws it into a DIB (Global)
 * or an android Bitmap through a Matrix, and PDFTextStripper gives its characters with their
 * rectangles (ObjsStart and the Objs* reads) and the word search (Finder).
 * Page coordinates are PDF points with y up and the origin at the lower left of the media box
 * as shown, i.e. after the page's /Rotate; GetPageWidth/GetPageHeight give that box's size.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Page {
	private final Document owner;
	private final int pageno;
	/** The page's characters in reading order, word and line separators included; null until ObjsStart. */
	private StringBuilder text;
	/** {left, bottom, right, top} of each character of text, in page coordinates. */
	private List<float[]> rects;

	Page(Document owner, int pageno) {
		this.owner = owner;
		this.pageno = pageno;
	}

	/** Drops what the page has read; the page can still be used and reads it again when needed. */
	public void Close() {
		synchronized (owner) {
			text = null;
			rects = null;
		}
	}

	/** Clears the DIB to transparent before a render. */
	public void RenderPrePare(int dib) {
		Global.Pixels p = Global.getPixels(dib);
		if (p != null) {
			java.util.Arrays.fill(p.px, 0);
		}
	}

	/** Draws the page into the DIB: mat maps page coordinates to DIB pixels. */
	public boolean Render(int dib, Matrix mat) {
		Global.Pixels p = Global.getPixels(dib);
		return p != null && draw(p, mat);
	}

	/** Draws the page over the bitmap's pixels: mat maps page coordinates to bitmap pixels. */
	public boolean RenderToBmp(Bitmap bitmap, Matrix mat) {
		if (bitmap == null || !bitmap.isMutable()) {
			return false;
		}
		Global.Pixels p = new Global.Pixels(bitmap.getWidth(), bitmap.getHeight());
		bitmap.getPixels(p.px, 0, p.w, 0, 0, p.w, p.h);
		if (!draw(p, mat)) {
			return false;
		}
		bitmap.setPixels(p.px, 0, p.w, 0, 0, p.w, p.h);
		return true;
	}

	/**
	 * Paints the page white where it lands, then lets PDFBox draw it on top. PDFBox draws the crop
	 * box as shown (rotated, y down, 1 unit per point, origin at its top left); that space is first
	 * taken to page coordinates and then through mat.
	 */
	private boolean draw(Global.Pixels target, Matrix mat) {
		if (target.w <= 0 || target.h <= 0) {
			return false;
		}
		synchronized (owner) {
			PDPage page = owner.page(pageno);
			PDFRenderer renderer = owner.renderer();
			if (page == null || renderer == null) {
				return false;
			}
			BufferedImage img = new BufferedImage(target.w, target.h, BufferedImage.TYPE_INT_ARGB);
			img.setRGB(0, 0, target.w, target.h, target.px, 0, target.w);
			Graphics2D g = img.createGraphics();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				AffineTransform toTarget = mat.toTransform();
				AffineTransform toPage = shownToPage(page, page.getCropBox());
				PDRectangle media = page.getMediaBox();
				boolean turned = Document.rotation(page) % 180 != 0;
				g.setTransform(toTarget);
				g.setColor(Color.WHITE);
				g.fill(new Rectangle2D.Float(0, 0, turned ? media.getHeight() : media.getWidth(),
						turned ? media.getWidth() : media.getHeight()));
				AffineTransform t = new AffineTransform(toTarget);
				t.concatenate(toPage);
				g.setTransform(t);
				g.setBackground(Color.WHITE);
				renderer.setAnnotationsFilter(annotation -> !Global.isHideAnnots());
				renderer.renderPageToGraphics(pageno, g, 1f);
			} catch (IOException | NoninvertibleTransformException | RuntimeException e) {
				return false;
			} finally {
				g.dispose();
			}
			img.getRGB(0, 0, target.w, target.h, target.px, 0, target.w);
			return true;
		}
	}

	/**
	 * Maps PDF user space to the box as shown: rotated clockwise by the page's /Rotate, y down,
	 * origin at the shown box's top left.
	 */
	private static AffineTransform shown(PDPage page, PDRectangle box) {
		float llx = box.getLowerLeftX(), lly = box.getLowerLeftY();
		float urx = box.getUpperRightX(), ury = box.getUpperRightY();
		switch (Document.rotation(page)) {
		case 90:
			return new AffineTransform(0, 1, 1, 0, -lly, -llx);
		case 180:
			return new AffineTransform(-1, 0, 0, 1, urx, -lly);
		case 270:
			return new AffineTransform(0, -1, -1, 0, ury, urx);
		default:
			return new AffineTransform(1, 0, 0, -1, -llx, ury);
		}
	}

	/** Maps PDF user space to page coordinates. */
	private static AffineTransform userToPage(PDPage page) {
		PDRectangle media = page.getMediaBox();
		float shownHeight = Document.rotation(page) % 180 != 0 ? media.getWidth() : media.getHeight();
		AffineTransform t = new AffineTransform(1, 0, 0, -1, 0, shownHeight);
		t.concatenate(shown(page, media));
		return t;
	}

	/** Maps the shown space of box (where PDFBox draws) to page coordinates. */
	private static AffineTransform shownToPage(PDPage page, PDRectangle box) throws NoninvertibleTransformException {
		AffineTransform t = userToPage(page);
		t.concatenate(shown(page, box).createInverse());
		return t;
	}

	/** Reads the page's characters and their rectangles, once, for the Objs* calls and FindOpen. */
	public void ObjsStart() {
		synchronized (owner) {
			if (text != null) {
				return;
			}
			StringBuilder chars = new StringBuilder();
			List<float[]> boxes = new ArrayList<>();
			PDPage page = owner.page(pageno);
			if (page != null) {
				try {
					readText(page, chars, boxes);
				} catch (IOException | RuntimeException e) {
					chars.setLength(0);
					boxes.clear();
				}
			}
			text = chars;
			rects = boxes;
		}
	}

	private void readText(PDPage page, final StringBuilder chars, final List<float[]> boxes) throws IOException {
		final AffineTransform toPage = userToPage(page);
		final PDRectangle crop = page.getCropBox();
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String string, List<TextPosition> positions) {
				for (TextPosition tp : positions) {
					String u = tp.getUnicode();
					if (u == null || u.isEmpty()) {
						continue;
					}
					float[] r = charRect(tp, crop, toPage);
					for (int i = 0; i < u.length(); i++) {
						chars.append(u.charAt(i));
						boxes.add(r);
					}
				}
			}

			@Override
			protected void writeWordSeparator() {
				separator(' ');
			}

			@Override
			protected void writeLineSeparator() {
				separator('\n');
			}

			/** A zero-width character at the right edge of the one before; never two in a row. */
			private void separator(char c) {
				int n = chars.length();
				if (n == 0) {
					return;
				}
				char last = chars.charAt(n - 1);
				if (last == ' ' || last == '\n') {
					if (c == '\n') {
						chars.setCharAt(n - 1, c);
					}
					return;
				}
				float[] prev = boxes.get(n - 1);
				chars.append(c);
				boxes.add(new float[] { prev[2], prev[1], prev[2], prev[3] });
			}
		};
		stripper.setStartPage(pageno + 1);
		stripper.setEndPage(pageno + 1);
		// PDFTextStripper breaks the lines of a turned page between every glyph, so the page is
		// read unturned (the rectangles are taken to page coordinates by toPage above).
		int rotation = page.getRotation();
		page.setRotation(0);
		try {
			stripper.writeText(owner.doc, Writer.nullWriter());
		} finally {
			page.setRotation(rotation);
		}
	}

	/**
	 * The glyph's box from its baseline origin, its advance and its height along the text
	 * direction, in page coordinates {left, bottom, right, top}. PDFBox gives the origin relative
	 * to the crop box's lower left.
	 */
	private static float[] charRect(TextPosition tp, PDRectangle crop, AffineTransform toPage) {
		float x = tp.getTextMatrix().getTranslateX() + crop.getLowerLeftX();
		float y = tp.getTextMatrix().getTranslateY() + crop.getLowerLeftY();
		float w = tp.getWidthDirAdj();
		float h = tp.getHeightDir();
		double angle = Math.toRadians(tp.getDir());
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		float[] pts = { x, y, x + w * cos, y + w * sin, x - h * sin, y + h * cos, x + w * cos - h * sin, y + w * sin + h * cos };
		toPage.transform(pts, 0, pts, 0, 4);
		return new float[] { Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6])),
				Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7])),
				Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6])),
				Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7])) };
	}

	public int ObjsGetCharCount() {
		synchronized (owner) {
			ObjsStart();
			return text.length();
		}
	}

	/** The index of the character whose rectangle holds pt {x, y} (page coordinates), or -1. */
	public int ObjsGetCharIndex(float[] pt) {
		synchronized (owner) {
			ObjsStart();
			for (int i = 0; i < rects.size(); i++) {
				float[] r = rects.get(i);
				char c = text.charAt(i);
				if (c != ' ' && c != '\n' && pt[0] >= r[0] && pt[0] <= r[2] && pt[1] >= r[1] && pt[1] <= r[3]) {
					return i;
				}
			}
			return -1;
		}
	}

	/** The characters from index from up to, not including, index to; null for a negative index. */
	public String ObjsGetString(int from, int to) {
		synchronized (owner) {
			ObjsStart();
			if (from < 0 || to < 0) {
				return null;
			}
			to = Math.min(to, text.length());
			return from >= to ? "" : text.substring(from, to);
		}
	}

	/**
	 * Moves index (first brought into the page's characters) to the start of its word when dir is
	 * negative, to the last character of its word when dir is positive.
	 */
	public int ObjsAlignWord(int index, int dir) {
		synchronized (owner) {
			ObjsStart();
			int n = text.length();
			if (n == 0) {
				return 0;
			}
			index = Math.max(0, Math.min(index, n - 1));
			if (dir < 0) {
				while (index > 0 && isWordChar(index) && isWordChar(index - 1)) {
					index--;
				}
			} else if (dir > 0) {
				while (index < n - 1 && isWordChar(index) && isWordChar(index + 1)) {
					index++;
				}
			}
			return index;
		}
	}

	private boolean isWordChar(int index) {
		return Character.isLetterOrDigit(text.charAt(index));
	}

	/** Fills rect with {left, bottom, right, top} of the character (page coordinates); zeros when there is none. */
	public void ObjsGetCharRect(int index, float[] rect) {
		synchronized (owner) {
			ObjsStart();
			if (index < 0 || index >= rects.size()) {
				java.util.Arrays.fill(rect, 0, 4, 0f);
				return;
			}
			System.arraycopy(rects.get(index), 0, rect, 0, 4);
		}
	}

	/** Finds every occurrence of key in the page's characters, the next one after the end of the one before. */
	public Finder FindOpen(String key, boolean matchCase, boolean wholeWord) {
		synchronized (owner) {
			ObjsStart();
			List<Integer> found = new ArrayList<>();
			if (key != null && key.length() > 0) {
				String hay = matchCase ? text.toString() : fold(text);
				String needle = matchCase ? key : fold(key);
				int at = hay.indexOf(needle);
				while (at >= 0) {
					int end = at + needle.length();
					boolean whole = (at == 0 || !isWordChar(at - 1)) && (end >= text.length() || !isWordChar(end));
					if (!wholeWord || whole) {
						found.add(at);
						at = hay.indexOf(needle, end);
					} else {
						at = hay.indexOf(needle, at + 1);
					}
				}
			}
			return new Finder(found);
		}
	}

	/** Lower case, one char for one char, so that indexes stay those of the page's characters. */
	private static String fold(CharSequence s) {
		char[] out = new char[s.length()];
		for (int i = 0; i < out.length; i++) {
			out[i] = Character.toLowerCase(s.charAt(i));
		}
		return new String(out);
	}

	/** The matches of one FindOpen. */
	public class Finder {
		private List<Integer> firstChars;

		Finder(List<Integer> firstChars) {
			this.firstChars = firstChars;
		}

		public int GetCount() {
			return firstChars == null ? 0 : firstChars.size();
		}

		/** The index of the first character of match i, or -1. */
		public int GetFirstChar(int i) {
			return firstChars == null || i < 0 || i >= firstChars.size() ? -1 : firstChars.get(i);
		}

		public void Close() {
			firstChars = null;
		}
	}
}
