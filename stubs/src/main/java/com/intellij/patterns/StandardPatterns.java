// Stand-in for IntelliJ IDEA: factories of plain patterns.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

import java.util.Arrays;

public class StandardPatterns {
    public static StringPattern string() {
        return new StringPattern();
    }

    @SuppressWarnings("unchecked")
    public static <E> ElementPattern<E> or(ElementPattern<? extends E>... patterns) {
        return (o, context) -> Arrays.stream(patterns).anyMatch(p -> p.accepts(o, context));
    }

    public static <E> ElementPattern<E> alwaysFalse() {
        return (o, context) -> false;
    }

    public static <E> ElementPattern<E> notNull() {
        return (o, context) -> o != null;
    }
}
