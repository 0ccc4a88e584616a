// Stand-in for IntelliJ IDEA: the Java language level.
package com.intellij.pom.java;

public enum LanguageLevel {
    ;

    public boolean isAtLeast(LanguageLevel level) {
        return compareTo(level) >= 0;
    }
}
