/*
 * Streams a file from the NAS for the player. open resolves the SMB file, retries the length
 * query, sizes the requested range and picks a path: for short ranges, a plain input stream
 * skipped to the start; for ranges over 3 MB, a PrefetchBuffer. read serves bytes from the chosen
 * path and decrements remaining, and close stops the prefetch threads and releases everything. The
 * static speed fields are shared by all instances.
 */
package app.ui;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import jcifs.smb.SmbFile;

/**
 * Fuente de datos que lee por SMB directo. Los tramos de más de 3 MB se leen con un
 * pre-buffer paralelo ({@link PrefetchBuffer}).
 */
public final class SmbDataSource extends BaseDataSource {
        /** Velocidad global de lectura en MB/s, recalculada cada 3 s. */
        public static volatile double speedMbps = 0;
        /**
         * Start time and byte total of the current speed window, guarded by speedLock.
         */
        public static long windowStart = 0, windowBytes = 0;
        public static final Object speedLock = new Object();
        public static volatile long fileLength = 0;
        public final SmbSource config;
        public Uri uri;
        public boolean opened;
        /**
         * Bytes still to deliver in the opened range; read returns -1 once this reaches 0.
         */
        public long remaining;
        public SmbFile file;
        public InputStream stream;
        public PrefetchBuffer prefetcher;

        public SmbDataSource(SmbSource source) {
            super(true);
            this.config = source;
        }

        @Override
        public final Uri getUri() {
            return uri;
        }

        @Override
        public final long open(DataSpec spec) {
            try {
                this.uri = spec.uri;
                transferInitializing(spec);
                try {
                    String url = uri.toString();
                    file = NasClient.openFile(config, url);
                    Exception lastEx = null;
                    int attempt = 0;
                    long fileSize;
                    // El tamaño se pide hasta 4 veces, con esperas crecientes entre intentos
                    while (true) {
                        if (attempt >= 4) {
                            // After the fourth failed length query the last error is thrown; the
                            // waits are 600, 1200, 1800 and 2400 ms, the last one just before
                            // giving up.
                            throw lastEx;
                        }
                        try {
                            fileSize = file.length();
                            break;
                        } catch (Exception e) {
                            lastEx = e;
                            attempt++;
                            Thread.sleep(attempt * 600L);
                        }
                    }
                    if (spec.position > fileSize) {
                        // A start past the end is rejected, while a start equal to the length
                        // opens an empty range.
                        throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
                    }
                    // For example, a 10 MB file read from 2 MB with no length set leaves 8 MB,
                    // which is over the 3 MB limit, so prefetch is used; a set length is capped to
                    // what is left.
                    remaining = ((spec.length != -1) ? Math.min(spec.length, fileSize - spec.position) : fileSize - spec.position);
                    if (remaining > 3145728L) {
                        fileLength = fileSize;
                        prefetcher = new PrefetchBuffer(this, uri.toString(), spec.position, remaining);
                    } else {
                        stream = file.getInputStream();
                        long toSkip = spec.position;
                        // skip may move less than asked, so it loops; a skip of 0 or less is
                        // treated as failure so the loop cannot spin.
                        while (toSkip > 0) {
                            long skipped = stream.skip(toSkip);
                            if (skipped <= 0) {
                                throw new IOException("No se pudo avanzar en el archivo");
                            }
                            toSkip -= skipped;
                        }
                    }
                    // opened is set before transferStarted, so close knows to call transferEnded.
                    opened = true;
                    transferStarted(spec);
                    return remaining;
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    // Exceptions other than IOException are wrapped; the outer catch rethrows
                    // through sneakyThrow because open declares no checked exceptions.
                    throw new IOException(e);
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public final int read(byte[] buffer, int offset, int length) throws InterruptedIOException {
            try {
                int bytesRead;
                // A zero-length request returns 0 even at the end; with nothing remaining, the end
                // of input is reported as -1.
                if (length == 0) return 0;
                if (remaining == 0) return -1;
                int maxLen = (int) Math.min((long) length, remaining);
                PrefetchBuffer prefetch = this.prefetcher;
                if (prefetch != null) {
                    byte[] current = prefetch.chunk;
                    if (current == null || prefetch.chunkOffset >= current.length) {
                        synchronized (prefetch.lock) {
                            // Suelta el bloque consumido y avanza al siguiente
                            if (prefetch.chunk != null) {
                                prefetch.readIndex++;
                                prefetch.chunk = null;
                                prefetch.chunkOffset = 0;
                                // Releasing a chunk notifies all waiters on the lock, since the
                                // consumer has moved one chunk forward.
                                prefetch.lock.notifyAll();
                            }
                            if (prefetch.readIndex >= prefetch.chunkCount) {
                                return -1;
                            }
                            // Waits in 500 ms steps, so a stored error or a close is noticed even
                            // without a notify.
                            while (!prefetch.pending.containsKey(prefetch.readIndex)) {
                                if (prefetch.error != null) {
                                    throw prefetch.error;
                                }
                                if (!prefetch.running) {
                                    throw new InterruptedIOException();
                                }
                                try {
                                    prefetch.lock.wait(500L);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    throw new InterruptedIOException();
                                }
                            }
                            // Removing the chunk from pending drops the map's reference once the
                            // chunk is handed to the reader.
                            prefetch.chunk = (byte[]) prefetch.pending.remove(Integer.valueOf(prefetch.readIndex));
                        }
                    }
                    // Copies the smallest of the caller's request, what the range still allows and
                    // what is left in the chunk. For example, 100 bytes left and a 4096-byte
                    // request give 100.
                    bytesRead = Math.min(maxLen, prefetch.chunk.length - prefetch.chunkOffset);
                    System.arraycopy(prefetch.chunk, prefetch.chunkOffset, buffer, offset, bytesRead);
                    prefetch.chunkOffset += bytesRead;
                } else {
                    bytesRead = stream.read(buffer, offset, maxLen);
                }
                if (bytesRead == -1) {
                    return -1;
                }
                remaining -= bytesRead;
                bytesTransferred(bytesRead);
                return bytesRead;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        // Acumula bytes leídos y cada 3 s recalcula la velocidad media (MB/s)
        public static void addBytes(int n) {
            // For example, 30 MB counted over a 3000 ms window gives 10 MB/s, which is also
            // published to NasClient.throughput before the window restarts at zero.
            synchronized (speedLock) {
                long now = System.currentTimeMillis();
                if (windowStart == 0) windowStart = now;
                windowBytes += n;
                long dt = now - windowStart;
                if (dt >= 3000) {
                    speedMbps = (windowBytes / 1048576.0) / (dt / 1000.0);
                    NasClient.throughput = speedMbps;
                    windowStart = now;
                    windowBytes = 0;
                }
            }
        }

        @Override
        public final void close() throws IOException {
            uri = null;
            try {
            if (prefetcher != null) {
                // Clearing running and notifying wakes a read blocked in the wait loop, which then
                // stops with InterruptedIOException unless an error was stored; clearing pending
                // frees downloaded chunks.
                prefetcher.running = false;
                synchronized (prefetcher.lock) {
                    prefetcher.pending.clear();
                    prefetcher.lock.notifyAll();
                }
            }
            if (stream != null) {
                stream.close();
            }
        } finally {
            // The finally block releases the file and ends the transfer even when closing the
            // stream throws.
            prefetcher = null;
            stream = null;
            if (file != null) {
                file.close();
            }
            file = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

        // Relanza cualquier excepción sin declararla
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
}
