/*
 * Tests a TMDB API key and reports the outcome as a toast. Kind 0 makes a TMDB request for the
 * film "Coco" from 2017 on the calling thread, turns the outcome into a message and posts a new
 * instance of kind 1 with that message through runOnUiThread. Kind 1 shows the message as a long
 * toast.
 */
package app.ui;

import android.widget.Toast;

import mx.elvarix.ckastv.AjustesActivity;

public final class TmdbKeySaver implements Runnable {

    public final int kind;
    public final AjustesActivity activity;
    public final String text;

    /**
     * For kind 0 the text is the API key to test; for kind 1 it is the message to show.
     */
    public TmdbKeySaver(final AjustesActivity activity, final String text, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        final String text = this.text;
        final AjustesActivity ajustesActivity = this.activity;
        switch (this.kind) {
            case 0:
                String message;
                try {
                    message = "TMDB respondió, pero sin resultados.";
                    // A null result means TMDB answered without a match, so the key worked but
                    // nothing was found; only a non-null movie counts as a connected key.
                    if (new TmdbClient(text).getMovie("Coco", "2017", 0L) != null) {
                        message = "TMDB conectado. Usa «Volver a leer todo» para completar tu biblioteca.";
                    }
                } catch (final SecurityException ex) {
                    message = "TMDB rechazó la clave. Revísala.";
                } catch (final Exception ex2) {
                    message = "No se pudo conectar con TMDB (¿hay internet?).";
                }
                ajustesActivity.runOnUiThread(new TmdbKeySaver(ajustesActivity, message, 1));
                return;

            default:
                Toast.makeText(ajustesActivity, text, Toast.LENGTH_LONG).show();
        }
    }
}
