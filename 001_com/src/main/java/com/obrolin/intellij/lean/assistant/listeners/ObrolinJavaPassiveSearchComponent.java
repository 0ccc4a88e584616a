/*
 * Application component that, unless several Obrolin plugins are present, adds a caret listener to
 * all editors and requests all stories completions whenever a project opens. Each request waits at
 * most five seconds, and a timeout is logged rather than thrown out of the listener.
 */
package com.obrolin.intellij.lean.assistant.listeners;

import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.completion.local.stories.StoriesCompletionGetter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.Ref;
import com.intellij.util.ExceptionUtil;

import org.jetbrains.annotations.NotNull;

class ObrolinJavaPassiveSearchComponent implements ApplicationComponent {
    /**
     * Milliseconds: 5 * 1000 = 5000, used as the wait limit for the stories request.
     */
    private static final long MAX_TIME_WAITING_FOR_STORIES = 5 * 1000;

    @Override
    public void initComponent() {
        // With several plugins present, neither the caret listener nor the stories loading is set
        // up.
        if (ObrolinUtils.hasMultiplePlugins()) {
            return;
        }
        ObrolinUtils.LOG.debug("ObrolinJavaPassiveSearchComponent");
        final EditorFactory editorFactory = EditorFactory.getInstance();
        editorFactory.getEventMulticaster().addCaretListener(new ObrolinJavaCaretListener());
        initiateAllStoriesLoading();
    }

    @Override
    public void disposeComponent() {
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "ObrolinAssistant";
    }

    private void initiateAllStoriesLoading() {
        Ref<Throwable> error = Ref.create();
        try {
            // connect() is given no parent disposable, so the subscription lasts as long as the
            // application's message bus.
            ApplicationManager.getApplication()
                    .getMessageBus()
                    .connect()
                    .subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
                        @Override
                        public void projectOpened(@NotNull Project project) {
                            try {
                                // The returned completions are not used here; the call is bounded
                                // by MAX_TIME_WAITING_FOR_STORIES.
                                StoriesCompletionGetter.INSTANCE.getAllCompletions(MAX_TIME_WAITING_FOR_STORIES);
                            } catch (QueryTimeoutException e) {
                                error.set(e);
                                ObrolinUtils.LOG.warn("Failed to load all stories completion on startup", e);
                            }
                        }
                    });
            ExceptionUtil.rethrowAll(error.get());
        } catch (Throwable t) {
            ObrolinUtils.LOG.warn("Failed to load all stories completion on startup", t);
        }
    }
}
