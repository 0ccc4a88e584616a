// Stand-in for IntelliJ IDEA: path helpers.
package com.intellij.util;

public class PathUtil {
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
