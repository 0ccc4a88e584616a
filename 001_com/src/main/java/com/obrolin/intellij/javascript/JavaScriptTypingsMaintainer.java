/*
 * Finds package.json files whose installed node modules lack typings and passes them to
 * MissingTypingsInstaller. Requests come from VFS events through PackageJsonListener, from the
 * IDE's external dependency updates, from assistant heartbeats, and from one startup request. All
 * of them go through scheduleProcessing, which queues valid files and restarts a single
 * pooled-thread alarm, so a burst of events becomes one pass after the delay. initialize must run
 * before any other call, and dispose removes the project subscriptions it made.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.core.ObrolinIntellijProject;
import com.obrolin.intellij.common.notifier.IObrolinAssistantStatusListener;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateListener;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.Alarm;
import com.intellij.util.PsiErrorElementUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.text.SemVer;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptTypingsMaintainer implements IObrolinAssistantStatusListener, Disposable, BulkFileListener {
    private Project project;
    private MessageBusConnection messageBusConnection;
    private Alarm schedulingAlarm;
    /**
     * Fills up across rescheduled requests. Pending alarm requests are cancelled but the queue is
     * not cleared, so files from a cancelled request are still handled by the next one.
     */
    private final BlockingQueue<VirtualFile> scheduledPackageJsonFiles = new LinkedBlockingQueue<>();
    private PackageJsonDependenciesExternalUpdateListener dependenciesExternalUpdateListener;
    private PackageJsonListener packageJsonListener;

    public void initialize(@NotNull Project project) {
        this.project = project;
        // Pooled-thread alarm tied to the Obrolin project disposable, so pending requests end with
        // it.
        schedulingAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, ObrolinIntellijProject.getObrolinProject(project));
        // The first full scan is scheduled two seconds after initialize, and scheduling adds one
        // more second, so files are first processed about three seconds in.
        schedulingAlarm.addRequest(this::scheduleProcessingOfAllValidPackageJsonFiles, 2*1000);
        packageJsonListener = new PackageJsonListener(
                project,
                this::handleAddingPackageJson,
                this::handlePackageJsonContentChanged,
                this::handleNodeModulesChanged);
        // Kept in a field so the same instance can be removed in subscribeToProjectEvents(false).
        dependenciesExternalUpdateListener = new PackageJsonDependenciesExternalUpdateListener() {
            @Override
            public void externalUpdateFinished(@Nullable VirtualFile file) {
                scheduleProcessingOfAllValidPackageJsonFiles();
            }
        };

        // Connected with this as the parent disposable, so the heartbeat subscription ends when
        // the maintainer is disposed.
        ApplicationManager.getApplication().getMessageBus().connect(this)
                .subscribe(IObrolinAssistantStatusListener.TOPIC, this);

        subscribeToProjectEvents(true);
    }

    public void scheduleProcessingOfAllValidPackageJsonFiles() {
        scheduleProcessing(PackageJsonFileManager.getInstance(project).getValidPackageJsonFiles(), 1000);
    }

    public void scheduleProcessingOfRequiredPackageJsonFiles(@Nullable VirtualFile root) {
        // A set, so a root that is also an unfinished valid file appears only once.
        Set<VirtualFile> requiredPackageJsonFiles = new HashSet<>();
        if (root != null && root.isValid()) {
            requiredPackageJsonFiles.add(root);
            // Clearing the status keeps the changed file counted as unfinished in later calls
            // until an install marks it FINISHED again.
            root.putUserData(MissingTypingsInstaller.TYPINGS_INSTALL_STATUS, null);
        }

        // For example, with valid files A (FINISHED) and B (no status) and root C, the set becomes
        // {C, B}.
        PackageJsonFileManager.getInstance(project).getValidPackageJsonFiles().stream()
                .filter(file -> file.getUserData(MissingTypingsInstaller.TYPINGS_INSTALL_STATUS) != MissingTypingsInstaller.InstallTaskStatus.FINISHED)
                .forEach(requiredPackageJsonFiles::add);

        scheduleProcessing(requiredPackageJsonFiles, 1000);
    }

    private void scheduleProcessing(@NotNull Collection<VirtualFile> packageJsonFiles, long schedulingDelayInMilliseconds) {
        // In unit test mode nothing is ever scheduled.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            return;
        }
        ObrolinUtils.LOG.debug("Processing scheduled for " + packageJsonFiles);
        try {
            if (project.isDisposed()) {
                return;
            }

            // Validity is checked inside a read action; null and invalid files are dropped before
            // queueing.
            List<VirtualFile> files = IDEUtils.runReadAction(this, (Computable<List<VirtualFile>>) () -> packageJsonFiles.stream()
                    .filter(file -> file != null && file.isValid())
                    .collect(Collectors.toList()));

            // Cancelling before adding restarts the delay. For example, three events 300 ms apart
            // give a single pass 1000 ms after the last one.
            schedulingAlarm.cancelAllRequests();
            scheduledPackageJsonFiles.addAll(files);
            schedulingAlarm.addRequest(() -> {
                        // Draining into a set removes files queued by several events and empties
                        // the queue for the next request.
                        Set<VirtualFile> files2 = new HashSet<>(scheduledPackageJsonFiles.size());
                        scheduledPackageJsonFiles.drainTo(files2);
                        processPackageJsonFiles(files2);
                    },
                    schedulingDelayInMilliseconds);
        } catch (Throwable e) {
            // Failures are logged as warnings, not thrown back to whoever asked for scheduling.
            ObrolinUtils.LOG.warn("Cannot schedule package.json files processing", e);
        }
    }

    private void processPackageJsonFiles(Set<VirtualFile> packageJsonFiles) {
        // The whole pass runs in one read action. Disposal is checked again because the delay can
        // outlast the project.
        ReadAction.run(() -> {
            if (project.isDisposed()) {
                return;
            }

            packageJsonFiles.forEach(packageJson -> {
                // Skips files with syntax errors and files for which no node_modules folder is
                // found.
                if (PsiErrorElementUtil.hasErrors(project, packageJson)) {
                    return;
                }
                VirtualFile nodeModulesFolder = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
                if (nodeModulesFolder == null) {
                    return;
                }
                ObrolinUtils.LOG.debug("Processing file " + packageJson);
                PackageJsonData packageJsonData = PackageJsonData.getOrCreate(packageJson);
                Set<Pair<String, SemVer>> packagesWithoutTypings = ModulesWithoutTypings.getModulesWithoutTypingsNames(project, packageJsonData);
                // The installer is called only when at least one package lacks typings.
                if (!packagesWithoutTypings.isEmpty()) {
                    ObrolinUtils.LOG.debug("Found packages with missing typings " + packagesWithoutTypings);
                    MissingTypingsInstaller.installMissingTypings(project, packageJson, packagesWithoutTypings, packageJsonData);
                }
            });
        });
    }

    private void handlePackageJsonContentChanged(@NotNull VirtualFile packageJson) {
        scheduleProcessingOfRequiredPackageJsonFiles(packageJson);
    }

    private void handleAddingPackageJson(VirtualFile newFile) {
        scheduleProcessingOfRequiredPackageJsonFiles(newFile);
    }

    private void handleNodeModulesChanged(VirtualFile nodeModulesFolder) {
        VirtualFile newPackageJsonFile = null;
        try {
            newPackageJsonFile = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesFolder);
        } catch (Throwable ignored) {}
        // If no package.json is found for the node_modules folder, or the lookup throws, every
        // valid package.json is rescanned instead.
        if (newPackageJsonFile != null) {
            scheduleProcessingOfRequiredPackageJsonFiles(newPackageJsonFile);
        } else {
            scheduleProcessingOfAllValidPackageJsonFiles();
        }
    }

    @Override
    public void dispose() {
        // Depends on initialize having set messageBusConnection, which is used here without a
        // check.
        subscribeToProjectEvents(false);
    }

    private void subscribeToProjectEvents(boolean initialize) {
        // true connects the project bus for VFS events and adds the external update listener;
        // false removes both in the reverse order and clears the connection.
        if (initialize) {
            messageBusConnection = project.getMessageBus().connect();
            messageBusConnection.subscribe(VirtualFileManager.VFS_CHANGES, packageJsonListener);
            PackageJsonDependenciesExternalUpdateManager.getInstance(project).addListener(dependenciesExternalUpdateListener);
        }
        else {
            PackageJsonDependenciesExternalUpdateManager.getInstance(project).removeListener(dependenciesExternalUpdateListener);
            messageBusConnection.disconnect();
            messageBusConnection = null;
        }
    }

    @Override
    public void heartbeat(boolean ideCallRecently) {
        // Heartbeats without a recent IDE call are ignored; the others trigger a full rescan.
        if (ideCallRecently) {
            scheduleProcessingOfAllValidPackageJsonFiles();
        }
    }
}
