// Stand-in written for this project.
package com.oracle.truffle.api.library;

/** A message of a library, which can be sent to a receiver by reflection. */
public abstract class Message {

    final Class<? extends Library> library;
    private final String name;
    private final int id;
    private final int parameterCount;

    /** The return type and the deprecation are taken as generated code passes them; nothing here reads them. */
    protected Message(Class<? extends Library> library, String name, int id, boolean deprecated, Class<?> returnType, Class<?>... parameters) {
        this.library = library;
        this.name = name;
        this.id = id;
        this.parameterCount = parameters.length;
    }

    /** Finds a message of the library by its name. */
    public static Message resolve(Class<? extends Library> library, String name) {
        for (Message message : LibraryFactory.resolve(library).messages) {
            if (message.name.equals(name)) {
                return message;
            }
        }
        throw new IllegalArgumentException("Unknown message " + name + " of " + library.getName());
    }

    public final int getId() {
        return id;
    }

    /** The number of parameters, the receiver included. */
    public final int getParameterCount() {
        return parameterCount;
    }
}
