// Stand-in for IntelliJ IDEA: the language level a module compiles with.
package com.intellij.openapi.module;

import com.intellij.pom.java.LanguageLevel;

public class EffectiveLanguageLevelUtil {
    public static LanguageLevel getEffectiveLanguageLevel(Module module) {
        return LanguageLevel.HIGHEST;
    }
}
