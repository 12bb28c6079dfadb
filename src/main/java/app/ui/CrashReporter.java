/*
 * Uncaught-exception handler that logs the thread name and the error through CastvUi.logError and
 * then passes both to the handler that was in place before. When no earlier handler was given, the
 * error is only logged.
 */
package app.ui;

import android.content.Context;

// Deja el error del cierre bruto en el log en vez de cerrar sin dejar rastro.
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        CastvUi.logError(context, "cierre en " + thread.getName(), error);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, error);
        }
    }
}
