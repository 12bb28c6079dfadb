package mx.elvarix.ckastv;

import app.audio.TaskRunnable2;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

// Escaneo periodico en segundo plano.
public class EscaneoJob extends JobService {
  /** Hilo del escaneo en curso: guardado para poder interrumpirlo si el sistema retira el trabajo. */
  public Thread hilo;

  /**
   * Programa el escaneo segun la configuracion: 0 o menos desactiva el trabajo; cualquier otro
   * valor son horas entre escaneos.
   */
  public static void scheduleScan(Context context) {
    JobScheduler scheduler = (JobScheduler)context.getSystemService(JobScheduler.class);
    if(scheduler == null) return;
    int horas = context.getSharedPreferences("ckastv", Context.MODE_PRIVATE).getInt("escaneo_horas", 6);
    if(horas <= 0) { // "Nunca"
      scheduler.cancel(2000);
      return;
    }
    JobInfo existente = scheduler.getPendingJob(2000);
    long periodo = horas * 3600000L;
    if(existente != null && existente.getIntervalMillis() == periodo)
      return; // Ya agendado con la misma configuracion.
    JobInfo info = new JobInfo.Builder(2000, new ComponentName(context, EscaneoJob.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPeriodic(periodo).setPersisted(true).build();
    scheduler.schedule(info);
  }

  @Override
  public final boolean onStartJob(JobParameters params) {
    hilo = new Thread(new TaskRunnable2(this, params, 16), "castv-escaneo");
    hilo.start();
    return true;
  }

  @Override
  public final boolean onStopJob(JobParameters params) {
    // El sistema detiene el trabajo: se interrumpe el hilo en curso.
    Thread actual = hilo;
    app.ui.SyncManager.stopped = actual;
    if(actual != null) actual.interrupt();
    return true;
  }
}
