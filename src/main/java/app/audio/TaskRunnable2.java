/*
 * Runs one of many small deferred jobs, chosen by the integer action code, usually after being
 * posted to a Handler or run on a worker thread. The jobs cover copying an update package or
 * avatar picture, playback remote commands, connector uploads, scheduled job bodies, home-screen
 * hero rendering and a network-type relay. Each branch casts target and argument to
 * the types that branch expects, so the creator must pair the action code with matching objects or
 * the cast throws ClassCastException. Several branches post follow-up runnables such as
 * SetTextRunnable, UiRunnable, ToastRunnable or MainRunnable. Every job takes one target and one
 * argument. Besides those above, the jobs show scan progress and the scan summary banner, export
 * the library to the NAS, install packages, deliver loaded images and select a grid card.
 */
package app.audio;

import app.ui.CastvUi;
import app.ui.ConnectorLink;
import app.ui.LibraryItem;
import app.ui.ImageTarget;
import app.ui.ImageLoader;
import app.ui.ListaAdapter;
import app.ui.MainRunnable;
import app.ui.SetTextRunnable;
import app.ui.NasLibrarySync;
import app.ui.ScanSummary;
import app.ui.SyncManager;
import app.ui.ToastRunnable;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import mx.elvarix.ckastv.ActualizarActivity;
import mx.elvarix.ckastv.AjustesActivity;
import mx.elvarix.ckastv.EnlaceJob;
import mx.elvarix.ckastv.EscaneoJob;
import mx.elvarix.ckastv.ListaActivity;
import mx.elvarix.ckastv.MainActivity;
import mx.elvarix.ckastv.ReproductorActivity;

public final class TaskRunnable2 implements Runnable {

	/**
	 * Selects the branch in run(); a code with no branch does nothing.
	 */
	public final int action;
	public final Object target;
	public final Object argument;

	public TaskRunnable2(Object target, Object argument, int action) {
		this.action = action;
		this.target = target;
		this.argument = argument;
	}

	/**
	 * Only info is kept, as the argument.
	 */
	public TaskRunnable2(Object target, androidx.media3.common.Format info, androidx.media3.exoplayer.DecoderReuseEvaluation details, int action) {
		this.action = action;
		this.target = target;
		this.argument = info;
	}

