package org.graalvm.tools.api.lsp;

import com.oracle.truffle.api.source.Source;

import java.net.URI;
import java.util.Map;

/**
 * Provides access to some data from the LSP server. This is the API that is exposed to the
 * {@link LSPExtension}s.
 */
public interface LSPServerAccessor {

    /**
     * @return a map from all openFileURIs (LSP identifier for getting a {@link Source}) to their
     *         languageId
     */
    Map<URI, String> getOpenFileURI2LangId();

    /**
     * Send a notification to the client.
     *
     * @param command same as {@link LSPCommand#getCommand()}
     * @param payload the data that will be sent with the notification
     */
    void sendCustomNotification(String command, Object payload);

    /**
     * @param uri an openFile-URI returned by {@link LSPServerAccessor#getOpenFileURI2LangId()}
     * @return the source if it is open, or null
     */
    Source getSource(URI uri);
}
