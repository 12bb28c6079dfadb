/*
 * Handles the VINCULAR broadcast. It reads the url, inscripcion and nombre extras, then passes
 * them to a DeferredTask on a new thread, together with the application context and the goAsync
 * pending result.
 */
package mx.elvarix.ckastv;

import app.audio.DeferredTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Recibe "mx.elvarix.ckastv.VINCULAR" y realiza la vinculacion en un hilo aparte.
public final class Enlace$Receptor extends BroadcastReceiver {
  @Override
  public final void onReceive(Context contexto, Intent intent) {
    String accion = intent.getAction();
    if(!"mx.elvarix.ckastv.VINCULAR".equals(accion))
      return;
    String url = intent.getStringExtra("url");
    String inscripcion = intent.getStringExtra("inscripcion");
    String nombre = intent.getStringExtra("nombre");
    // Only url and inscripcion are required; nombre may be null and is passed along as is.
    if(url == null || inscripcion == null)
      return;
    // The application context is used because the receiver's own context is only valid during
    // onReceive.
    Context app = contexto.getApplicationContext();
    // goAsync: el trabajo sale del hilo principal.
    BroadcastReceiver.PendingResult pendiente = goAsync();
    Thread hilo = new Thread(new DeferredTask(app, url, inscripcion, nombre, pendiente, 3), "castv-vincular");
    hilo.start();
  }
}
