package com.obrolin.textual.protocol;

/**
 * A value with the id of the request it answers (the request's createdAt).
 */
public final class Tagged<T> {
    public long tag;
    public T value;
}
