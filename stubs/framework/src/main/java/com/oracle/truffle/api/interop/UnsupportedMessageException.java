// Stand-in written for this project.
package com.oracle.truffle.api.interop;

/** Thrown when a receiver does not answer a library's message. */
public final class UnsupportedMessageException extends Exception {

    /**
     * This stub extends Exception directly, where Truffle's class extends InteropException.
     */
    private static final long serialVersionUID = 1L;

    private UnsupportedMessageException() {
        super("Message not supported.");
    }

    public static UnsupportedMessageException create() {
        return new UnsupportedMessageException();
    }
}
