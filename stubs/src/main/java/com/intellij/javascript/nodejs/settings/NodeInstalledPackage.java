// Stand-in for IntelliJ IDEA: a package installed in node_modules.
package com.intellij.javascript.nodejs.settings;

import com.intellij.webcore.packaging.InstalledPackage;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;

public class NodeInstalledPackage extends InstalledPackage {
    private final File dir;

    public NodeInstalledPackage(String name, String version, File dir, boolean global) {
        super(name, version);
        this.dir = dir;
    }

    public VirtualFile getVirtualFile() {
        return new VirtualFile(dir);
    }
}