	@Override
	public final void run() {
		switch (this.action) {
			case 8: {
				Uri uri = (Uri) this.argument;
				final ActualizarActivity actualizarActivity = (ActualizarActivity) this.target;
				final File file = new File(actualizarActivity.getCacheDir(), "actualizacion.apk");
				boolean copied;
				try {
					InputStream inputStream = actualizarActivity.getContentResolver().openInputStream(uri);
					try {
						OutputStream outputStream = new FileOutputStream(file);
						try {
							// Copies in 64 KiB chunks; a read of 0 or -1 ends the loop.
							byte[] buffer = new byte[65536];
							while (true) {
								int read = inputStream.read(buffer);
								if (read <= 0) {
									break;
								}
								outputStream.write(buffer, 0, read);
							}
						} catch (Throwable error) {
							try {
								outputStream.close();
							} catch (Throwable closeError) {
								error.addSuppressed(closeError);
							}
							throw error;
						}
						outputStream.close();
					} catch (Throwable error) {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (Throwable closeError) {
								error.addSuppressed(closeError);
							}
						}
						throw error;
					}
					inputStream.close();
					copied = true;
				} catch (Exception readError) {
					copied = false;
				}
				// The installer only runs once the copy has been written and closed.
				String str = copied ? ActualizarActivity.installApk(actualizarActivity, file, true)
						: "No se pudo leer el archivo.";
				actualizarActivity.runOnUiThread(new SetTextRunnable(actualizarActivity, str, 1));
				return;
			}
			case 9: {
				Uri uri = (Uri) this.argument;
				AjustesActivity ajustesActivity = (AjustesActivity) this.target;
				boolean saved = false;
				try {
					InputStream inputStream = ajustesActivity.getContentResolver().openInputStream(uri);
					try {
						Bitmap decodeStream = BitmapFactory.decodeStream(inputStream);
						if (decodeStream != null) {
							// Center-crops to a square before scaling: a 1920x1080 image gives min
							// 1080, offsets (420, 0), a 1080x1080 crop, then a 256x256 JPEG at
							// quality 90 in the avatar file.
							int min = Math.min(decodeStream.getWidth(), decodeStream.getHeight());
							Bitmap createScaledBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(decodeStream, (decodeStream.getWidth() - min) / 2, (decodeStream.getHeight() - min) / 2, min, min), 256, 256, true);
							OutputStream fileOutputStream = new FileOutputStream(CastvUi.getProfileAvatarFile(ajustesActivity));
							try {
								createScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
							} catch (Throwable error) {
								try {
									fileOutputStream.close();
								} catch (Throwable closeError) {
									error.addSuppressed(closeError);
								}
								throw error;
							}
							fileOutputStream.close();
							// saved stays false when the stream does not decode or anything
							// throws, and UiRunnable action 1 then shows the failure toast.
							saved = true;
						}
					} catch (Throwable error) {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (Throwable closeError) {
								error.addSuppressed(closeError);
							}
						}
						throw error;
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception readError) {
					CastvUi.logError(ajustesActivity, "foto de perfil", readError);
				}
				ajustesActivity.runOnUiThread(new UiRunnable(ajustesActivity, saved, 1));
				return;
			}
			case 10: {
				TextView textoCrear = (TextView) this.target;
				textoCrear.setText((String) this.argument);
				return;
			}
			case 11: {
				Context context = (Context) this.target;
				ScanSummary summary = (ScanSummary) this.argument;
				AtomicBoolean syncing = NasLibrarySync.syncing;
				try {
					// Marks the export as having changes when either newCount or removedCount is
					// positive.
					NasLibrarySync.exportLibrary(context, summary.newCount > 0 || summary.removedCount > 0);
				} catch (Exception exportError) {
					CastvUi.logError(context, "guardar la biblioteca en el NAS", exportError);
				} finally {
					// The syncing flag is cleared in finally, so a failed export does not leave it
					// set and block later exports.
					syncing.set(false);
				}
				return;
			}
			case 12: {
				ReproductorActivity reproductorActivity = (ReproductorActivity) this.target;
				androidx.media3.common.Player player = reproductorActivity.player;
				// Commands are ignored while no player exists.
				if (player != null) {
					String commandName = (String) this.argument;
					int command;
					switch (commandName) {
						case "adelantar":
							command = 0;
							break;
						case "reanudar":
							command = 1;
							break;
						case "atrasar":
							command = 2;
							break;
						case "detener":
							command = 3;
							break;
						case "pausa":
							command = 4;
							break;
						default:
							command = -1;
							break;
					}
					if (command == 0) {
						// Forward seek: with current position 30000, getSeekForwardIncrement() returning 10000 and
						// duration 35000, the target 40000 is clamped to 35000; when the duration
						// is the sentinel no upper clamp is applied.
						long position = player.getSeekForwardIncrement() + player.getCurrentPosition();
						long duration = player.getDuration();
						if (duration != -9223372036854775807L) {
							position = Math.min(position, duration);
						}
						player.seekTo(Math.max(position, 0L));
					} else if (command == 1) {
						player.play();
					} else if (command == 2) {
						// Backward seek: with position 3000 and getSeekBackIncrement() returning 10000 the target is
						// -7000, which Math.max raises to 0.
						long position = (-player.getSeekBackIncrement()) + player.getCurrentPosition();
						long duration = player.getDuration();
						if (duration != -9223372036854775807L) {
							position = Math.min(position, duration);
						}
						player.seekTo(Math.max(position, 0L));
					} else if (command == 3) {
						reproductorActivity.stopPlayback();
						reproductorActivity.finish();
						return;
					} else if (command == 4) {
						player.pause();
					} else {
						// Unknown command names return without touching the player view.
						return;
					}
					// Reached after seek, resume and pause, but not after stop, which finishes the
					// activity instead.
					PlayerView contenedorVideo = reproductorActivity.playerView;
					contenedorVideo.showController();
				}
				return;
			}
			case 13: {
				// Index 1 of the String[] argument holds the package path.
				File file = new File(((String[]) this.argument)[1]);
				ActualizarActivity.installApk((Context) this.target, file, false);
				return;
			}
			case 14: {
				Context context = (Context) this.target;
				byte[] jpegData = (byte[]) this.argument;
				try {
					ConnectorLink.sendRequest(ConnectorLink.getConnectorUrl(context) + "/tv/captura", "POST", "image/jpeg", jpegData, ConnectorLink.getLinkKey(context));
					return;
				} catch (Exception ignored) {
					return;
				}
			}
			case 15: {
				JobService enlaceJob = (EnlaceJob) this.target;
				try {
					ConnectorLink.syncWithConnector(enlaceJob, false);
				} catch (Throwable syncError) {
					CastvUi.logError(enlaceJob, "enlace", syncError);
				}
				// jobFinished is always called, with no reschedule, even after the sync throws,
				// because Throwable is caught above.
				enlaceJob.jobFinished((JobParameters) this.argument, false);
				return;
			}
			case 16: {
				JobService escaneoJob = (EscaneoJob) this.target;
				try {
					SyncManager.scan(escaneoJob, false, null);
				} catch (Throwable scanError) {
					CastvUi.logError(escaneoJob, "escaneo automático", scanError);
				}
				escaneoJob.jobFinished((JobParameters) this.argument, false);
				return;
			}
			case 17:
				((ImageTarget) this.target).onLoaded((Bitmap) this.argument);
				return;
			case 18: {
				ListaActivity listaActivity = ((ListaAdapter) this.target).activity;
				View selectedView = listaActivity.gridView.getSelectedView();
				View view = (View) this.argument;
				// Acts only if the view is still the grid's selected view when this runs, so a
				// selection that moved on in the meantime is ignored.
				if (selectedView == view) {
					listaActivity.selectCard(view);
					return;
				}
				return;
			}
			case 19: {
				MainActivity mainActivity = (MainActivity) this.target;
				if (!mainActivity.isFinishing()) {
					ScanSummary update = (ScanSummary) this.argument;
					// A null summary hides the update banner (8 is View.GONE); otherwise the
					// summary shows and MainRunnable action 10 is queued for 6 seconds later.
					if (update == null) {
						mainActivity.updateBanner.setVisibility(View.GONE);
					} else {
						mainActivity.updateText.setText(update.summary());
						mainActivity.mainHandler.postDelayed(new MainRunnable(mainActivity, 10), 6000L);
						// Content reloads only when the scan found something, by the same
						// newCount or removedCount test used for exporting.
						if (update.newCount > 0 || update.removedCount > 0) {
							mainActivity.reloadContent();
						}
					}
				}
				return;
			}
			case 20: {
				MainActivity mainActivity = (MainActivity) this.target;
				String result = ActualizarActivity.installApk(mainActivity, new File(((String[]) this.argument)[1]), false);
				mainActivity.mainHandler.post(new ToastRunnable(mainActivity, result, 1));
				return;
			}
			case 21: {
				MainActivity mainActivity = (MainActivity) this.target;
				LibraryItem heroItem = (LibraryItem) this.argument;
				boolean isNew = heroItem.badge.equals("NUEVO");
				int itemId = heroItem.typeCode;
				// Badge precedence: state NUEVO wins, then progress above 0.01 or state SIGUIENTE
				// gives CONTINUAR, then typeCode 4 gives SERIE, else DESTACADO; progress 0.5 with
				// typeCode 4 gives CONTINUAR and a "Continuar" button.
				String badgeText =
						isNew ? "NUEVO" :
								(heroItem.progressFraction > 0.01f || heroItem.badge.equals("SIGUIENTE")) ? "CONTINUAR" :
										itemId == 4 ? "SERIE" : "DESTACADO";

				mainActivity.badgeText.setText(badgeText);
				mainActivity.titleText.setText(heroItem.title);
				mainActivity.subtitleText.setText(heroItem.infoLine);
				mainActivity.synopsisText.setText(heroItem.synopsis);
				mainActivity.playButton.setText(heroItem.progressFraction > 0.01f ? "▶  Continuar" :
						itemId == 4 ? "▶  Ver serie" : "▶  Reproducir");

				// Prefers backdropUrl as the image source when non-empty, at two thirds of screen width,
				// e.g. 1280 px on a 1920 px display.
				ImageLoader.loadImage(mainActivity.heroImage, heroItem.backdropUrl.isEmpty() ? heroItem.thumbnailUrl : heroItem.backdropUrl, mainActivity.getResources().getDisplayMetrics().widthPixels * 2 / 3);
				mainActivity.extraRow.removeAllViews();
				// One indicator dot per hero item; the selected one is wider and uses the accent color.
				for (int index = 0; index < mainActivity.heroItems.size(); index++) {
					View dot = new View(mainActivity);
					dot.setBackground(CastvUi.roundedBackground(index == mainActivity.heroIndex ? mainActivity.accentColor : CastvUi.withAlpha(CastvUi.textColor, 48), CastvUi.dpToPx(mainActivity, 2.0f)));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CastvUi.dpToPx(mainActivity, index == mainActivity.heroIndex ? 22.0f : 6.0f), CastvUi.dpToPx(mainActivity, 4.0f));
					params.setMargins(0, 0, CastvUi.dpToPx(mainActivity, 5.0f), 0);
					mainActivity.extraRow.addView(dot, params);
				}
				mainActivity.detailsPanel.setVisibility(View.VISIBLE);
				return;
			}
			case 22: {
				MainActivity mainActivity = (MainActivity) this.target;
				((TaskRunnable2) this.argument).run();
				mainActivity.detailsPanel.animate().alpha(1.0f).setDuration(260L).start();
				return;
			}
			case 24: {
				NetworkTypeObserver observer = (NetworkTypeObserver) this.target;
				int networkType = observer.getNetworkType();
				NetworkTypeObserver.Listener listener = (NetworkTypeObserver.Listener) this.argument;
				listener.onNetworkTypeChanged(networkType);
				return;
			}
		}
	}
}
