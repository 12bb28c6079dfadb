/*
 * Carries a single boolean to one of two jobs picked by the action code: report the avatar-save
 * result in settings, or run a library scan for the main screen. The scan branch posts
 * MainRunnable action 2 before scanning and TaskRunnable2 action 19 with the summary afterwards.
 */
package app.audio;

import app.ui.CkastvDatabase;
import app.ui.SyncManager;
import app.ui.MainCallback;
import app.ui.MainRunnable;
import app.ui.ScanSummary;

import android.os.Handler;
import android.widget.Toast;

import mx.elvarix.ckastv.AjustesActivity;
import mx.elvarix.ckastv.MainActivity;

public final class UiRunnable implements Runnable {

	public final Object target;
	public final boolean flag;

	public UiRunnable(Object target, boolean flag, int action) {
		this.action = action;
		this.target = target;
		this.flag = flag;
	}

	@Override
	public final void run() {
		switch (this.action) {
			case 1: {
				AjustesActivity ajustesActivity = (AjustesActivity) this.target;
				Toast.makeText(ajustesActivity, this.flag ? "Foto de perfil guardada" : "No se pudo leer esa imagen", Toast.LENGTH_SHORT).show();
				// Storing the current time under perfil_rev changes the value on every attempt,
				// success or not, before refresh runs.
				ajustesActivity.settings.putString("perfil_rev", String.valueOf(System.currentTimeMillis()));
				ajustesActivity.buildSettingsList();
				return;
			}
			default: {
				MainActivity mainActivity = (MainActivity) this.target;
				// With no sources configured nothing is posted or scanned.
				if (!CkastvDatabase.getInstance(mainActivity).getSources().isEmpty()) {
					boolean refreshAll = this.flag;
					final Handler handler = mainActivity.mainHandler;
					handler.post(new MainRunnable(mainActivity, 2));
					final MainCallback callback = new MainCallback(mainActivity);
					// The scan runs on the calling thread; its summary is handed to TaskRunnable2
					// action 19 on the main handler.
					final ScanSummary summary = SyncManager.scan(mainActivity, refreshAll, callback);
					handler.post(new TaskRunnable2(mainActivity, summary, 19));
					return;
				}
				return;
			}
		}
	}

	public final int action;
}
