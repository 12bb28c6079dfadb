package app.ui;

import android.content.Context;

/** The name the frame fallback calls ConnectorLink.uploadCapture by. */
public final class ArtworkStore {
    private ArtworkStore() {
    }

    public static void save(Context context, byte[] jpeg) {
        ConnectorLink.uploadCapture(context, jpeg);
    }
}
