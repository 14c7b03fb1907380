// Stand-in written for this project.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** A node of a tree. Cached libraries are nodes, adopted by the nodes that use them. */
public abstract class Node {

    /** Guards every change to a tree. */
    private static final Lock LOCK = new ReentrantLock();

    private Node parent;

    /** Marks a field that holds a child node. */
    @Target(ElementType.FIELD)
    public @interface Child {
    }

    /** Adopts the child, unless it is unadoptable, and returns it. */
    protected final <T extends Node> T insert(T child) {
        // Only the child's own parent is set here; Truffle's insert also adopts the nodes below
        // the child.
        if (child != null && child.isAdoptable()) {
            ((Node) child).parent = this;
        }
        return child;
    }

    public final Node getParent() {
        return parent;
    }

    protected final Lock getLock() {
        return LOCK;
    }

    public boolean isAdoptable() {
        return !(this instanceof UnadoptableNode);
    }
}
