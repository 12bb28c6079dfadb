/*
 * Holds parallel arrays of RendererConfiguration and Sequence with the tracks and the info, and compares single
 * slots against another snapshot. The constructor requires both arrays to have the same length,
 * and length records that length.
 */
package app.settings;

import androidx.media3.common.Tracks;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.RendererConfiguration;

public final class StateSnapshot {

    public final RendererConfiguration[] rendererConfigurations;
    public final Sequence[] selections;
    public final Tracks tracks;
    public final int length;
    public final Object info;

    public StateSnapshot(RendererConfiguration[] rendererConfigurations, Sequence[] selections, Tracks tracks, Object info) {
        Assertions.checkArgument((rendererConfigurations.length == selections.length));
        this.rendererConfigurations = rendererConfigurations;
        // Cloning copies only the array, not the Sequence objects in it. Later writes to the
        // caller's selections array do not show here, but writes to its rendererConfigurations array do.
        this.selections = selections.clone();
        this.tracks = tracks;
        this.info = info;
        length = rendererConfigurations.length;
    }

    public final boolean isRendererEnabled(int index) {
        return this.rendererConfigurations[index] != null;
    }

    /**
     * A null snapshot never matches. Otherwise both the configuration and the selection at index must be
     * equal, and the index must be valid in both snapshots.
     */
    public final boolean isEquivalent(StateSnapshot other, int index) {
        if (other == null) {
            return false;
        }
        return Util.areEqual(this.rendererConfigurations[index],
                other.rendererConfigurations[index]) && Util.areEqual(this.selections[index],
                        other.selections[index]);
    }
}
