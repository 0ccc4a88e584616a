/*
 * At startup, registers one application-wide caret listener unless several plugins are present.
 * For each project, it preloads all stories completions on a pooled thread. A timeout is reported
 * as a completion event, and any other failure is only logged.
 */
package com.obrolin.intellij.lean.assistant.listeners;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.core.ObrolinStartupActivity;
import com.obrolin.intellij.common.core.LifecycleHelper;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.completion.local.stories.StoriesCompletionGetter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

class JavaPassiveSearchInitializer implements ObrolinStartupActivity {

  /**
   * 5 * 1000 = 5000 ms, used both as the wait limit and as the timeout reported in the event.
   */
  private static final long MAX_TIME_WAITING_FOR_STORIES = 5 * 1000L;

  @Override
  public void runOneTimeActivity() {
    // Returning here means no caret listener is registered at all in this case.
    if (ObrolinUtils.hasMultiplePlugins()) {
      return;
    }

    ObrolinUtils.LOG.debug("ObrolinJavaPassiveSearchComponent");
    ObrolinJavaCaretListener caretListener = new ObrolinJavaCaretListener();
    // With LifecycleHelper as the parent disposable, the listener is removed when that instance is
    // disposed.
    EditorFactory.getInstance().getEventMulticaster().addCaretListener(caretListener, LifecycleHelper.getInstance());
  }

  @Override
  public void runProjectActivity(@NotNull Project project) {
    // Runs off the calling thread, so a wait of up to 5 seconds does not block project startup.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        StoriesCompletionGetter.INSTANCE.getAllCompletions(MAX_TIME_WAITING_FOR_STORIES);
      } catch (QueryTimeoutException e) {
        // Reports "Initialize" as the context with no editor details, plus whether the timed-out
        // query hit the cache.
        CompletionEvents.gotTimeout(project, ProviderKind.STORIES, "Initialize", null, null, MAX_TIME_WAITING_FOR_STORIES, e.isCacheHit(), Language.JAVA);
      } catch (Throwable e) {
        // Catching Throwable keeps any error inside the pooled task, where it is only logged.
        ObrolinUtils.LOG.warn("Failed to load all stories completion on startup activity", e);
      }
    });
  }
}
