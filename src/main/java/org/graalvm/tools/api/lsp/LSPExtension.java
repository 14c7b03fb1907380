package org.graalvm.tools.api.lsp;

import java.util.List;

/** {@link LSPExtension}s allow to define additional custom commands in your language that
 * you can call while debugging a guest language program in the Language Server Protocol.
 */
public interface LSPExtension {
    /**
     * Returns the custom commands you provide in this extension.
     */
    List<LSPCommand> getCommands();
}
