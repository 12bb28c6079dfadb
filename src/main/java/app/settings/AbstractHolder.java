/*
 * Abstract base exposing a public, mutable InvalidationListener and BandwidthMeter field.
 */
package app.settings;

import androidx.media3.exoplayer.trackselection.TrackSelector.InvalidationListener;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

public abstract class AbstractHolder {

    public InvalidationListener listener;
    public BandwidthMeter bandwidthMeter;
}
