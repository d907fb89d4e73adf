/*
 * Hands out ARGB_8888 bitmaps for page rendering, annotations and zoom-in writing from one shared
 * LruCache whose byte budget is set by initMemoryCache. The seven-entry bitmapCacheIndex maps
 * cache slots to page numbers: slots 0–2 hold annotation bitmaps, 3–5 page bitmaps, and slot 6 the
 * zoom-in writing bitmap. The LruCache is keyed by slot number, not by page. Until initMemoryCache
 * runs, or after removeBitmapCacheManager, the getters still create bitmaps but never store them.
 * removePageBitmapIndex frees the slots of pages far from the current one so they can be reused.
 */
package com.seldetor.activity.viewfile.render;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.seldetor.config.Global;
import com.seldetor.model.ZoomInWriting;

/**
 * 管理页面Bitmap缓存，为防止OOM，所有的Bitmap都从这里获得
 */
public class BitmapHolder {
    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static BitmapHolder bitmapHolder = null;

    public static BitmapHolder getInstance() {
        if (bitmapHolder == null) {
            bitmapHolder = new BitmapHolder();
        }
        return bitmapHolder;
    }

    // 使用LruCache来缓存Bitmap
    private LruCache<Integer, Bitmap> bitmapCacheManager;
    private static final int BITMAP_CACHE_SIZE = 7;
    /**
     * Maps each slot to a page number, with -1 marking a free slot; initMemoryCache resets every
     * entry to -1.
     */
    private int[] bitmapCacheIndex = new int[BITMAP_CACHE_SIZE];


