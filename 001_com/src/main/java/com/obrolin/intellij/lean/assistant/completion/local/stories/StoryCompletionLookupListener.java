/*
 * Tracks a completion lookup that contains story items and, as the user moves between entries,
 * shows or hides the documentation hint for them. Whenever the current item changes, any pending
 * hint request on the shared alarm is cancelled first. If the platform does not auto-show
 * documentation, moving onto a story item schedules `showStory` 500 ms later. Moving onto any
 * other item closes a hint this listener opened. Closing the lookup by selection or cancel also
 * clears the alarm. `merge` combines two listeners into a new one that keeps the earlier start
 * time and this listener's prefix.
 */
package com.obrolin.intellij.lean.assistant.completion.local.stories;

import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.requests.AutoCompletePopupStatisticsPayload;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.diagnostic.PluginException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.util.Alarm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The LookupListener for Obrolin Stories Completions
 */
class StoryCompletionLookupListener extends CompletionsLookupListener {
  /**
   * Passed unchanged into the listener built by `merge`.
   */
  private String prefix;

  /**
   * True from just before `showJavaDocInfo` is called until that call's callback resets it. While
   * it is true, moving to a non-story item may close the hint.
   */
  private boolean hintTurnedOn;
  private final Alarm alarm = new Alarm();
  /**
   * Set once a story item is current while the auto-popup documentation setting is on, or after a
   * hint is shown. It is never cleared here.
   */
  private boolean hintWasOn = false;

  /**
   * Creates a lookup listener for story completions
   *
   * @param data event data
   */
  public StoryCompletionLookupListener(CompletionEvents.AnonymousEventData data, @NotNull String prefix) {
    super(data);
    // Only this public constructor marks the event data. The protected one used by `merge` reuses
    // data that is already marked.
    data.setProperty("hasStoryCompletions", true);
    this.prefix = prefix;
  }

  /**
   * Used by `merge` to carry over the earliest start time instead of the one `super(data)` would
   * assign.
   */
  protected StoryCompletionLookupListener(CompletionEvents.AnonymousEventData data, long startTime, @NotNull String prefix) {
    super(data, startTime);
    this.prefix = prefix;
  }

  private boolean isObrolinStoryLookupElement(@NotNull LookupElement element) {
    return element instanceof ObrolinTemplateLookupElement;
  }

  /**
   * Cancelling here stops a hint scheduled by `currentItemChanged` from opening after the lookup
   * has already closed.
   */
  private void onMenuClosed(LookupEvent event, AutoCompletePopupStatisticsPayload.CloseReason reason) {
    alarm.cancelAllRequests();
  }

  @Override
  public void itemSelected(LookupEvent event) {
    super.itemSelected(event);
    // An explicitly cancelled selection is reported as CANCELED; every other selection is reported
    // as SELECTED.
    onMenuClosed(event, event.isCanceledExplicitly() ? AutoCompletePopupStatisticsPayload.CloseReason.CANCELED : AutoCompletePopupStatisticsPayload.CloseReason.SELECTED);
  }

  @Override
  public void lookupCanceled(@NotNull LookupEvent event) {
    super.lookupCanceled(event);
    onMenuClosed(event, AutoCompletePopupStatisticsPayload.CloseReason.CANCELED);
  }

  @Override
  public void currentItemChanged(@NotNull LookupEvent event) {
    try {
      super.currentItemChanged(event);

      final LookupElement item = event.getItem();
      final Lookup lookup = event.getLookup();
      if (item == null || lookup == null) return;

      // Cancel any pending request to show a hint
      alarm.cancelAllRequests();

      boolean isCurrentElementObrolinItem = isObrolinStoryLookupElement(item);
      // With the IDE's auto-popup documentation setting on, no hint is scheduled or closed here;
      // the item is only recorded in `hintWasOn`.
      if (CodeInsightSettings.getInstance().AUTO_POPUP_JAVADOC_INFO) {
        hintWasOn = hintWasOn || isCurrentElementObrolinItem;
      } else {
        final DocumentationManager docManager = getDocumentationManager(lookup.getProject());
        if (docManager == null) return;
        final JBPopup docInfoHint = docManager.getDocInfoHint();
        if (isCurrentElementObrolinItem) {
          if (docInfoHint == null) {
            // Each item change cancels the previous request first. Scrolling quickly over three
            // story items therefore opens at most one hint, for the item still current 500 ms
            // after the last move.
            alarm.addRequest(() -> showStory(lookup), 500);
          }
        } else if (docInfoHint != null && hintTurnedOn) {
          docInfoHint.cancel();
        }
      }
    } catch (Throwable e) {
      ObrolinUtils.LOG.warn("Failed to handle selection of story completion", e);
    }
  }

  private void showStory(@NotNull Lookup lookup) {
    final DocumentationManager docManager = getDocumentationManager(lookup.getProject());
    if (docManager == null) {
      return;
    }
    try {
      // Set before the call because the callback passed in resets it when the hint closes.
      hintTurnedOn = true;
      docManager.showJavaDocInfo(lookup.getEditor(), lookup.getPsiFile(), false, () -> hintTurnedOn = false);
      hintWasOn = true;
    } catch (RuntimeException e) {
      ObrolinUtils.LOG.warn("Failed to show story completion hint", e);
    }
  }

  @Nullable
  private DocumentationManager getDocumentationManager(@NotNull Project project) {
    DocumentationManager result = null;
    try {
      result = DocumentationManager.getInstance(project);
    } catch (VerifyError e) {
      // ignored
    } catch (PluginException e) {
      ObrolinUtils.handleException(e);
    } catch (IllegalStateException e) {
      // only tolerated in unit test mode
      if (!ApplicationManager.getApplication().isUnitTestMode()) {
        throw e;
      }
      System.out.println("Ignoring the following IllegalStateException:");
      e.printStackTrace();
    }
    return result;
  }

  @NotNull
  @Override
  public CompletionsLookupListener merge(@NotNull CompletionsLookupListener other) {
    // Example: this listener started at 100 and the other at 80, so otherStartsFirst is true and
    // the merged listener starts at 80.
    boolean otherStartsFirst = other.getStartTime() < getStartTime();
    long earliestStartTime = Math.min(getStartTime(), other.getStartTime());

    eventData.mergeEventData(other.getEventData(), otherStartsFirst);
    return new StoryCompletionLookupListener(eventData, earliestStartTime, prefix);
  }
}
