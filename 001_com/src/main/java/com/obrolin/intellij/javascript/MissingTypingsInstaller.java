/*
 * Installs TypeScript declaration packages from the npm registry for dependencies that lack
 * typings, by downloading each tarball and extracting it under the IDE's JavaScript external
 * libraries directory as obrolin-types/<name>/<version>/@types/<name>. installMissingTypings runs
 * the work as a background task that clears the per-project name-to-path map and then calls
 * performInstallNecessaryTypings. For each package, installSinglePackage and installDependencies
 * recurse through the package's dependencies. Both share a messages map that doubles as a visited
 * set. The project map is owned by JavaScriptProjectService, while the static invalidDownloads set
 * is shared by every project in the IDE session. Once all packages are processed, the written
 * directories are refreshed in the VFS and a roots change is fired.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.statistics.PluginStatistics;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.google.gson.Gson;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependencies;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.templates.github.DownloadUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.PagedFileStorage;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.packaging.InstalledPackage;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.jetbrains.annotations.NotNull;

public class MissingTypingsInstaller {

    /**
     * Outcome of one install attempt. It is stored in the messages map and only serialized to JSON
     * when walking an already installed package's inner dependencies fails.
     */
    enum InstallerActionState {
        NotFound,
        Success,
        Error,
        Skipped
    }

    /**
     * Pairs a human-readable reason with its outcome. Instances live in a map keyed by
     * "name@version", which installDependencies also checks so that the same name and version is
     * not attempted twice in one run.
     */
    static class InstallerActionMessage {
        public String getMessage() {
            return this.message;
        }

        private String message;

        public InstallerActionState getState() {
            return this.state;
        }

        private InstallerActionState state;

        public InstallerActionMessage(String message, InstallerActionState state) {
            this.message = message;
            this.state = state;
        }
    }

    /**
     * Final state of the background task, stored on the package.json virtual file under
     * TYPINGS_INSTALL_STATUS.
     */
    public enum InstallTaskStatus {
        FINISHED,
        CANCELLED,
        FAILED
    }

    public static final Key<InstallTaskStatus> TYPINGS_INSTALL_STATUS =
            Key.create("TYPINGS_INSTALL_STATUS");
    /**
     * Folder created inside JSUtils.getExtLibsDirPath(), so every project shares the extracted
     * typings.
     */
    public static final String OBROLIN_TYPES_DIRECTORY_NAME = "obrolin-types";
    public static final String TYPES = "@types";
    private static final String TYPINGS_PREFIX = "@types/";

    public static boolean isTypingsPackageName(@NotNull String packageName) {
        return packageName.startsWith(TYPINGS_PREFIX);
    }

    @NotNull
    public static String getTypeDependencyName(String packageName) {
        // Example: "lodash" becomes "@types/lodash", and "@angular/core" becomes
        // "@types/angular__core" through normalizeName.
        return TYPINGS_PREFIX + normalizeName(packageName);
    }

    /**
     * Only a leading "@" marks a scoped name. The "@" is dropped and every "/" becomes "__", which
     * follows the DefinitelyTyped naming for scoped packages. Unscoped names are returned
     * unchanged.
     */
    private static String normalizeName(@NotNull final String name) {
        if (name.startsWith("@")) {
            return name.substring(1).replace("/", "__");
        }
        return name;
    }

    public static void installMissingTypings(@NotNull Project project, @NotNull final VirtualFile packageJsonFile, Set<Pair<String, SemVer>> packagesWithMissingTypings, PackageJsonData packageJsonData) {
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "Installing Type Packages") {

            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                progressIndicator.setIndeterminate(true);
                // A null or empty package name becomes "", so the progress text omits the
                // parenthesised name, as in "Installing type packages...".
                String currentPackageName = StringUtil.defaultIfEmpty(packageJsonData.getName(), "");

                progressIndicator.setText("Installing type packages" + (StringUtil.isEmpty(currentPackageName) ? "" : (" (" + currentPackageName + ")")) + "...");
                try {
                    // The statistics counter is bumped only when a PluginStatistics object is
                    // registered on the application.
                    ObjectCommonUtils.consumeIfNotNull(ApplicationManager.getApplication().getUserData(PluginStatistics.APPLICATION_STATISTICS_KEY), PluginStatistics::incMissingTypesInstallation);
                    // The map is cleared first so it reflects only this run. Packages already on
                    // disk are put back by installSinglePackage when it finds their directory.
                    getPackageToInstallationPath(project).clear();
                    performInstallNecessaryTypings(packagesWithMissingTypings, project, packageJsonFile, packageJsonData);
                    // FINISHED is recorded only when no RuntimeException escapes. A caught one
                    // goes to handleException and this method records no status for it.
                    packageJsonFile.putUserData(TYPINGS_INSTALL_STATUS, InstallTaskStatus.FINISHED);
                } catch (RuntimeException e) {
                    ObrolinUtils.handleException(e, "Error during typings installation");
                }
            }

            @Override
            public void onCancel() {
                super.onCancel();
                // Marks the file so other code can tell that the user stopped the task before it
                // finished.
                packageJsonFile.putUserData(TYPINGS_INSTALL_STATUS, InstallTaskStatus.CANCELLED);
            }

            @Override
            public void onThrowable(@NotNull Throwable error) {
                // Covers throwables that leave run(). RuntimeExceptions caught inside run() are
                // handled there instead.
                packageJsonFile.putUserData(TYPINGS_INSTALL_STATUS, InstallTaskStatus.FAILED);
                ObrolinUtils.LOG.warn("Failed to complete Installing type packages task", error);
            }
        });
    }

    /**
     * Returns the service's own map, so entries persist across runs for the project. Without the
     * service, each call returns a new empty map, so entries written to it and calls to clear() do
     * not carry over to the next call.
     */
    public static ConcurrentMap<String, String> getPackageToInstallationPath(@NotNull Project project) {
        ConcurrentMap<String, String> packageToInstallationPath;
        JavaScriptProjectService projectService = JavaScriptProjectService.getForProject(project);
        if (projectService == null) {
            packageToInstallationPath = new ConcurrentHashMap<>();
            ObrolinUtils.LOG.warn("Package to installation path dictionary required but the plugin is not loaded. Recovered by returning an empty dict.", new Throwable(), false);
        } else
            packageToInstallationPath = projectService.getPackageToInstallationPath();
        return packageToInstallationPath;
    }

    @NotNull
    private static File getZipTargetFile(@NotNull Project project, @NotNull ObrolinNpmRegistryResponse.ObrolinNpmRegistryPackageVersion packageVersion) {
        // Tarballs are cached per project under the IDE system path. Example: project "demo", name
        // "@types/lodash", version "4.14.200" gives
        // .../typingsPackages/demo/@types/lodash/4.14.200.tgz, where the slash in the scoped name
        // adds a directory level.
        File packagesDir = new File(PathManager.getSystemPath(), "typingsPackages");
        String relativeDirStructure = project.getName() + File.separator + packageVersion.getName() + File.separator + packageVersion.getVersion() + ".tgz";
        File packageFile = new File(packagesDir, relativeDirStructure);
        File canonicalFile;
        try {
            // Canonicalizing resolves "." and ".." segments. If that fails with an IOException,
            // the uncanonicalized path is used as is.
            canonicalFile = packageFile.getCanonicalFile();
        } catch (IOException e) {
            return packageFile;
        }
        return canonicalFile;
    }

    /**
     * Identifiers have the form "name_version" and are added only when extraction of a downloaded
     * tarball fails. This code never removes them, so a failed version is skipped by every project
     * until the IDE restarts.
     */
    private static final Set<String> invalidDownloads = Collections.newSetFromMap(ContainerUtil.newConcurrentMap());

    /**
     * messages and installedFiles belong to this run only. The packages already in node_modules
     * next to package.json are read once, inside a read action, and reused for every recursive
     * call.
     */
    private static void performInstallNecessaryTypings(@NotNull Set<? extends Pair<String, SemVer>> packagesWithMissingTypings, @NotNull Project project, @NotNull VirtualFile packageJsonVirtual, PackageJsonData packageJsonData) {
        Map<String, InstallerActionMessage> messages = new HashMap<>();
        Set<File> installedFiles = new HashSet<>();
        ConcurrentMap<String, String> packageToInstallationPath = getPackageToInstallationPath(project);
        final Collection<? extends InstalledPackage> installedPackages = IDEUtils.runReadAction(MissingTypingsInstaller.class.getSimpleName(), () -> NodeModulesHelper.getInstalledPackagesFromNodeModules(packageJsonVirtual));

        // The SemVer's raw text is used as the version request, so the same string is used for
        // directory names and for matching.
        for (Pair<String, SemVer> packageWithMissingTyping : packagesWithMissingTypings) {
            installSinglePackage(project, packageJsonData, packageWithMissingTyping.getFirst(), packageWithMissingTyping.getSecond().getRawVersion(), messages, installedFiles, packageToInstallationPath, installedPackages);
        }

        // The refresh is asynchronous and recursive. The callback then marks the new directories
        // dirty and fires a roots change inside a write action, so the IDE rescans the new library
        // folders. It skips both steps if the project was disposed during the refresh.
        LocalFileSystem.getInstance().refreshIoFiles(installedFiles, true, true, () -> {
            if (!project.isDisposed()) {
                VfsUtil.markDirty(true, true, installedFiles.stream().map(file -> LocalFileSystem.getInstance().findFileByIoFile(file)).toArray(VirtualFile[]::new));
                WriteAction.run(() -> ProjectRootManagerEx.getInstanceEx(project).makeRootsChange(EmptyRunnable.getInstance(), false, true));
            }
        });
    }

    private static void installSinglePackage(
            Project project,
            PackageJsonData packageJsonData,
            String packageName,
            String packageVersion,
            Map<String, InstallerActionMessage> messages,
            Set<File> installedFiles,
            Map<String, String> packageToInstallationPath,
            Collection<? extends InstalledPackage> installedPackages) {

        // The Node typings ("@types/node", or "node" once the prefix is stripped) are never installed.
        if (packageName.equals("@types/node") || packageName.equals("node")) {
            return;
        }
        // The names the project's package.json declares. installDependencies skips dependencies
        // listed here.
        Set<String> allDependencies = packageJsonData.getAllDependencies();
        // Example: lodash at 4.17.21 resolves to .../obrolin-types/lodash/4.17.21/@types/lodash.
        File targetDir = getTargetDir(packageName, packageVersion);
        File targetPackage = new File(targetDir, packageName);
        String actionKey = packageName + "@" + packageVersion;
        // The exact requested version is already extracted, so nothing is downloaded. Its own
        // package.json is read to follow its dependencies.
        if (targetPackage.exists()) {
            packageToInstallationPath.put(packageName, targetPackage.getAbsolutePath());
            installedFiles.add(targetPackage);
            messages.put(actionKey, new InstallerActionMessage("Exact version found to be installed. ", InstallerActionState.Skipped));
            try {
                // If the extracted folder has no package.json, there are no dependencies to follow
                // and the method stops here.
                VirtualFile packageJsonFile = PackageJsonUtil.findChildPackageJsonFile(LocalFileSystem.getInstance().findFileByPath(targetPackage.getAbsolutePath()));
                if (packageJsonFile == null) {
                    return;
                }
                // The dependency map is read inside a read action because PackageJsonDependencies
                // works on the IDE's file model.
                Map<String, String> dependencies = IDEUtils.runReadAction(MissingTypingsInstaller.class.getSimpleName(), () -> PackageJsonDependencies.getOrCreate(project, packageJsonFile)).getDependencies();
                installDependencies(project, packageJsonData, messages, installedFiles, packageToInstallationPath, allDependencies, dependencies, installedPackages);
            } catch (Throwable error) {
                // A failure while following inner dependencies is logged, with the messages
                // collected so far attached as JSON. It does not stop the caller's loop over the
                // remaining packages.
                ObrolinUtils.handleException(error, e -> {
                    Exception exception = new Exception((new Gson()).toJson(messages), e);
                    ObrolinUtils.LOG.warn("Error installing inner dependencies", exception);
                });
            }
        } else {

            // Compares against the normalized typings name. Example: a request for "@angular/core"
            // is skipped if node_modules already has "@types/angular__core".
            if (installedPackages.stream().filter(installedPackage -> installedPackage.getName().equals(getTypeDependencyName(packageName))).findFirst().isPresent()) {
                messages.put(actionKey, new InstallerActionMessage("Typings package is a dependency of an already installed package, skipping. ", InstallerActionState.Skipped));
                return;
            } else {

                // Looks up the @types package, not the requested one, using the cached registry
                // data when it exists.
                ObrolinNpmRegistryResponse response = ObrolinNpmRegistryService.getInstance().getCachedOrFetchPackageVersions(ProgressIndicatorProvider.getGlobalProgressIndicator(), getTypeDependencyName(packageName));

                if (response == null || ContainerUtil.isEmpty(response.getVersions())) {
                    messages.put(actionKey, new InstallerActionMessage("Package not found in npm. ", InstallerActionState.NotFound));
                } else {

                    // The chosen version may differ from the request. The rules are in
                    // findVersionInRegistryResponse.
                    ObrolinNpmRegistryResponse.ObrolinNpmRegistryPackageVersion packageTypingsVersion = findVersionInRegistryResponse(response, packageVersion);
                    if (packageTypingsVersion == null) {
                        messages.put(actionKey, new InstallerActionMessage("Corresponding version (with at least major matching) not found in npm response. ", InstallerActionState.NotFound));
                    } else {
                        // Only used as the prefix of the temporary file handed to
                        // downloadAtomically.
                        String file = String.format("typings-%s-%s", packageTypingsVersion.getName(), packageTypingsVersion.getVersion());
                        File targetZipFile = getZipTargetFile(project, packageTypingsVersion);
                        // Uses the resolved registry version, not the requested one. Example: a
                        // request for "4.17.21" that resolves to "4.14.200" extracts to
                        // .../obrolin-types/lodash/4.14.200/@types, so the check at the top of
                        // this method misses it, but the check below finds it on a later run.
                        File parentDirectory = getTargetDir(packageName, packageTypingsVersion.getVersion());
                        // Example: "lodash_4.14.200". This is the key used in invalidDownloads.
                        String invalidDownloadIdentifier = packageName + "_" + packageTypingsVersion.getVersion();
                        File targetPackageDirectory = new File(parentDirectory, packageName);
                        if (targetPackageDirectory.exists()) {
                            messages.put(actionKey, new InstallerActionMessage("Package already downloaded (existing directory found). ", InstallerActionState.Skipped));
                            packageToInstallationPath.put(packageName, targetPackageDirectory.getAbsolutePath());
                            installedFiles.add(targetPackageDirectory);
                        } else {

                            // A version already recorded as invalid is skipped, recording a
                            // Skipped message.
                            if (!invalidDownloads.contains(invalidDownloadIdentifier)) {

                                try {
                                    File extrasDir = com.intellij.openapi.util.io.FileUtil.createTempFile(file + "-", ".tmp");
                                    // Downloads into the per-project cache path, using the temp
                                    // file as a staging area for downloadAtomically.
                                    DownloadUtil.downloadAtomically(ProgressManager.getGlobalProgressIndicator(), packageTypingsVersion.getDist().getTarball(), targetZipFile, extrasDir);

                                    // Only a successful extraction puts the package into the map
                                    // and the refresh set.
                                    if (unzipPackageTarball(targetZipFile, parentDirectory, packageName, actionKey)) {
                                        packageToInstallationPath.put(packageName, targetPackageDirectory.getAbsolutePath());
                                        installedFiles.add(targetPackageDirectory);
                                        messages.put(actionKey, new InstallerActionMessage("Package downloaded and unzipped successfully. ", InstallerActionState.Success));
                                    } else {

                                        // On a failed extraction, the whole version-level "@types"
                                        // folder is deleted so a partial extraction is not
                                        // mistaken for an install. The version is then blocked for
                                        // the rest of the session.
                                        if (parentDirectory.exists()) {
                                            FileUtil.delete(parentDirectory);
                                        }
                                        invalidDownloads.add(invalidDownloadIdentifier);
                                        messages.put(actionKey, new InstallerActionMessage("Error unzipping package. ", InstallerActionState.Error));
                                    }
                                } catch (IOException e2) {
                                    // Download errors are not added to invalidDownloads, so the
                                    // same version is tried again on the next run. Because of
                                    // @SneakyThrows, IOExceptions from extraction also land here.
                                    ObrolinUtils.LOG.warn("Error downloading package " + actionKey);
                                    messages.put(actionKey, new InstallerActionMessage("Error downloading package. " + e2.getMessage(), InstallerActionState.Error));
                                }
                            } else {
                                messages.put(actionKey, new InstallerActionMessage("Package version previously failed to unzip, skipping. ", InstallerActionState.Skipped));
                            }
                        }

                        // Runs whenever a registry version was chosen, even after Skipped or Error
                        // outcomes, so dependencies are still followed. An entry naming the
                        // package itself is dropped.
                        Map<String, String> dependenciesToInstall = packageTypingsVersion.getDependencies().entrySet().stream().filter(e -> {
                            if (packageName.equals(e.getKey())) {
                                return false;
                            }
                            return true;
                        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                        if (dependenciesToInstall.size() > 0) {
                            installDependencies(project, packageJsonData, messages, installedFiles, packageToInstallationPath, allDependencies, dependenciesToInstall, installedPackages);
                        }
                    }
                }
            }
        }
    }

    private static void installDependencies(
            Project project,
            PackageJsonData packageJsonData,
            Map<String, InstallerActionMessage> messages,
            Set<File> installedFiles,
            Map<String, String> packageToInstallationPath,
            Set<String> allDependencies, Map<String, String> dependenciesToInstall,
            Collection<? extends InstalledPackage> installedPackages) {
        for (Map.Entry<String, String> dependency : dependenciesToInstall.entrySet()) {
            String dependencyName = dependency.getKey();
            String dependencyVersion = dependency.getValue();
            String actualName = dependencyName;
            if (dependencyName.startsWith(TYPINGS_PREFIX)) {
                actualName = dependencyName.substring(TYPINGS_PREFIX.length());
            }
            if (!(packageToInstallationPath.containsKey(actualName) || allDependencies.contains(dependencyName) || messages.containsKey(actualName + "@" + dependencyVersion))) {
                installSinglePackage(project, packageJsonData, actualName, dependencyVersion, messages, installedFiles, packageToInstallationPath, installedPackages);
            }
        }
    }

    /**
     * Builds three ranges from the request. Example: "4.17.21" gives the exact text, "4.17.x" and
     * "4.x.x". If the request does not parse as a semver, the minor and major ranges stay "0.0.0".
     * The result is preferred in the order exact, then same minor, then same major, and is null if
     * nothing matches.
     */
    private static ObrolinNpmRegistryResponse.ObrolinNpmRegistryPackageVersion findVersionInRegistryResponse(ObrolinNpmRegistryResponse response, String packageVersion) {
        String requestedVersion = packageVersion;
        String majorMatch = "0.0.0";
        String minorMatch = "0.0.0";
        try {
            Semver semver = new Semver(packageVersion, Semver.SemverType.NPM);
            majorMatch = semver.getMajor() + ".x.x";
            minorMatch = semver.getMajor() + "." + semver.getMinor() + ".x";
        } catch (SemverException ignored) {
        }
        ArrayList<ObrolinNpmRegistryResponse.ObrolinNpmRegistryPackageVersion> versions = response.getVersions().values().stream().collect(Collectors.toCollection(ArrayList::new));
        ObrolinNpmRegistryResponse.ObrolinNpmRegistryPackageVersion majorVersionPackage = null;
        ObrolinNpmRegistryResponse.ObrolinNpmRegistryPackageVersion minorVersionPackage = null;
        ObrolinNpmRegistryResponse.ObrolinNpmRegistryPackageVersion exactVersionPackage = null;
        // Each registry version counts only for the first tier it satisfies. Within a tier a later
        // match replaces an earlier one, so the winner is the last match in the map's iteration
        // order, not necessarily the highest version.
        for (ObrolinNpmRegistryResponse.ObrolinNpmRegistryPackageVersion v : versions) {
            final Semver currentSemver = new Semver(v.getVersion(), Semver.SemverType.NPM);
            // The request is used as an npm range, so a value such as "^17.0.0" can match many
            // registry versions.
            if (currentSemver.satisfies(requestedVersion)) {
                exactVersionPackage = v;
            } else {
                if (currentSemver.satisfies(minorMatch)) {
                    minorVersionPackage = v;
                } else {
                    if (currentSemver.satisfies(majorMatch))
                        majorVersionPackage = v;
                }
            }
        }

        if (exactVersionPackage != null)
            return exactVersionPackage;

        if (minorVersionPackage != null)
            return minorVersionPackage;

        if (majorVersionPackage != null)
            return majorVersionPackage;

        return null;
    }

    @SneakyThrows
    private static boolean unzipPackageTarball(File tarball, File unzipDirectory, String packageName, String actionKey) {
        // Holds only the parent folders made for file entries, so they can be deleted if a
        // RuntimeException interrupts extraction.
        Set<File> createdDirectories = new HashSet<>();
        try {
            // The file is a resource of its own, so it is closed even when the gzip header is bad.
            try (FileInputStream fileIn = new FileInputStream(tarball);
                 TarArchiveInputStream tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(fileIn))) {
                TarArchiveEntry entry;
                while ((entry = tarIn.getNextEntry()) != null) {
                    // Canonical paths are compared, so an entry such as "../x" that resolves
                    // outside unzipDirectory stops extraction. The caller then deletes the partial
                    // output.
                    if (!isInsideDirectory(unzipDirectory, new File(unzipDirectory, entry.getName()))) {
                        String msg = "Entry " + entry.getName() + " points outside the target directory in package archive of " + actionKey;
                        ObrolinUtils.LOG.warn(msg, new Throwable(msg));
                        return false;
                    }
                    if (entry.isDirectory()) {
                        File extractedToDirectory = new File(unzipDirectory, entry.getName());
                        // mkdirs also makes the missing parents (the target folder itself on the
                        // first entry). Checking existence afterwards also accepts a directory that
                        // was already there.
                        extractedToDirectory.mkdirs();
                        if (!extractedToDirectory.exists()) {
                            String msg = "Could not create directory " + entry.getName() + "in package archive of " + actionKey;
                            ObrolinUtils.LOG.warn(msg, new Throwable(msg));
                            return false;
                        }
                    } else {
                        int count;
                        // A fresh buffer is used for each file entry, and the read loop copies
                        // until tarIn reports the end of the current entry.
                        byte data[] = new byte[PagedFileStorage.BUFFER_SIZE];
                        File newFile = new File(unzipDirectory, entry.getName());
                        File parentDirectory = newFile.getParentFile();
                        if (!parentDirectory.exists()) {
                            // Some archives list files without their directory entries, so missing
                            // parent folders are created here.
                            FileUtil.ensureExists(parentDirectory);
                            createdDirectories.add(parentDirectory);
                        }
                        // Opened with append set to false, so an existing file from an earlier
                        // extraction is overwritten.
                        FileOutputStream fos = new FileOutputStream(newFile, false);
                        try (BufferedOutputStream dest = new BufferedOutputStream(fos, PagedFileStorage.BUFFER_SIZE)) {
                            while ((count = tarIn.read(data, 0, PagedFileStorage.BUFFER_SIZE)) != -1) {
                                dest.write(data, 0, count);
                            }
                        }
                    }
                }
            }
            // Reached only when every entry was written. It normalizes the layout so the package
            // ends up in a folder named after the package.
            return fixFaultyExtraction(unzipDirectory, packageName);
        } catch (RuntimeException e1) {
            // Logs the failure, removes the folders this call created, and returns false so the
            // caller blocks this version.
            ObrolinUtils.LOG.warn("Error while unzipping package " + actionKey + " from " + tarball + " to " + unzipDirectory);
            try {
                createdDirectories.forEach(FileUtil::delete);
            } catch (Throwable e2) {
                ObrolinUtils.LOG.warn("Error while unzipping typings package: Severe error deleting created directories. ", e2);
            }
            return false;
        }
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // Path.startsWith compares whole name elements, so "/a/bc" does not count as inside
        // "/a/b".
        return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
    }

    // If the archive was not extracted into a folder named after the package, rename its single top-level entry to it
    private static boolean fixFaultyExtraction(File unzipDirectory, String packageName) {
        // npm tarballs normally put everything under a top-level "package" folder. Example:
        // "package/index.d.ts" lands in .../@types/package, which is then renamed to
        // .../@types/lodash.
        File subFolder = new File(unzipDirectory, packageName);
        if (!subFolder.exists()) {
            String[] list = unzipDirectory.list((dir, name) -> {
                if (!new File(dir, name).isHidden()) {
                    return true;
                }
                return false;
            });
            // The rename happens only when exactly one non-hidden entry exists. With zero or
            // several entries, the method returns false and the extraction counts as failed.
            if (list.length == 1) {
                File directlyUnderRoot = new File(unzipDirectory, list[0]);
                if (directlyUnderRoot.exists()) {
                    if (directlyUnderRoot.renameTo(subFolder)) {
                        return true;
                    }
                }
            }
            return false;
        }

        return true;
    }

    private static File getTargetDir(String packageName, String packageVersion) {
        File parentDir;
        File file = new File(getTypesInstallationDir());
        parentDir = new File(file, packageName + File.separator + packageVersion + File.separator + "@types");
        File canonicalFile;
        try {
            canonicalFile = parentDir.getCanonicalFile();
        } catch (IOException e) {
            return parentDir;
        }
        return canonicalFile;
    }

    @NotNull
    private static String getTypesInstallationDir() {
        String path = JSUtils.getExtLibsDirPath() + File.separator + OBROLIN_TYPES_DIRECTORY_NAME;
        return path;
    }

    /**
     * Clears the project's name-to-path map, then, if the project service exists, schedules every
     * valid package.json to be processed again so the typings are looked up afresh.
     */
    public static void invalidateProjectCache(@NotNull Project project) {
        getPackageToInstallationPath(project).clear();
        JavaScriptProjectService projectService = JavaScriptProjectService.getForProject(project);
        if (projectService != null) {
            projectService.getJavaScriptTypingsMaintainer().scheduleProcessingOfAllValidPackageJsonFiles();
        }
    }
}
