// Stand-in for IntelliJ IDEA: reads the version of an installed package.
package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;
import java.io.File;

public class NodePackageVersionUtil {
    public static SemVer getPackageVersion(File packageDir) {
        File packageJson = new File(packageDir, "package.json");
        return packageJson.isFile() ? PackageJsonData.getOrCreate(new VirtualFile(packageJson)).getVersion() : null;
    }
}
