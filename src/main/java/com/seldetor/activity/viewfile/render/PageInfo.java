/*
 * Holds the offsets, scales and visible area for one page render request, tagged with a session
 * number unique within the process. Sessions come from the static synchronized nextSession, so
 * instances created in the same millisecond on any thread still get distinct, increasing values.
 * PageRender finds and cancels requests by this number.
 */
package com.seldetor.activity.viewfile.render;

import android.graphics.RectF;

import java.util.Random;

public class PageInfo {

    private long session;
    private float offsetX;
    private float offsetY;
    private float scale1;
    private float scale2;
    private float lastScale;
    private RectF viewArea;
    private boolean isFinish;
    /**
     * Last session handed out; it is shared by all instances and is read and written only inside
     * nextSession.
     */
    private static long lastSession;

    public PageInfo(float offsetX, float offsetY, float scale1,
                    float scale2, float lastScale, RectF viewArea) {

        Random random = new Random();
        int randomNumber = random.nextInt(10);

        // Milliseconds times 10 plus a digit 0-9, e.g. 1234 ms gives 12340 to 12349. A value not
        // above the last one handed out is raised to one past it, so sessions never repeat.
        session = nextSession(System.currentTimeMillis() * 10 + randomNumber);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale1 = scale1;
        this.scale2 = scale2;
        this.lastScale = lastScale;
        this.viewArea = viewArea;
        isFinish = false;
    }

    /**
     * Leaves the offsets and scales at 0 and viewArea null; only the session and the finish flag
     * are set.
     */
    public PageInfo() {
        Random random = new Random();
        int randomNumber = random.nextInt(10);

        session = nextSession(System.currentTimeMillis() * 10 + randomNumber);
        isFinish = false;
    }

    private static synchronized long nextSession(long candidate) {
        // E.g. candidate 12340 after 12345 was issued becomes 12346.
        if (candidate <= lastSession) {
            candidate = lastSession + 1;
        }
        lastSession = candidate;
        return candidate;
    }

    public long getSession() {
        return session;
    }

    /**
     * Overwrites the session without going through nextSession, so uniqueness then depends on the
     * caller.
     */
    public void setSession(long session) {
        this.session = session;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getLastScale() {
        return lastScale;
    }

    public void setLastScale(float lastScale) {
        this.lastScale = lastScale;
    }

    public float getScale1() {
        return scale1;
    }

    public void setScale1(float scale1) {
        this.scale1 = scale1;
    }

    public float getScale2() {
        return scale2;
    }

    public void setScale2(float scale2) {
        this.scale2 = scale2;
    }

    public RectF getViewArea() {
        return viewArea;
    }

    public void setViewArea(RectF viewArea) {
        this.viewArea = viewArea;
    }

    public boolean isFinish() {
        return isFinish;
    }

    /**
     * Set to true by PageRender.setCancel to mark the request as cancelled.
     */
    public void setFinish(boolean isFinish) {
        this.isFinish = isFinish;
    }

}
