// Stand-in for IntelliJ IDEA: node_modules helpers.
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;

public class NodeModuleUtil {
    public static VirtualFile findNodeModulesByPackageJson(VirtualFile packageJson) {
        VirtualFile dir = new VirtualFile(new File(packageJson.getParent().getPath(), "node_modules"));
        return dir.isDirectory() ? dir : null;
    }

    public static VirtualFile findPackageJsonByNodeModules(VirtualFile nodeModules) {
        return PackageJsonUtil.findChildPackageJsonFile(nodeModules.getParent());
    }
}
