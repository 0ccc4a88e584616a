// Stand-in for IntelliJ IDEA: the node modules visible from a folder.
package com.intellij.javascript.nodejs.reference;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.javascript.nodejs.NodePackageVersionUtil;
import com.intellij.javascript.nodejs.settings.NodeInstalledPackage;
import com.intellij.util.text.SemVer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NodeModuleManager {
    private static final NodeModuleManager INSTANCE = new NodeModuleManager();

    /**
     * One manager serves all projects and the project argument is ignored; IntelliJ gives each
     * project its own.
     */
    public static NodeModuleManager getInstance(Project project) {
        return INSTANCE;
    }

    /** The packages directly under the node_modules folder, scoped ones under their scope. */
    public List<NodeInstalledPackage> collectVisibleNodeModules(VirtualFile nodeModulesDir) {
        List<NodeInstalledPackage> packages = new ArrayList<>();
        File[] dirs = new File(nodeModulesDir.getPath()).listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] inner = dir.getName().startsWith("@") ? dir.listFiles(File::isDirectory) : new File[]{dir};
            for (File packageDir : inner == null ? new File[0] : inner) {
                String name = packageDir == dir ? dir.getName() : dir.getName() + "/" + packageDir.getName();
                SemVer version = NodePackageVersionUtil.getPackageVersion(packageDir);
                packages.add(new NodeInstalledPackage(name, version == null ? null : version.getRawVersion(), packageDir, false));
            }
        }
        return packages;
    }
}
