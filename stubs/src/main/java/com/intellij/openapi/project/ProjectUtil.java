// Stand-in for IntelliJ IDEA: project helpers.
package com.intellij.openapi.project;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ProjectUtil {
    public static Path getExternalConfigurationDir(Project project) {
        // Builds the folder from the project name alone, unlike IntelliJ IDEA, which also uses a
        // hash of the project's location.
        return Paths.get(System.getProperty("idea.config.path", System.getProperty("java.io.tmpdir")), "external_build_system", project.getName());
    }
}
