// Stand-in for IntelliJ IDEA: a running completion.
package com.intellij.codeInsight.completion;

public interface CompletionProcess {
}
