// Stand-in for IntelliJ IDEA: code insight settings.
package com.intellij.codeInsight;

public class CodeInsightSettings {
    private static final CodeInsightSettings INSTANCE = new CodeInsightSettings();
    public boolean AUTO_POPUP_JAVADOC_INFO = false;

    public static CodeInsightSettings getInstance() {
        return INSTANCE;
    }
}
