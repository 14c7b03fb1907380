// Stand-in written for this project.
package com.oracle.truffle.api.library;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Makes the libraries through which the receivers of one class answer a library's messages. */
public abstract class LibraryExport<T extends Library> {

    private static final Map<List<Class<?>>, LibraryExport<?>> EXPORTS = new ConcurrentHashMap<>();

    final Class<T> library;

    /**
     * The receiver class, the flags and the priority are taken as generated code passes them; an
     * export is found by the class it is registered for.
     */
    protected LibraryExport(Class<T> library, Class<?> receiverClass, boolean defaultExport, boolean generated, int priority) {
        this.library = library;
    }

    protected abstract T createUncached(Object receiver);

    protected abstract T createCached(Object receiver);

    /** The messages that this export hands on to the object that readDelegate returns; none by default. */
    protected Message[] getDelegatedMessages() {
        return new Message[0];
    }

    /** Reads from the receiver the object that the delegated messages go to. */
    protected Object readDelegate(Object receiver) {
        throw new UnsupportedOperationException();
    }

    public static void register(Class<?> receiverClass, LibraryExport<?>... exports) {
        for (LibraryExport<?> export : exports) {
            EXPORTS.put(List.of(receiverClass, export.library), export);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Library> LibraryExport<T> find(Class<T> library, Class<?> receiverClass) {
        return (LibraryExport<T>) EXPORTS.get(List.of(receiverClass, library));
    }
}
