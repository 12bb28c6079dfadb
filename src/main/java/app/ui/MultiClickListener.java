/*
 * A click handler whose untyped owner, subject, holder and extra fields are cast according to
 * kind, so the constructor arguments must match the kind or the casts throw. Kind 0 flips an
 * item's watched flag in the progress store, then dismisses a dialog and runs an optional
 * callback. Other kinds do nothing.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

public final class MultiClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object subject;
    public final Object holder;
    public final Object extra;

    public MultiClickListener(Object owner, Object subject, Object holder, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.subject = subject;
        this.holder = holder;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        Runnable callback;
        switch (this.kind) {
            case 0:
                String path;
                Activity activity = (Activity) this.owner;
                LibraryItem item = (LibraryItem) this.subject;
                Dialog dialog = (Dialog) this.holder;
                callback = (Runnable) this.extra;
                CkastvDatabase db = CkastvDatabase.getInstance(activity);
                path = item.filePath;
                // Flips the item's watched flag, so a watched item is written as unwatched and
                // vice versa. The position is reset to 0 and the existing duration is kept. The
                // row is replaced for the active profile, keyed by the file path taken from
                // filePath.
                boolean selected = !item.watched;
                ContentValues values = new ContentValues();
                values.put("archivo", path);
                values.put("posicion", 0);
                values.put("duracion", Long.valueOf(db.getProgress(path)[1]));
                values.put("visto", selected ? 1 : 0);
                values.put("ultima", Long.valueOf(System.currentTimeMillis()));
                values.put("perfil", db.getProfile());
                db.getWritableDatabase().insertWithOnConflict("progreso_todos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // Bumped here because this write goes straight to the table instead of through
                // CkastvDatabase.saveProgress.
                CkastvDatabase.dataVersion++;
                dialog.dismiss();
                // The callback may be null, in which case only the dialog closes.
                if (callback != null) {
                    callback.run();
                    return;
                }
                return;
        }
    }
}
