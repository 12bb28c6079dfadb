/*
 * Stand-in for LibVLC's native player (org.videolan.libvlc), which cannot run on a JVM: the
 * display manager MediaPlayer.attachViews takes (the app passes null).
 */
package org.videolan.libvlc.util;

public class DisplayManager {
}
