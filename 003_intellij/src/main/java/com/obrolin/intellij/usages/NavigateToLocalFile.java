package com.obrolin.intellij.usages;

import com.obrolin.service.model.Bookmark;
import com.obrolin.service.model.Location;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Opens a bookmark in a project file of the same name instead of the browser.
 */
public class NavigateToLocalFile {

    @NotNull
    public static Collection<VirtualFile> findLocalFiles(@NotNull Project project, @NotNull String fileName) {
        return FilenameIndex.getVirtualFilesByName(project, fileName, GlobalSearchScope.projectScope(project));
    }

    /**
     * Opens the first file at the bookmark's line and column (1-based line), or at its start when
     * the bookmark has no location.
     */
    public static void navigate(@NotNull Project project, @NotNull Collection<VirtualFile> files, @NotNull Bookmark bookmark) {
        Location location = bookmark.getLocation();
        int line = location == null ? 0 : Math.max(location.line - 1, 0);
        int col = location == null ? 0 : Math.max(location.col, 0);
        new OpenFileDescriptor(project, files.iterator().next(), line, col).navigate(true);
    }
}
