// Stand-in written for this project: the framework's types and members that the module calls.
module org.graalvm.truffle {
    // Lists fewer packages than the real org.graalvm.truffle module exports.
    exports com.oracle.truffle.api;
    exports com.oracle.truffle.api.dsl;
    exports com.oracle.truffle.api.interop;
    exports com.oracle.truffle.api.library;
    exports com.oracle.truffle.api.nodes;
    exports com.oracle.truffle.api.source;
    exports com.oracle.truffle.api.utilities;
}
