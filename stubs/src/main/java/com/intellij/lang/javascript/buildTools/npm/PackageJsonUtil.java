// Stand-in for IntelliJ IDEA: package.json helpers.
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;

public class PackageJsonUtil {
    public static final String FILE_NAME = "package.json";

    public static boolean isPackageJsonFile(VirtualFile file) {
        return file != null && FILE_NAME.equals(file.getName()) && !file.isDirectory();
    }

    public static VirtualFile findChildPackageJsonFile(VirtualFile dir) {
        if (dir == null || !dir.isDirectory()) return null;
        VirtualFile child = new VirtualFile(new File(dir.getPath(), FILE_NAME));
        return child.isValid() ? child : null;
    }
}
