// Stand-in written for this project.
package com.oracle.truffle.api.nodes;

/** A node that no tree adopts, so one instance can serve many callers. */
public interface UnadoptableNode {
}
