package com.seldetor.util;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.form.Form;
import com.seldetor.model.AnnotListItem;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.GroupAnnotListItem;
import com.seldetor.model.Page;
import com.seldetor.model.annotation.LineAnnotation.StyleLELine;
import com.seldetor.model.annotation.TextMarkupAnnotation;
import com.seldetor.ui.view.AnnotsListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between the model and the PDF objects the engine reads and writes, and the helpers
 * of the annotation list, the outline and form navigation.
 *
 * Rectangles: a PDF array [x1 y1 x2 y2] becomes a RectF with left/right the smaller/larger x and
 * top/bottom the smaller/larger y, and a RectF goes back as [left top right bottom]. Numbers are
 * written as Float. Colours: PDF components run from 0 to 1, Android colours are ARGB ints.
 */
public class PDFUtils {

    private PDFUtils() {
    }

    /**
     * A PDF rectangle of Integer or Float numbers, in any corner order, as a sorted RectF.
     */
    public static RectF convertPDFRect(CAMArrayObject array) {
        RectF rect = new RectF(number(array.get(0)), number(array.get(1)), number(array.get(2)), number(array.get(3)));
        rect.sort();
        return rect;
    }

    public static CAMArrayObject convertRectToPDF(RectF rect) {
        CAMArrayObject array = new CAMArrayObject();
        array.add(rect.left);
        array.add(rect.top);
        array.add(rect.right);
        array.add(rect.bottom);
        return array;
    }

    /**
     * A colour from a PDF colour array: no component is transparent, one is gray, four are CMYK,
     * three are RGB, all opaque. Components are Integer or Float from 0 to 1.
     */
    public static int convertPDFColor(CAMArrayObject array) {
        if (array.size() == 4) {
            float c = number(array.get(0));
            float m = number(array.get(1));
            float y = number(array.get(2));
            float k = number(array.get(3));
            return Color.rgb(component((1 - c) * (1 - k)), component((1 - m) * (1 - k)), component((1 - y) * (1 - k)));
        }
        if (array.size() >= 3) {
            return Color.rgb(component(number(array.get(0))), component(number(array.get(1))), component(number(array.get(2))));
        }
        if (array.size() == 0) {
            return Color.TRANSPARENT;
        }
        int gray = component(number(array.get(0)));
        return Color.rgb(gray, gray, gray);
    }

    /**
     * An ARGB colour as a PDF RGB array of Floats from 0 to 1. A colour with alpha 0 is "no
     * colour", which PDF writes as an empty array.
     */
    public static CAMArrayObject convertColorToPDF(int color) {
        CAMArrayObject array = new CAMArrayObject();
        if (Color.alpha(color) != 0) {
            array.add(Color.red(color) / 255f);
            array.add(Color.green(color) / 255f);
            array.add(Color.blue(color) / 255f);
        }
        return array;
    }

    /**
     * A six-digit hex colour without '#', e.g. "d5b142", as an opaque colour.
     */
    public static int convertToColorInt(String hex) {
        return 0xFF000000 | Integer.parseInt(hex, 16);
    }

    public static CAMArrayObject convertArrayToPDF(float[] values) {
        CAMArrayObject array = new CAMArrayObject();
        for (float value : values) {
            array.add(value);
        }
        return array;
    }

    /**
     * The points as one flat array [x1 y1 x2 y2 ...], e.g. a line's L entry.
     */
    public static CAMArrayObject convertPointToPDF(PointF[] points) {
        CAMArrayObject array = new CAMArrayObject();
        for (PointF point : points) {
            array.add(point.x);
            array.add(point.y);
        }
        return array;
    }

    /**
     * The vertices as one flat array [x1 y1 x2 y2 ...].
     */
    public static CAMArrayObject convertVerticesToPDF(ArrayList<PointF> vertices) {
        CAMArrayObject array = new CAMArrayObject();
        for (PointF point : vertices) {
            array.add(point.x);
            array.add(point.y);
        }
        return array;
    }

    /**
     * The LE entry [/start /end]. The names are the enum's constant names, which is what the
     * readers compare with; a missing style is None.
     */
    public static CAMArrayObject convertStyleLineToPDF(StyleLELine start, StyleLELine end) {
        CAMArrayObject array = new CAMArrayObject();
        array.add(new CAMNameObject((start == null ? StyleLELine.None : start).toString()));
        array.add(new CAMNameObject((end == null ? StyleLELine.None : end).toString()));
        return array;
    }

    /**
     * The Subtype name of a type. The type names are the PDF subtype names, as FactoryAnnotation
     * reads them back.
     */
    public static CAMNameObject getSubType(BaseAnnotation.Type type) {
        return new CAMNameObject(type.toString());
    }

    public static boolean isTextmarkupAnnot(BaseAnnotation.Type type) {
        switch (type) {
            case Highlight:
            case Underline:
            case Squiggly:
            case StrikeOut:
                return true;
            default:
                return false;
        }
    }

