/*
 * Builds a four-page file whose pages take their size from two intermediate page-tree nodes. It
 * then moves and extracts pages through Document and reloads both files with PDFBox to check that
 * each page still has its size.
 */
package com.seldetor.model;

import static org.junit.Assert.assertEquals;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The page operations the page manager rests on, through the model (the native engine is the
 * stand-in in stubs/camnative).
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentPagesTest {

	@After
	public void closeDocument() {
		if (Document.getInstance() != null)
			Document.getInstance().closeInstance();
	}

	/** Many files group their pages under intermediate nodes that hold the page size. */
	@Test
	public void pageMovedOrExtractedOutOfItsGroupKeepsItsInheritedSize() throws Exception {
		File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "grouped.pdf");
		PDRectangle landscape = new PDRectangle(842, 595);
		try (PDDocument document = new PDDocument()) {
			COSDictionary root = document.getPages().getCOSObject();
			for (PDRectangle size : new PDRectangle[] { PDRectangle.A4, landscape }) {
				COSDictionary group = new COSDictionary();
				group.setItem(COSName.TYPE, COSName.PAGES);
				// Each group hangs under the document's root node and carries the MediaBox its two
				// pages inherit: A4 for the first group, 842 by 595 for the second.
				group.setItem(COSName.PARENT, root);
				group.setItem(COSName.MEDIA_BOX, size.getCOSArray());
				COSArray kids = new COSArray();
				for (int i = 0; i < 2; i++) {
					PDPage page = new PDPage();
					// Without its own MediaBox the page takes the size of its group.
					page.getCOSObject().removeItem(COSName.MEDIA_BOX);
					page.getCOSObject().setItem(COSName.PARENT, group);
					kids.add(page.getCOSObject());
				}
				group.setItem(COSName.KIDS, kids);
				group.setInt(COSName.COUNT, 2);
				root.getCOSArray(COSName.KIDS).add(group);
			}
			// The root count must cover all pages below the groups, two per group.
			root.setInt(COSName.COUNT, 4);
			document.save(pdf);
		}

		Document.init(pdf.getPath());
		Document document = Document.getInstance();
		// The assertions expect page 3 to land at index 0, giving the order landscape, A4, A4,
		// landscape, so the first two pages extracted are one of each.
		document.pushPagesFrom(3, 0);
		File extracted = new File(pdf.getParentFile(), "extracted.pdf");
		document.extractPages(new int[] { 0, 1 }, extracted.getPath());
		document.writeToFile();

		// getMediaBox also follows inheritance, and only widths are compared because 842 and the
		// A4 width already tell the two sizes apart.
		try (PDDocument saved = Loader.loadPDF(pdf); PDDocument copy = Loader.loadPDF(extracted)) {
			assertEquals(landscape.getWidth(), saved.getPage(0).getMediaBox().getWidth(), 0);
			assertEquals(PDRectangle.A4.getWidth(), saved.getPage(1).getMediaBox().getWidth(), 0);
			assertEquals(landscape.getWidth(), copy.getPage(0).getMediaBox().getWidth(), 0);
			assertEquals(PDRectangle.A4.getWidth(), copy.getPage(1).getMediaBox().getWidth(), 0);
		}
	}
}
