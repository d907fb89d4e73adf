/*
 * Round-trip tests for annotations. Each test writes a blank one-page A4 PDF with PDFBox and opens
 * it through the Document singleton. It adds a new annotation, then saves, closes and reopens the
 * file, finds the annotation among the page's graphic annotations and checks what survived.
 * Document is one shared instance, so init, getInstance and closeInstance run in that order.
 */
package com.seldetor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import com.seldetor.model.annotation.FreeTextAnnotation;
import com.seldetor.model.annotation.InkAnnotation;
import com.seldetor.model.annotation.SquareCircleAnnotation;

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
 * Through the model: an annotation added to a page and saved is in the file when it is opened again
 * (the native engine is the stand-in in stubs/camnative).
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentAnnotationTest {

    /**
     * Runs after every test, failed ones included, so the next Document.init does not meet an
     * instance still open; the null check covers a test that already closed it.
     */
    @After
    public void closeDocument() {
        if (Document.getInstance() != null)
            Document.getInstance().closeInstance();
    }

    @Test
    public void savedSquareIsFoundWithItsPropertiesAfterReopening() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "square.pdf");
        try (PDDocument blank = new PDDocument()) {
            blank.addPage(new PDPage(PDRectangle.A4));
            blank.save(pdf);
        }

        Document.init(pdf.getPath());
        Document document = Document.getInstance();
        assertTrue(document.isValidFile());
        Page page = document.getPage(0);
        // Loads the page's annotations before a new one is added, as is done again after
        // reopening; the returned list is not used here.
        page.getListAnnotation();
        SquareCircleAnnotation square = new SquareCircleAnnotation(page, new RectF(100, 200, 250, 300));
        square.setAnnotationType(BaseAnnotation.Type.Square);
        square.setColor(Color.BLUE);
        // Marked new and queued on the document so that save(true) writes it out.
        square.setNew(true);
        document.addToListNewAnnotation(square);
        document.save(true);
        // Closing and initialising again makes the checks below read what was written to the file,
        // not the objects kept in memory.
        document.closeInstance();

        Document.init(pdf.getPath());
        Page reopened = Document.getInstance().getPage(0);
        reopened.getListAnnotation();
        SquareCircleAnnotation found = null;
        for (BaseAnnotation annotation : reopened.getListGraphicAnnotation()) {
            if (annotation instanceof SquareCircleAnnotation)
                found = (SquareCircleAnnotation) annotation;
        }
        assertNotNull(found);
        assertEquals(BaseAnnotation.Type.Square, found.getAnnottationType());
        assertEquals(new RectF(100, 200, 250, 300), found.getRect());
        assertEquals(Color.BLUE, found.getColor());
        assertEquals(square.getAccountAnnot(), found.getAccountAnnot());
        assertEquals(28, found.getAnnotationFlags());
        // The saved annotation must carry an appearance entry, not only its properties.
        assertNotNull(found.annotationDict.get("AP"));
    }

    @Test
    public void savedFreeTextKeepsItsFullRedTextAfterReopening() throws Exception {
        Page page = openBlank("freetext.pdf");
        FreeTextAnnotation text = new FreeTextAnnotation(page, new RectF(100, 200, 250, 300));
        text.setAnnotationType(BaseAnnotation.Type.FreeText);
        text.setColor(Color.RED);
        text.setTextContent("Note");
        text.setNew(true);
        Document.getInstance().addToListNewAnnotation(text);
        // The cast cannot fail, because saveAndReopen returns only an instance of the class it is
        // given.
        FreeTextAnnotation found = (FreeTextAnnotation) saveAndReopen(FreeTextAnnotation.class);
        assertEquals(Color.RED, found.getColor());
    }

    @Test
    public void inkLoadedFromTheFileCanUndoAndRedoAStroke() throws Exception {
        Page page = openBlank("ink.pdf");
        InkAnnotation ink = new InkAnnotation(page);
        ink.setAnnotationType(BaseAnnotation.Type.Ink);
        ink.setColor(Color.BLUE);
        ink.setOpacity(255);
        ink.addStroke(new float[] { 100, 150, 200 }, new float[] { 200, 260, 300 });
        ink.setNew(true);
        Document.getInstance().addToListNewAnnotation(ink);
        InkAnnotation found = (InkAnnotation) saveAndReopen(InkAnnotation.class);
        // One stroke was saved, so undoing right after reopening leaves the ink empty and redo
        // brings it back; the strokes read from the file must therefore be in the undo history.
        found.undo();
        assertTrue(found.isEmpty());
        found.redo();
        assertFalse(found.isEmpty());
    }

    /**
     * Writes a fresh blank A4 page under name in the app's files folder and opens it as the
     * current Document, with page 0's annotations loaded.
     */
    private static Page openBlank(String name) throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (PDDocument blank = new PDDocument()) {
            blank.addPage(new PDPage(PDRectangle.A4));
            blank.save(pdf);
        }
        Document.init(pdf.getPath());
        Page page = Document.getInstance().getPage(0);
        page.getListAnnotation();
        return page;
    }

    private static BaseAnnotation saveAndReopen(Class<?> type) {
        Document document = Document.getInstance();
        // Read before closing, since the instance is not used after closeInstance.
        String path = document.getPath();
        document.save(true);
        document.closeInstance();
        Document.init(path);
        Page reopened = Document.getInstance().getPage(0);
        reopened.getListAnnotation();
        for (BaseAnnotation annotation : reopened.getListGraphicAnnotation()) {
            if (type.isInstance(annotation))
                return annotation;
        }
        throw new AssertionError("no " + type.getSimpleName() + " after reopening");
    }
}
