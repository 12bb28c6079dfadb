/*
 * Background check of a source folder: it loads the source by id, opens its SMB URL and asks
 * whether it exists, then discards the answer.
 */
package app.ui;

import android.content.Context;

// Comprueba en segundo plano que la carpeta del origen exista (abre la conexión SMB)
public final class CacheRefreshTask implements Runnable {
        public final long sourceId;
        public final Context context;

        public CacheRefreshTask(Context context, long sourceId) {
            this.context = context;
            this.sourceId = sourceId;
        }

        @Override
        public final void run() {
            try {
                SmbSource source = CkastvDatabase.getInstance(context).getSource(sourceId);
                if (source != null) {
                    // Opening the file goes through NasClient.contextFor, which caches the context
                    // and dialect for this source; every failure is swallowed.
                    NasClient.openFile(source, source.buildSmbUrl()).exists();
                }
            } catch (Exception ignored) {}
        }
}
