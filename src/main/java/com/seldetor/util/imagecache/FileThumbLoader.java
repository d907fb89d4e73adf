package com.seldetor.util.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.seldetor.model.Document;
import com.mbr.camellia.R;
import com.radaee.pdf.Global;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Enum singleton. assignContext must run before DisplayImage or processBitmap, because they use
 * mResources, mLoadingBitmap and activity, which are set only there.
 */
public enum FileThumbLoader {
	INSTANCE;
	/**
	 * The fade-in duration in milliseconds, as passed to TransitionDrawable.startTransition.
	 */
	private static final int FADE_IN_TIME = 200;
	protected Resources mResources;
	private ImageCache mImageCache;
	private ImageCache.ImageCacheParams mImageCacheParams;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = false;
	private boolean mExitTasksEarly = false;
	protected boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();
	private Context activity;
	/**
	 * Command codes for CacheAsyncTask. They must stay distinct because they are switch labels.
	 */
	private static final int MESSAGE_CLEAR = 0;
	private static final int MESSAGE_INIT_DISK_CACHE = 1;
	private static final int MESSAGE_FLUSH = 2;
	private static final int MESSAGE_CLOSE = 3;

	/**
	 * Every call rebuilds the cache parameters and schedules another disk cache initialisation.
	 */
	public void assignContext(Context context) {
		this.activity = context;
		mResources = activity.getResources();
		setUpMemCache(activity, "File Thumb");
		mLoadingBitmap = BitmapFactory.decodeResource(mResources,R.drawable.thumb_pdf_icon);
	}

	/**
	 * Loads the thumbnail of the given file into an ImageView. The memory
	 * cache is checked first; otherwise a background task renders the
	 * thumbnail while the loading bitmap is shown as a placeholder.
	 * 
	 * @param file
	 *            The file whose thumbnail is shown.
	 * @param imageView
	 *            The ImageView to bind the thumbnail to.
	 */
	public void DisplayImage(File file, ImageView imageView) {
		Bitmap value = null;
		ThumbFile d = new ThumbFile(file);
		// A memory-cache hit is shown at once on the calling thread. The disk cache is read only
		// in the background task.
		if (mImageCache != null) {
			value = mImageCache.getBitmapFromMemCache(d.getKey());
		}

		if (value != null) {
			imageView.setImageBitmap(value);
		} else if (cancelPotentialWork(d.getKey(), imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			// The placeholder carries the task reference so that later calls can find and cancel
			// the task through the view.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources,mLoadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			// NOTE: This uses the AsyncTask class of this package, not the
			// framework one.
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, d);
		}
	}
	
	public void removeImageFromCache(String pathFile){
		// Nothing is removed when no cache is set or the file no longer exists.
		if (mImageCache != null) {
			final File file = new File(pathFile);
			if (file==null || !file.exists()) {
				return;
			}else{
				ThumbFile d = new ThumbFile(file);
				mImageCache.removeImageFromCache(d.getKey());
			}
		}
	}

