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
    // The prefix matches at the start of the name or of any later word in it ("list" matches "ArrayList" and "my-list").
    public boolean prefixMatches(String name) {
        for (int i = 0; i < name.length(); i++) {
            boolean wordStart = i == 0 || !Character.isLetterOrDigit(name.charAt(i - 1))
                    || Character.isUpperCase(name.charAt(i)) && !Character.isUpperCase(name.charAt(i - 1));
            if (wordStart && name.regionMatches(!caseSensitive, i, getPrefix(), 0, getPrefix().length())) return true;
        }
        return getPrefix().isEmpty();
    }

    @Override
    public PrefixMatcher cloneWithPrefix(String prefix) {
        return new CamelHumpMatcher(prefix, caseSensitive);
    }
}
