/*
 * Callable that wraps one SMB request so it can run apart from the calling thread. Mode 0 returns
 * whether the file exists as a Boolean, mode 1 returns the entry names, and any other mode returns
 * the entries as SmbFile objects. An SmbException is passed on to whoever collects the result.
 */
package app.ui;

import java.util.concurrent.Callable;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

// Consulta SMB para ejecutar aparte: 0 existencia, 1 nombres, otro archivos.
public final class SmbFileProbe implements Callable {

    public final SmbFile file;
    public final int mode;

    public SmbFileProbe(SmbFile f, int mode) {
        this.file = f;
        this.mode = mode;
    }

    @Override
    public final Object call() throws SmbException {
        switch (this.mode) {
            case 0:
                return this.file.exists();
            case 1:
                return this.file.list();
            default:
                return this.file.listFiles();
        }
    }
}
