/*
 * Keeps recently used bitmaps in a two-level process-wide cache: a size-bounded, access-ordered
 * map of strong references whose evicted entries drop into a map of soft references the garbage
 * collector may empty. get looks in the strong map, then the soft map, and removes whatever it
 * returns. clear recycles every reachable bitmap and empties both maps; reset schedules that clear
 * after a delay, pushing it back on each call.
 */
package com.altevan.digital.util;

import android.graphics.Bitmap;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapCache {
  public static final int DEFAULT_HARD_CACHE_SIZE = 12;
  public static final int DELAY_BEFORE_PURGE = 10 * 1000; // in milliseconds
  private int mCacheSize = DEFAULT_HARD_CACHE_SIZE;
  
  private static BitmapCache mInstance;
  
  private BitmapCache() {}
  private BitmapCache(int cacheSize) {
    mCacheSize = cacheSize;
  }
  
  public static BitmapCache getInstance() {
    if (mInstance == null) {
      mInstance = new BitmapCache();
    }
    return mInstance;
  }
  
  /**
   * The size takes effect only on the first call; an existing instance is returned unchanged.
   */
  public static BitmapCache getInstance(int cacheSize) {
    if (mInstance == null) {
      mInstance = new BitmapCache(cacheSize);
    }
    return mInstance;
  }
  
  private final LinkedHashMap<String, Bitmap> sHardBitmapCache =
    new LinkedHashMap<String, Bitmap>(mCacheSize / 2, 0.75f, true) {
    private static final long serialVersionUID = -664874534783504239L;
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
      // With size 12, the 13th distinct put moves the least recently used bitmap into the soft
      // map.
      if (size() > mCacheSize) {
        sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
        return true;
      } else {
        return false;
      }
    }
  };
  
  // Soft cache for bitmaps kicked out of hard cache
  private final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache =
    new ConcurrentHashMap<String, SoftReference<Bitmap>>(mCacheSize / 2);
  /**
   * A Handler created without a Looper binds to the constructing thread's Looper, so the purge
   * runs on that thread.
   */
  private final Handler purgeHandler = new Handler();
  private final Runnable purger = new Runnable() {
    @Override
    public void run() {
      clear();
    }
  };
  
  public void add(String url, Bitmap bitmap) {
    if (bitmap != null) {
      synchronized (sHardBitmapCache) {
        sHardBitmapCache.put(url, bitmap);
      }
    }
  }
  
  public Bitmap get(String id) {
    synchronized (sHardBitmapCache) {
      final Bitmap bitmap = sHardBitmapCache.get(id);
      // A hit is removed, so a repeated get returns null until the bitmap is added again.
      if (bitmap != null) {
        sHardBitmapCache.remove(id);
        return bitmap;
      }
    }
    // Soft bitmap cache
    final SoftReference<Bitmap> bitmapReference =
      sSoftBitmapCache.get(id);
    if (bitmapReference != null) {
      final Bitmap bitmap = bitmapReference.get();
      if (bitmap != null) {
        // bitmap found in soft cache
        sSoftBitmapCache.remove(id);
        return bitmap;
      } else {
        // Bitmap removed from soft cache by gc
        sSoftBitmapCache.remove(id);
      }
    }
    return null;
  }

  public void clear() {
    synchronized (sHardBitmapCache) {
      // Bitmaps are recycled before the maps are emptied, under the hard-map lock so no add or get
      // interleaves.
      recycleBitmaps();
      sHardBitmapCache.clear();
      sSoftBitmapCache.clear();
    }
    System.gc();
  }
  
  private synchronized void recycleBitmaps() {
    // Recycle the bitmaps in the hard cache.
    for (Map.Entry<String, Bitmap> entry : sHardBitmapCache.entrySet()) {
      entry.getValue().recycle();
      entry.setValue(null);
    }
    
    // Recycle bitmaps in the soft cache and clear their references
    for (ConcurrentHashMap.Entry<String, SoftReference<Bitmap>> entry : sSoftBitmapCache.entrySet()) {
      // Entries already collected return null and are skipped.
      if (entry.getValue().get() != null) {
        entry.getValue().get().recycle();
        entry.getValue().clear();
      }
    }
  }
  
  /**
   * Allow a new delay before the automatic cache clear is done.
   */
  public void reset() {
    purgeHandler.removeCallbacks(purger);
    // Removing first keeps only the latest timer, so the clear fires 10 seconds after the last
    // reset.
    purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
  }
}
