/*
 * Background check of a source folder: it loads the source by id, opens its SMB URL and asks
 * whether it exists, then discards the answer.
 */
package app.ui;

import android.content.Context;

// Comprueba en segundo plano que la carpeta del origen exista (abre la conexión SMB)
public final class CacheRefreshTask implements Runnable {
        public final long mediaId;
        public final Context context;

        public CacheRefreshTask(Context context, long mediaId) {
            this.context = context;
            this.mediaId = mediaId;
        }

        @Override
        public final void run() {
            Context ctx = context;
            long id = mediaId;
            try {
                SmbSource source = CkastvDatabase.getInstance(ctx).getSource(id);
                if (source != null) {
                    // Opening the file goes through NasClient.contextFor, which caches the context
                    // and dialect for this source; every failure is swallowed.
                    NasClient.openFile(source, source.buildSmbUrl()).exists();
                }
            } catch (Exception ignored) {}
        }
}
