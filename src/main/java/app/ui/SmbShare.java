/*
 * Plain mutable holder for an SMB walk's video file, seasonHint and siblings, with no logic.
 */
package app.ui;

import java.util.HashMap;

import jcifs.smb.SmbFile;

/** Datos de un recorrido SMB: el video encontrado, un mapa y una temporada. */
public final class SmbShare {
    public SmbFile file;
    public int seasonHint;
    public HashMap siblings;

    public SmbShare() {
    }
}
