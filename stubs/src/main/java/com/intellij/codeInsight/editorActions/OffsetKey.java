// Stand-in for IntelliJ IDEA: a named offset kept while text changes.
package com.intellij.codeInsight.editorActions;

public class OffsetKey {
    private final String name;

    private OffsetKey(String name) {
        this.name = name;
    }

    public static OffsetKey create(String name) {
        return new OffsetKey(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
