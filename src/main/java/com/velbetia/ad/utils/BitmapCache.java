/*
 * Decodes image files into Bitmaps and keeps recent results in an LRUCache keyed by file path, so
 * a repeat request for the same path skips decoding.
 */
package com.velbetia.ad.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velbetia.ad.cache.LRUCache;

public class BitmapCache {

    public static final int CACHE_COUNT = 8;
    public static LRUCache<String, Bitmap> bitmaps = new LRUCache<String, Bitmap>(CACHE_COUNT, 0);

    /**
     * A null decode result is put into the cache as well, and a null read back from the cache
     * triggers another decode.
     */
    public synchronized static Bitmap get(String filePath) {
        Bitmap bm = bitmaps.get(filePath);
        if (bm == null) {
            bm = decodeSampledBitmapFromFile(filePath);
            bitmaps.put(filePath, bm);
        }
        return bm;
    }

    public static Bitmap decodeSampledBitmapFromFile(String filePath) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // The first pass only reads the image bounds. With inSampleSize left at 1, the second
        // decode is always full resolution.
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
