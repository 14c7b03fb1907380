package org.graalvm.tools.api.lsp;

import java.util.List;

/**
 * A custom command that an {@link LSPExtension} provides and the Language Server Protocol server
 * runs by its name.
 */
public interface LSPCommand {
    /**
     * Returns the name of this command, under which the server runs it and sends its
     * notifications.
     */
    String getCommand();

    /**
     * Runs this command.
     *
     * @param server access to the data of the server
     * @param arguments the arguments the client sent with the command
     * @return the result sent back to the client
     */
    Object execute(LSPServerAccessor server, List<Object> arguments);
}
