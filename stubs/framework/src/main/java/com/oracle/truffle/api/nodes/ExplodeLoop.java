// Stand-in written for this project.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a method whose loops compiled code would unroll. */
@Target(ElementType.METHOD)
public @interface ExplodeLoop {
}
