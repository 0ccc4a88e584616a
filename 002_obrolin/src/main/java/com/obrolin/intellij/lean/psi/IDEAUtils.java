/*
 * Helpers over IntelliJ module APIs.
 */
package com.obrolin.intellij.lean.psi;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.util.PathsList;

public class IDEAUtils {
    public static String getClassPath(Module module) {

        // recursively() also walks the entries of modules this one depends on, so the result joins
        // the paths of the module and all its dependencies.
        PathsList pathList = OrderEnumerator.orderEntries(module).recursively().getPathsList();
        return pathList.getPathsString();


    }

    public static void getModules(Project project) {
        ModuleManager.getInstance(project).getModules();
    }
}
