/*
 * Small helpers that run a consumer, function or predicate only on a non-null object and give a
 * fixed answer for null.
 */
package com.obrolin.intellij.common.utils;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Null-safe shorthands.
 */
public class ObjectCommonUtils {

    public static <T> void consumeIfNotNull(@Nullable T object, Consumer<? super T> consumer) {
        if (object != null) {
            consumer.accept(object);
        }
    }

    /**
     * Null when the object is null, otherwise the function's result.
     */
    @Nullable
    public static <T, R> R doIfNotNull(@Nullable T object, Function<? super T, ? extends R> function) {
        return object == null ? null : function.apply(object);
    }

    /**
     * False for null; the predicate is not called then.
     */
    public static <T> boolean notNullAndPredicate(@Nullable T object, Predicate<? super T> predicate) {
        return object != null && predicate.test(object);
    }

    /**
     * True for null, so null passes as if it matched; otherwise the predicate decides.
     */
    public static <T> boolean nullizeOrPredicate(@Nullable T object, Predicate<? super T> predicate) {
        return object == null || predicate.test(object);
    }
}
