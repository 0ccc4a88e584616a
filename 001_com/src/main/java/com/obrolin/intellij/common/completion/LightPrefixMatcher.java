/*
 * Decides whether a name matches a prefix and exposes that prefix.
 */
package com.obrolin.intellij.common.completion;

import org.jetbrains.annotations.NotNull;

public interface LightPrefixMatcher {
    boolean prefixMatches (@NotNull String name);
    @NotNull
    String getPrefix();
}
