/*
 * Base for scope groups, which sort among themselves by a fixed integer code instead of by text.
 */
package com.obrolin.intellij.usages.groups;

import com.intellij.usages.UsageGroup;

import org.jetbrains.annotations.NotNull;

/**
 * A scope group (test, production, library); scopes order by their code.
 */
public abstract class ObrolinScopeUsageGroup extends ObrolinUsageGroup {
    private final int code;

    public ObrolinScopeUsageGroup(int code) {
        this.code = code;
    }

    @Override
    public int compareTo(@NotNull UsageGroup other) {
        // Against any other kind of group it falls back to comparing the shown texts.
        return other instanceof ObrolinScopeUsageGroup ? Integer.compare(code, ((ObrolinScopeUsageGroup) other).code)
                : getText(null).compareTo(other.getText(null));
    }
}
