// Stand-in for IntelliJ IDEA: the Java plug-in's auto-popup confidence inside Javadoc (no opinion here).
package com.intellij.codeInsight.completion;

public class JavadocCompletionConfidence extends CompletionConfidence {
}
