/*
 * Shared state between SmbDataSource.read and the reader threads it starts. The chunk map, indices
 * and error are guarded by lock, and read consumes chunks strictly in readIndex order.
 */
package app.ui;

import java.io.IOException;
import java.util.HashMap;

import app.audio.TaskRunnable;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Pre-buffer: varios hilos lectores bajan el archivo en bloques de 1 MB y
 * {@link SmbDataSource#read} los entrega en orden.
 */
public final class PrefetchBuffer {
    public final SmbDataSource owner;
    public final String url;
    public final long start, length;
    public volatile boolean running;
    public final Object lock;
    /**
     * Downloaded chunks not yet consumed, keyed by chunk index.
     */
    public final HashMap pending;
    public int nextChunk;
    /**
     * Index of the chunk being consumed, advanced only by SmbDataSource.read under the lock.
     */
    public int readIndex;
    public byte[] chunk;
    public int chunkOffset;
    public volatile IOException error;
    public final int chunkCount;
    public final Thread[] workers;
    public final int readAhead;

    public PrefetchBuffer(SmbDataSource owner, String url, long start, long length) {
        this.owner = owner;
        this.lock = new Object();
        this.pending = new HashMap();
        this.nextChunk = 0;
        this.readIndex = 0;
        this.chunkOffset = 0;
        this.running = true;
        this.url = url;
        this.start = start;
        this.length = length;
        // The chunk count is the ceiling of length over 1 MB: 3,670,016 bytes gives 4,718,591 /
        // 1,048,576 = 4 chunks, the last one partial.
        this.chunkCount = (int)((length + 1048575L) / 1048576L);
        // SMB1 usa más bloques en vuelo y más hilos lectores
        boolean highDepth = "SMB1".equals(NasClient.dialects.get(owner.config.id));
        this.readAhead = highDepth ? 48 : 32;
        int thrCount = highDepth ? 6 : 4;
        this.workers = new Thread[thrCount];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Thread(new TaskRunnable(6, this), "castv-lector-" + i);
            // Daemon threads do not keep the process alive if close is never called.
            workers[i].setDaemon(true);
            workers[i].start();
        }
    }

    /**
     * Accepts null and ignores close errors.
     */
    public static void closeQuietly(SmbRandomAccessFile f) {
        try {
            if (f != null) f.close();
        } catch (Exception ignored) {}
    }
}
