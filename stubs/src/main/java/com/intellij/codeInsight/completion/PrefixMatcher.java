// Stand-in for IntelliJ IDEA: matches lookup strings against the typed prefix.
package com.intellij.codeInsight.completion;

public abstract class PrefixMatcher {
    protected final String myPrefix;

    protected PrefixMatcher(String prefix) {
        myPrefix = prefix;
    }

    public String getPrefix() {
        return myPrefix;
    }

    public static final PrefixMatcher ALWAYS_TRUE = new PrefixMatcher("") {
        @Override
        public boolean prefixMatches(String name) {
            return true;
        }

        @Override
        public PrefixMatcher cloneWithPrefix(String prefix) {
            return this;
        }
    };

    public abstract boolean prefixMatches(String name);

    public abstract PrefixMatcher cloneWithPrefix(String prefix);

    public boolean prefixMatches(com.intellij.codeInsight.lookup.LookupElement element) {
        return element.getAllLookupStrings().stream().anyMatch(this::prefixMatches);
    }

    public boolean isStartMatch(com.intellij.codeInsight.lookup.LookupElement element) {
        return element.getAllLookupStrings().stream().anyMatch(this::isStartMatch);
    }

    /**
     * In this stub a start match is a case-sensitive startsWith on the prefix, unlike IntelliJ,
     * where it falls back to prefixMatches.
     */
    public boolean isStartMatch(String name) {
        return name.startsWith(myPrefix);
    }

    public int matchingDegree(String string) {
        return 0;
    }
}
