// Stand-in for IntelliJ IDEA: the usage view's grouping settings.
package com.intellij.usages;

public class UsageViewSettings {
    private static final UsageViewSettings INSTANCE = new UsageViewSettings();

    public boolean GROUP_BY_SCOPE;
    public boolean GROUP_BY_USAGE_TYPE = true;

    public static UsageViewSettings getInstance() {
        return INSTANCE;
    }
}
