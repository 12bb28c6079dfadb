/*
 * A long press opens settings with "abrir" set to "perfil". It returns true so the long press is
 * reported as handled.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import mx.elvarix.ckastv.AjustesActivity;
import mx.elvarix.ckastv.MainActivity;

public final class MainLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public MainLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity act = activity;

        Intent intent = new Intent(act, AjustesActivity.class).putExtra("abrir", "perfil");
        act.startActivity(intent);

        return true;
    }
}
