/*
 * Implements the LibraryFactory for LSPLibrary, which has two messages: getDocumentation with id 0
 * and getSignature with id 1, each taking only the receiver. Loading the class registers a default
 * export for Object receivers and the factory instance. The default export resolves each
 * receiver's target class through DynamicDispatchLibrary. A call site first gets a CachedDispatch
 * chain that adds one specialized library per new receiver kind until the limit is reached, and
 * then hands all calls to the uncached path. Proxy forwards messages through a ReflectionLibrary,
 * and Delegate forwards each message either to the wrapped library or to a delegate object read
 * from the receiver.
 */
package org.graalvm.tools.api.lsp;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.library.Message;
import com.oracle.truffle.api.library.ReflectionLibrary;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.api.utilities.FinalBitSet;

import java.lang.invoke.MethodHandles;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(LSPLibrary.class)
final class LSPLibraryGen extends LibraryFactory<LSPLibrary> {

    /**
     * The class is loaded with initialization turned off, so LSPLibrary's static initializer does
     * not run here. This field must stay above the message fields, because MessageImpl's
     * constructor reads it and static fields initialize in textual order.
     */
    private static final Class<LSPLibrary> LIBRARY_CLASS = lazyLibraryClass();
    /**
     * The index passed here is the message id, and the same value is used by the genericDispatch
     * switch, by the indexes in Delegate and by the message bit set. The return type and the
     * single parameter are both Object.
     */
    private static final Message GET_DOCUMENTATION = new MessageImpl("getDocumentation", 0, false, Object.class, Object.class);
    private static final Message GET_SIGNATURE = new MessageImpl("getSignature", 1, false, Object.class, Object.class);
    /**
     * The instance is built after the messages and before the static block, so both messages exist
     * when the constructor hands them to the superclass and when the block registers the instance.
     */
    private static final LSPLibraryGen INSTANCE = new LSPLibraryGen();
    /**
     * This factory is shared by Default's Cached and Uncached nodes to find each receiver's
     * dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // The export is registered first, then the factory instance, so a lookup through the
        // factory can find an export for any Object receiver.
        LibraryExport.register(LIBRARY_CLASS, new Default());
        LibraryFactory.register(LIBRARY_CLASS, INSTANCE);
    }

    @SuppressWarnings("this-escape")
    private LSPLibraryGen() {
        // The list order matches the ids, with index 0 for getDocumentation and index 1 for
        // getSignature.
        super(LIBRARY_CLASS, List.of(GET_DOCUMENTATION, GET_SIGNATURE));
    }

    @Override
    protected Class<?> getDefaultClass(Object receiver) {
        return LSPLibrary.class;
    }

    @Override
    protected MethodHandles.Lookup getLookup() {
        return MethodHandles.lookup();
    }

    @Override
    protected LSPLibrary createAssertions(LSPLibrary delegate) {
        return new LSPLibrary.Asserts(delegate);
    }

    @Override
    protected LSPLibrary createProxy(ReflectionLibrary library) {
        return new Proxy(library);
    }

    @Override
    protected FinalBitSet createMessageBitSet(Message... messageList) {
        // The set is sized for the two message ids. For example, passing only GET_SIGNATURE sets
        // bit 1 and leaves bit 0 clear.
        BitSet bitSet = new BitSet(2);
        for (Message message : messageList) {
            bitSet.set(message.getId());
        }
        return FinalBitSet.valueOf(bitSet);
    }

    @Override
    protected LSPLibrary createDelegate(LSPLibrary delegateLibrary) {
        return new Delegate(delegateLibrary);
    }

    @Override
    protected Object genericDispatch(Library originalLib, Object receiver, Message message, Object[] args, int offset) throws Exception {
        LSPLibrary lib = (LSPLibrary) originalLib;
        // The parameter count includes the receiver, so both messages expect zero arguments after
        // the offset. With args of length 3, offset 3 passes, while offset 2 leaves one extra
        // argument and throws.
        if (message.getParameterCount() - 1 != args.length - offset) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            throw new IllegalArgumentException("Invalid number of arguments.");
        }
        // Each case matches a message id set in the MessageImpl constructor calls above.
        switch (message.getId()) {
            case 0: {
                return lib.getDocumentation(receiver);
            }
            case 1: {
                return lib.getSignature(receiver);
            }
            default:
                CompilerDirectives.transferToInterpreterAndInvalidate();
                // This is reached only for an id other than 0 or 1.
                throw new AbstractMethodError(message.toString());
        }
    }

    @Override
    protected LSPLibrary createDispatchImpl(int limit) {
        // The head starts with no library and no next entry, and it fills itself on the first call
        // through specialize.
        return new CachedDispatchFirst(null, null, limit);
    }

    @Override
    protected LSPLibrary createUncachedDispatch() {
        return new UncachedDispatch();
    }

    @SuppressWarnings({"unchecked"})
    private static Class<LSPLibrary> lazyLibraryClass() {
        try {
            return (Class<LSPLibrary>) Class.forName("org.graalvm.tools.api.lsp.LSPLibrary", false, LSPLibraryGen.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw CompilerDirectives.shouldNotReachHere(e);
        }
    }

    /**
     * The default export is registered for Object receivers, so it applies to any value that has
     * no export of its own.
     */
    @GeneratedBy(LSPLibrary.class)
    private static final class Default extends LibraryExport<LSPLibrary> {
        @SuppressWarnings("deprecation")
        private Default() {
            super(LSPLibrary.class, Object.class, false, false, 0);
        }

