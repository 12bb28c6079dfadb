/*
 * Reads up to length bytes of one SMB file, starting at offset, in chunks of bufferSize. It stops
 * at length, at end of file, or 25 s after startTime. Because startTime comes from the caller,
 * tasks given the same value share one deadline. The total goes into bytesRead[0] under a lock on
 * that array, so parallel tasks can share one counter; any failure is stored in errors[0] and its
 * bytes are not added.
 */
package app.ui;

import jcifs.CIFSContext;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Lee un tramo de un archivo SMB desde una posición dada, con un límite de
 * 25 s desde startTime, y suma los bytes leídos al contador compartido;
 * si falla, deja la excepción en errors[0].
 */
public final class SmbReadTask implements Runnable {

    public final String path;
    public final CIFSContext context;
    public final long offset;
    public final int bufferSize;
    public final long length;
    public final long startTime;
    public final long[] bytesRead;
    public final Exception[] errors;

    public SmbReadTask(String path, CIFSContext context, long offset, int bufferSize, long length, long startTime, long[] bytesRead,
                Exception[] errors) {
        this.path = path;
        this.context = context;
        this.offset = offset;
        this.bufferSize = bufferSize;
        this.length = length;
        this.startTime = startTime;
        this.bytesRead = bytesRead;
        this.errors = errors;
    }

    @Override
    public final void run() {
        try (SmbRandomAccessFile raf = new SmbRandomAccessFile(
                new SmbFile(path, context), "r")) {
            raf.seek(offset);
            byte[] buffer = new byte[bufferSize];
            long totalRead = 0;
            // The deadline is checked only between reads, so one slow read can run past 25 s.
            while (totalRead < length && System.currentTimeMillis() - startTime < 25_000) {
                // The cast is safe because the value is never larger than buffer.length.
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, length - totalRead));
                if (read <= 0) break;
                totalRead += read;
            }
            // Added once per task after its loop, not after each chunk.
            synchronized (bytesRead) {
                bytesRead[0] += totalRead;
            }
        } catch (Exception e) {
            errors[0] = e;
        }
    }
}
