/*
 * Decodes product image files at reduced size and keeps them in an in-memory LRU cache. The key
 * changes when the display size changes or the file is newer, so either case gets its own entry.
 */
package com.selrolia.offlinefruitvegpos.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;

/** Product images decoded at about the size they are shown, kept in memory by path and size. */
public class GridImageCache {

    /**
     * Capacity is an eighth of the heap limit in kilobytes, and sizeOf counts each bitmap in
     * kilobytes with a minimum of one, so both use the same unit.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8 / 1024, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getByteCount() / 1024);
        }
    };

    /** The image at the file path (or file:// URI) scaled to about sizeDp, or null when it cannot be read. */
    public static Bitmap load(String pathOrUri, int sizeDp) {
        if (pathOrUri == null || pathOrUri.trim().length() == 0) {
            return null;
        }
        String path = pathOrUri.trim();
        if (path.startsWith("file:")) {
            path = Uri.parse(path).getPath();
        }
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // The modification time in the key means a file replaced at the same path is decoded
        // afresh.
        String key = path + "|" + sizeDp + "|" + file.lastModified();
        Bitmap cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        int sizePx = Math.max(1, (int) (sizeDp * Resources.getSystem().getDisplayMetrics().density));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass reads only width and height; an unreadable file leaves them unset and returns
        // null.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Halves while both sides would still reach sizePx. A 1000×800 image at 60 dp and density
        // 2 (120 px) stops at 4 and decodes to 250×200.
        while (bounds.outWidth / (sample * 2) >= sizePx && bounds.outHeight / (sample * 2) >= sizePx) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        if (bm == null) {
            return null;
        }
        cache.put(key, bm);
        return bm;
    }
}
