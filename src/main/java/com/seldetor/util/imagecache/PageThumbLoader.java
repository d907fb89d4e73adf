package com.seldetor.util.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.seldetor.config.Global;
import com.seldetor.model.Document;
import com.seldetor.model.PageManagement;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Page thumbnails of one PDF file, for the viewer's thumbnail strip, the outline page picker and
 * the page manager. Built like FileThumbLoader, which does the same for a file's first page:
 * a memory hit is shown at once, otherwise a background task reads the disk cache or renders the
 * page while a blank placeholder is shown. The cache is the shared "Page Thumb" ImageCache, so
 * FileManager.deletePageThumb removes the same files.
 */
public class PageThumbLoader {
	private static final int MESSAGE_CLEAR = 0;
	private static final int MESSAGE_INIT_DISK_CACHE = 1;
	private static final int MESSAGE_CLOSE = 3;

	private final Resources mResources;
	private final String filePath;
	private volatile ImageCache mImageCache;
	private final Bitmap mLoadingBitmap;

	public PageThumbLoader(Context context, String filePath) {
		this.mResources = context.getResources();
		this.filePath = filePath;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, Global.PAGE_THUMB_FOLDER_NAME);
		cacheParams.setMemCacheSizePercent(0.1f);
		mImageCache = ImageCache.findOrCreateCache(cacheParams, true);
		new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
		// A white page with the proportions of the placeholder in GraphicUtils.getBitmapFromView.
		mLoadingBitmap = Bitmap.createBitmap(Global.PAGE_THUMB_SIZE, (int) (Global.PAGE_THUMB_SIZE * 1.3f), Bitmap.Config.ARGB_8888);
		mLoadingBitmap.eraseColor(Color.WHITE);
	}

	/**
	 * Shows page pageIndex (0-based) of the file.
	 */
	public void DisplayImage(int pageIndex, ImageView imageView) {
		ThumbFile thumbFile = new ThumbFile(new File(filePath), pageIndex);
		display(new ThumbRequest(thumbFile.getKey(), filePath, pageIndex, 0), imageView);
	}

	/**
	 * Shows a page of the page manager: page pageSrc of the file, or of the page's own file for a
	 * new page, turned by newRotate.
	 */
	public void DisplayImage(PageManagement page, ImageView imageView) {
		page.generateThumbKey(new File(filePath));
		String source = page.newPage ? page.filePath : filePath;
		display(new ThumbRequest(page.getThumbKey(), source, page.pageSrc, page.newRotate), imageView);
	}

	public void removeImageFromCache(String key) {
		if (mImageCache != null) {
			mImageCache.removeImageFromCache(key);
		}
	}

	public void removeImageFromCache(PageManagement page) {
		page.generateThumbKey(new File(filePath));
		removeImageFromCache(page.getThumbKey());
	}

	public void clearCache() {
		new CacheAsyncTask().execute(MESSAGE_CLEAR);
	}

	public void closeCache() {
		new CacheAsyncTask().execute(MESSAGE_CLOSE);
	}

	private void display(ThumbRequest request, ImageView imageView) {
		if (request.key == null) {
			// A new page whose file is gone has no key and nothing to render.
			cancelPotentialWork(null, imageView);
			imageView.setImageBitmap(mLoadingBitmap);
			return;
		}
		Bitmap value = null;
		if (mImageCache != null) {
			value = mImageCache.getBitmapFromMemCache(request.key);
		}
		if (value != null) {
			cancelPotentialWork(null, imageView);
			imageView.setImageBitmap(value);
		} else if (cancelPotentialWork(request.key, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, request);
		}
	}

	/**
	 * Renders the requested page with the width Global.PAGE_THUMB_SIZE. The open document is used
	 * when it is the requested file; any other file is opened for this page only. Returns null
	 * when the page cannot be rendered.
	 */
	protected Bitmap processBitmap(ThumbRequest request) {
		Document live = Document.getInstance();
		boolean useLive = live != null && request.path.equals(live.getFilePath());
		Document doc = null;
		try {
			doc = useLive ? live : new Document(request.path, true);
			if (!doc.isRadaeeValidFile() || request.page < 0 || request.page >= doc.getPageCount()) {
				return null;
			}
			PointF size = doc.getSinglePageSize(request.page);
			int width = Global.PAGE_THUMB_SIZE;
			float scale = width / size.x;
			int height = Math.max(1, (int) (scale * size.y));
			Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			doc.drawFullPageWithLockBitmap(thumb, request.page, scale, width, height);
			if (request.rotate % 360 != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(request.rotate);
				thumb = Bitmap.createBitmap(thumb, 0, 0, width, height, matrix, true);
			}
			return thumb;
		} catch (Exception e) {
			return null;
		} finally {
			if (!useLive && doc != null) {
				doc.close();
				// Opening with annotations shown is process-wide; the viewer draws annotations
				// itself and needs them hidden again.
				com.radaee.pdf.Global.setHideAnnots(true);
			}
		}
	}

	/**
	 * Returns true when no task works for the view, or its task was cancelled because it works
	 * for another key. Returns false when the task already works for this key.
	 */
	private static boolean cancelPotentialWork(String key, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			final ThumbRequest data = bitmapWorkerTask.data;
			if (key == null || data == null || !data.key.equals(key)) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * What to render: page (0-based) of the file at path, turned by rotate degrees, cached under
	 * key.
	 */
	private static class ThumbRequest {
		final String key;
		final String path;
		final int page;
		final int rotate;

		ThumbRequest(String key, String path, int page, int rotate) {
			this.key = key;
			this.path = path;
			this.page = page;
			this.rotate = rotate;
		}
	}

	private class BitmapWorkerTask extends AsyncTask<ThumbRequest, Void, Bitmap> {
		private ThumbRequest data;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(ThumbRequest... params) {
			data = params[0];
			final ImageCache cache = mImageCache;
			Bitmap bitmap = null;
			if (cache != null && !isCancelled() && getAttachedImageView() != null) {
				bitmap = cache.getBitmapFromDiskCache(data.key);
			}
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null) {
				bitmap = processBitmap(data);
			}
			if (bitmap != null && cache != null) {
				cache.addBitmapToCache(data.key, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap value) {
			if (isCancelled()) {
				value = null;
			}
			final ImageView imageView = getAttachedImageView();
			if (value != null && imageView != null) {
				imageView.setImageBitmap(value);
			}
		}

		/**
		 * The view, as long as its drawable still points to this task.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			if (this == getBitmapWorkerTask(imageView)) {
				return imageView;
			}
			return null;
		}
	}

	/**
	 * The placeholder drawable; it carries the task so that a later request for the same view can
	 * find and cancel it.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	private class CacheAsyncTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			final ImageCache cache = mImageCache;
			if (cache == null) {
				return null;
			}
			switch (params[0]) {
			case MESSAGE_CLEAR:
				cache.clearCache();
				break;
			case MESSAGE_INIT_DISK_CACHE:
				cache.initDiskCache();
				break;
			case MESSAGE_CLOSE:
				cache.close();
				mImageCache = null;
				break;
			}
			return null;
		}
	}
}
