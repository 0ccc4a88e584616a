// Stand-in for IntelliJ IDEA: the project's package.json files.
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PackageJsonFileManager {
    private final Project project;

    private PackageJsonFileManager(Project project) {
        this.project = project;
    }

    public static PackageJsonFileManager getInstance(Project project) {
        return new PackageJsonFileManager(project);
    }

    /** The package.json files in the project folder, outside node_modules. */
    public Collection<VirtualFile> getValidPackageJsonFiles() {
        // Walks the project folder on disk on every call and skips any path whose text contains
        // node_modules; IntelliJ keeps a tracked set instead.
        try (Stream<Path> files = Files.walk(Paths.get(project.getBasePath()))) {
            return files.filter(p -> p.getFileName().toString().equals("package.json") && !p.toString().contains("node_modules"))
                    .map(p -> new VirtualFile(p.toFile())).collect(Collectors.toList());
        } catch (IOException | UncheckedIOException e) {
            return List.of();
        }
    }
}
