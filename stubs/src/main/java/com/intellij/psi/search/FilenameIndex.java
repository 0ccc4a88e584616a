// Stand-in for IntelliJ IDEA: the index of files by name (here a walk of the project folder, node_modules left out).
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Ignores the scope and walks the project folder on disk on each call instead of an index; an I/O
 * failure gives an empty list.
 */
public class FilenameIndex {
    public static Collection<VirtualFile> getVirtualFilesByName(Project project, String name, GlobalSearchScope scope) {
        if (project.getBasePath() == null) return Collections.emptyList();
        try (Stream<Path> files = Files.walk(Paths.get(project.getBasePath()))) {
            return files.filter(p -> p.getFileName().toString().equals(name) && !p.toString().contains("node_modules"))
                    .map(p -> new VirtualFile(p.toFile())).collect(Collectors.toList());
        } catch (IOException | UncheckedIOException e) {
            return Collections.emptyList();
        }
    }
}
