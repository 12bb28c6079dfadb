/*
 * Holds parallel arrays of Entry and Sequence with a listener and a panel, and compares single
 * slots against another snapshot. The constructor requires both arrays to have the same length,
 * and size records that length.
 */
package app.settings;

import app.data.Callbacks;

import app.render.Entry;

import app.util.Check;
import app.util.Objects2;

public final class StateSnapshot {

    public final Entry[] entries;
    public final Sequence[] sequences;
    public final Callbacks listener;
    public final int size;
    public final SettingsPanel panel;

    public StateSnapshot(Entry[] entries, Sequence[] sequences, Callbacks listener, SettingsPanel panel) {
        Check.argument((entries.length == sequences.length));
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
        return Objects2.equal(this.entries[index],
                other.entries[index]) && Objects2.equal(this.sequences[index],
                        other.sequences[index]);
    }
}
