package org.graalvm.tools.api.lsp;

import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.Library;

/**
 * Through this library a guest language gives the Language Server Protocol server the
 * documentation and signature of its objects. Its factory is {@code LibraryFactory.resolve(LSPLibrary.class)}.
 */
public abstract class LSPLibrary extends Library {

    /**
     * @return the documentation of the receiver
     * @throws UnsupportedMessageException unless the receiver's export answers it
     */
    public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
        // Messages an export does not override throw, so a receiver answers only what its export
        // implements.
        throw UnsupportedMessageException.create();
    }

    /**
     * @return the signature of the receiver
     * @throws UnsupportedMessageException unless the receiver's export answers it
     */
    public Object getSignature(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    /**
     * Wraps every library the factory hands out while assertions are enabled: checks that the
     * receiver is accepted and that a message answers non-null, and hands the call on.
     */
    static final class Asserts extends LSPLibrary {

        @Child private LSPLibrary delegate;

        Asserts(LSPLibrary delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean accepts(Object receiver) {
            return delegate.accepts(receiver);
        }

        @Override
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            // Checked before the delegate runs, because an export's library may answer a receiver
            // it does not accept; this only runs with assertions enabled.
            assert delegate.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            // An UnsupportedMessageException from the delegate passes through without reaching the
            // null check.
            return validResult(delegate.getDocumentation(receiver));
        }

        @Override
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            assert delegate.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            return validResult(delegate.getSignature(receiver));
        }

        /**
         * A null result fails inside this class, so the failing frame is Asserts; the test checks
         * that frame.
         */
        private static Object validResult(Object result) {
            assert result != null : "Invalid library result: a message answered null.";
            return result;
        }
    }
}
