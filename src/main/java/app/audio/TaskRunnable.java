/*
 * Runs one background job chosen by an integer kind, casting target to the type that job expects.
 * Kind 4 finds the newest versioned APK across the configured SMB sources, downloads it to the
 * cache and posts the install result to the UI. Kind 6 is a prefetch worker: under the buffer's
 * lock it claims chunk indexes up to a read-ahead window and fills them outside the lock. It hands
 * chunks or errors back through shared fields and notifyAll. Kinds 5 and 9 forward to one activity
 * or view call, and any other kind does nothing.
 */
package app.audio;

import androidx.media3.ui.PlayerView;

import app.ui.CkastvDatabase;
import app.ui.NasClient;
import app.ui.PrefetchBuffer;
import app.ui.SetTextRunnable;
import app.ui.SmbDataSource;
import app.ui.SmbSource;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import mx.elvarix.ckastv.ActualizarActivity;
import mx.elvarix.ckastv.SerieActivity;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run, and so decides which type target must be. A mismatch fails on the
     * cast.
     */
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4:
                ActualizarActivity activity = (ActualizarActivity) this.target;
                String message;
                try {
                    // Several sources can map to the same URL, so visited makes sure each folder
                    // is listed only once per run.
                    HashSet<String> visited = new HashSet<>();
                    SmbFile newest = null;
                    long newestVersion = 0;
                    Iterator<SmbSource> iterator = CkastvDatabase.getInstance(activity).getSources().iterator();
                    while (iterator.hasNext()) {
                        SmbSource source = iterator.next();
                        // Each source is checked in two fixed subfolders and in its own configured
                        // URL.
                        for (String path : new String[]{"smb://" + source.host + "/" + source.share + "/CASTV/", "smb://" + source.host + "/" + source.share + "/CKASTV/", source.buildSmbUrl()}) {
                            if (visited.add(path)) {
                                // Failure on one folder, such as an unreachable host, is swallowed
                                // so the remaining paths are still scanned.
                                try {
                                    SmbFile folder = NasClient.openFile(source, path);
                                    if (folder.exists()) {
                                        for (SmbFile candidate : folder.listFiles()) {
                                            String name = candidate.getName();
                                            long version;
                                            Matcher matcher = Pattern.compile("(?i)^(?:castv|ckastv)-(\\d+)\\.(\\d+)\\.(\\d+)\\.apk$").matcher(name);
                                            if (!matcher.find()) {
                                                version = 0;
                                            } else {
                                                // Packs the version into one number. For example,
                                                // ckastv-1.2.3.apk gives 1*10000 + 2*100 + 3 =
                                                // 10203.
                                                version = Long.parseLong(matcher.group(1)) * 10000
                                                        + Long.parseLong(matcher.group(2)) * 100
                                                        + Long.parseLong(matcher.group(3));
                                            }
                                            // The test is strict, so names that don't match
                                            // (version 0) are never chosen, and on a tie the first
                                            // file found is kept.
                                            if (version > newestVersion) {
                                                newest = candidate;
                                                newestVersion = version;
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                    if (newest == null) {
                        message = "No encontré ningún castv-x.y.z.apk en el NAS.";
                    } else {
                        // The download always overwrites the same cache file.
                        File file = new File(activity.getCacheDir(), "actualizacion.apk");
                        InputStream inputStream = newest.getInputStream();
                        try {
                            OutputStream outputStream = new FileOutputStream(file);
                            try {
                                byte[] buffer = new byte[65536];
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    // A read of 0 also ends the copy, not only end of stream.
                                    if (read <= 0) {
                                        break;
                                    }
                                    outputStream.write(buffer, 0, read);
                                }
                            } catch (Throwable copyError) {
                                try {
                                    outputStream.close();
                                } catch (Throwable closeError) {
                                    copyError.addSuppressed(closeError);
                                }
                                throw copyError;
                            }
                            outputStream.close();
                        } catch (Throwable writeError) {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable closeError) {
                                    writeError.addSuppressed(closeError);
                                }
                            }
                            throw writeError;
                        }
                        inputStream.close();
                        // The text this returns becomes the message shown to the user.
                        message = ActualizarActivity.installApk(activity, file, true);
                    }
                } catch (Exception e) {
                    // Any failure in the scan setup or the download ends up here as a single
                    // user-facing message.
                    message = "No se pudo leer el NAS: " + e.getMessage();
                }
                // The view must be updated on the UI thread, so the message is posted there
                // instead of being set from this worker.
                activity.runOnUiThread(new SetTextRunnable(activity, message, 0));
                return;

            case 5:
                SerieActivity serieActivity = (SerieActivity) this.target;
                serieActivity.loadSerie();
                return;

            case 6:
                PrefetchBuffer prefetch = (PrefetchBuffer) this.target;
                SmbRandomAccessFile smbRandomAccessFile = null;
                try {
                    while (prefetch.running) {
                        int chunkIndex;
                        synchronized (prefetch.lock) {
                            // The worker waits while it is a full readAhead window ahead of the
                            // reader. For example, with readIndex 3 and readAhead 4 it sleeps once
                            // nextChunk reaches 7, until readIndex moves or the buffer stops.
                            while (prefetch.running) {
                                int next = prefetch.nextChunk;
                                if (next >= prefetch.chunkCount || next - prefetch.readIndex < prefetch.readAhead) {
                                    break;
                                }
                                prefetch.lock.wait();
                            }
                            if (!prefetch.running || (chunkIndex = prefetch.nextChunk) >= prefetch.chunkCount) {
                                break;
                            }
                            // The index is claimed under the lock, and the read itself happens
                            // outside it, so the reader is not blocked during network I/O.
                            prefetch.nextChunk = chunkIndex + 1;
                        }
                        // Chunks are 1 MiB from start. For example, chunk 2 begins at start +
                        // 2097152, and the last chunk is shortened to what remains of length.
                        long offset = prefetch.start + chunkIndex * 1048576L;
                        int size = (int) Math.min(1048576L, (prefetch.start + prefetch.length) - offset);
                        byte[] chunk = new byte[size];
                        int attempts = 0;
                        while (true) {
                            try {
                                // The file is opened lazily and kept open across chunks. It is
                                // only reopened after a failed read has set it back to null.
                                if (smbRandomAccessFile == null) {
                                    smbRandomAccessFile = new SmbRandomAccessFile(NasClient.openFile(prefetch.owner.config, prefetch.url), "r");
                                }
                                smbRandomAccessFile.seek(offset);
                                int filled = 0;
                                while (filled < size) {
                                    // Each read asks for at most 256 KiB, and a negative count
                                    // means the file ended before the chunk was full.
                                    int count = smbRandomAccessFile.read(chunk, filled, Math.min(262144, size - filled));
                                    if (count < 0) {
                                        throw new EOFException("Fin inesperado del archivo");
                                    }
                                    filled += count;
                                    SmbDataSource.addBytes(count);
                                }
                            } catch (Exception readError) {
                                // Reopen the file and retry up to three times, waiting longer each time.
                                PrefetchBuffer.closeQuietly(smbRandomAccessFile);
                                smbRandomAccessFile = null;
                                // The backoff waits 600, 1200 and then 1800 ms. A fourth failure,
                                // or a stop request, ends the worker with that error.
                                if (!prefetch.running || attempts >= 3) {
                                    throw readError;
                                }
                                attempts++;
                                Thread.sleep(attempts * 600L);
                                continue;
                            }
                            synchronized (prefetch.lock) {
                                // A chunk the reader has already passed is thrown away instead of
                                // stored. notifyAll still runs so a waiting reader can check
                                // again.
                                if (chunkIndex >= prefetch.readIndex) {
                                    prefetch.pending.put(chunkIndex, chunk);
                                }
                                prefetch.lock.notifyAll();
                                break;
                            }
                        }
                    }
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored, and the file is closed below.
                    Thread.currentThread().interrupt();
                } catch (Exception error) {
                    // Errors are only recorded while the buffer is still running, so a failure
                    // caused by stopping is not reported. The reader is woken so it can see the
                    // error.
                    if (prefetch.running) {
                        prefetch.error = error instanceof IOException ? (IOException) error : new IOException(error);
                        synchronized (prefetch.lock) {
                            prefetch.lock.notifyAll();
                        }
                    }
                } catch (Throwable fatal) {
                    // For errors other than Exception, the file is closed here because the normal
                    // close below is skipped by the rethrow.
                    PrefetchBuffer.closeQuietly(smbRandomAccessFile);
                    throw fatal;
                }
                PrefetchBuffer.closeQuietly(smbRandomAccessFile);
                return;

            case 9:
                PlayerView playerView = (PlayerView) this.target;
                playerView.invalidate();
                return;
        }
    }
}
