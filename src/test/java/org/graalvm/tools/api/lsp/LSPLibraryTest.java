/*
 * Checks how LSPLibrary's factory picks the library that answers a receiver: the export of the
 * receiver's class, the export of the class a DynamicDispatchLibrary export names, a proxy over a
 * ReflectionLibrary export, an export that delegates some messages, or a default that throws
 * UnsupportedMessageException. Exports go into one registry shared by the whole process and keyed
 * by receiver class and library, so A and B are registered once at class initialization, and each
 * test that registers more uses receiver classes that no other test registers. Messages are
 * checked through cached, uncached and dispatched entries, and the assertion test needs assertions
 * enabled.
 */
package org.graalvm.tools.api.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.library.Message;
import com.oracle.truffle.api.library.ReflectionLibrary;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class LSPLibraryTest {

    /**
     * Initializes LSPLibrary and, if that registered no factory, the class named after it with
     * Gen; the static block below runs after this field, in textual order.
     */
    private static final LibraryFactory<LSPLibrary> FACTORY = LibraryFactory.resolve(LSPLibrary.class);

    static final class A {
    }

    static final class B {
    }

    static final class C {
    }

    /**
     * Has no export, so LSPLibrary lookups for it end at the default export.
     */
    static final class Plain {
    }

    static final class NullDoc {
    }

    /**
     * Never instantiated: a Dispatching receiver names it, and its LSPLibrary export is found
     * through that name.
     */
    static final class X {
    }

    static final class Reflective {
    }

    /** Served by the exports of the class it names. */
    record Dispatching(Class<?> target) {
    }

    record Wrapper(Object inner) {
    }

    static {
        export(A.class, LSPLibrary.class, () -> new Answering(A.class, "a doc", "a()"));
        export(B.class, LSPLibrary.class, () -> new Answering(B.class, "b doc", "b()"));
    }

    /** An export's library that answers receivers of one class with fixed values. */
    static class Answering extends LSPLibrary {
        /**
         * Checked with isInstance; the dynamic dispatch test passes Dispatching here because the
         * library receives the Dispatching record itself, not an X.
         */
        private final Class<?> accepted;
        private final Object documentation;
        private final Object signature;

        Answering(Class<?> accepted, Object documentation, Object signature) {
            this.accepted = accepted;
            this.documentation = documentation;
            this.signature = signature;
        }

        @Override
        public boolean accepts(Object receiver) {
            return accepted.isInstance(receiver);
        }

        @Override
        public Object getDocumentation(Object receiver) {
            return documentation;
        }

        @Override
        public Object getSignature(Object receiver) {
            return signature;
        }
    }

    /**
     * Both hooks call the supplier, so every lookup gets a fresh library; registering again for
     * the same receiver class and library replaces the earlier export.
     */
    static <T extends Library> void export(Class<?> receiverClass, Class<T> library, Supplier<T> create) {
        LibraryExport.register(receiverClass, new LibraryExport<T>(library, receiverClass, false, false, 0) {
            @Override
            protected T createUncached(Object receiver) {
                return create.get();
            }

            @Override
            protected T createCached(Object receiver) {
                return create.get();
            }
        });
    }

    /** The libraries of every entry of the factory that serve the receiver. */
    private static List<LSPLibrary> libraries(Object receiver) {
        // The first two are bound to this receiver's class; the last two take no receiver and
        // choose a library on each call.
        return List.of(FACTORY.create(receiver), FACTORY.getUncached(receiver), FACTORY.getUncached(), FACTORY.createDispatched(2));
    }

    @Test
    void exportAnswersThroughEveryEntry() throws Exception {
        A a = new A();
        for (LSPLibrary library : libraries(a)) {
            assertEquals("a doc", library.getDocumentation(a));
            assertEquals("a()", library.getSignature(a));
        }
    }

    @Test
    void noExportThrowsThroughEveryEntry() throws Exception {
        Plain plain = new Plain();
        for (LSPLibrary library : libraries(plain)) {
            assertThrows(UnsupportedMessageException.class, () -> library.getDocumentation(plain));
            assertThrows(UnsupportedMessageException.class, () -> library.getSignature(plain));
        }
        // The default library a dispatched node cached first does not take the next receiver.
        LSPLibrary dispatched = FACTORY.createDispatched(2);
        assertThrows(UnsupportedMessageException.class, () -> dispatched.getDocumentation(plain));
        // The cached default does not take A, so A is looked up anew and its own export answers.
        assertEquals("a doc", dispatched.getDocumentation(new A()));
    }

    @Test
    void dispatchedGoesUncachedPastItsLimit() throws Exception {
        // Made before C is exported, so C's export is found only when C first arrives.
        LSPLibrary dispatched = FACTORY.createDispatched(2);
        // C's library answers with the node its calls are attributed to.
        export(C.class, LSPLibrary.class, () -> new Answering(C.class, "c doc", null) {
            @Override
            public Object getSignature(Object receiver) {
                // Returns the node the call is attributed to, which tells whether the call ran
                // uncached.
                return EncapsulatingNodeReference.getCurrent().get();
            }
        });
        assertEquals("a doc", dispatched.getDocumentation(new A()));
        assertEquals("b doc", dispatched.getDocumentation(new B()));
        // A and B took both entries of the limit of two, so C is served uncached.
        assertEquals("c doc", dispatched.getDocumentation(new C()));
        // The uncached call is attributed to the dispatched node itself.
        assertSame(dispatched, dispatched.getSignature(new C()));
        // After the call, the attribution goes back to null on this thread.
        assertNull(EncapsulatingNodeReference.getCurrent().get());
        assertEquals("a()", dispatched.getSignature(new A()));
    }

    @Test
    void assertionsCheckReceiverAndResult() {
        // A library made for A is handed a B, so the wrapper's accepts check fails before the
        // message runs.
        assertThrows(AssertionError.class, () -> FACTORY.create(new A()).getDocumentation(new B()));
        export(NullDoc.class, LSPLibrary.class, () -> new Answering(NullDoc.class, null, "nullDoc()"));
        NullDoc nullDoc = new NullDoc();
        AssertionError error = assertThrows(AssertionError.class, () -> FACTORY.getUncached(nullDoc).getDocumentation(nullDoc));
        // The top frame is Asserts, so the error comes from the wrapper's null-result check.
        assertEquals(LSPLibrary.Asserts.class.getName(), error.getStackTrace()[0].getClassName());
    }

    @Test
    void dynamicDispatchServesThroughTheNamedClass() throws Exception {
        // This export is found by Dispatching's own class, since lookup skips dispatch for
        // DynamicDispatchLibrary itself.
        export(Dispatching.class, DynamicDispatchLibrary.class, () -> new DynamicDispatchLibrary() {
            @Override
            public boolean accepts(Object receiver) {
                return receiver instanceof Dispatching;
            }

            @Override
            public Class<?> dispatch(Object receiver) {
                return ((Dispatching) receiver).target();
            }
        });
        export(X.class, LSPLibrary.class, () -> new Answering(Dispatching.class, "x doc", "x()"));
        Dispatching toX = new Dispatching(X.class);
        // Both lookups follow dispatch to X's export.
        assertEquals("x doc", FACTORY.create(toX).getDocumentation(toX));
        assertEquals("x()", FACTORY.getUncached(toX).getSignature(toX));
        // The default library accepts only receivers with the dispatch target it saw.
        LSPLibrary toPlain = FACTORY.create(new Dispatching(Plain.class));
        assertTrue(toPlain.accepts(new Dispatching(Plain.class)));
        assertFalse(toPlain.accepts(toX));
    }

    @Test
    void reflectionSendsMessagesAndProxiesAnswer() throws Exception {
        A a = new A();
        // Message.resolve returns the instance held in the factory's list, so the identity check
        // in send below matches it.
        Message documentation = Message.resolve(LSPLibrary.class, "getDocumentation");
        ReflectionLibrary reflection = LibraryFactory.resolve(ReflectionLibrary.class).getUncached(a);
        assertEquals("a doc", reflection.send(a, documentation));
        assertEquals("a()", reflection.send(a, Message.resolve(LSPLibrary.class, "getSignature")));
        // getDocumentation takes only the receiver, so an extra argument is refused.
        assertThrows(IllegalArgumentException.class, () -> reflection.send(a, documentation, "extra"));
        export(Reflective.class, ReflectionLibrary.class, () -> new ReflectionLibrary() {
            @Override
            public boolean accepts(Object receiver) {
                return receiver instanceof Reflective;
            }

            @Override
            public Object send(Object receiver, Message message, Object... arguments) throws Exception {
                if (message == documentation) {
                    return "reflected doc";
                }
                // Any other message fails here, and the proxy passes the exception on to its
                // caller.
                throw UnsupportedMessageException.create();
            }
        });
        Reflective reflective = new Reflective();
        // With no LSPLibrary export for Reflective but a ReflectionLibrary one, the factory
        // returns a proxy that answers through send.
        LSPLibrary proxy = FACTORY.create(reflective);
        assertEquals("reflected doc", proxy.getDocumentation(reflective));
        assertThrows(UnsupportedMessageException.class, () -> proxy.getSignature(reflective));
    }

    @Test
    void delegateForwardsChosenMessages() throws Exception {
        // Registered directly, not through export(), because the delegation hooks must be
        // overridden as well.
        LibraryExport.register(Wrapper.class, new LibraryExport<LSPLibrary>(LSPLibrary.class, Wrapper.class, false, false, 0) {
            @Override
            protected LSPLibrary createUncached(Object receiver) {
                return new Answering(Wrapper.class, "wrapper doc", "wrapper()");
            }

            @Override
            protected LSPLibrary createCached(Object receiver) {
                return createUncached(receiver);
            }

            @Override
            protected Message[] getDelegatedMessages() {
                // Only getSignature goes to the object readDelegate returns; getDocumentation
                // stays with this export's library.
                return new Message[]{Message.resolve(LSPLibrary.class, "getSignature")};
            }

            @Override
            protected Object readDelegate(Object receiver) {
                return ((Wrapper) receiver).inner();
            }
        });
        Wrapper wrapper = new Wrapper(new A());
        for (LSPLibrary library : List.of(FACTORY.create(wrapper), FACTORY.getUncached(wrapper))) {
            assertEquals("wrapper doc", library.getDocumentation(wrapper));
            // The signature comes from A's export, reached through the inner object.
            assertEquals("a()", library.getSignature(wrapper));
        }
    }
}
