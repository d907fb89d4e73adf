/*
 * Keeps pending PageInfo render requests in insertion order and looks them up by session number
 * with a linear scan. get, delete and setCancel each act on the first match only.
 */
package com.seldetor.activity.viewfile.render;

import java.util.ArrayList;
import java.util.Iterator;

public class PageRender {

    private ArrayList<PageInfo> queue;

    public PageRender() {
        queue = new ArrayList<PageInfo>();
    }

    public void add(PageInfo pageRender) {
        queue.add(pageRender);
    }

    public int getSize() {
        return queue.size();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public PageInfo get(long session) {
        Iterator<PageInfo> iter = queue.iterator();
        while (iter.hasNext()) {
            PageInfo p = iter.next();
            if (p.getSession() == session) {
                return p;
            }
        }

        // null when no request has this session.
        return null;
    }

    public boolean delete(long session) {
        Iterator<PageInfo> iter = queue.iterator();
        while (iter.hasNext()) {
            PageInfo p = iter.next();
            if (p.getSession() == session) {
                // The iterator is not advanced after this removal because the method returns at
                // once.
                queue.remove(p);
                return true;
            }
        }

        return false;
    }

    public boolean setCancel(long session) {
        Iterator<PageInfo> iter = queue.iterator();
        while (iter.hasNext()) {
            PageInfo p = iter.next();
            if (p.getSession() == session) {
                // Marks the request finished but leaves it in the queue; only delete removes it.
                p.setFinish(true);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        queue.clear();
    }
}
