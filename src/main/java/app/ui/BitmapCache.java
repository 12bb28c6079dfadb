/*
 * LRU cache of bitmaps whose limit counts bytes, not entries.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Caché LRU de bitmaps (thread-safe), medida en bytes. */
public final class BitmapCache extends LruCache {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(Object key, Object value) {
        Bitmap bitmap = (Bitmap)value;
        // The key is ignored; for example, a 200x300 ARGB_8888 bitmap counts as 240,000 bytes.
        return bitmap.getByteCount();
    }
}
