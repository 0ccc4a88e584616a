/*
 * A per-project service that switches the JavaScript completion features on or off to follow the
 * beta state from JavaScriptBetaManager. start() checks that state on a pooled thread once
 * indexing is done, rechecks it on package.json events, and follows later beta status messages.
 * Every switch is a compareAndSet on isInBeta made while holding the service's lock, so
 * joinOrLeaveBeta runs only when the state really flips. Joining registers listeners, prefetchers
 * and a typings maintainer and enables the contributors; leaving removes them again.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.core.ObrolinIntellijProject;
import com.obrolin.intellij.common.javascript.JavaScriptBetaManager;
import com.obrolin.intellij.common.javascript.JavaScriptConfigurationBetaStateNotifier;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.common.statistics.PluginStatistics;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.javascript.completion.JSCompletionAutoPopup;
import com.obrolin.intellij.javascript.completion.JSCompletionContributor;
import com.obrolin.intellij.javascript.completion.function.ObrolinJavaScriptCompletionContributor;
import com.obrolin.intellij.javascript.completion.function.JavaScriptFunctionPrefetchCaretListener;
import com.obrolin.intellij.javascript.completion.function.JavaScriptPrefetchCompletionListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.ThreeState;
import com.intellij.util.messages.MessageBusConnection;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.ide.PooledThreadExecutor;

public class JavaScriptProjectService {
    private Project project;
    private MessageBusConnection messageBusConnection;
    private JavaScriptTypingsMaintainer javaScriptTypingsMaintainer;
    /**
     * Starts false, so a first known state of true triggers a join, while a first state of false
     * needs no action.
     */
    private AtomicBoolean isInBeta = new AtomicBoolean(false);

    private JavaScriptPrefetchCompletionListener javascriptPrefetchCompletionListener = new JavaScriptPrefetchCompletionListener();
    /**
     * Returned as is by getPackageToInstallationPath; the service itself never writes to it.
     */
    private final ConcurrentMap<String, String> packageToInstallationPath = new ConcurrentHashMap<>();
    private PackageJsonListener packageJsonListener;

    public static JavaScriptProjectService getForProject(@NotNull Project project) {
        return ServiceManager.getService(project, JavaScriptProjectService.class);
    }

    public boolean isJSActive() {
        return isInBeta.get();
    }

    public JavaScriptProjectService(Project project) {
        this.project = project;
    }

    void start() {
        // One callback serves all three package.json events; each one rechecks the beta state in a
        // read action on a pooled thread.
        Consumer<VirtualFile> callback = file -> ApplicationManager.getApplication().executeOnPooledThread(
                () -> ReadAction.run(this::joinOrLeaveBetaAccordingToIsInBetaState)
        );
        messageBusConnection = project.getMessageBus().connect();
        // After a join this connection is dropped, which also removes the VFS subscription added
        // below, so file changes stop triggering rechecks.
        messageBusConnection.subscribe(ObrolinJavaScriptActiveNotifier.JAVASCRIPT_ACTIVE, isActive -> {
            if (isActive) {
                messageBusConnection.disconnect();
            }
        });
        packageJsonListener = new PackageJsonListener(project, callback, callback, callback);
        ReadAction.nonBlocking(() -> {
            joinOrLeaveBetaAccordingToIsInBetaState();

            // The VFS listener is added only while not in beta and JavaScript is permitted, so a
            // later package.json change can still lead to a join.
            if (!isInBeta.get() && ObrolinUtils.isJavaScriptPermitted()) {
                messageBusConnection.subscribe(VirtualFileManager.VFS_CHANGES, packageJsonListener);
            }

            // Uses its own connection rather than messageBusConnection, so beta status messages
            // keep arriving after that one is disconnected.
            project.getMessageBus().connect().subscribe(JavaScriptConfigurationBetaStateNotifier.BETA_STATUS_CHANGES, (inBeta) -> {
                synchronized (this) {
                    // The swap succeeds only on a real flip; a true message while already true
                    // does nothing. This path, unlike the one below, publishes no
                    // JAVASCRIPT_ACTIVE message.
                    if (isInBeta.compareAndSet(!inBeta, inBeta)) {
                        this.joinOrLeaveBeta(inBeta, this.project);
                    }
                }
            });

        }).inSmartMode(project).expireWhen(project::isDisposed).submit(PooledThreadExecutor.INSTANCE);
    }

    public void joinOrLeaveBetaAccordingToIsInBetaState() {
        // An UNSURE answer leaves everything as it is; only a definite answer can join or leave.
        ThreeState status = JavaScriptBetaManager.isInBeta(project);

        if (status != ThreeState.UNSURE) {
            boolean inBeta = status.toBoolean();
            synchronized (this) {
                if (isInBeta.compareAndSet(!inBeta, inBeta)) {
                    this.joinOrLeaveBeta(inBeta, project);

                    // Published inside the lock and only after a flip, so listeners such as the
                    // one in start() hear each change once.
                    project.getMessageBus()
                            .syncPublisher(ObrolinJavaScriptActiveNotifier.JAVASCRIPT_ACTIVE)
                            .accept(isInBeta.get());
                }
            }
        }
    }

    /**
     * The callers already hold this same monitor, which Java lets them re-enter.
     */
    private synchronized void joinOrLeaveBeta(boolean join, @NotNull Project project) {

        joinOrLeaveAnonymousStatistics(join, project);

        if (join) {

            JavaScriptFunctionPrefetchCaretListener.register();

            javaScriptTypingsMaintainer = new JavaScriptTypingsMaintainer();
            javaScriptTypingsMaintainer.initialize(project);

            javascriptPrefetchCompletionListener.register(project);
            // Also registered under the Obrolin project disposable, so it is disposed with the
            // project even without a leave.
            Disposer.register(ObrolinIntellijProject.getObrolinProject(project), javaScriptTypingsMaintainer);

            JavaScriptBuiltinsPrefetcher.prefetchBuiltins();
        } else {
            // A leave can only follow a join, because the swap needs the current value to be true,
            // so the maintainer disposed here always exists.
            JavaScriptFunctionPrefetchCaretListener.unregister();

            Disposer.dispose(javaScriptTypingsMaintainer);

            javascriptPrefetchCompletionListener.unregister(project);
        }

        // These flags are set in both directions, after listeners have been added or removed.
        ObrolinJavaScriptCompletionContributor.setEnabled(join);
        JSCompletionContributor.setEnabled(join);
        JSCompletionAutoPopup.setEnabled(join);
        ObrolinJavaScriptSearchAction.setEnabled(join);
        ObrolinTypeScriptDefinitionFilesRootsProvider.setEnabled(join);
        ObrolinJSTypesModuleReferenceContributor.setEnabled(join);
    }

    private void joinOrLeaveAnonymousStatistics(boolean join, @NotNull Project project) {
        // The event is named js_beta_join or js_beta_leave and carries the project's module type
        // ids; the result of asStringAsync is not used.
        IdeMessageEventBuilder ideMessageEventBuilder =
                AssistantBridge.instance().getIdeMessageEventBuilder("js_beta_" + (join ? "join" : "leave"), project);

        ideMessageEventBuilder.withProperty("moduleTypeIds",
                PluginStatistics.toEasilySearchableString(PluginStatistics.getModuleTypeIds(project)));

        ideMessageEventBuilder.asStringAsync();
    }

    /**
     * Null before the first join; after a leave it still returns the disposed maintainer.
     */
    public JavaScriptTypingsMaintainer getJavaScriptTypingsMaintainer() {
        return javaScriptTypingsMaintainer;
    }

    public ConcurrentMap<String, String> getPackageToInstallationPath() {
        return packageToInstallationPath;
    }
}
