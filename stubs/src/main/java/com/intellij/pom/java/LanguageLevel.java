// Stand-in for IntelliJ IDEA: the Java language level.
package com.intellij.pom.java;

public enum LanguageLevel {
    JDK_1_7, JDK_1_8, JDK_11, JDK_17;

    public static final LanguageLevel HIGHEST = JDK_17;

    public boolean isAtLeast(LanguageLevel level) {
        return compareTo(level) >= 0;
    }
}
