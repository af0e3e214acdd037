package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The scaled screenshot thumbnails shown on the report screens, by key, up to a number of bytes.
 * The least recently used ones are dropped first.
 */
public class SmallBitmapCache extends LruCache<String, Bitmap> {

    /**
     * @param maxBytes the most bytes of pixels the cache holds
     */
    public SmallBitmapCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
