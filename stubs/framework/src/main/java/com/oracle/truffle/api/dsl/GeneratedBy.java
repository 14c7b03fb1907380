// Stand-in written for this project.
package com.oracle.truffle.api.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Names the class that a generated class was made from. */
@Target(ElementType.TYPE)
public @interface GeneratedBy {
    Class<?> value();
}
