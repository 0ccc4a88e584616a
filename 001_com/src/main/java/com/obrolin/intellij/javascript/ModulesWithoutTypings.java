/*
 * Finds packages that the given package.json lists as dependencies and that can be seen from the
 * project's node_modules directories, but that have no matching types package among the
 * dependencies and whose own package.json reports no typings. Each such package is returned as its
 * name paired with the version read from its package.json.
 */
package com.obrolin.intellij.javascript;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.reference.NodeModuleManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ModulesWithoutTypings {


  @NotNull
  public static Set<Pair<String, SemVer>> getModulesWithoutTypingsNames(Project project, PackageJsonData packageJsonData) {
    // Dependency names from every dependency section, used below both to keep declared packages
    // and to spot types packages that are already declared.
    final Set<String> allDeps = packageJsonData.getAllDependencies();

    final NodeModulesDirectoryManager moduleDirectoryManager = NodeModulesDirectoryManager.getInstance(project);

    final Set<Pair<String, SemVer>> modulesWithoutTypings = new HashSet<>();
    // Every node_modules directory the manager knows is scanned, so a package visible from several
    // of them is looked at once per directory.
    moduleDirectoryManager.getNodeModulesDirectories().forEach(directory ->
      NodeModuleManager.getInstance(project).collectVisibleNodeModules(directory.getNodeModulesDir()).forEach(packageData -> {
        String packageName = packageData.getName();
        String typesPackageName = MissingTypingsInstaller.getTypeDependencyName(packageName);
        // A package is kept only if it is declared, its types package is not declared, and it is
        // not itself a typings package.
        if (allDeps.contains(packageName) && !allDeps.contains(typesPackageName) &&
            !MissingTypingsInstaller.isTypingsPackageName(packageName)) {

          final VirtualFile packageJsonFile = PackageJsonUtil.findChildPackageJsonFile(packageData.getVirtualFile());
          // A visible package with no valid package.json of its own is skipped rather than
          // reported.
          if(packageJsonFile != null && packageJsonFile.isValid()) {

            final PackageJsonData moduleData = PackageJsonData.getOrCreate(packageJsonFile);
            if (!moduleData.hasTypings()) {
              modulesWithoutTypings.add(
                new Pair<>(packageName, moduleData.getVersion())
              );
            }
          }
        }
      }));
    return modulesWithoutTypings;
  }


}
