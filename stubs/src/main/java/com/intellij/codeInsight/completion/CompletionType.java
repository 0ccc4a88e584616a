// Stand-in for IntelliJ IDEA: the kinds of code completion.
package com.intellij.codeInsight.completion;

public enum CompletionType {
    BASIC, SMART
}
