/*
 * Stand-in for LibVLC's native player (org.videolan.libvlc), which cannot run on a JVM: a media
 * location with its ":option=value" options and subtitle slaves.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    final List<Slave> slaves = new ArrayList<>();

    public Media(ILibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    @Override
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    @Override
    public void addOption(String option) {
        options.add(option);
    }

    @Override
    public void addSlave(Slave slave) {
        slaves.add(slave);
    }

    @Override
    public void release() {
    }

    /** Value of a ":name=value" option, or null. */
    String option(String name) {
        String value = null;
        for (String option : options) {
            if (option.startsWith(":" + name + "=")) {
                value = option.substring(name.length() + 2);
            }
        }
        return value;
    }
}
