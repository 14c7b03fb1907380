// Stand-in written for this project.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a node class whose instances are never replaced in a tree. */
@Target(ElementType.TYPE)
public @interface DenyReplace {
}
