// Stand-in for IntelliJ IDEA: opening a link in the browser (printed to standard output).
package com.intellij.ide;

public class BrowserUtil {
    public static void browse(String url) {
        System.out.println("[browser] " + url);
    }
}
