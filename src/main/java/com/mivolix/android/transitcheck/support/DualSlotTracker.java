/*
 * Holds two int slots, with the first starting at the given default and the second at -1; record
 * writes values into them in turn, and slotsMatch compares them. Example: new DualSlotTracker(5)
 * followed by record(5) sets the second slot, so slotsMatch returns true.
 */
package com.mivolix.android.transitcheck.support;

public class DualSlotTracker {

    private int first;
    private int second;
    private boolean useFirst = true;

    public DualSlotTracker(int defaultA) {
        this.first = defaultA;
        this.second = -1;
    }

    public boolean slotsMatch() {
        return first == second;
    }

    // Alternates between the two slots, starting with the second one.
    public void record(int value) {
        useFirst = !useFirst;
        if (useFirst) {
            first = value;
        } else {
            second = value;
        }
    }
}
