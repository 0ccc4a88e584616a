// Stand-in for IntelliJ IDEA: which IDE product runs (the community edition here).
package com.intellij.util;

public class PlatformUtils {
    public static boolean isIdeaUltimate() {
        return false;
    }
}
