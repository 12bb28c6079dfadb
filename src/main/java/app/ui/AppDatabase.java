package app.ui;

import android.content.Context;

/** The name the update search calls CkastvDatabase by. */
public final class AppDatabase {
    private AppDatabase() {
    }

    public static CkastvDatabase getInstance(Context context) {
        return CkastvDatabase.getInstance(context);
    }
}
