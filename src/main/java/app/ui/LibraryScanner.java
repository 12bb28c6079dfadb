package app.ui;

import android.content.Context;
import java.util.concurrent.atomic.AtomicBoolean;

/** The name the screens and the connector call SyncManager by. */
public final class LibraryScanner {
    public static final AtomicBoolean scanning = SyncManager.scanning;
    public static final AtomicBoolean running = SyncManager.scanning;

    private LibraryScanner() {
    }

    public static SampleSizeTable scan(Context context, boolean force, StringCallback callback) {
        return SyncManager.scan(context, force, callback);
    }
}
