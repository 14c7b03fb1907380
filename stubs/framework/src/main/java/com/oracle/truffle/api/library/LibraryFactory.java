// Stand-in written for this project.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.utilities.FinalBitSet;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Hands out the libraries of one library class. A library's factory is generated; the hooks that
 * only this stand-in's own libraries leave out keep a default body.
 */
public abstract class LibraryFactory<T extends Library> {

    private static final Map<Class<?>, LibraryFactory<?>> FACTORIES = new ConcurrentHashMap<>();
    private static final boolean ASSERTIONS = LibraryFactory.class.desiredAssertionStatus();

    private final Class<T> library;
    final List<Message> messages;

    protected LibraryFactory(Class<T> library, List<Message> messages) {
        this.library = library;
        this.messages = messages;
    }

    /**
     * A library of this stand-in registers its factory when its class is initialized; a generated
     * factory, named after the library with "Gen", when its own class is.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Library> LibraryFactory<T> resolve(Class<T> library) {
        try {
            for (String name : List.of(library.getName(), library.getName() + "Gen")) {
                if (!FACTORIES.containsKey(library)) {
                    Class.forName(name, true, library.getClassLoader());
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No factory for " + library.getName(), e);
        }
        return (LibraryFactory<T>) FACTORIES.get(library);
    }

    protected static <T extends Library> void register(Class<T> library, LibraryFactory<T> factory) {
        FACTORIES.put(library, factory);
    }

    /** Registers a factory for one of this stand-in's libraries, and its default export. */
    static <T extends Library> void registerDefault(Class<T> library, Function<Class<?>, T> create) {
        register(library, new LibraryFactory<>(library, List.of()) {
        });
        LibraryExport.register(library, new LibraryExport<>(library, Object.class, true, false, 0) {
            @Override
            protected T createUncached(Object receiver) {
                return create.apply(receiver.getClass());
            }

            @Override
            protected T createCached(Object receiver) {
                return create.apply(receiver.getClass());
            }
        });
    }

    public final T create(Object receiver) {
        return lookup(receiver, true);
    }

    /**
     * This stub makes a new library on every call; Truffle keeps one uncached library per receiver
     * class and hands that out again.
     */
    public final T getUncached(Object receiver) {
        return lookup(receiver, false);
    }

    public final T createDispatched(int limit) {
        return createDispatchImpl(limit);
    }

    public final T getUncached() {
        return createUncachedDispatch();
    }

    /**
     * The export of the receiver's class, or of the class its dynamic dispatch names, makes the
     * library; failing that, one of ReflectionLibrary, through a proxy; failing that, the default.
     */
    private T lookup(Object receiver, boolean cached) {
        Class<?> receiverClass = receiver.getClass();
        T result = null;
        // The dynamic dispatch library itself is found for the receiver's own class only.
        if (library != DynamicDispatchLibrary.class) {
            Class<?> target = resolve(DynamicDispatchLibrary.class).getUncached(receiver).dispatch(receiver);
            receiverClass = target == null ? receiverClass : target;
            if (LibraryExport.find(library, receiverClass) == null && LibraryExport.find(ReflectionLibrary.class, receiverClass) != null) {
                result = createProxy(resolve(ReflectionLibrary.class).lookup(receiver, cached));
            }
        }
        if (result == null) {
            LibraryExport<T> export = LibraryExport.find(library, receiverClass);
            export = export == null ? LibraryExport.find(library, getDefaultClass(receiver)) : export;
            result = cached ? export.createCached(receiver) : export.createUncached(receiver);
            Message[] delegated = export.getDelegatedMessages();
            if (delegated.length > 0) {
                result.export = export;
                result.delegatedMessages = createMessageBitSet(delegated);
                result = createDelegate(result);
            }
        }
        return ASSERTIONS ? createAssertions(result) : result;
    }

    protected static boolean isDelegated(Library library, int index) {
        return library.delegatedMessages.get(index);
    }

    protected static Object readDelegate(Library library, Object receiver) {
        return library.export.readDelegate(receiver);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Library> T getDelegateLibrary(T library, Object delegate) {
        return (T) resolve(library.export.library).getUncached(delegate);
    }

    protected static boolean assertAdopted(Node node) {
        return node.getParent() != null;
    }

    /** The class whose export serves receivers that no export of their own class serves. */
    protected Class<?> getDefaultClass(Object receiver) {
        return library;
    }

    protected MethodHandles.Lookup getLookup() {
        throw new UnsupportedOperationException();
    }

    protected T createAssertions(T delegate) {
        return delegate;
    }

    /** Returns null where the library answers no message through ReflectionLibrary. */
    protected T createProxy(ReflectionLibrary reflection) {
        return null;
    }

    protected FinalBitSet createMessageBitSet(Message... messageList) {
        throw new UnsupportedOperationException();
    }

    protected T createDelegate(T delegateLibrary) {
        throw new UnsupportedOperationException();
    }

    protected Object genericDispatch(Library originalLib, Object receiver, Message message, Object[] args, int offset) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected T createDispatchImpl(int limit) {
        throw new UnsupportedOperationException();
    }

    protected T createUncachedDispatch() {
        throw new UnsupportedOperationException();
    }
}
