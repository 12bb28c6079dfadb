/*
 * Stand-in for LibVLC's native player (org.videolan.libvlc), which cannot run on a JVM: the
 * LibVLC instance interface that Media and MediaPlayer take.
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
    void release();
}
