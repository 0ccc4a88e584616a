// Stand-in for IntelliJ IDEA: the usage view's messages.
package com.intellij.usageView;

public class UsageViewBundle {
    public static String message(String key, Object... params) {
        return key.equals("node.invalid") ? "INVALID" : key;
    }
}
