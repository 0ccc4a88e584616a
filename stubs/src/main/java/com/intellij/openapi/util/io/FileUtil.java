// Stand-in for IntelliJ IDEA: file helpers.
package com.intellij.openapi.util.io;

import java.io.File;

public class FileUtil {
    public static File createTempFile(String prefix, String suffix) throws java.io.IOException {
        return File.createTempFile(prefix, suffix);
    }

    public static void ensureExists(File dir) throws java.io.IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("cannot create " + dir);
    }

    public static boolean delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) delete(child);
        return file.delete() || !file.exists();
    }

    public static File getParentFile(File file) {
        return file.getParentFile();
    }
}