    /**
     * The types that a page keeps and draws as graphics, links included.
     */
    public static boolean isGraphicAnnot(BaseAnnotation.Type type) {
        switch (type) {
            case Text:
            case Link:
            case FreeText:
            case Line:
            case Square:
            case Circle:
            case Polygon:
            case PolyLine:
            case Ink:
            case Stamp:
            case Sound:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps view points to PDF space (revert true) or PDF points to the view (revert false) at the
     * given scale.
     */
    public static ArrayList<PointF> convertVerticesPoint(Document document, int page, float scale, ArrayList<PointF> points,
            boolean revert) {
        ArrayList<PointF> result = new ArrayList<PointF>(points.size());
        for (PointF point : points) {
            result.add(document.transformPoint(point, page, scale, 0, revert));
        }
        return result;
    }

    /**
     * The bounding rectangle of view points, in PDF space.
     */
    public static RectF convertVerticesToRect(Document document, int page, float scale, ArrayList<PointF> points) {
        RectF bounds = new RectF(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
        for (PointF point : points) {
            bounds.union(point.x, point.y);
        }
        return document.transformRect(bounds, page, scale, 0, true);
    }

    /**
     * The union of the rectangles; an empty list gives an empty rectangle.
     */
    public static RectF boundRectToRect(ArrayList<RectF> rects) {
        RectF bounds = new RectF();
        for (RectF rect : rects) {
            bounds.union(rect);
        }
        return bounds;
    }

    /**
     * The outline level to go back to: path holds the child index taken at each level from the
     * root down to the level being left, and the items of the level above it are returned. For
     * path [2] that is the root list, for [2, 0] the children of root item 2.
     */
    public static List<CAMOutlineItem> loadOutlineQue(List<CAMOutlineItem> root, ArrayList<Integer> path) {
        List<CAMOutlineItem> level = root;
        for (int i = 0; i < path.size() - 1; i++) {
            level = level.get(path.get(i)).getKids();
        }
        return level;
    }

    /**
     * The annotation-list group of one page: one item for each annotation of a type the list
     * shows, replies left out as the page leaves them out. Null when there is none.
     */
    public static GroupAnnotListItem loadItemGroupAnnot(int page) {
        Document document = Document.getInstance();
        Page pdfPage = document.getPage(page);
        if (pdfPage == null) {
            return null;
        }
        List<CAMDictionaryObject> annots = document.annotationsFromPage(page);
        if (annots == null) {
            return null;
        }
        List<AnnotListItem> items = new ArrayList<AnnotListItem>();
        for (CAMDictionaryObject annot : annots) {
            Object subtype = annot.get("Subtype");
            if (subtype instanceof CAMNameObject && annot.get("IRT") == null) {
                AnnotListItem item = new AnnotListItem(page, annot, pdfPage);
                if (item.getTypeAnnot() != null) {
                    items.add(item);
                }
            }
        }
        return items.isEmpty() ? null : new GroupAnnotListItem(page, items);
    }

    /**
     * Puts the annotation into the list, in place of the entry it had.
     */
    public static void updateListAnnot(AnnotsListViewAdapter adapter, BaseAnnotation annot) {
        GroupAnnotListItem group = new GroupAnnotListItem(annot.getPageNumber(), new ArrayList<AnnotListItem>());
        adapter.removeItem(annot, group);
        adapter.addItem(createListItem(annot), group);
    }

    public static void removeListAnnot(AnnotsListViewAdapter adapter, BaseAnnotation annot) {
        adapter.removeItem(annot, new GroupAnnotListItem(annot.getPageNumber(), new ArrayList<AnnotListItem>()));
    }

    /**
     * Adds (add true) or removes each annotation.
     */
    public static void syncListAnnots(AnnotsListViewAdapter adapter, List<BaseAnnotation> annots, boolean add) {
        for (BaseAnnotation annot : annots) {
            if (add) {
                updateListAnnot(adapter, annot);
            } else {
                removeListAnnot(adapter, annot);
            }
        }
    }

    /**
     * The first page after the given one that has a form field, or -1.
     */
    public static int getNearestNextPageWithFormField(int page) {
        int count = Document.getInstance().getPageCount();
        for (int i = page + 1; i < count; i++) {
            if (hasFormField(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The last page before the given one that has a form field, or -1.
     */
    public static int getNearestPrevPageWithFormField(int page) {
        for (int i = page - 1; i >= 0; i--) {
            if (hasFormField(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when a widget of the page belongs to a field of the form, as the page matches them.
     */
    private static boolean hasFormField(int page) {
        List<CAMDictionaryObject> annots = Document.getInstance().annotationsFromPage(page);
        if (annots != null) {
            for (CAMDictionaryObject annot : annots) {
                if (annot.get("Subtype") != null && annot.get("Subtype").equals("Widget")
                        && Form.INSTANCE.findWidgetByIndirect(annot.getIndirectObject()) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AnnotListItem createListItem(BaseAnnotation annot) {
        AnnotListItem item = new AnnotListItem();
        item.setPageNo(annot.getPageNumber());
        item.setTypeAnnot(annot.getAnnottationType().toString());
        item.setNumAnnot(annot.getNum());
        item.setGenAnnot(annot.getGen());
        item.setIdAnnot(annot.getId());
        item.setNew(annot.isNew());
        item.setAnnot(annot);
        if (annot.getAccountAnnot() != null) {
            item.setAuthorAnnot(annot.getAccountAnnot());
        }
        if (annot.getContent() != null) {
            item.setCommentAnnot(annot.getContent());
        }
        if (annot instanceof TextMarkupAnnotation && ((TextMarkupAnnotation) annot).getTextMarkup() != null) {
            item.setTextMarkup(((TextMarkupAnnotation) annot).getTextMarkup());
        }
        return item;
    }

    private static float number(Object value) {
        return ((Number) value).floatValue();
    }

    private static int component(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }
}
