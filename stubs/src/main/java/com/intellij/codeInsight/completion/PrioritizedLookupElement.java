// Stand-in for IntelliJ IDEA: a completion item with a priority.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;

public class PrioritizedLookupElement<T extends LookupElement> extends LookupElementDecorator<T> {
    private final double priority;

    private PrioritizedLookupElement(T delegate, double priority) {
        super(delegate);
        this.priority = priority;
    }

    /**
     * Nests an already prioritized element, where IntelliJ IDEA replaces its priority.
     */
    public static LookupElement withPriority(LookupElement element, double priority) {
        return new PrioritizedLookupElement<>(element, priority);
    }

    public double getPriority() {
        return priority;
    }
}
