/*
 * One click listener whose type picks both the action and how data is cast. Type 0 opens a trailer
 * from a SearchState's YouTube key, and 1 saves and applies a list view mode string. Type 2 starts
 * a background task with string arguments, and any other type launches a LibraryItem's intent. data
 * must match the type, or the cast fails at click time.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.audio.TaskRunnable2;
import mx.elvarix.ckastv.ListaActivity;
import mx.elvarix.ckastv.MainActivity;

public final class ActivityActionListener implements View.OnClickListener {
    public final int type;
    public final Activity activity;
    public final Object data;

    public ActivityActionListener(Activity activity, Object data, int type) {
        this.type = type;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                Activity context = this.activity;
                String videoId = ((SearchState) this.data).trailerKey;
                try { 
                    // The vnd.youtube scheme targets an installed YouTube app. If starting it
                    // throws, the web watch address is tried, and a toast appears only when both
                    // attempts fail.
                    Intent vndIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(vndIntent);
                } catch (Exception e) {
                    try { 
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)); 
                        context.startActivity(webIntent); 
                    } catch (Exception ignored) { 
                        Toast.makeText(context, "Esta TV no tiene YouTube para ver el tráiler.", Toast.LENGTH_LONG).show(); 
                    }
                }
                break;

            case 1:
                ListaActivity lista = (ListaActivity) this.activity;
                lista.viewMode = (String) this.data;
                AppSettings settings = lista.settings;
                String order = lista.itemType != 5 ? lista.sortOrder : settings.prefs.getString("lista_orden", "titulo"); // a collection's forced order is not saved
                settings.prefs.edit().putString("lista_vista", lista.viewMode).putString("lista_orden", order).apply();
                lista.refreshViewMode();
                break;

            case 2: {
                MainActivity mainActivity = (MainActivity) this.activity;
                String[] update = (String[]) this.data;
                // TaskRunnable2 runs on a new thread, so the click handler returns at once.
                new Thread(new TaskRunnable2(mainActivity, update, 20)).start();
                break;
            }

            default: {
                MainActivity mainActivity = (MainActivity) this.activity;
                mainActivity.launch(((LibraryItem) this.data).intent);
                break;
            }
        }
    }
}
