// Stand-in for IntelliJ IDEA: a project's modules; the stand-in project has one Java module when its folder holds Java sources, else none.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class ModuleManager {
    private final Project project;

    private ModuleManager(Project project) {
        this.project = project;
    }

    public static ModuleManager getInstance(Project project) {
        return new ModuleManager(project);
    }

    /**
     * Unlike IntelliJ, which returns the project's configured modules, this walks the base folder
     * and invents one module, named after the folder, only if some file ends in .java.
     */
    public Module[] getModules() {
        Path folder = project == null || project.getBasePath() == null ? null : Paths.get(project.getBasePath());
        if (folder == null || !Files.isDirectory(folder)) return new Module[0];
        try (Stream<Path> files = Files.walk(folder)) {
            if (files.noneMatch(p -> p.toString().endsWith(".java"))) return new Module[0];
        } catch (IOException e) {
            return new Module[0];
        }
        Module module = (Module) Proxy.newProxyInstance(Module.class.getClassLoader(), new Class[]{Module.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName": return folder.getFileName().toString();
                case "getProject": return project;
                case "toString": return "Module " + folder.getFileName();
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: return method.getReturnType() == boolean.class ? false : null;
            }
        });
        return new Module[]{module};
    }
}