        @Override
        protected LSPLibrary createUncached(Object receiver) {
            return new Uncached(receiver);
        }

        @Override
        protected LSPLibrary createCached(Object receiver) {
            return new Cached(receiver);
        }

        @GeneratedBy(LSPLibrary.class)
        @SuppressWarnings("javadoc")
        private static final class Cached extends LSPLibrary {
            @Child private DynamicDispatchLibrary dynamicDispatch;
            private final Class<?> dynamicDispatchTarget;

            protected Cached(Object receiver) {
                // The child is inserted so that it is adopted under this cached node, while the
                // target class is computed once with the uncached library and then kept.
                dynamicDispatch = insert(DYNAMIC_DISPATCH_LIBRARY.create(receiver));
                dynamicDispatchTarget = DYNAMIC_DISPATCH_LIBRARY.getUncached(receiver).dispatch(receiver);
            }

            @Override
            public boolean accepts(Object receiver) {
                // A receiver is accepted only while it still dispatches to the class seen at
                // creation. Any other target makes the cached dispatch chain look further or
                // specialize again.
                return dynamicDispatch.accepts(receiver) && dynamicDispatch.dispatch(receiver) == dynamicDispatchTarget;
            }

            @Override
            public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The receiver is cast through the dynamic dispatch node before it is passed to
                // LSPLibrary's own implementation.
                return super.getDocumentation(dynamicDispatch.cast(receiver));
            }

            @Override
            public Object getSignature(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return super.getSignature(dynamicDispatch.cast(receiver));
            }

        }

        @GeneratedBy(LSPLibrary.class)
        @SuppressWarnings("javadoc")
        @DenyReplace
        private static final class Uncached extends LSPLibrary implements UnadoptableNode {
            @Child private DynamicDispatchLibrary dynamicDispatch;
            private final Class<?> dynamicDispatchTarget;

            protected Uncached(Object receiver) {
                // The uncached dispatch library is stored as it is and not inserted, in keeping
                // with this node being unadoptable.
                dynamicDispatch = DYNAMIC_DISPATCH_LIBRARY.getUncached(receiver);
                dynamicDispatchTarget = dynamicDispatch.dispatch(receiver);
            }

            @TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                return dynamicDispatch.accepts(receiver) && dynamicDispatch.dispatch(receiver) == dynamicDispatchTarget;
            }

