// Stand-in for IntelliJ IDEA: a pattern over objects of a class, with conditions.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

public abstract class ObjectPattern<T, Self extends ObjectPattern<T, Self>> implements ElementPattern<T> {
    protected final Class<T> aClass;
    private final List<BiPredicate<Object, ProcessingContext>> conditions = new ArrayList<>();

    protected ObjectPattern(Class<T> aClass) {
        this.aClass = aClass;
    }

    @Override
    public boolean accepts(Object o, ProcessingContext context) {
        return aClass.isInstance(o) && conditions.stream().allMatch(c -> c.test(o, context));
    }

    public boolean accepts(Object o) {
        return accepts(o, new ProcessingContext());
    }

    /**
     * Changes this pattern and returns it, where IntelliJ returns a new one, so conditions added
     * to a shared base reach all its users.
     */
    @SuppressWarnings("unchecked")
    protected Self when(BiPredicate<T, ProcessingContext> condition) {
        conditions.add((o, context) -> condition.test(aClass.cast(o), context));
        return (Self) this;
    }

    public Self with(PatternCondition<? super T> condition) {
        return when(condition::accepts);
    }

    public Self and(ElementPattern pattern) {
        return when(pattern::accepts);
    }

    public Self andNot(ElementPattern pattern) {
        return when((t, context) -> !pattern.accepts(t, context));
    }

    public Self andOr(ElementPattern... patterns) {
        return when((t, context) -> StandardPatterns.or(patterns).accepts(t, context));
    }

    public static class Capture<T> extends ObjectPattern<T, Capture<T>> {
        public Capture(Class<T> aClass) {
            super(aClass);
        }
    }
}
