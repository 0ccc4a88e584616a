/*
 * Lists the packages installed in the node_modules directory directly under either the project
 * base directory or the folder holding a given package.json. The disk is read through
 * java.io.File: each child folder is tried as a package, and folders whose name starts with "@"
 * are also opened one level down for scoped packages. Packages are keyed by name, with the version
 * read from the package folder when one can be found. Only that one node_modules folder is read;
 * nested or parent node_modules folders are not.
 */
package com.obrolin.intellij.javascript;

import com.intellij.javascript.nodejs.NodePackageVersionUtil;
import com.intellij.javascript.nodejs.packages.NodePackageUtil;
import com.intellij.javascript.nodejs.settings.NodeInstalledPackage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModulesHelper {

  /**
   * A folder with no package.json still counts as a package when it holds an index file with one
   * of these extensions.
   */
  private static final String[] FILE_EXTENSIONS = {
    ".js",
    ".coffee",
    ".json",
    ".node"
  };

  public static Collection<NodeInstalledPackage> getInstalledPackagesFromNodeModules(Project project) {
    Map<String, NodeInstalledPackage> packageByNameMap = new HashMap<>();
    VirtualFile baseDir = project.getBaseDir();
    // A missing, invalid or non-directory base dir yields null, so no folder is scanned and the
    // result is empty.
    File projectDir = baseDir != null && baseDir.isValid() && baseDir.isDirectory() ? VfsUtilCore.virtualToIoFile(baseDir) : null;
    addPackagesFromNodeModulesDir(packageByNameMap, projectDir);

    return packageByNameMap.values();
  }

  public static Collection<NodeInstalledPackage> getInstalledPackagesFromNodeModules(
    @NotNull VirtualFile packageJsonFile) {
    Map<String, NodeInstalledPackage> packageByNameMap = new HashMap<>();
    VirtualFile packageDir = packageJsonFile.getParent();
    // Same guard as above, applied to the folder that holds the package.json.
    File parentDir = packageDir != null && packageDir.isValid() && packageDir.isDirectory() ? VfsUtilCore.virtualToIoFile(packageDir) : null;
    addPackagesFromNodeModulesDir(packageByNameMap, parentDir);

    return packageByNameMap.values();
  }

  private static void addPackagesFromNodeModulesDir(@NotNull Map<String, NodeInstalledPackage> packageByNameMap, @Nullable File currentDir) {
    if (currentDir == null) {
      return;
    }
    File nodeModulesDir = new File(currentDir, "node_modules");
    if(nodeModulesDir.isDirectory()) {
      addPackagesFromDirectory(nodeModulesDir, packageByNameMap);
    }

  }

  private static void addPackagesFromDirectory(@NotNull File dir, @NotNull Map<String, NodeInstalledPackage> packageByNameMap) {
    // listFiles returns null when the folder cannot be read; the empty array turns that into a
    // loop that does nothing.
    for (File packageDir : ObjectUtils.notNull(dir.listFiles(), ArrayUtil.EMPTY_FILE_ARRAY)) {
      if (!packageDir.isDirectory()) {
        continue;
      }
      tryAdd(packageDir, packageDir.getName(), packageByNameMap);

      if (packageDir.getName().startsWith("@")) {
        for (File scopeChildDir : ObjectUtils.notNull(packageDir.listFiles(), ArrayUtil.EMPTY_FILE_ARRAY)) {
          // Scoped packages are named scope plus child, so node_modules/@babel/core is recorded as
          // "@babel/core".
          tryAdd(scopeChildDir, packageDir.getName() + "/" + scopeChildDir.getName(), packageByNameMap);
        }
      }
    }
  }

  private static void tryAdd(@NotNull File dir, @NotNull String packageName, @NotNull Map<String, NodeInstalledPackage> packageByNameMap) {
    // The first entry stored for a name wins, and later folders with the same name are ignored.
    if (!canLoadDirectory(dir) || packageByNameMap.containsKey(packageName)) return;

    SemVer packageVersion = NodePackageVersionUtil.getPackageVersion(dir);
    // When no version can be read, the package is still recorded with a null version.
    String strVer = packageVersion != null ? packageVersion.getRawVersion() : null;
    packageByNameMap.put(packageName, new NodeInstalledPackage(packageName, strVer, dir, false));
  }


  private static boolean canLoadDirectory(@NotNull File dir) {
    // A non-null result from the validator rejects the folder, and only the folder's own name is
    // checked, which is the last segment for scoped packages.
    if (NodePackageUtil.validateNpmPackageName(dir.getName()) != null) {
      return false;
    }

    if (new File(dir, "package.json").isFile()) {
      return true;
    }

    for (String extension : FILE_EXTENSIONS) {
      if (new File(dir, "index" + extension).isFile()) {
        return true;
      }
    }

    return false;
  }



}
