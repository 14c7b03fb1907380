// Stand-in written for this project.
package com.oracle.truffle.api.source;

/** The text of a program in a language. */
public final class Source {

    private final String language;
    private final CharSequence characters;

    private Source(String language, CharSequence characters) {
        this.language = language;
        this.characters = characters;
    }

    public static Source create(String language, CharSequence characters) {
        return new Source(language, characters);
    }

    public String getLanguage() {
        return language;
    }

    public CharSequence getCharacters() {
        return characters;
    }
}
