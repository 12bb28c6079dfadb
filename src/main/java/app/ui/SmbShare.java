/*
 * Plain mutable holder for an SMB walk's root folder, counter and map, with no logic.
 */
package app.ui;

import java.util.HashMap;

import jcifs.smb.SmbFile;

/** Datos de un recorrido SMB: la carpeta raíz, un mapa y un contador. */
public final class SmbShare {
    public SmbFile root;
    public int count;
    public HashMap extras;

    public SmbShare() {
    }
}
