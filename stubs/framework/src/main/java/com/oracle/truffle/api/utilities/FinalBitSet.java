// Stand-in written for this project.
package com.oracle.truffle.api.utilities;

import java.util.BitSet;

/** A bit set that no longer changes. */
public final class FinalBitSet {

    private final BitSet bits;

    private FinalBitSet(BitSet bits) {
        this.bits = bits;
    }

    public static FinalBitSet valueOf(BitSet bits) {
        return new FinalBitSet((BitSet) bits.clone());
    }

    public boolean get(int index) {
        return bits.get(index);
    }
}