    // pageView的宽高
    private int width;
    private int height;

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
    /**
     * 实例化缓存控制类
     *
     * @param width  页面宽度
     * @param height 页面高度
     */
    public void initMemoryCache(int width, int height) {
        this.width = width;
        this.height = height;

        // 分配内存
        int imageSize = width * height * 4;

        // Budget is 3 × BITMAP_SCALE view-sized images plus 1.5 more; e.g. with BITMAP_SCALE 1, a
        // 1000×1500 view gives 6,000,000 bytes per image and a 27,000,000-byte cache.
        int cacheSize = (int) (imageSize * (Global.BITMAP_SCALE * 3 + 1 + 0.5));
        this.bitmapCacheManager = new LruCache<Integer, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                final int BYTE_PER_PIXEL = 4;
                return (bitmap.getWidth() * bitmap.getHeight() * BYTE_PER_PIXEL);
            }
        };

        // 初始缓存索引
        for (int i = 0; i < BITMAP_CACHE_SIZE; i++) {
            bitmapCacheIndex[i] = -1;
        }

    }

    /**
     * 添加Bitmap到内存缓存区
     */
    public void addBitmapToMemoryCache(Integer key, Bitmap bitmap) {
        if (null != this.bitmapCacheManager) {
            // Synchronized on the cache object; the old entry under this slot is removed before
            // the new bitmap is stored.
            synchronized (this.bitmapCacheManager) {
                this.bitmapCacheManager.remove(key);
                this.bitmapCacheManager.put(key, bitmap);
            }
        }
    }

    /**
     * 从内存缓存中取出Bitmap
     */
    public Bitmap getBitmapFromMemCache(Integer key) {
        // Returns null on a miss, and also when the cache has not been set up yet or has been
        // discarded.
        return null != this.bitmapCacheManager ? this.bitmapCacheManager.get(key) : null;
    }

    /**
     * 删除不需要的缓存索引
     */
    public void removePageBitmapIndex(int pageIndex) {
        // Resets slots 0–5 whose page lies outside pageIndex ± 1 and leaves slot 6 alone. Only the
        // index is cleared: the bitmap stays cached under the slot number and is reused by the
        // next page given that slot. E.g. pageIndex 5 keeps pages 4, 5 and 6 and frees a slot
        // holding page 8.
        for (int i = 0; i < BITMAP_CACHE_SIZE - 1; i++) {
            if ((this.bitmapCacheIndex[i] > pageIndex + 1) || (this.bitmapCacheIndex[i] < pageIndex - 1)) {
                this.bitmapCacheIndex[i] = -1;
            }
        }
    }

    /**
     * 清除Bitmap缓存
     */
    public void recycleBitmapCache() {
        if (null != this.bitmapCacheManager) {
            // Drops every cached bitmap but keeps the slot index, so pages keep their slots and
            // get new bitmaps on the next request.
            this.bitmapCacheManager.evictAll();
        }
    }

    /**
     * 销毁bitmap缓存管理器
     */
    public void removeBitmapCacheManager() {
        // After this, add calls do nothing and lookups return null until initMemoryCache runs
        // again.
        this.bitmapCacheManager = null;
    }

    /**
     * Returns the bitmap for pageIndex from slots 3–5, claiming the first free slot if the page
     * has none. A new bitmap is the view size times BITMAP_SCALE; a cached one is returned as is
     * and may still hold the pixels of the page that used the slot before.
     */
    public Bitmap getPageBitmap(int pageIndex) {
        int cacheIndex = -1;

        // 搜索pageIndex是否已存在缓存索引中
        for (int i = 3; i < BITMAP_CACHE_SIZE - 1; i++) {
            if (this.bitmapCacheIndex[i] == pageIndex) {
                cacheIndex = i;
                break;
            }
        }
        // 如果索引不存在，则生成新的索引
        if (cacheIndex == -1) {
            for (int i = 3; i < BITMAP_CACHE_SIZE - 1; i++) {
                if (this.bitmapCacheIndex[i] == -1) {
                    cacheIndex = i;
                    bitmapCacheIndex[cacheIndex] = pageIndex;
                    break;
                }
            }
        }

        // 看看bitmap是否已存在，不存在则创建之
        Bitmap pdfBitmap = getBitmapFromMemCache(cacheIndex);
        if (null == pdfBitmap) {
            int bitmapWidth = (int) (this.width * Global.BITMAP_SCALE);
            int bitmapHeight = (int) (this.height * Global.BITMAP_SCALE);
            pdfBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            addBitmapToMemoryCache(cacheIndex, pdfBitmap);
        }
        return pdfBitmap;

    }

    /**
     * Uses the same slot search as getPageBitmap, but over slots 0–2. The size comes from the
     * caller, and a cached bitmap of a different size is replaced.
     */
    public Bitmap getAnnotationBitmap(int pageIndex, int width, int height) {
        int cacheIndex = -1;

        // 搜索pageIndex是否已存在缓存索引中
        for (int i = 0; i < 3; i++) {
            if (this.bitmapCacheIndex[i] == pageIndex) {
                cacheIndex = i;
                break;
            }
        }
        // 如果索引不存在，则生成新的索引
        if (cacheIndex == -1) {
            for (int i = 0; i < 3; i++) {
                if (this.bitmapCacheIndex[i] == -1) {
                    cacheIndex = i;
                    bitmapCacheIndex[cacheIndex] = pageIndex;
                    break;
                }
            }
        }

        // 看看bitmap是否已存在且大小一致，否则创建之
        Bitmap pdfBitmap = getBitmapFromMemCache(cacheIndex);
        if ((null == pdfBitmap) || (pdfBitmap.getWidth() != width) || (pdfBitmap.getHeight() != height)) {
            pdfBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            addBitmapToMemoryCache(cacheIndex, pdfBitmap);
        }
        return pdfBitmap;
    }
    // 获取批注bitmap，不存在时不创建
    public Bitmap getAnnotationBitmap(int pageIndex) {
        // Claims a free slot for the page in the same way as the sized variant, but returns null
        // instead of creating a bitmap when none is cached.
        int cacheIndex = -1;

        // 搜索pageIndex是否已存在缓存索引中
        for (int i = 0; i < 3; i++) {
            if (this.bitmapCacheIndex[i] == pageIndex) {
                cacheIndex = i;
                break;
            }
        }
        // 如果索引不存在，则生成新的索引
        if (cacheIndex == -1) {
            for (int i = 0; i < 3; i++) {
                if (this.bitmapCacheIndex[i] == -1) {
                    cacheIndex = i;
                    bitmapCacheIndex[cacheIndex] = pageIndex;
                    break;
                }
            }
        }

        return getBitmapFromMemCache(cacheIndex);
    }

    /**
     * 删除批注Bitmap缓存
     */
    public void removeAnnotationBitmap(int pageIndex) {

        try {
            if (this.bitmapCacheManager != null) {
                int cacheIndex = -1;

                // 搜索pageIndex是否已存在缓存索引中
                for (int i = 0; i < 3; i++) {
                    if (this.bitmapCacheIndex[i] == pageIndex) {
                        cacheIndex = i;
                        break;
                    }
                }
                // A page with no annotation slot leaves the cache untouched; on removal, the
                // page's slot index entry stays set.
                if (cacheIndex != -1) {
                    this.bitmapCacheManager.remove(cacheIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap getZoomInWritingBitmap() {
        // Slot 6 is reserved for this bitmap and lies outside the ranges that the page and
        // annotation getters search.
        final int BITMAP_INDEX = 6;
        Bitmap zoomInWritingBitmap = getBitmapFromMemCache(BITMAP_INDEX);
        if (null == zoomInWritingBitmap) {
            // Sized from ZoomInWriting's width and height, truncated to int, not from the view.
            final int WIDTH = (int) (ZoomInWriting.width);
            final int HEIGHT = (int) (ZoomInWriting.height);
            zoomInWritingBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            addBitmapToMemoryCache(BITMAP_INDEX, zoomInWritingBitmap);
        }
        return zoomInWritingBitmap;
    }

    /**
     * 删除ZoomInWritingBitmap
     */
    public void removeZoomInWritingBitmap() {

        try {
            if (this.bitmapCacheManager != null) {
                final int BITMAP_INDEX = 6;
                // Removes only the bitmap; slot 6 has no index entry to clear.
                this.bitmapCacheManager.remove(BITMAP_INDEX);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
