// Stand-in for IntelliJ IDEA: a named weigher of completion items.
package com.intellij.codeInsight.lookup;

public abstract class LookupElementWeigher {
    private final String id;

    protected LookupElementWeigher(String id) {
        this.id = id;
    }

    public Comparable weigh(LookupElement element) {
        return null;
    }

    public Comparable weigh(LookupElement element, WeighingContext context) {
        return weigh(element);
    }

    @Override
    public String toString() {
        return id;
    }

    protected LookupElementWeigher(String id, boolean negated, boolean dependsOnPrefix) {
        // The negated and prefix flags are dropped here; IntelliJ keeps them.
        this(id);
    }
}
