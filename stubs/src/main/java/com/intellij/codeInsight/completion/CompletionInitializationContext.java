// Stand-in for IntelliJ IDEA: completion's initialization.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.editorActions.OffsetKey;

public class CompletionInitializationContext {
    public static final OffsetKey START_OFFSET = OffsetKey.create("startOffset");
}
