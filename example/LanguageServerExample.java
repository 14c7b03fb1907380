// README's example: a guest language and a Language Server Protocol server, both played here.

import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.source.Source;
import org.graalvm.tools.api.lsp.LSPCommand;
import org.graalvm.tools.api.lsp.LSPExtension;
import org.graalvm.tools.api.lsp.LSPLibrary;
import org.graalvm.tools.api.lsp.LSPServerAccessor;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays both sides of a Language Server Protocol exchange in one program: a guest language whose
 * Function objects answer documentation and signature through an LSPLibrary export and which
 * offers a word-count command, and a server whose open files sit in a map. The language side
 * registers the export first, since the factory finds exports by receiver class when it is asked
 * for a library, then prints each object's signature and documentation. The server side wraps the
 * map in an LSPServerAccessor and runs the extension's command whose name matches.
 */
public class LanguageServerExample {

    /** An object of the language: a function. */
    record Function(String name, List<String> parameters, String doc) {
    }

    /** The language's LSPLibrary export for its functions. */
    static final class FunctionLibrary extends LSPLibrary {
        @Override
        public boolean accepts(Object receiver) {
            return receiver instanceof Function;
        }

        @Override
        public Object getDocumentation(Object receiver) {
            return ((Function) receiver).doc();
        }

        @Override
        public Object getSignature(Object receiver) {
            Function function = (Function) receiver;
            // Joins the parameter names with a comma and a space: add with a and b gives add(a,
            // b), and a function with no parameters gives name().
            return function.name() + "(" + String.join(", ", function.parameters()) + ")";
        }
    }

    /** The language's command: counts the words of the open files of a language. */
    static final class WordCount implements LSPCommand {
        @Override
        public String getCommand() {
            return "toy.wordCount";
        }

        @Override
        public Object execute(LSPServerAccessor server, List<Object> arguments) {
            int words = 0;
            // Only files whose language id equals the first argument are counted, so execute needs
            // at least one argument.
            for (Map.Entry<URI, String> file : server.getOpenFileURI2LangId().entrySet()) {
                if (file.getValue().equals(arguments.get(0))) {
                    // Splits on runs of whitespace: main.toy gives seven tokens and lib.toy seven
                    // more, 14 in all.
                    words += server.getSource(file.getKey()).getCharacters().toString().split("\\s+").length;
                }
            }
            // The notification goes out before the count is returned; here it reads 14 words in
            // toy files.
            server.sendCustomNotification(getCommand(), words + " words in " + arguments.get(0) + " files");
            return words;
        }
    }

    public static void main(String[] args) throws Exception {
        // The language's part.
        LibraryExport.register(Function.class, new LibraryExport<LSPLibrary>(LSPLibrary.class, Function.class, false, false, 0) {
            @Override
            protected LSPLibrary createUncached(Object receiver) {
                return new FunctionLibrary();
            }

            @Override
            protected LSPLibrary createCached(Object receiver) {
                return new FunctionLibrary();
            }
        });
        LibraryFactory<LSPLibrary> factory = LibraryFactory.resolve(LSPLibrary.class);
        List<Object> objects = List.of(new Function("add", List.of("a", "b"), "Adds two numbers."), new Function("neg", List.of("x"), "Negates x."), 42);
        for (Object object : objects) {
            LSPLibrary library = factory.getUncached(object);
            try {
                // getSignature runs before getDocumentation; if either throws, only the fallback
                // line below is printed for that object.
                System.out.println(library.getSignature(object) + ": " + library.getDocumentation(object));
            } catch (UnsupportedMessageException e) {
                System.out.println(object + ": no documentation (" + e.getClass().getSimpleName() + ")");
            }
        }
        LSPExtension extension = () -> List.of(new WordCount());

        // The server's part: its open files, and a client's request to run a command.
        Map<URI, Source> files = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so execute visits the files in the order put here;
        // notes.txt is plaintext and is skipped.
        files.put(URI.create("file:///main.toy"), Source.create("toy", "let x = add(1, 2)\nprint neg(x)"));
        files.put(URI.create("file:///lib.toy"), Source.create("toy", "fun add(a, b) = a + b"));
        files.put(URI.create("file:///notes.txt"), Source.create("plaintext", "not a toy file"));
        LSPServerAccessor server = new LSPServerAccessor() {
            @Override
            public Map<URI, String> getOpenFileURI2LangId() {
                Map<URI, String> languages = new LinkedHashMap<>();
                files.forEach((uri, source) -> languages.put(uri, source.getLanguage()));
                return languages;
            }

            @Override
            public void sendCustomNotification(String command, Object payload) {
                System.out.println("notification " + command + ": " + payload);
            }

            @Override
            public Source getSource(URI uri) {
                // Null for a URI that is not open; execute asks only for URIs taken from
                // getOpenFileURI2LangId, so its lookups always hit.
                return files.get(uri);
            }
        };
        for (LSPCommand command : extension.getCommands()) {
            if (command.getCommand().equals("toy.wordCount")) {
                System.out.println("result: " + command.execute(server, List.of("toy")));
            }
        }
    }
}
