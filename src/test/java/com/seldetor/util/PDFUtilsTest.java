/*
 * Checks the conversions PDFUtils makes between PDF values held in CAM arrays and Android
 * rectangles and colour ints. It also checks the lookup of an outline level from a path of
 * indices.
 */
package com.seldetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.graphics.RectF;

import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.core.object.CAMArrayObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PDFUtilsTest {

    @Test
    public void pdfRectangleInAnyCornerOrderBecomesASortedRectAndGoesBackAsFloats() {
        CAMArrayObject pdf = new CAMArrayObject();
        // The corners come as x1, y1, x2, y2 in no set order and mix ints with a float.
        pdf.addAll(Arrays.<Object>asList(300, 700.5f, 100, 500));

        RectF rect = PDFUtils.convertPDFRect(pdf);
        // Sorting the corners gives left 100 and right 300 from x, and top 500 and bottom 700.5
        // from y.
        assertEquals(new RectF(100, 500, 300, 700.5f), rect);

        CAMArrayObject back = PDFUtils.convertRectToPDF(rect);
        // Going back yields floats only, so the list is compared with 100f, not 100.
        assertEquals(Arrays.<Object>asList(100f, 500f, 300f, 700.5f), back);
    }

    @Test
    public void pdfColoursOfOneThreeAndFourComponentsBecomeOpaqueColours() {
        // One component is grey: 0.5 times 255 is 127.5, which must round up to 128.
        assertEquals(Color.rgb(128, 128, 128), PDFUtils.convertPDFColor(array(0.5f)));
        assertEquals(Color.rgb(255, 0, 0), PDFUtils.convertPDFColor(array(1, 0, 0)));
        // CMYK: full cyan without black is pure green-blue.
        assertEquals(Color.rgb(0, 255, 255), PDFUtils.convertPDFColor(array(1, 0, 0, 0)));

        CAMArrayObject rgb = PDFUtils.convertColorToPDF(Color.rgb(255, 0, 51));
        // Each channel is divided by 255, so 51 gives 0.2 and 255 gives 1.
        assertEquals(Arrays.<Object>asList(1f, 0f, 0.2f), rgb);
        // Alpha 0 is "no colour", an empty array in PDF.
        assertTrue(PDFUtils.convertColorToPDF(Color.argb(0, 255, 0, 0)).isEmpty());

        // A six-digit hex string has no alpha, so full alpha is added in front.
        assertEquals(0xFFD5B142, PDFUtils.convertToColorInt("d5b142"));
    }

    @Test
    public void outlinePathLeadsToTheLevelAboveTheOneBeingLeft() {
        ArrayList<CAMOutlineItem> grandChildren = new ArrayList<CAMOutlineItem>();
        grandChildren.add(new CAMOutlineItem("1.1.1", null, 3));
        ArrayList<CAMOutlineItem> children = new ArrayList<CAMOutlineItem>();
        children.add(new CAMOutlineItem("1.1", grandChildren, 2));
        List<CAMOutlineItem> root = new ArrayList<CAMOutlineItem>();
        root.add(new CAMOutlineItem("0", null, 0));
        root.add(new CAMOutlineItem("1", children, 1));

        // Leaving level [1] leads back to the root list, and leaving [1, 0] leads to the children
        // of root item 1; assertSame requires the tree's own lists, not copies.
        assertSame(root, PDFUtils.loadOutlineQue(root, new ArrayList<Integer>(Arrays.asList(1))));
        assertSame(children, PDFUtils.loadOutlineQue(root, new ArrayList<Integer>(Arrays.asList(1, 0))));
    }

    private static CAMArrayObject array(Object... values) {
        CAMArrayObject array = new CAMArrayObject();
        array.addAll(Arrays.asList(values));
        return array;
    }
}
