/*
 * A library-update summary: offset counts new items, count removed ones and stats lists the
 * messages of folders that did not answer. The (int, int, SparseArray) constructor stores its
 * arguments in the same fields, so summary() is valid only after the (int) constructor.
 */
package app.ui;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Resumen de una actualización de la biblioteca.
 */
public final class SampleSizeTable {
        public int offset;
        public int count;
        public final Object stats;
        /** The warnings, under the names the scanner and the connector read them by (the same list as stats). */
        public final ArrayList<String> data = new ArrayList<>();
        public final ArrayList<String> errors = data;

        public SampleSizeTable(int type) {
            // Every type builds the summary with an empty message list.
            stats = data;
        }

        public SampleSizeTable(int offset, int count, SparseArray entries) {
            this.offset = offset;
            this.count = count;
            this.stats = entries;
        }

        // Resumen de una actualización de la biblioteca: nuevos, quitados y carpetas sin respuesta
        public String summary() {
            ArrayList messages = (ArrayList) stats;
            // Requires the summary role. A failed folder with nothing new returns just the first
            // message. Otherwise, for example, offset 3, count 1 and two messages give: Nuevo en
            // tu biblioteca: 3 · quitados: 1 · 2 carpeta(s) sin respuesta.
            if (!messages.isEmpty() && offset == 0) {
                return (String) messages.get(0);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(offset == 0 ? "Tu biblioteca ya estaba al día" : "Nuevo en tu biblioteca: " + offset);
            if (count > 0) {
                builder.append(" · quitados: ").append(count);
            }
            if (!messages.isEmpty()) {
                builder.append(" · ").append(messages.size()).append(" carpeta(s) sin respuesta");
            }
            return builder.toString();
        }
}
