/*
 * Reports whether a project has at least one module of the Java module type, stopping at the first
 * match; the class holds only this static helper and cannot be instantiated.
 */
package com.obrolin.intellij.lean.assistant.utils;

import com.intellij.openapi.module.JavaModuleType;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public final class ObrolinJavaUtils {
    private ObrolinJavaUtils() {
    }

    public static boolean hasJavaModules(@NotNull final Project project) {
        return Arrays.stream(ModuleManager.getInstance(project).getModules())
                .anyMatch(module -> JavaModuleType.is(module, JavaModuleType.getModuleType()));
    }

}
