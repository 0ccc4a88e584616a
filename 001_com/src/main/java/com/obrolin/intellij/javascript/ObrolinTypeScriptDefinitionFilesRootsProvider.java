/*
 * When a static flag is on, adds one synthetic library to each project built from the directories
 * where MissingTypingsInstaller reports typing packages installed, so the IDE indexes them. Paths
 * the local virtual file system cannot resolve are left out, and when any are left out a
 * background check invalidates the installer's project cache if a recorded directory is gone from
 * disk. The library is wrapped in TypesSyntheticLibrary, which gives it a label and icon, excludes
 * no files and offers no navigation.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.NavigatableWithText;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * This provider is used to index the installed typing files by obrolin.
 */
public class ObrolinTypeScriptDefinitionFilesRootsProvider extends AdditionalLibraryRootsProvider {

    /**
     * Shared by all projects and off by default, so no roots are added until setEnabled(true) is
     * called.
     */
    private static AtomicBoolean enabled = new AtomicBoolean(false);

    public static void setEnabled(boolean isEnabled) {
        // Swaps only from the opposite value, which has the same effect as a plain set.
        enabled.compareAndSet(!isEnabled, isEnabled);
    }

    @NotNull
    @Override
    public Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull final Project project) {
        if (!enabled.get()) {
            return Collections.emptyList();
        }

        // Maps package names to installation paths; only the paths are used here.
        final Map<String, String> typeToPackage = MissingTypingsInstaller.getPackageToInstallationPath(project);
        if (ContainerUtil.isEmpty(typeToPackage)) {
            return ContainerUtil.emptyList();
        }

        // findFileByPath gives null for paths unknown to the virtual file system; dropping them
        // can leave fewer roots than paths.
        final List<VirtualFile> roots = typeToPackage.values().stream()
                .map(path -> LocalFileSystem.getInstance().findFileByPath(path))
                .filter(Objects::nonNull)
                .collect(Collectors.<VirtualFile>toList());

        // Runs on every library computation but only acts when some path was dropped.
        validPackageMapOrInvalidate(project, typeToPackage, roots);

        final SyntheticLibrary library = SyntheticLibrary.newImmutableLibrary(roots);
        return Collections.singleton(new TypesSyntheticLibrary(library));
    }

    /**
     * Ensures we don't have index corruption
     *
     * @param project project
     * @param typeToPackage     packages to installation paths
     * @param roots             roots
     */
    public void validPackageMapOrInvalidate(@NotNull Project project, final Map<String, String> typeToPackage, final List<VirtualFile> roots) {
        try {
            // Example: three recorded paths with one unresolved give two roots, so the disk check
            // runs; a path that exists on disk but is not yet known to the virtual file system
            // causes the check without invalidation.
            if (roots.size() != typeToPackage.values().size()) {
                // some installation paths were not found; invalidate the cache if any of them no longer exists
                try {
                    // File checks run off the calling thread; the inner catch only sees exceptions
                    // thrown while scheduling, not from inside the lambda.
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {
                                boolean invalidate = typeToPackage.values().stream()
                                        .map(File::new)
                                        .collect(Collectors.toList())
                                        .stream()
                                        .anyMatch(file -> {
                                            // One missing directory is enough to invalidate.
                                            if (!file.exists()) return true;
                                            return false;
                                        });

                                if (invalidate)
                                    MissingTypingsInstaller.invalidateProjectCache(project);
                            }

                    );
                } catch (RuntimeException e) {
                    ObrolinUtils.LOG.warn("Error while ensuring correctness of type package index, invalidating... ", e);
                    MissingTypingsInstaller.invalidateProjectCache(project);
                }
            }
        } catch (RuntimeException e) {
            // Any other runtime failure in the check also invalidates the cache, as a fallback.
            ObrolinUtils.handleException(e, "Error while ensuring correctness of type package index, invalidating... ");
            MissingTypingsInstaller.invalidateProjectCache(project);
        }
    }

    /**
     * Wrapper that adds presentation to a delegate library and takes its identity from it.
     */
    public static final class TypesSyntheticLibrary extends SyntheticLibrary implements ItemPresentation, NavigatableWithText {
        private final SyntheticLibrary delegateLibrary;

        // library marker
        @Nullable
        @Override
        public String getPresentableText() {
            // Label shown for the library node.
            return "Obrolin";
        }

        @Nullable
        @Override
        public String getLocationString() {
            return "";
        }

        @Nullable
        @Override
        public Icon getIcon(boolean unused) {
            return ObrolinIcons.OBROLIN_GREEN;
        }

        public TypesSyntheticLibrary(@NotNull final SyntheticLibrary delegateLibrary) {
            this.delegateLibrary = delegateLibrary;
        }

        @NotNull
        @Override
        public Collection<VirtualFile> getSourceRoots() {
            return delegateLibrary.getSourceRoots();
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Equality and hashCode follow the delegate, so two computations over the same roots
            // give equal libraries.
            return obj instanceof TypesSyntheticLibrary && Objects.equals(delegateLibrary, ((TypesSyntheticLibrary) obj).delegateLibrary);
        }

        @Override
        public int hashCode() {
            return delegateLibrary.hashCode();
        }

        @Nullable
        @Override
        public Condition<VirtualFile> getExcludeFileCondition() {
            // Every file under the roots stays in the library.
            return Conditions.alwaysFalse();
        }

        // not navigatable action
        @Override
        public void navigate(boolean requestFocus) {
        }

        @Override
        public boolean canNavigate() {
            // The library node cannot be navigated to.
            return false;
        }

        @Nullable
        @Override
        public String getNavigateActionText(boolean focusEditor) {
            return null;
        }

        @Override
        public boolean canNavigateToSource() {
            return false;
        }
    }
}