	public void addImageCache(
			ImageCache.ImageCacheParams cacheParams) {
		// Built from the mImageCacheParams field, which setUpMemCache assigns just before this
		// call.
		setImageCache(ImageCache.findOrCreateCache(mImageCacheParams,true));

		// Load disk cache in the background
	    new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Renders the first page of the PDF as a thumbnail. Runs on a background
	 * thread. Locked files get a password icon, invalid or unreadable files an
	 * error icon.
	 * 
	 * @param data
	 *            The file to render
	 * @return The processed bitmap
	 */
	protected Bitmap processBitmap(ThumbFile data) {
		Document doc = null;
		
		Bitmap thumb = null;
		try {
			// Global.setHideAnnots is process-wide, so every render running meanwhile also draws
			// annotations. The finally block sets it to true regardless of its value before this
			// call.
			Global.setHideAnnots(false);
			doc = new Document(data.getPath(), true);
			// Locked files get the password icon without any page being rendered.
			if (doc != null && (doc.isRadaeeValidFile() || doc.isRadaeeLockFile())) {
				if (doc.isRadaeeLockFile()) {
					thumb = BitmapFactory.decodeResource(
					activity.getResources(),
					R.drawable.thumb_pdf_password_icon);
				} else {
					PointF size = doc.getSinglePageSize(0);
					float scale;
					int width;
					int height;

					// the shorter side is scaled to 150 px
					if (size.y > size.x) {
						scale = 150.0f / (float) size.x;
						width =  150;
						height = (int) (scale * size.y);
						
					} else {
						scale = 150.0f / (float) size.y;
						width = (int) (scale * size.x);
						height = 150;
						
					}
					thumb = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					// Only page 0 is drawn.
					doc.drawFullPageWithLockBitmap(thumb, 0, scale, width, height);
				}

			} else {
				
				thumb = BitmapFactory.decodeResource(activity.getResources(),R.drawable.thumb_pdf_error_icon);
			}

		} catch (Exception e) {
			thumb = BitmapFactory.decodeResource(
					activity.getResources(),
					R.drawable.thumb_pdf_error_icon);
		} finally{
			Global.setHideAnnots(true);
			if(doc!=null){
				doc.close();
			}
		}
		return thumb;
	}

	/**
	 * Cancels any pending work attached to the provided ImageView.
	 * 
	 * @param imageView
	 */
	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Returns true if the current work has been canceled or if there was no
	 * work in progress on this image view. Returns false if the work in
	 * progress deals with the same data. The work is not stopped in that
	 * case.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data == null ? null : bitmapWorkerTask.data.getKey();
			// data is assigned only when doInBackground runs, so a queued task for the same key
			// still reads null and gets cancelled and replaced.
			if (bitmapData == null || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * @param imageView
	 *            Any imageView
	 * @return Retrieve the currently active work task (if any) associated with
	 *         this imageView. null if there is no such task.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * The actual AsyncTask that will asynchronously process the image.
	 */
	private class BitmapWorkerTask extends AsyncTask<ThumbFile, Void, Bitmap> {
		private ThumbFile data;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			// Weak so that a queued task does not keep a discarded view alive.
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Background processing.
		 */
		@Override
		protected Bitmap doInBackground(ThumbFile... params) {
			if (params == null || params.length==0||  params[0] == null) {
				// With no input, the placeholder is returned, and onPostExecute then sets it on
				// the view.
				return mLoadingBitmap;
			}
			data = params[0];
			Bitmap bitmap = null;
			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// The condition is rechecked after every wake-up or swallowed interrupt. Only
				// setPauseWork(false) or onCancelled call notifyAll.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// If the image cache is available and this task has not been
			// cancelled by another
			// thread and the ImageView that was originally bound to this task
			// is still bound back
			// to this task and our "exit early" flag is not set then try and
			// fetch the bitmap from
			// the cache
			if (mImageCache != null && !isCancelled()
					&& getAttachedImageView() != null && !mExitTasksEarly) {
				bitmap = mImageCache.getBitmapFromDiskCache(data.getKey());
			}

			// If the bitmap was not found in the cache and this task has not
			// been cancelled by
			// another thread and the ImageView that was originally bound to
			// this task is still
			// bound back to this task and our "exit early" flag is not set,
			// then call the main
			// process method
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null
					&& !mExitTasksEarly) {
				bitmap = processBitmap(data);
			}

			// If the bitmap was processed and the image cache is available,
			// then add the processed
			// bitmap to the cache for future use. Note we don't check if the
			// task was cancelled
			// here, if it was, and the thread is still running, we may as well
			// add the processed
			// bitmap to our cache as it might be used again in the future
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(data.getKey(), bitmap);
			}

			return bitmap;
		}

		/**
		 * Once the image is processed, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Bitmap value) {
			// if cancel was called on this task or the "exit early" flag is set
			// then we're done
			if (isCancelled() || mExitTasksEarly) {
				// A cancelled or early-exit task never touches the view.
				value = null;
			}

			final ImageView imageView = getAttachedImageView();
			// The view is null when it has since been bound to a newer task, so a stale result
			// cannot overwrite a newer one.
			if (value != null && imageView != null) {
				setImageBitmap(imageView, value);
			}
		}

		@Override
		protected void onCancelled(Bitmap value) {
			super.onCancelled(value);
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the
		 * ImageView's task still points to this task as well. Returns null
		 * otherwise.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			// Compares by identity: only the task the view's drawable points to may bind.
			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}
	}

	/**
	 * A custom Drawable that will be attached to the imageView while the work
	 * is in progress. Contains a reference to the actual worker task, so that
	 * it can be stopped if a new binding is required, and makes sure that only
	 * the last started worker task can bind its result.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so that the drawable does not keep a finished task alive.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Called when the processing is complete and the final bitmap should be
	 * set on the ImageView.
	 * 
	 * @param imageView
	 * @param bitmap
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			final TransitionDrawable td = new TransitionDrawable(
					new Drawable[] { new ColorDrawable(android.graphics.Color.TRANSPARENT),
							new BitmapDrawable(mResources, bitmap) });

			imageView.setImageDrawable(td);
			// Cross-fades from the first layer to the bitmap over FADE_IN_TIME ms.
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Pause any ongoing background work. This can be used as a temporary
	 * measure to improve performance. For example background work could be
	 * paused when a ListView or GridView is being scrolled using a
	 * {@link android.widget.AbsListView.OnScrollListener} to keep
	 * scrolling smooth.
	 * <p>
	 * If work is paused, be sure setPauseWork(false) is called again before
	 * your fragment or activity is destroyed (for example during
	 * {@link Activity#onPause()}), or there is a risk the background thread will
	 * never finish.
	 */
	public void setPauseWork(boolean pauseWork) {

		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			// Only unpausing wakes the waiters. Pausing affects tasks that reach the wait
			// afterwards.
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

    /*
     * Cache-related task methods
     */

    /**
     * Initialize the disk cache. Normally this just involves opening the cache
     * files, but that may take a while, so we want to do it in another thread
     * to avoid blocking the UI thread.
     */
	protected void initDiskCacheInternal() {
		if (mImageCache != null) {
			mImageCache.initDiskCache();
		}
	}

	protected void clearCacheInternal() {
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
	}

	protected void flushCacheInternal() {
		if (mImageCache != null) {
			mImageCache.flush();
		}
	}

	protected void closeCacheInternal() {
		if (mImageCache != null) {
			mImageCache.close();
			// Cleared so that later calls skip the closed cache. Thumbnails are then rendered on
			// every request and never cached.
			mImageCache = null;
		}
	}

	public void clearCache() {
		new CacheAsyncTask().execute(MESSAGE_CLEAR);
	}

	public void flushCache() {
		new CacheAsyncTask().execute(MESSAGE_FLUSH);
	}

	public void closeCache() {
		new CacheAsyncTask().execute(MESSAGE_CLOSE);
	}

	protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			// Commands arrive as a boxed Integer. Missing input and unknown codes do nothing.
			if (params == null || params.length==0 || params[0] == null) {
				return null;
			}
			switch ((Integer) params[0]) {
			case MESSAGE_CLEAR:
				clearCacheInternal();
				break;
			case MESSAGE_INIT_DISK_CACHE:
				initDiskCacheInternal();
				break;
			case MESSAGE_FLUSH:
				flushCacheInternal();
				break;
			case MESSAGE_CLOSE:
				closeCacheInternal();
				break;
			}
			return null;
		}
	}

	private void setUpMemCache(Context activity,String aFilePath){
		
		// "File Thumb" is the name passed by assignContext.
		mImageCacheParams = new ImageCache.ImageCacheParams(activity,aFilePath);
		mImageCacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory
		addImageCache(mImageCacheParams);	
	}

}
