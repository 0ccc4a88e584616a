// Stand-in for IntelliJ IDEA: a pattern over Java PSI elements.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

public class PsiJavaElementPattern {
    // Accepts an instance of the class that meets every added condition.
    public static class Capture<T> implements ElementPattern<T> {
        private final Class<T> aClass;
        private final List<PatternCondition<? super T>> conditions = new ArrayList<>();

        public Capture(Class<T> aClass) {
            this.aClass = aClass;
        }

        public Capture<T> with(PatternCondition<? super T> condition) {
            conditions.add(condition);
            return this;
        }

        @Override
        public boolean accepts(Object o, ProcessingContext context) {
            return aClass.isInstance(o) && conditions.stream().allMatch(c -> c.accepts(aClass.cast(o), context));
        }
    }
}
