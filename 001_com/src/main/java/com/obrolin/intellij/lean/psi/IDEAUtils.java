/*
 * Wraps IntelliJ module APIs. getClassPath joins the module's order entries, followed recursively
 * through dependencies, into a single path string.
 */
package com.obrolin.intellij.lean.psi;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEnumerator;

public class IDEAUtils {
    public static String getClassPath(Module module){
        return OrderEnumerator.orderEntries(module).recursively().getPathsList().getPathsString();
    }

    public static void getModules(Project project){
        ModuleManager.getInstance(project).getModules();
    }
}
