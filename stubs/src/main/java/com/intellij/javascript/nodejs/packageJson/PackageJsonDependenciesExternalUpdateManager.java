// Stand-in for IntelliJ IDEA: reports dependencies installed outside the IDE (none here).
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.project.Project;

public class PackageJsonDependenciesExternalUpdateManager {
    private static final PackageJsonDependenciesExternalUpdateManager INSTANCE = new PackageJsonDependenciesExternalUpdateManager();

    public static PackageJsonDependenciesExternalUpdateManager getInstance(Project project) {
        return INSTANCE;
    }

    /**
     * Listeners are dropped, so none ever hears of an external update.
     */
    public void addListener(PackageJsonDependenciesExternalUpdateListener listener) {
    }

    public void removeListener(PackageJsonDependenciesExternalUpdateListener listener) {
    }
}
