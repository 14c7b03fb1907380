// Stand-in written for this project.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.utilities.FinalBitSet;

/** The messages a receiver answers. A library instance serves the receivers it accepts. */
public abstract class Library extends Node {

    /** Set by the factory when this library's export hands messages on to another object. */
    LibraryExport<?> export;
    FinalBitSet delegatedMessages;

    public abstract boolean accepts(Object receiver);
}
