package app.ui;

import java.util.concurrent.Callable;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/** The name NasLibrarySync calls SmbFileProbe by: 0 exists, 1 list(). */
public final class SmbFileQuery implements Callable {
    public final SmbFileProbe target;

    public SmbFileQuery(SmbFile f, int mode) {
        target = new SmbFileProbe(f, mode);
    }

    @Override
    public final Object call() throws SmbException {
        return target.call();
    }
}
