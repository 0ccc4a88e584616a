// Stand-in for IntelliJ IDEA: the index of a project's files.
package com.intellij.openapi.roots;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface ProjectFileIndex {
    Module getModuleForFile(VirtualFile file);

    default boolean isInContent(VirtualFile file) {
        return false;
    }

    default boolean isInLibrary(VirtualFile file) {
        return false;
    }

    /** The project's folder is its content; the libraries plug-ins add are its libraries. */
    static ProjectFileIndex getInstance(Project project) {
        return new ProjectFileIndex() {
            @Override
            public Module getModuleForFile(VirtualFile file) {
                // Always null, unlike IntelliJ, which finds the file's module.
                return null;
            }

            @Override
            public boolean isInContent(VirtualFile file) {
                return (file.getPath() + "/").startsWith(project.getBasePath() + "/");
            }

            @Override
            public boolean isInLibrary(VirtualFile file) {
                // Only roots added by providers count here; IntelliJ also counts the project's own
                // libraries.
                return ExtensionPointName.<AdditionalLibraryRootsProvider>create("com.intellij.additionalLibraryRootsProvider").getExtensionList().stream()
                        .flatMap(provider -> provider.getAdditionalProjectLibraries(project).stream())
                        .flatMap(library -> library.getSourceRoots().stream())
                        .anyMatch(root -> (file.getPath() + "/").startsWith(root.getPath() + "/"));
            }
        };
    }
}
