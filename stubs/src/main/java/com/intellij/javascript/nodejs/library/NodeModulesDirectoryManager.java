// Stand-in for IntelliJ IDEA: the project's node_modules folders.
package com.intellij.javascript.nodejs.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class NodeModulesDirectoryManager {
    private final Project project;

    private NodeModulesDirectoryManager(Project project) {
        this.project = project;
    }

    /**
     * Makes a new manager on each call; IntelliJ keeps one per project as a service.
     */
    public static NodeModulesDirectoryManager getInstance(Project project) {
        return new NodeModulesDirectoryManager(project);
    }

    public static boolean isNodeModulesDir(VirtualFile file) {
        return file != null && file.isDirectory() && "node_modules".equals(file.getName());
    }

    /** The node_modules folders beside the project's package.json files. */
    public List<NodeModulesDirectory> getNodeModulesDirectories() {
        return PackageJsonFileManager.getInstance(project).getValidPackageJsonFiles().stream()
                .map(packageJson -> new VirtualFile(new File(packageJson.getParent().getPath(), "node_modules")))
                .filter(VirtualFile::isDirectory).map(NodeModulesDirectory::new).collect(Collectors.toList());
    }
}
