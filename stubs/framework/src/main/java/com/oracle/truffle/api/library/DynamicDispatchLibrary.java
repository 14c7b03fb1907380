// Stand-in written for this project.
package com.oracle.truffle.api.library;

/**
 * Names the class whose exports serve a receiver. With no export of its own, a receiver is served
 * by the exports of its own class.
 */
public abstract class DynamicDispatchLibrary extends Library {

    static {
        LibraryFactory.registerDefault(DynamicDispatchLibrary.class, receiverClass -> new DynamicDispatchLibrary() {
            @Override
            public boolean accepts(Object receiver) {
                return receiver.getClass() == receiverClass;
            }
        });
    }

    /** The class whose exports serve the receiver, or null for the receiver's own class. */
    public Class<?> dispatch(Object receiver) {
        return null;
    }

    public Object cast(Object receiver) {
        return receiver;
    }
}
