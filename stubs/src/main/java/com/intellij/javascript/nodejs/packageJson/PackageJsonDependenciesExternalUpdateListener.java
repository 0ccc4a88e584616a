// Stand-in for IntelliJ IDEA: hears of dependencies installed outside the IDE.
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.vfs.VirtualFile;

public interface PackageJsonDependenciesExternalUpdateListener {
    void externalUpdateFinished(VirtualFile file);
}
