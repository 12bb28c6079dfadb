package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mx.elvarix.ckastv.MainActivity;

/** Kind 1: reloads the home when an app is installed, removed or changed. */
public final class PackageChangeReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public PackageChangeReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 1) {
            ((MainActivity) target).reloadContent();
        }
    }
}
