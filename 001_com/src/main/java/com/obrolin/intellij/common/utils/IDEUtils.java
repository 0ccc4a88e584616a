/*
 * Answers questions about the running IDE and its projects: which product it is, the language of
 * an editor's file, project SDK versions and whether the build reaches a given number. It also
 * runs computations under the platform's read lock, either in any mode or only after indexing.
 * Each such run is bracketed by readLockAcquired and readLockReleased calls on the performance
 * statistics collector, keyed by the invoker object.
 */
package com.obrolin.intellij.common.utils;

import com.obrolin.intellij.common.statistics.performance.PerformanceStatisticsService;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class IDEUtils {

    @NotNull
    public static IDE currentIDE() {
        // Constants are tried in declaration order, and the first whose lowercase name starts the
        // lowercase version name wins, e.g. "intellij idea" gives IntelliJ; a name that no
        // constant starts gives Unknown.
        String versionName = ObrolinUtils.getVersionName().toLowerCase();
        return Arrays.stream(IDE.values())
                .filter(ide -> versionName.startsWith(ide.name().toLowerCase()))
                .findFirst().orElse(IDE.Unknown);
    }

    @NotNull
    public static String getIdeName() {
        // The constant's own spelling, e.g. "IntelliJ", "PhpStorm" or "Unknown", not the IDE's
        // display name.
        return currentIDE().name();
    }

    /**
     * The language of the file open in the editor.
     */
    @NotNull
    public static Optional<Language> getLanguage(@NotNull Editor editor) {
        // Empty when the editor has no project or its document has no PSI file.
        return Optional.ofNullable(editor.getProject())
                .map(project -> PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()))
                .map(PsiFile::getLanguage);
    }

    @NotNull
    public static Optional<String> getLanguageId(@NotNull Editor editor) {
        return getLanguage(editor).map(IDEUtils::getLanguageId);
    }

    /**
     * The lowercase language id, e.g. "java", "javascript", "kotlin".
     */
    @NotNull
    public static String getLanguageId(@NotNull Language language) {
        return language.getID().toLowerCase();
    }

    /**
     * The version string of the project's SDK, when it has one.
     */
    @NotNull
    public static Optional<String> getProjectJdk(@NotNull Project project) {
        return Optional.ofNullable(ProjectRootManager.getInstance(project).getProjectSdk()).map(Sdk::getVersionString);
    }

    @NotNull
    public static Set<String> getOpenProjectsJdks() {
        // Projects without an SDK, or whose SDK has no version string, add nothing; equal version
        // strings from several projects collapse into one element.
        return Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                .map(IDEUtils::getProjectJdk)
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toSet());
    }

    /**
     * Compares the IDE build with baseline.build.fix, e.g. (191, 8026, 42) for 191.8026.42.
     */
    public static boolean isAtLeastVersion(int baseline, int build, int fix) {
        // The three parts are joined into a build string, so (191, 8026, 42) is checked as
        // "191.8026.42"; an equal build counts as reaching it.
        return ApplicationInfo.getInstance().getBuild().compareTo(BuildNumber.fromString(baseline + "." + build + "." + fix)) >= 0;
    }

    /**
     * Runs the computation in a read action; the invoker names it in the performance statistics of
     * read-lock use.
     */
    public static <T> T runReadAction(@NotNull Object invoker, @NotNull Computable<T> computable) {
        // The cast picks the Computable overload, since the expression lambda would also fit
        // Runnable; the measurement runs inside the read action, so it covers only the time the
        // lock is held.
        return ApplicationManager.getApplication().runReadAction((Computable<T>) () -> measureReadLock(invoker, computable));
    }

    public static void runReadAction(@NotNull Object invoker, @NotNull Runnable runnable) {
        runReadAction(invoker, toComputable(runnable));
    }

    /**
     * Like runReadAction, but waits until indexing is over.
     */
    public static <T> T runReadActionInSmartMode(@NotNull Object invoker, @NotNull Project project, @NotNull Computable<T> computable) {
        // Same cast as in runReadAction; the measured computation starts only once DumbService is
        // in smart mode.
        return DumbService.getInstance(project).runReadActionInSmartMode((Computable<T>) () -> measureReadLock(invoker, computable));
    }

    public static void runReadActionInSmartMode(@NotNull Object invoker, @NotNull Project project, @NotNull Runnable runnable) {
        runReadActionInSmartMode(invoker, project, toComputable(runnable));
    }

    private static Computable<Object> toComputable(Runnable runnable) {
        // Returns null so the Runnable overloads can reuse the Computable paths; the null result
        // is dropped.
        return () -> {
            runnable.run();
            return null;
        };
    }

    private static <T> T measureReadLock(Object invoker, Computable<T> computable) {
        PerformanceStatisticsService.getCollector().readLockAcquired(invoker);
        try {
            return computable.compute();
        } finally {
            // In finally so the release is recorded even when the computation throws, keeping the
            // acquired and released calls paired for each invoker.
            PerformanceStatisticsService.getCollector().readLockReleased(invoker);
        }
    }
}
