package com.seldetor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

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
        page.getListAnnotation();
        SquareCircleAnnotation square = new SquareCircleAnnotation(page, new RectF(100, 200, 250, 300));
        square.setAnnotationType(BaseAnnotation.Type.Square);
        square.setColor(Color.BLUE);
        square.setNew(true);
        document.addToListNewAnnotation(square);
        document.save(true);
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
        assertNotNull(found.annotationDict.get("AP"));
    }
}
