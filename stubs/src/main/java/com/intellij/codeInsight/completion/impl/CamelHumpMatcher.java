// Stand-in for IntelliJ IDEA: the camel-hump prefix matcher.
package com.intellij.codeInsight.completion.impl;

import com.intellij.codeInsight.completion.PrefixMatcher;

public class CamelHumpMatcher extends PrefixMatcher {
    private final boolean caseSensitive;

    public CamelHumpMatcher(String prefix, boolean caseSensitive) {
        super(prefix);
        this.caseSensitive = caseSensitive;
    }

    @Override
    public boolean prefixMatches(String name) {
        if (caseSensitive) return name.startsWith(getPrefix());
        return name.toLowerCase().startsWith(getPrefix().toLowerCase());
    }

    @Override
    public PrefixMatcher cloneWithPrefix(String prefix) {
        return new CamelHumpMatcher(prefix, caseSensitive);
    }
}
