// Stand-in written for this project: runs in the interpreter only, so there is no compiled code.
package com.oracle.truffle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class CompilerDirectives {

    private CompilerDirectives() {
    }

    /** Marks a method that compiled code calls instead of inlining. */
    @Target(ElementType.METHOD)
    public @interface TruffleBoundary {
    }

    /** Would drop compiled code before a node tree changes; there is none here. */
    public static void transferToInterpreterAndInvalidate() {
    }

    public static AssertionError shouldNotReachHere() {
        return new AssertionError("should not reach here");
    }

    public static AssertionError shouldNotReachHere(Throwable cause) {
        return new AssertionError("should not reach here", cause);
    }
}
