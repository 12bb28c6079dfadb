/*
 * Abstract base exposing a public, mutable Painter and Controller field.
 */
package app.settings;

import androidx.media3.exoplayer.trackselection.TrackSelector.InvalidationListener;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

public abstract class AbstractHolder {

    public InvalidationListener renderer;
    public BandwidthMeter controller;
}
