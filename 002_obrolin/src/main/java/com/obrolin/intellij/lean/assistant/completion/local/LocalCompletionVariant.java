/*
 * Holds one completion variant, a flag, and optional prolog lines that can also be read as
 * newline-joined text, which is null when there is no prolog.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import java.util.Collection;

public class LocalCompletionVariant {
    public final String variant;
    public final boolean isOpen;
    private final Collection<String> prolog;

    public LocalCompletionVariant(String variant, boolean isOpen, Collection<String> prolog) {
        this.variant = variant;
        this.isOpen = isOpen;
        this.prolog = prolog;
    }

    public Collection<String> getPrologLines() {
        return prolog;
    }

    /**
     * Example: the prolog ["a", "b"] yields "a\nb".
     */
    public String getPrologText() {
        if (prolog != null)
            return String.join("\n", prolog);
        return null;
    }
}
