/*
 * Stand-in for LibVLC's native player (org.videolan.libvlc), which cannot run on a JVM: the base
 * of the events a MediaPlayer sends to its listener.
 */
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;

    protected AbstractVLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
