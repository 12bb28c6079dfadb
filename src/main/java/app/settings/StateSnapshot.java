/*
 * Holds parallel arrays of Entry and Sequence with a listener and a panel, and compares single
 * slots against another snapshot. The constructor requires both arrays to have the same length,
 * and size records that length.
 */
package app.settings;

import androidx.media3.common.Tracks;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.RendererConfiguration;

public final class StateSnapshot {

    public final RendererConfiguration[] entries;
    public final Sequence[] sequences;
    public final Tracks listener;
    public final int size;
    public final Object panel;

    public StateSnapshot(RendererConfiguration[] entries, Sequence[] sequences, Tracks listener, Object panel) {
        Assertions.checkArgument((entries.length == sequences.length));
        this.entries = entries;
        // Cloning copies only the array, not the Sequence objects in it. Later writes to the
        // caller's sequences array do not show here, but writes to its entries array do.
        this.sequences = sequences.clone();
        this.listener = listener;
        this.panel = panel;
        size = entries.length;
    }

    public final boolean hasEntry(int index) {
        return this.entries[index] != null;
    }

    /**
     * A null snapshot never matches. Otherwise both the entry and the sequence at index must be
     * equal, and the index must be valid in both snapshots.
     */
    public final boolean sameAt(StateSnapshot other, int index) {
        if (other == null) {
            return false;
        }
        return Util.areEqual(this.entries[index],
                other.entries[index]) && Util.areEqual(this.sequences[index],
                        other.sequences[index]);
    }
}
