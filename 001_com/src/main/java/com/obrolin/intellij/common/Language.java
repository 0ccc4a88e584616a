/*
 * Enumerates the supported languages with display names and derives regexes that match lowercased
 * language names.
 */
package com.obrolin.intellij.common;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum Language {
    JAVA("Java"),
    JS("JavaScript"),
    KOTLIN("Kotlin");

    private String displayName;

    public static final String JS_LANGUAGE_REGEX = "(java|ecma|type)script.*";
    /**
     * values() works here because enum constants are initialized first; the result is
     * "^(java|javascript|kotlin).*", which matches names starting with any display name.
     */
    public static final String ALL_REGEX = Stream.of(values())
            .map(language -> language.displayName.toLowerCase())
            .collect(Collectors.joining("|", "^(", ").*"));

    Language(String displayName) {
        this.displayName = displayName;

    }

    public final String getDisplayName() {
        return displayName;
    }
}
