/*
 * Background job that decodes an image at the requested size, caches it in ImageLoader.CACHE under
 * the given key and posts the outcome for the target to ImageLoader.MAIN.
 */
package app.ui;

import android.graphics.Bitmap;

import app.audio.TaskRunnable2;

// Decodifica un bitmap en segundo plano, lo guarda en caché y entrega el resultado por el handler
public final class BitmapLoadTask implements Runnable {
        public final String path;
        public final int size;
        public final String cacheKey;
        public final ImageTarget callback;

        public BitmapLoadTask(String path, int size, String key, ImageTarget target) {
            this.path = path;
            this.size = size;
            this.cacheKey = key;
            this.callback = target;
        }

        @Override
        public final void run() {
            Bitmap bitmap = ImageLoader.decodeSampled(size, path);
            if (bitmap != null) {
                ImageLoader.CACHE.put(this.cacheKey, bitmap);
            }
            // The post happens even when decoding failed, so the target is always notified, with a
            // null bitmap in that case.
            ImageLoader.MAIN.post(new TaskRunnable2(this.callback, bitmap, 17));
        }
}