            @TruffleBoundary
            @Override
            public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Unlike Cached, this passes the receiver on without a cast.
                return super.getDocumentation(receiver);
            }

            @TruffleBoundary
            @Override
            public Object getSignature(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return super.getSignature(receiver);
            }

        }

    }
    @GeneratedBy(LSPLibrary.class)
    private static class MessageImpl extends Message {

        MessageImpl(String name, int index, boolean deprecated, Class<?> returnType, Class<?>... parameters) {
            super(LIBRARY_CLASS, name, index, deprecated, returnType, parameters);
        }

    }

    @GeneratedBy(LSPLibrary.class)
    @SuppressWarnings("javadoc")
    private static final class Proxy extends LSPLibrary {

        /**
         * The proxy's calls all go through this reflection library, including accepts.
         */
        @Child private ReflectionLibrary lib;

        Proxy(ReflectionLibrary lib) {
            this.lib = lib;
        }

        @Override
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            try {
                // Both messages take only the receiver, so the argument array is empty.
                return lib.send(receiver, GET_DOCUMENTATION, new Object[]{});
            } catch (UnsupportedMessageException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // A checked exception other than UnsupportedMessageException is not declared by
                // getDocumentation, so it is treated as unreachable.
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            try {
                return lib.send(receiver, GET_SIGNATURE, new Object[]{});
            } catch (UnsupportedMessageException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public boolean accepts(Object receiver) {
            return lib.accepts(receiver);
        }

    }

    @GeneratedBy(LSPLibrary.class)
    @SuppressWarnings("javadoc")
    private static final class Delegate extends LSPLibrary {

        @Child private LSPLibrary delegateLibrary;

        Delegate(LSPLibrary delegateLibrary) {
            this.delegateLibrary = delegateLibrary;
        }

        @Override
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            // Index 0 is getDocumentation's message id. When the message is delegated, the call
            // goes to the object read from the receiver, with a library resolved for that object.
            if (isDelegated(delegateLibrary, 0)) {
                Object delegate = readDelegate(delegateLibrary, receiver);
                return getDelegateLibrary(delegateLibrary, delegate).getDocumentation(delegate);
            }
            return delegateLibrary.getDocumentation(receiver);
        }

        @Override
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            // Index 1 is getSignature's message id, and the same delegated or direct choice is
            // made as for getDocumentation.
            if (isDelegated(delegateLibrary, 1)) {
                Object delegate = readDelegate(delegateLibrary, receiver);
                return getDelegateLibrary(delegateLibrary, delegate).getSignature(delegate);
            }
            return delegateLibrary.getSignature(receiver);
        }

        @Override
        public boolean accepts(Object receiver) {
            return delegateLibrary.accepts(receiver);
        }

        @Override
        public boolean isAdoptable() {
            // Whether this wrapper can be adopted follows the wrapped library.
            return delegateLibrary.isAdoptable();
        }

    }

    @GeneratedBy(LSPLibrary.class)
    @SuppressWarnings("javadoc")
    private static final class CachedToUncachedDispatch extends LSPLibrary {

        @TruffleBoundary
        @Override
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            assert assertAdopted(this);
            // The encapsulating node is set to this node's parent so that uncached calls are tied
            // to a location in the adopted tree. The previous value is restored in the finally
            // block, even when the message throws.
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(this.getParent());
            try {
                return INSTANCE.getUncached(receiver).getDocumentation(receiver);
            } finally {
                encapsulating.set(prev);
            }
        }

        @TruffleBoundary
        @Override
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            assert assertAdopted(this);
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(this.getParent());
            try {
                return INSTANCE.getUncached(receiver).getSignature(receiver);
            } finally {
                encapsulating.set(prev);
            }
        }

        @Override
        public boolean accepts(Object receiver) {
            // It accepts every receiver because each call looks up an uncached library for the
            // receiver it is given.
            return true;
        }
    }

    @GeneratedBy(LSPLibrary.class)
    @SuppressWarnings("javadoc")
    @DenyReplace
    private static final class UncachedDispatch extends LSPLibrary implements UnadoptableNode {

        @TruffleBoundary
        @Override
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            // Each call resolves a fresh uncached library for the receiver.
            return INSTANCE.getUncached(receiver).getDocumentation(receiver);
        }

        @TruffleBoundary
        @Override
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            return INSTANCE.getUncached(receiver).getSignature(receiver);
        }

        @TruffleBoundary
        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

    }

    @GeneratedBy(LSPLibrary.class)
    @SuppressWarnings("javadoc")
    private static final class CachedDispatchNext extends CachedDispatch {

        CachedDispatchNext(LSPLibrary library, CachedDispatch next) {
            super(library, next);
        }

        @Override
        int getLimit() {
            // The limit is read only from the chain's head, which is the node whose specialize
            // runs, so an appended entry never provides one.
            throw CompilerDirectives.shouldNotReachHere();
        }

    }

    @GeneratedBy(LSPLibrary.class)
    @SuppressWarnings("javadoc")
    private static final class CachedDispatchFirst extends CachedDispatch {

        private final int limit;

        CachedDispatchFirst(LSPLibrary library, CachedDispatch next, int limit) {
            super(library, next);
            this.limit = limit;
        }

        @Override
        int getLimit() {
            return limit;
        }

    }

    @GeneratedBy(LSPLibrary.class)
    @SuppressWarnings("javadoc")
    private abstract static class CachedDispatch extends LSPLibrary {

        /**
         * The head's library is null until the first specialization. The next field links the
         * appended entries, the newest first.
         */
        @Child LSPLibrary library;
        @Child CachedDispatch next;

        CachedDispatch(LSPLibrary library, CachedDispatch next) {
            this.library = library;
            this.next = next;
        }

        abstract int getLimit();

        @ExplodeLoop
        @Override
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            // After specialize adds or switches an entry, the loop runs again, and the new entry
            // then accepts the receiver.
            while (true) {
                for (CachedDispatch current = this; current != null; current = current.next) {
                    LSPLibrary thisLibrary = current.library;
                    // The null check covers the head before its first specialization.
                    if (thisLibrary != null && thisLibrary.accepts(receiver)) {
                        return thisLibrary.getDocumentation(receiver);
                    }
                }
                // Specializing changes the node tree, so compiled code is invalidated before the
                // change.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @ExplodeLoop
        @Override
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            while (true) {
                for (CachedDispatch current = this; current != null; current = current.next) {
                    LSPLibrary thisLibrary = current.library;
                    if (thisLibrary != null && thisLibrary.accepts(receiver)) {
                        return thisLibrary.getSignature(receiver);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        private void specialize(Object receiver) {
            // The lock serializes specialization between threads. Because another thread may
            // already have added a matching entry, the chain is checked again under the lock.
            Lock lock = getLock();
            lock.lock();
            try {
                CachedDispatch current = this;
                // On the first call the head fills its own slot instead of appending an entry.
                if (current.library == null) {
                    // this is the initialization case
                    library = insert(INSTANCE.create(receiver));
                    return;
                }
                // The loop counts existing entries and returns early if any of them now accepts
                // the receiver.
                int count = 0;
                do {
                    LSPLibrary currentLibrary = current.library;
                    if (currentLibrary != null && currentLibrary.accepts(receiver)) {
                        // library got initialized by a different thread
                        return;
                    }
                    count++;
                    current = current.next;
                } while (current != null);
                // With a limit of 2, a head and one next entry give a count of 2, so the head
                // switches to the uncached dispatch and drops the chain. With a limit of 3, a new
                // entry is added instead.
                if (count >= getLimit()) {
                    // limit exceeded go uncached
                    library = insert(new CachedToUncachedDispatch());
                    next = null;
                } else {
                    // go cached
                    next = insert(new CachedDispatchNext(INSTANCE.create(receiver), next));
                }
            } finally {
                lock.unlock();
            }
        }

    }
}
