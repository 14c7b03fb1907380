// Stand-in written for this project.
package com.oracle.truffle.api.library;

/**
 * Sends any library's message to a receiver. With no export of its own, a receiver answers through
 * the message's library.
 */
public abstract class ReflectionLibrary extends Library {

    static {
        LibraryFactory.registerDefault(ReflectionLibrary.class, receiverClass -> new ReflectionLibrary() {
            @Override
            public boolean accepts(Object receiver) {
                return receiver.getClass() == receiverClass;
            }
        });
    }

    public Object send(Object receiver, Message message, Object... arguments) throws Exception {
        LibraryFactory<?> factory = LibraryFactory.resolve(message.library);
        return factory.genericDispatch(factory.getUncached(receiver), receiver, message, arguments, 0);
    }
}
