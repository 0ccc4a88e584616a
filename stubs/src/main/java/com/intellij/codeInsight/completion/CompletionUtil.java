// Stand-in for IntelliJ IDEA: completion helpers.
package com.intellij.codeInsight.completion;

public class CompletionUtil {
    public static final String DUMMY_IDENTIFIER = "IntellijIdeaRulezzz ";
    public static final String DUMMY_IDENTIFIER_TRIMMED = "IntellijIdeaRulezzz";
}
