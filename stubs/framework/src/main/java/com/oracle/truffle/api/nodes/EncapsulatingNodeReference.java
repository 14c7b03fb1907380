// Stand-in written for this project.
package com.oracle.truffle.api.nodes;

/** The node, per thread, to which calls made through uncached libraries are attributed. */
public final class EncapsulatingNodeReference {

    private static final ThreadLocal<EncapsulatingNodeReference> CURRENT = ThreadLocal.withInitial(EncapsulatingNodeReference::new);

    private Node node;

    private EncapsulatingNodeReference() {
    }

    public static EncapsulatingNodeReference getCurrent() {
        return CURRENT.get();
    }

    public Node get() {
        return node;
    }

    /** Sets the node and returns the one set before. */
    public Node set(Node newNode) {
        Node previous = node;
        node = newNode;
        return previous;
    }
}
