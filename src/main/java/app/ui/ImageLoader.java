package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mx.elvarix.ckastv.R;

public abstract class ImageLoader {

    // ── Pool de hilos ─────────────────────────────────────────────────────────
    public static final ExecutorService EXECUTOR =
            Executors.newFixedThreadPool(3);

    // Handler del hilo principal
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    // ── Caché de texturas (LRU, 1/6 de la RAM máxima) ────────────────────────
    public static final BitmapCache CACHE = new BitmapCache(
            (int) (Runtime.getRuntime().maxMemory() / 6L));

    public static void loadImage(ImageView view, String url, int maxPx) {
        // Marcar la URL de este view
        view.setTag(R.id.tag_image_url, url);

        if (url == null || url.isEmpty()) {
            view.setImageDrawable(null);
            return;
        }

        String cacheKey = url + '@' + maxPx;

        // 1. Acierto inmediato en caché → sin tarea en segundo plano
        Bitmap cached = (Bitmap) CACHE.get(cacheKey);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }

        // 2. Mostrar vacío mientras carga
        view.setImageDrawable(null);

        // 3. Cargar en background
        ImageTarget target = new ImageTarget(url, view, 4);
        String pendingKey = url + '@' + maxPx;
        Bitmap pending = (Bitmap) CACHE.get(pendingKey);
        if (pending != null) {
            target.onLoaded(pending);
        } else {
            EXECUTOR.execute(new BitmapLoadTask(url, maxPx, pendingKey, target));
        }
    }

    public static Bitmap decodeSampled(int maxPx, String fileUrl) {
        if (fileUrl == null || !fileUrl.startsWith("file://")) return null;
        String path = fileUrl.substring("file://".length());
        try {
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, probe);

            // A width of zero or less from the bounds pass means the file could not be decoded, so
            // no second pass is tried.
            if (probe.outWidth <= 0) return null;

            // Escala potencia de 2 (hasta llegar a maxPx)
            int inSample = 1;
            while (probe.outWidth / (inSample * 2) >= maxPx) inSample *= 2;

            // The sample size doubles while half the width still reaches maxPx. For outWidth 1920
            // and maxPx 300 it goes to 2 (960), then 4 (480), and stops before 8 (240 < 300), so
            // the decode is 480 px wide. The decoded width stays at least maxPx unless the source
            // is narrower, and height plays no part.
            probe.inJustDecodeBounds = false;
            probe.inSampleSize = inSample;
            probe.inPreferredConfig = Bitmap.Config.RGB_565;  // 50% menos memoria que ARGB_8888

            return BitmapFactory.decodeFile(path, probe);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
