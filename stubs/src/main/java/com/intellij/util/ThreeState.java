// Stand-in for IntelliJ IDEA: yes, no or unsure.
package com.intellij.util;

public enum ThreeState {
    YES, NO, UNSURE;

    public static ThreeState fromBoolean(boolean value) {
        return value ? YES : NO;
    }

    public boolean toBoolean() {
        if (this == UNSURE) throw new IllegalStateException("UNSURE is neither true nor false");
        return this == YES;
    }
}
