/*
 * Holds the view state for a document page: form-field text being edited, a position, zoom ratios,
 * rotation ratios, flags, the current selection range and a scale. Every field is public and also
 * has a getter and setter, so callers may use either way and see the same value. The constructor
 * sets only the two zoom ratios; all other values start at their declared defaults.
 */
package com.seldetor.model;

public class RotationObject {

    /**
     * Text of the form field being edited; null until set.
     */
    public String formEditingText;

    /**
     * Selection index within formEditingText; 0 until set.
     */
    public int formEditingSelection;

    /**
     * Starts false and is changed only through setShowZoomInWriting.
     */
    private boolean isShowZoomInWriting = false;

    /**
     * Starts false and is changed only through setActiveZoomInWriting and read through
     * isActiveZoomInWriting.
     */
    private boolean isActivieZoomInWriting = false;

    // Rotate Object
    public int left, top;

    // Zoom In/Out
    public float zoomInWidthRatio, zoomInHeightRatio;
    /**
     * -1 until a page is assigned; callers read it back through getZoomInWritingPage.
     */
    public int zoomInWritingPage = -1;

    // Xu ly khi rotation
    public double xRatio = 0.0;
    /**
     * Like xRatio, starts at 0.0 and stays there until a caller sets it.
     */
    public double yRatio = 0.0;

    /**
     * Both flags start false and change only when a caller sets them.
     */
    public boolean orientation = false;
    public boolean rotateFinish = false;

    public boolean isShowQuickAction = false;

    // Curently page position in selection
    public int startPage = -1;

    /**
     * Start and end of the selection each pair a page with a glyph; all four are -1 until a
     * selection is recorded.
     */
    public int startGlyph = -1;

    public int endPage = -1;

    public int endGlyph = -1;

    /**
     * Starts at 1, so a caller that never sets it reads a scale of one.
     */
    public float scale = 1;

    /**
     * Sets both zoom ratios to 1, so an object that is never zoomed reports a 1:1 size rather than
     * the float default of 0.
     */
    public RotationObject() {
        zoomInWidthRatio = 1;
        zoomInHeightRatio = 1;
    }

    public String getFormEditingText() {
        return formEditingText;
    }

    public void setFormEditingText(String formEditingText) {
        this.formEditingText = formEditingText;
    }

    public int getFormEditingSelection() {
        return formEditingSelection;
    }

    public void setFormEditingSelection(int formEditingSelection) {
        this.formEditingSelection = formEditingSelection;
    }

    public double getxRatio() {
        return xRatio;
    }

    public void setxRatio(double xRatio) {
        this.xRatio = xRatio;
    }

    public double getyRatio() {
        return yRatio;
    }

    public void setyRatio(double yRatio) {
        this.yRatio = yRatio;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isOrientation() {
        return orientation;
    }

    public void setOrientation(boolean orientation) {
        this.orientation = orientation;
    }

    public boolean isRotateFinish() {
        return rotateFinish;
    }

    public void setRotateFinish(boolean rotateFinish) {
        this.rotateFinish = rotateFinish;
    }

    public boolean isShowQuickAction() {
        return isShowQuickAction;
    }

    public void setShowQuickAction(boolean isShowQuickAction) {
        this.isShowQuickAction = isShowQuickAction;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public int getStartGlyph() {
        return startGlyph;
    }

    public void setStartGlyph(int startGlyph) {
        this.startGlyph = startGlyph;
    }

    public int getEndGlyph() {
        return endGlyph;
    }

    public void setEndGlyph(int endGlyph) {
        this.endGlyph = endGlyph;
    }

    public void setShowZoomInWriting(boolean isShowZoomInWriting) {
        this.isShowZoomInWriting = isShowZoomInWriting;
    }

    public boolean isShowZoomInWriting() {
        return isShowZoomInWriting;
    }

    public void setActiveZoomInWriting(boolean isActivieZoomInWriting) {
        this.isActivieZoomInWriting = isActivieZoomInWriting;
    }

    public boolean isActiveZoomInWriting() {
        return isActivieZoomInWriting;
    }

    public void setZoomInWritingPage(int zoomInWritingPage) {
        this.zoomInWritingPage = zoomInWritingPage;
    }

    public int getZoomInWritingPage() {
        return zoomInWritingPage;
    }

    public void setZoomInHeightRatio(float zoomInHeightRatio) {
        this.zoomInHeightRatio = zoomInHeightRatio;
    }

    public void setZoomInWidthRatio(float zoomInWidthRatio) {
        this.zoomInWidthRatio = zoomInWidthRatio;
    }

    public float getZoomInHeightRatio() {
        return zoomInHeightRatio;
    }

    public float getZoomInWidthRatio() {
        return zoomInWidthRatio;
    }
}
