// Stand-in for IntelliJ IDEA: a project's modules; the stand-in project has none.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

public class ModuleManager {
    private static final ModuleManager INSTANCE = new ModuleManager();

    public static ModuleManager getInstance(Project project) {
        return INSTANCE;
    }

    public Module[] getModules() {
        return new Module[0];
    }
}
