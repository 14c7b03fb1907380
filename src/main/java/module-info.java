/**
 * Requires Truffle, the word module and jdk.unsupported, and exports the LSP API package.
 */
module org.graalvm.tools.api.lsp {
    requires org.graalvm.truffle;
    requires transitive org.graalvm.word;
    requires jdk.unsupported;
    exports org.graalvm.tools.api.lsp;
}
