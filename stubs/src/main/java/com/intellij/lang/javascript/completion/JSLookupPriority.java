// Stand-in for IntelliJ IDEA: priorities of JavaScript completion items.
package com.intellij.lang.javascript.completion;

public enum JSLookupPriority {
    LOCAL_SCOPE_MAX_PRIORITY(50);

    private final int priority;

    JSLookupPriority(int priority) {
        this.priority = priority;
    }

    public int getPriorityValue() {
        return priority;
    }
}
