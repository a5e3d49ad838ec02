/*
 * Singleton that fills ImageViews with book covers, decoding from disk when the file exists and
 * downloading it first otherwise. Each view is tagged with the UUID it should show, and the tag is
 * checked again on completion and before decoding, so a view rebound to another book is left
 * alone. A missing cover's view is mapped weakly by UUID and its bundle goes into
 * CoverDownloadTaskQueue. Each bundle the queue releases starts a CoverDownloadTask, whose finish
 * call shows the cover and starts the next download. Disk decoding runs on a small thread pool,
 * and bitmaps are posted back through the handler.
 */
package com.altevan.digital.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.altevan.digital.R;
import com.altevan.digital.net.CoverDownloadTask.CoverDownloadTaskBundle;
import com.altevan.digital.util.FileManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CoverDownloader {

	private static int MAX_POOL_SIZE = 3;
	// Time limit on idle threads in the thread pool
	private static int THREAD_KEEP_ALIVE_MILLIS = 1000;

	/**
	 * Assigned by the constructor: full-size decoding with 32-bit pixels.
	 */
	private static BitmapFactory.Options sBitmapOptions;
	/**
	 * Created once from the first context passed; later contexts are ignored.
	 */
	private static CoverDownloader mInstance;

	private boolean mIsEnabled = true;
	private final FileManager mFileManager;
	private final CoverDownloadTaskQueue mCoverDownloadQueue;
	/**
	 * One view per UUID: a second view waiting on the same missing cover replaces the first here,
	 * so only the latest one is updated by finish.
	 */
	private final ConcurrentHashMap<String, WeakReference<ImageView>> mImageViewMap = new ConcurrentHashMap<String, WeakReference<ImageView>>();
	private final Handler mHandler;
	private final Executor mExecutor;
	private BlockingQueue<Runnable> mCoverLoaderQueue;
	private final Context mContext;

	private CoverDownloader(Context context) {
		sBitmapOptions = new BitmapFactory.Options();
		sBitmapOptions.inSampleSize = 1;
		sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		mFileManager = FileManager.getInstance(context);
		mCoverDownloadQueue = new CoverDownloadTaskQueue();
		// Bound to the creating thread's looper; bitmaps are set on that thread, so the first
		// getInstance call needs to come from the UI thread.
		mHandler = new Handler();
		mCoverLoaderQueue = new PriorityBlockingQueue<Runnable>();
		// Idle threads end after one second. Queued loaders are ordered by
		// LoadCoverRunnable.compareTo, so the queue needs Comparable runnables and serves them by
		// UUID rather than by request order.
		mExecutor = new ThreadPoolExecutor(0, MAX_POOL_SIZE,
				THREAD_KEEP_ALIVE_MILLIS, TimeUnit.MILLISECONDS,
				mCoverLoaderQueue, new ThreadFactory() {
					public Thread newThread(Runnable r) {
						// Cover loader threads run at normal priority.
						Thread t = new Thread(r);
						t.setPriority(Thread.NORM_PRIORITY);
						return t;
					}
				});
		mContext = context;
	}

	public static synchronized CoverDownloader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CoverDownloader(context);
		}

		return mInstance;
	}

	public void load(ImageView imageView, String UUID, String url, int version) {
		// A matching tag means the view already shows or awaits this UUID, so repeated binds do
		// nothing; an untagged view always proceeds.
		if (!UUID.equals((String) imageView.getTag())) {
			imageView.setImageResource(R.drawable.loading_cover);
			imageView.setTag(UUID);

			// When disabled, the view keeps the placeholder and the new tag, so a later load with
			// the same UUID does nothing until the view is tagged differently.
			if (mIsEnabled) {
				boolean coverExists = false;
				File coverFile = mFileManager.getCoverFile(UUID);
				if (coverFile.exists()) {
					coverExists = true;
				}

				if (coverExists) {
					// If the cover exists, load it.
					displayCover(imageView, UUID, sBitmapOptions);
				} else {
					// If the cover doesn't exist, map it
					mImageViewMap.put(UUID, new WeakReference<ImageView>(
							imageView));

					// Then enqueue it (queues for download)
					CoverDownloadTaskBundle entry = mCoverDownloadQueue
							.enqueue(new CoverDownloadTaskBundle(UUID, url,
									version));

					// A null entry means the bundle was already queued or all slots are busy; it
					// starts later from finish.
					executeCoverDownload(entry);
				}
			}
		}
	}

	private void displayCover(ImageView imageView, String UUID,
			BitmapFactory.Options options) {
		Runnable displayRunner = new LoadCoverRunnable(UUID, imageView);

		mExecutor.execute(displayRunner);
	}

	private void executeCoverDownload(CoverDownloadTaskBundle entry) {
		if (entry != null) {
			CoverDownloadTask task = new CoverDownloadTask(
					mContext.getApplicationContext(), this, entry);
			task.execute();
		}
	}

	public synchronized void finish(CoverDownloadTaskBundle entry,
			File coverFile) {

		// A null file means the download failed or was skipped; the view keeps its placeholder and
		// its map entry stays.
		if (coverFile != null) {
			String UUID = entry.getUuid();

			// Remove the image view that was waiting for this cover
			WeakReference<ImageView> imageViewReference = mImageViewMap
					.remove(UUID);
			if (imageViewReference != null) {
				ImageView iView = imageViewReference.get();
				if (iView != null) {
					// The view may have been rebound to another book while the download ran.
					if (UUID.equals((String) iView.getTag())) {
						displayCover(iView, UUID, sBitmapOptions);
					}
				}
			}
		}

		// Runs even on failure so the slot is freed and the next pending download starts.
		CoverDownloadTaskBundle newEntry = mCoverDownloadQueue.finalize(entry);
		executeCoverDownload(newEntry);
	}

	public synchronized void stop() {
		mCoverDownloadQueue.clear();
		// Drops disk loads not yet started; running loaders and active downloads carry on.
		mCoverLoaderQueue.clear();
	}

	public void setEnabled(boolean isEnabled) {
		this.mIsEnabled = isEnabled;
	}

	// Class that performs the bitmap decoding for a target ImageView.
	private class LoadCoverRunnable implements Runnable,
			Comparable<LoadCoverRunnable> {
		private volatile String mUUID;
		private SoftReference<ImageView> mViewRef;

		public LoadCoverRunnable(String UUID, ImageView view) {
			mUUID = UUID;
			mViewRef = new SoftReference<ImageView>(view);
		}

		public String getUUID() {
			return mUUID;
		}

		@Override
		public void run() {
			final ImageView view = mViewRef.get();
			// Checked on the pool thread before decoding, so a view rebound since submission is
			// not decoded for.
			if (view != null && mUUID.equals((String) view.getTag())) {
				final Bitmap bitmap = mFileManager.getCoverBitmapFromDisk(
						mUUID, sBitmapOptions);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}

		@Override
		public int compareTo(LoadCoverRunnable another) {
			// Orders the priority queue by UUID string, so for example a cover with UUID "a..." is
			// decoded before "b..." whichever was requested first.
			return this.mUUID.compareTo(another.getUUID());
		}
	}
}
