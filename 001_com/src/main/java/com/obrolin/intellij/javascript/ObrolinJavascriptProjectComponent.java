/*
 * Keeps a project's JavaScript beta features in step with the beta state reported by
 * JavaScriptBetaManager. An AtomicBoolean records the state that was last applied. Each change
 * switches the features together and reports a join or leave event, whether it is found by polling
 * the manager or announced on the project message bus. If the project is not in beta when it
 * opens, a virtual-file listener polls the state again on pooled threads. Project close
 * unregisters the prefetch listener and disposes the typings maintainer.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.javascript.JavaScriptBetaManager;
import com.obrolin.intellij.common.javascript.JavaScriptBetaStateNotifier;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.common.statistics.PluginStatistics;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.javascript.completion.JSCompletionAutoPopup;
import com.obrolin.intellij.javascript.completion.JSCompletionContributor;
import com.obrolin.intellij.javascript.completion.function.ObrolinJavaScriptCompletionContributor;
import com.obrolin.intellij.javascript.completion.function.JavaScriptFunctionPrefetchCaretListener;
import com.obrolin.intellij.javascript.completion.function.JavaScriptPrefetchCompletionListener;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinJavascriptProjectComponent implements ProjectComponent {

    private Project project;
    private JavaScriptTypingsMaintainer javaScriptTypingsMaintainer;
    /**
     * State currently applied to the features; compareAndSet on it makes each transition run
     * exactly once.
     */
    private AtomicBoolean isInBeta = new AtomicBoolean(false);
	private CompletionContributor obrolinJavaScriptCompletionContributor;
	private JavaScriptPrefetchCompletionListener javascriptPrefetchCompletionListener = new JavaScriptPrefetchCompletionListener();
    /**
     * This class never writes the map; it only exposes it through the getter.
     */
    private final ConcurrentMap<String, String> packageToInstallationPath = new ConcurrentHashMap<>();
    private PackageJsonListener packageJsonListener;


    public ObrolinJavascriptProjectComponent(Project project) {
        this.project = project;
        // One consumer serves all three listener callbacks and does its check on a pooled thread,
        // not the thread that delivers the file event.
        Consumer<VirtualFile> leaveBetaListener = file -> ApplicationManager.getApplication().executeOnPooledThread(() -> {
            joinOrLeaveBetaAccordingToIsInBetaState(isInBeta -> {
                if (isInBeta) {
                    // The file listener is removed only after a transition into beta; a transition
                    // out of beta leaves it in place.
                    VirtualFileManager.getInstance().removeVirtualFileListener(packageJsonListener);
                }
            });
        });

        packageJsonListener = new PackageJsonListener(project, leaveBetaListener, leaveBetaListener, leaveBetaListener);
    }

    @Override
    public void projectOpened() {
        // The initial check only applies the state; isInBeta starts false, so a project that is
        // not in beta triggers no leave call.
        joinOrLeaveBetaAccordingToIsInBetaState(null);
        if (!isInBeta.get() && ObrolinUtils.isJavaScriptPermitted()) {
            // Registered with the project as parent disposable, so it is removed when the project
            // is disposed.
            VirtualFileManager.getInstance().addVirtualFileListener(packageJsonListener, project);
        }
        project.getMessageBus().connect().subscribe(JavaScriptBetaStateNotifier.BETA_STATUS_CHANGES, inBeta -> {
            // Locks the same monitor as the synchronized methods, so a bus message and a poll
            // cannot apply transitions at the same time.
            synchronized (this) {
                // Succeeds only when the stored value differs; e.g. stored false and message true
                // flips it and joins, while a repeated true does nothing.
                if (isInBeta.compareAndSet(!inBeta, inBeta)) {
                    joinOrLeaveBeta(inBeta, project);
                }
            }});
    }

	/**
	 * Polls the manager and applies the state only on a change; the callback runs, with the new
	 * state, only when a transition happened.
	 */
	public synchronized void joinOrLeaveBetaAccordingToIsInBetaState(@Nullable Consumer<Boolean> presentBetaStateCallback) {
		boolean currentBetaState = JavaScriptBetaManager.isInBeta(project);
		if (isInBeta.compareAndSet(!currentBetaState, currentBetaState)) {
			joinOrLeaveBeta(currentBetaState, project);
            if (presentBetaStateCallback != null) {
                presentBetaStateCallback.accept(currentBetaState);
            }
		}
	}

    private synchronized void joinOrLeaveBeta(boolean inBeta, @NotNull Project project) {
        joinOrLeaveAnonymousStatistics(inBeta, project);
        if (inBeta) {
            JavaScriptFunctionPrefetchCaretListener.register();
            // A new maintainer is created on every join and replaces the field that the getter
            // returns.
            javaScriptTypingsMaintainer = new JavaScriptTypingsMaintainer();
            javaScriptTypingsMaintainer.initialize(project);
            javascriptPrefetchCompletionListener.register(project);
            JavaScriptBuiltinsPrefetcher.prefetchBuiltins();
        } else {
            JavaScriptFunctionPrefetchCaretListener.unregister();
            Disposer.dispose(javaScriptTypingsMaintainer);
            javascriptPrefetchCompletionListener.unregister(project);
        }
        // The six enable flags get the same value in both directions, so these features switch
        // together.
        ObrolinJavaScriptCompletionContributor.setEnabled(inBeta);
        JSCompletionContributor.setEnabled(inBeta);
        JSCompletionAutoPopup.setEnabled(inBeta);
        ObrolinJavaScriptSearchAction.setEnabled(inBeta);
        ObrolinTypeScriptDefinitionFilesRootsProvider.setEnabled(inBeta);
        ObrolinJSTypesModuleReferenceContributor.setEnabled(inBeta);
    }

    private void joinOrLeaveAnonymousStatistics(boolean inBeta, @NotNull Project project) {
        // Produces js_beta_join or js_beta_leave.
        String eventType = "js_beta_" + (inBeta ? "join" : "leave");
        IdeMessageEventBuilder builder = AssistantBridge.instance().getIdeMessageEventBuilder(eventType, project);
        builder.withProperty("moduleTypeIds", PluginStatistics.toEasilySearchableString(PluginStatistics.getModuleTypeIds(project)));
        // The asynchronous result is not used here; the event only carries the project's module
        // type ids.
        builder.asStringAsync();
    }

    @Override
    public void projectClosed() {
        // Runs whether or not beta was ever joined in this project.
        javascriptPrefetchCompletionListener.unregister(project);
        // Stays null if beta was never joined while the project was open.
        if (javaScriptTypingsMaintainer != null) {
            Disposer.dispose(javaScriptTypingsMaintainer);
        }
    }

    @Override
    public void initComponent() {
    }

    @Override
    public void disposeComponent() {
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "Obrolin JavaScript Support";
    }

    public JavaScriptTypingsMaintainer getJavaScriptTypingsMaintainer() {
        return javaScriptTypingsMaintainer;
    }

    /**
     * Returns the live map rather than a copy, so every caller shares and can change the same
     * entries.
     */
    public ConcurrentMap<String, String> getPackageToInstallationPath() {
        return packageToInstallationPath;
    }


}
