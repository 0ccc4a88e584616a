// Stand-in for IntelliJ IDEA: a node_modules folder of the project.
package com.intellij.javascript.nodejs.library;

import com.intellij.openapi.vfs.VirtualFile;

public class NodeModulesDirectory {
    private final VirtualFile dir;

    public NodeModulesDirectory(VirtualFile dir) {
        this.dir = dir;
    }

    public VirtualFile getNodeModulesDir() {
        return dir;
    }
}
