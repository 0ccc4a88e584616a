// Stand-in for IntelliJ IDEA: Java's completion sorting.
package com.intellij.codeInsight.completion;

public class JavaCompletionSorting {
    public static CompletionResultSet addJavaSorting(CompletionParameters parameters, CompletionResultSet result) {
        return result;
    }
}
