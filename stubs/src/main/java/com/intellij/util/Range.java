// Stand-in for IntelliJ IDEA: a range of comparable values.
package com.intellij.util;

public class Range<T extends Comparable<T>> {
    private final T from;
    private final T to;

    public Range(T from, T to) {
        this.from = from;
        this.to = to;
    }

    public T getFrom() {
        return from;
    }

    public T getTo() {
        return to;
    }

    public boolean isWithin(T value) {
        return from.compareTo(value) <= 0 && to.compareTo(value) >= 0;
    }
}
