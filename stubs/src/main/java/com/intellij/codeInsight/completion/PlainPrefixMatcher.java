// Stand-in for IntelliJ IDEA: a prefix matcher by plain "starts with" (or "contains" unless prefix-only).
package com.intellij.codeInsight.completion;

public class PlainPrefixMatcher extends PrefixMatcher {
    private final boolean prefixMatchesOnly;

    public PlainPrefixMatcher(String prefix, boolean prefixMatchesOnly) {
        super(prefix);
        this.prefixMatchesOnly = prefixMatchesOnly;
    }

    @Override
    public boolean prefixMatches(String name) {
        return prefixMatchesOnly ? name.startsWith(myPrefix) : name.contains(myPrefix);
    }

    @Override
    public PrefixMatcher cloneWithPrefix(String prefix) {
        return new PlainPrefixMatcher(prefix, prefixMatchesOnly);
    }
}
