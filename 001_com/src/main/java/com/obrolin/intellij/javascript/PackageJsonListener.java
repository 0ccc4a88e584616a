/*
 * Watches batches of file-system changes and passes package.json files and node_modules
 * directories inside project content to three callbacks supplied at construction. The callbacks
 * cover a package.json appearing, a package.json's contents changing, and a node_modules directory
 * appearing. after() drops events whose file is outside project content, then dispatches each
 * remaining event by its type. Renames, moves and copies are all reported to the same callbacks as
 * additions. A created file that is neither kind still leads to a report when node_modules sits a
 * short distance above it.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class PackageJsonListener implements BulkFileListener {

  private final Project project;
  /**
   * Called with a package.json that was created, renamed, moved or copied.
   */
  private final Consumer<VirtualFile> handleAddingPackageJson;
  private final Consumer<VirtualFile> handlePackageJsonContentChanged;
  /**
   * Called with a node_modules directory that was created, renamed, moved or copied, or that was
   * found just above a created file.
   */
  private final Consumer<VirtualFile> handleAddingNodeModulesDir;

  public PackageJsonListener(Project project, Consumer<VirtualFile> handleAddingPackageJson,
                             Consumer<VirtualFile> handlePackageJsonContentChanged, Consumer<VirtualFile> handleAddingNodeModulesDir) {
    this.project = project;
    this.handleAddingPackageJson = handleAddingPackageJson;
    this.handlePackageJsonContentChanged = handlePackageJsonContentChanged;
    this.handleAddingNodeModulesDir = handleAddingNodeModulesDir;
  }

  @Override
  public void after(@NotNull List<? extends VFileEvent> events) {
    final ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
    // The project's content check is applied to each event's file before dispatch, so files
    // outside the project's content never reach a callback.
    events.stream().filter(e -> ObjectCommonUtils.notNullAndPredicate(e.getFile(), fileIndex::isInContent)).forEach(e -> {
      if (e instanceof VFilePropertyChangeEvent) {
        onPropertyChanged((VFilePropertyChangeEvent) e);
      } else if (e instanceof VFileContentChangeEvent) {
        onContentsChanged((VFileContentChangeEvent) e);
      } else if (e instanceof VFileCreateEvent) {
        onFileCreated((VFileCreateEvent) e);
      } else if (e instanceof VFileMoveEvent) {
        onFileMoved((VFileMoveEvent) e);
      } else if (e instanceof VFileCopyEvent) {
        onFileCopied((VFileCopyEvent) e);
      }
    });
  }

  public void onPropertyChanged(@NotNull VFilePropertyChangeEvent event) {
    // Only renames that actually change the name count, and the file is checked under its new
    // name, so renaming a file to package.json reports it as an added package.json.
    if ("name".equals(event.getPropertyName()) && !Objects.equals(event.getOldValue(), event.getNewValue())) {
      final VirtualFile file = event.getFile();
      if (PackageJsonUtil.isPackageJsonFile(file)) {
        handleAddingPackageJson.accept(file);
      } else if (NodeModulesDirectoryManager.isNodeModulesDir(file)) {
        handleAddingNodeModulesDir.accept(file);
      }
    }
  }

  public void onContentsChanged(@NotNull VFileContentChangeEvent event) {
    final VirtualFile file = event.getFile();
    if (PackageJsonUtil.isPackageJsonFile(file)) {
      // Content changes are forwarded only while the project is alive.
      if (!project.isDisposed()) {
        handlePackageJsonContentChanged.accept(file);
      }
    }
  }

  public void onFileCreated(@NotNull VFileCreateEvent event) {
    if (!project.isDisposed()) {
      final VirtualFile file = event.getFile();
      if (PackageJsonUtil.isPackageJsonFile(file)) {
        handleAddingPackageJson.accept(file);
      } else if (NodeModulesDirectoryManager.isNodeModulesDir(file)) {
        handleAddingNodeModulesDir.accept(file);
      } else {
        // Look for a node_modules directory among the created file's directory and its two nearest ancestors.
        int depth = 3;
        VirtualFile dir = file.isDirectory() ? file : file.getParent();
        // For node_modules/pkg/lib/a.js the loop checks lib, then pkg, then node_modules and
        // reports it; one more folder level down would leave node_modules unchecked.
        while (depth > 0 && dir != null) {
          if (NodeModulesDirectoryManager.isNodeModulesDir(dir)) {
            handleAddingNodeModulesDir.accept(dir);
          }
          dir = dir.getParent();
          depth--;
        }
      }
    }
  }

  /**
   * A moved file is checked at its new location and reported as if it had just been added there.
   */
  public void onFileMoved(@NotNull VFileMoveEvent event) {
    final VirtualFile file = event.getFile();
    if (PackageJsonUtil.isPackageJsonFile(file)) {
      handleAddingPackageJson.accept(file);
    } else if (NodeModulesDirectoryManager.isNodeModulesDir(file)) {
      handleAddingNodeModulesDir.accept(file);
    }
  }

  /**
   * The copy's source is not looked at; only the file given by the event is tested, as for moves.
   */
  public void onFileCopied(@NotNull VFileCopyEvent event) {
    final VirtualFile file = event.getFile();
    if (PackageJsonUtil.isPackageJsonFile(file)) {
      handleAddingPackageJson.accept(file);
    } else if (NodeModulesDirectoryManager.isNodeModulesDir(file)) {
      handleAddingNodeModulesDir.accept(file);
    }
  }
}
