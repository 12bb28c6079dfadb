/*
 * A library-update summary: newCount counts new items, removedCount removed ones and warnings
 * lists the messages of folders that did not answer.
 */
package app.ui;

import java.util.ArrayList;

/**
 * Resumen de una actualización de la biblioteca.
 */
public final class ScanSummary {
        public int newCount;
        public int removedCount;
        public final ArrayList<String> warnings = new ArrayList<>();

        // Resumen de una actualización de la biblioteca: nuevos, quitados y carpetas sin respuesta
        public String summary() {
            // A failed folder with nothing new returns just the first message. Otherwise, for
            // example, newCount 3, removedCount 1 and two messages give: Nuevo en tu biblioteca:
            // 3 · quitados: 1 · 2 carpeta(s) sin respuesta.
            if (!warnings.isEmpty() && newCount == 0) {
                return warnings.get(0);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(newCount == 0 ? "Tu biblioteca ya estaba al día" : "Nuevo en tu biblioteca: " + newCount);
            if (removedCount > 0) {
                builder.append(" · quitados: ").append(removedCount);
            }
            if (!warnings.isEmpty()) {
                builder.append(" · ").append(warnings.size()).append(" carpeta(s) sin respuesta");
            }
            return builder.toString();
        }
}
