// Stand-in for IntelliJ IDEA: file helpers.
package com.intellij.openapi.util.io;

import java.io.File;

public class FileUtil {
    public static File getParentFile(File file) {
        return file.getParentFile();
    }
}
