/*
 * Receives a decoded image for an ImageView, and shows it only while the view still waits for that
 * URL (ImageLoader tags each view with the URL it last asked for).
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import mx.elvarix.ckastv.R;

public final class ImageTarget {
    public final String url;
    public final ImageView view;
    public final int kind;

    public ImageTarget(String url, ImageView view, int kind) {
        this.url = url;
        this.view = view;
        this.kind = kind;
    }

    public final void onLoaded(Bitmap bitmap) {
        if (bitmap != null && url.equals(view.getTag(R.id.tag_image_url))) {
            view.setImageBitmap(bitmap);
        }
    }
}
