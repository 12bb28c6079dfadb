package app.ui;

import android.content.Context;

/** The name the settings screen and the database call AppSettings by. */
public final class Preferences extends AppSettings {
    public Preferences(Context context, int kind) {
        super(context, kind);
    }
}
