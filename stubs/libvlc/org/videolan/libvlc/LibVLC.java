/*
 * Stand-in for LibVLC's native player (org.videolan.libvlc), which cannot run on a JVM: keeps the
 * options it was made with and the SMB client (jcifs-ng) its media are read through.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    final List<String> options;
    private CIFSContext smb;

    public LibVLC(Context context, List<String> options) {
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    /** Values of an option such as --sub-language=spa,es,esp, or an empty array. */
    String[] optionValues(String name) {
        for (String option : options) {
            if (option.startsWith(name + "=")) {
                return option.substring(name.length() + 1).split(",");
            }
        }
        return new String[0];
    }

    synchronized CIFSContext smbContext() throws Exception {
        if (smb == null) {
            Properties p = new Properties();
            p.setProperty("jcifs.smb.client.minVersion", "SMB202");
            p.setProperty("jcifs.smb.client.maxVersion", "SMB311");
            p.setProperty("jcifs.smb.client.responseTimeout", "10000");
            p.setProperty("jcifs.smb.client.connTimeout", "5000");
            p.setProperty("jcifs.smb.client.dfs.disabled", "true");
            smb = new BaseContext(new PropertyConfiguration(p));
        }
        return smb;
    }

    @Override
    public void release() {
    }
}
