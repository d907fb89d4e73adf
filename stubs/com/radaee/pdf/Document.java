/*
 * Stand-in for RadaeePDF's com.radaee.pdf.Document (native PDF renderer, not to be had here).
 * It hands on to Apache PDFBox: one PDDocument per Document, opened with a password, giving the
 * page count, the page sizes and the outline; its pages render and read text (Page). Calls may
 * come from several threads, so every use of the PDDocument holds this object's lock.
 */
package com.radaee.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class Document {
	PDDocument doc;
	private PDFRenderer renderer;

	public Document() {
	}

	/**
	 * Opens the file, closing what this object had open before. Returns 0 when opened, -1 when a
	 * password is needed (or the one given is wrong), -2 when the file can't be read and -3 when
	 * it is no PDF or too damaged to open.
	 */
	public synchronized int Open(String path, String password) {
		Close();
		File file = new File(path);
		if (!file.isFile() || !file.canRead()) {
			return -2;
		}
		try {
			doc = Loader.loadPDF(file, password == null ? "" : password);
			renderer = new PDFRenderer(doc);
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException | RuntimeException e) {
			return -3;
		}
	}

	public synchronized void Close() {
		if (doc != null) {
			try {
				doc.close();
			} catch (IOException e) {
			}
			doc = null;
			renderer = null;
		}
	}

	public synchronized int GetPageCount() {
		return doc == null ? 0 : doc.getNumberOfPages();
	}

	/** A handle on page pageno (0-based), or null when there is no such page. */
	public synchronized Page GetPage(int pageno) {
		if (doc == null || pageno < 0 || pageno >= doc.getNumberOfPages()) {
			return null;
		}
		return new Page(this, pageno);
	}

	/** Width in PDF points of the media box as shown, i.e. after the page's rotation. */
	public synchronized float GetPageWidth(int pageno) {
		PDPage page = page(pageno);
		if (page == null) {
			return 0;
		}
		PDRectangle box = page.getMediaBox();
		return quarterTurned(page) ? box.getHeight() : box.getWidth();
	}

	public synchronized float GetPageHeight(int pageno) {
		PDPage page = page(pageno);
		if (page == null) {
			return 0;
		}
		PDRectangle box = page.getMediaBox();
		return quarterTurned(page) ? box.getWidth() : box.getHeight();
	}

	/** The first top-level outline entry, or null when the document has no outline. */
	public synchronized Outline GetOutlines() {
		if (doc == null) {
			return null;
		}
		PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
		if (outline == null || outline.getFirstChild() == null) {
			return null;
		}
		return new Outline(outline.getFirstChild());
	}

	PDPage page(int pageno) {
		if (doc == null || pageno < 0 || pageno >= doc.getNumberOfPages()) {
			return null;
		}
		return doc.getPage(pageno);
	}

	PDFRenderer renderer() {
		return renderer;
	}

	/** The page's /Rotate as 0, 90, 180 or 270 (clockwise). */
	static int rotation(PDPage page) {
		int r = page.getRotation() % 360;
		if (r < 0) {
			r += 360;
		}
		return r - r % 90;
	}

	private static boolean quarterTurned(PDPage page) {
		int r = rotation(page);
		return r == 90 || r == 270;
	}

	/** One outline entry; siblings and children are reached through GetNext and GetChild. */
	public class Outline {
		private final PDOutlineItem item;

		Outline(PDOutlineItem item) {
			this.item = item;
		}

		public String GetTitle() {
			synchronized (Document.this) {
				String title = item.getTitle();
				return title == null ? "" : title;
			}
		}

		/** The 0-based page the entry goes to, or -1 when it goes to no page of this document. */
		public int GetDest() {
			synchronized (Document.this) {
				if (doc == null) {
					return -1;
				}
				try {
					PDPage page = item.findDestinationPage(doc);
					return page == null ? -1 : doc.getPages().indexOf(page);
				} catch (IOException | RuntimeException e) {
					return -1;
				}
			}
		}

		public Outline GetNext() {
			synchronized (Document.this) {
				PDOutlineItem next = item.getNextSibling();
				return next == null ? null : new Outline(next);
			}
		}

		public Outline GetChild() {
			synchronized (Document.this) {
				PDOutlineItem child = item.getFirstChild();
				return child == null ? null : new Outline(child);
			}
		}
	}
}
