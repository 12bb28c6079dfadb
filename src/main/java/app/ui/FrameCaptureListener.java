/*
 * Handles the result of a PixelCopy request for one video frame. A copied frame that is not nearly
 * black is sent as JPEG through ConnectorLink; anything else queues a DispatchTask on the
 * activity's I/O executor. The bitmap is recycled on both paths, so this listener owns it once the
 * copy is requested.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.PixelCopy;

import java.io.ByteArrayOutputStream;

import app.playback.DispatchTask;
import mx.elvarix.ckastv.ReproductorActivity;

/**
 * Recibe el resultado de PixelCopy: si el cuadro se copió y no es casi negro,
 * lo comprime a JPEG y lo envía; si no, recurre a la tarea alterna.
 */
public final class FrameCaptureListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final ReproductorActivity activity;
    public final Bitmap bitmap;
    public final String imageName;

    public FrameCaptureListener(ReproductorActivity activity, Bitmap bitmap, String imageName) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.imageName = imageName;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        ReproductorActivity reproductor = this.activity;
        Bitmap bitmap = this.bitmap;
        // Any other result than PixelCopy.SUCCESS skips straight to the fallback.
        if (copyResult == PixelCopy.SUCCESS) {
            // Brillo medio muestreando un pixel cada 30 px
            long brightnessSum = 0L;
            int samples = 0;
            // Sampling starts at 15 px with a 30 px stride, so the 480x270 bitmap from
            // PlaybackTicker yields 16 by 9, or 144 samples.
            for (int y = 15; y < bitmap.getHeight(); y += 30) {
                for (int x = 15; x < bitmap.getWidth(); x += 30) {
                    int pixel = bitmap.getPixel(x, y);
                    brightnessSum += (long) ((pixel >> 16 & 0xff) + (pixel >> 8 & 0xff) + (pixel & 0xff));
                    samples++;
                }
            }
            // The sum covers three channels per sample, so this is the mean channel value on a 0
            // to 255 scale. Example: 144 samples that are all 7 give 3024/432 = 7, below 8, so the
            // frame falls back.
            if (samples != 0 && brightnessSum / (samples * 3) >= 8L) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                ConnectorLink.uploadCapture(reproductor, stream.toByteArray());
                bitmap.recycle();
                return;
            }
        }

        // Si PixelCopy falla o el cuadro sale casi negro, se usa la tarea alterna
        Context applicationContext = reproductor.getApplicationContext();
        reproductor.ioExecutor.execute(new DispatchTask(reproductor, this.imageName, applicationContext, 5));
        bitmap.recycle();
    }
}
