// Stand-in for IntelliJ IDEA: whether a lone variant is inserted at once.
package com.intellij.codeInsight.lookup;

public enum AutoCompletionPolicy {
    SETTINGS_DEPENDENT
}
