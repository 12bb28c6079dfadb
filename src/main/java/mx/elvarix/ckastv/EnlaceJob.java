package mx.elvarix.ckastv;

import app.audio.TaskRunnable2;

import app.ui.ConnectorLink;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class EnlaceJob extends JobService {
  /** Se agenda mientras la app esta vinculada a un servidor; si no, se cancela. */
  public static void scheduleJob(Context context) {
    JobScheduler js = (JobScheduler)context.getSystemService(JobScheduler.class);
    if(js == null) return;
    if(!ConnectorLink.isLinked(context)) {
      js.cancel(2100);
      return;
    }
    if(js.getPendingJob(2100) != null)
      return;
    JobInfo info = new JobInfo.Builder(2100, new ComponentName(context, EnlaceJob.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60000L) // 15 min (minimo del sistema)
      .setPersisted(true).build();
    js.schedule(info);
  }

  @Override
  public final boolean onStartJob(JobParameters params) {
    // El trabajo corre en su propio hilo; la tarea lo da por terminado.
    new Thread(new TaskRunnable2(this, params, 15), "castv-enlace").start();
    return true;
  }

  @Override
  public final boolean onStopJob(JobParameters params) {
    return true;
  }
}
