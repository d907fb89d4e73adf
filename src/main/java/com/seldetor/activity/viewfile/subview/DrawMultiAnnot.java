/*
 * Shows one draggable DrawMultiAnnotButton per vertex of a multi-point annotation on a PageView,
 * each built with its index into the vertex list. onDraw converts page-space vertices to view
 * coordinates and publishes that one list as both the reader view's vertices and its
 * drawAnnotation's vertices. It then either moves the existing handles or rebuilds them all.
 * Dragging a handle calls interateButton, which edits that shared list and forwards it to the page
 * view, while hidePoint, showPoint and showButton adjust single handles.
 */
package com.seldetor.activity.viewfile.subview;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.model.Document;
import com.seldetor.util.PDFUtils;

import java.util.ArrayList;

public class DrawMultiAnnot extends View {
    private Context context;
    private PageView parentView;
    private ReaderView grandParent;
    private boolean isShowButton;
    private boolean isShow;
    private ArrayList<DrawMultiAnnotButton> polygonButton;
    private ArrayList<PointF> vertices;

    public DrawMultiAnnot(Context context) {
        super(context);
    }

    public DrawMultiAnnot(Context context, PageView parentView, ReaderView grandParent) {
        super(context);
        this.context = context;
        this.parentView = parentView;
        isShowButton = false;
        isShow = false;
        this.grandParent = grandParent;
        polygonButton = new ArrayList<>();
        vertices = new ArrayList<>();
        this.parentView.addView(this);
    }

    public void showButton(PointF pointF) {
        vertices.add(pointF);
        // The new handle's index is the handle count before the add, so indexes follow vertex
        // order 0, 1, 2 and so on.
        DrawMultiAnnotButton polygon = new DrawMultiAnnotButton(context, polygonButton.size(), this);
        polygon.setVisibility(VISIBLE);
        polygon.bringToFront();
        polygon.setPos(pointF.x, pointF.y);
        parentView.addView(polygon);
        polygonButton.add(polygon);
    }

    public void onDraw(ArrayList<PointF> vertice) {
        ArrayList<PointF> verticesArray = new ArrayList<>(vertice.size());
        for (int i = 0; i < vertice.size(); i++) {
            PointF point = Document.getInstance().transformPoint(vertice.get(i), parentView.getPage(), parentView.getScale(), 0, false);
            verticesArray.add(point);
        }
        // Both fields now refer to the same list object, so a change made through either is seen
        // by the other.
        grandParent.drawAnnotation.vertices = grandParent.vertices = verticesArray;
        // Handles are only moved when showing is on and their count equals the vertex count. With
        // three vertices and two handles, all handles are discarded and three new ones are built
        // with indexes 0 to 2.
        if (isShowButton && polygonButton.size() == grandParent.drawAnnotation.vertices.size()) {
            for (int i = 0; i < grandParent.drawAnnotation.vertices.size(); i++) {
                polygonButton.get(i).setVisibility(VISIBLE);
                polygonButton.get(i).bringToFront();
                polygonButton.get(i).setPos(verticesArray.get(i).x, verticesArray.get(i).y);
            }
        } else {
            hide();
            vertices.addAll(verticesArray);
            for (int i = 0; i < verticesArray.size(); i++) {
                DrawMultiAnnotButton polygon = new DrawMultiAnnotButton(context, i, this);
                polygon.setVisibility(VISIBLE);
                polygon.bringToFront();
                polygon.setPos(verticesArray.get(i).x, verticesArray.get(i).y);
                parentView.addView(polygon);
                polygonButton.add(polygon);
            }
        }
    }

    /**
     * position indexes grandParent.vertices, and (px, py) is in view coordinates. The vertex is
     * written before the bounds check and restored if the move is rejected. Only
     * the editInterativeAnnotation call depends on the recomputed bounds meeting the media box
     * shrunk by 30.
     */
    public void interateButton(float px, float py, int position) {
        PointF point = new PointF(px, py);
        // set returns the previous point, which is kept so a rejected move can be undone.
        PointF oldPoint = grandParent.vertices.set(position, point);
        RectF annotRect = PDFUtils.convertVerticesToRect(Document.getInstance(), parentView.getPage(), parentView.getScale(), grandParent.vertices);
        RectF pageRect = parentView.getMediabox();
        pageRect.inset(30,30);
        // RectF.intersect returns false when the rectangles do not overlap, and on success
        // overwrites pageRect with the overlap; pageRect is not read afterwards.
        if (pageRect.intersect(annotRect)) {
            grandParent.drawAnnotation.vertices = grandParent.vertices;
            parentView.editInterativeAnnotation(null, null, null, grandParent.drawAnnotation.vertices);
        } else {
            grandParent.vertices.set(position, oldPoint);
        }
    }

    /**
     * Handles are set to GONE, removed from the page view and dropped from the list, and the local
     * vertex list is cleared. The
     * view itself is hidden even when there are no handles.
     */
    public void hide() {
        if (polygonButton != null) {
            for (int i = 0; i < polygonButton.size(); i++) {
                polygonButton.get(i).setVisibility(GONE);
                parentView.removeView(polygonButton.get(i));
            }
            polygonButton.clear();
            vertices.clear();
        }
        setVisibility(GONE);
    }

    public void hidePoint(int size) {
        polygonButton.get(size).setVisibility(GONE);
        parentView.removeView(polygonButton.get(size));
        polygonButton.remove(size);
        // Clearing the flag makes the next onDraw rebuild every handle rather than reposition
        // them.
        isShowButton = false;
    }

    public void showPoint(int size, PointF pointF) {
        // An index at or past the handle count appends a new handle built with that index, so with
        // three handles showPoint(3, p) adds a fourth. A lower index re-shows the existing handle
        // without moving it.
        if (polygonButton != null && polygonButton.size() <= size) {
            DrawMultiAnnotButton polygon = new DrawMultiAnnotButton(context, size, this);
            polygon.setVisibility(VISIBLE);
            polygon.bringToFront();
            polygon.setPos(pointF.x, pointF.y);
            parentView.addView(polygon);
            polygonButton.add(polygon);
        } else if (polygonButton != null){
            polygonButton.get(size).setVisibility(VISIBLE);
            polygonButton.get(size).bringToFront();
        }
    }

    public boolean isShowButton() {
        return isShowButton;
    }

    public void setShowButton(boolean showButton) {
        isShowButton = showButton;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }
}
