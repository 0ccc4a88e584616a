/*
 * Shows a sticky recommendation notification as files are opened or selected, at most once per
 * whole week, until the user opts out. Both editor events lead to handleEvent, which checks the
 * persisted opt-out, filters by IDE and language, and calls recommendTabnine. That method checks
 * the last display date, shows the notification, records the date and reports statistics,
 * including a dismissal when the balloon closes. The notification's two actions either open a web
 * page or persist the opt-out.
 */
package com.obrolin.intellij.common.notifier;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDE;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.vfs.VirtualFile;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.jetbrains.annotations.NotNull;

public class TabnineRecommender implements FileEditorManagerListener {

  private static final NotificationGroup notificationGroup = new NotificationGroup(
      "Recommend Tabnine",
      NotificationDisplayType.STICKY_BALLOON,
      true,
      null,
      ObrolinIcons.OBROLIN_GREEN
  );

  @Override
  public void fileOpened(@NotNull FileEditorManager fileEditorManager, @NotNull VirtualFile virtualFile) {
    handleEvent(fileEditorManager);
  }

  @Override
  public void selectionChanged(@NotNull FileEditorManagerEvent fileEditorManagerEvent) {
    handleEvent(fileEditorManagerEvent.getManager());
  }

  private void handleEvent(@NotNull FileEditorManager fileEditorManager) {
    try {
      // The opt-out is checked first, so an opted-out user skips the editor and language lookups
      // on every event.
      if (ObrolinPersistentState.getInstance().isTabnineRecommendationDontShowAgain()) {
        return;
      }

      // Under IDE.IntelliJ, only the listed language ids of the selected text editor trigger a
      // recommendation; every other IDE recommends on any file event.
      if (IDEUtils.currentIDE() == IDE.IntelliJ) {
        Editor selectedTextEditor = fileEditorManager.getSelectedTextEditor();
        // With no text editor selected there is no language to check, so nothing is shown.
        if (selectedTextEditor == null) {
          return;
        }

        IDEUtils.getLanguageId(selectedTextEditor).ifPresent(
            languageId -> {
              switch (languageId) {
                case "javascript":
                case "php":
                case "kotlin":
                case "python":
                case "dart":
                  recommendTabnine(fileEditorManager.getProject());
                  break;
                default:
              }
            }
        );
      } else {
        recommendTabnine(fileEditorManager.getProject());
      }
    } catch (RuntimeException e) {
      ObrolinUtils.LOG.warn("Error displaying recommend tabnine popup.", e);
    }
  }

  private void recommendTabnine(Project project) {
    if (shouldRecommendTabnine()) {
      final Notification notification = createNotification(project);
      notification.notify(project);
      addNotificationClosedListener(project, notification);
      // Recording the date right after display makes shouldRecommendTabnine return false for the
      // following week of events.
      ObrolinPersistentState.getInstance().updateLastTabnineRecommendationDisplayDate();
      ObrolinAnonymousStats.moveToTabnineShown(project);
    }
  }

  private void addNotificationClosedListener(Project project, Notification notification) {
    Balloon balloon = notification.getBalloon();
    // When the notification has no balloon, no dismissal is tracked.
    if (balloon == null) {
      return;
    }

    final JBPopupListener jbPopupListener = new JBPopupListener() {
      @Override
      public void onClosed(@NotNull LightweightWindowEvent event) {
        // Any close of the balloon is counted as a dismissal.
        ObrolinAnonymousStats.moveToTabnineDismissed(project);
      }
    };

    balloon.addListener(jbPopupListener);
  }

  @SuppressWarnings("SimplifyStreamApiCallChains")
  private boolean shouldRecommendTabnine() {
    // An empty date yields true through orElse.
    return ObrolinPersistentState.getInstance().getLastTabnineRecommendationDisplayDate()
        .map(recommendationDate -> {
          LocalDate localDate = recommendationDate.toInstant()
              .atZone(ZoneId.systemDefault())
              .toLocalDate();
          // WEEKS.between counts whole weeks between calendar dates in the system zone. If the
          // notification was shown on the 1st, the count is 0 through the 7th and 1 from the 8th.
          long weekBetween = ChronoUnit.WEEKS.between(localDate, LocalDate.now());
          return weekBetween >= 1;
        })
        .orElse(true);
  }

  @NotNull
  private Notification createNotification(Project project) {
    Notification notification = notificationGroup
        .createNotification(
            "Great news, Obrolin is now Tabnine!",
            "We recommend you install Tabnine instead of Obrolin.<br/>" +
                "Tabnine is our next generation AI Code Completion.<br/>" +
                "Tabnine supports all languages and uses a stronger Machine Learning model to give you much better code completions.",
            NotificationType.INFORMATION,
            (ignoredNotification, ignoredEvent) -> {
            }
        )
        .setIcon(ObrolinIcons.OBROLIN_GREEN);

    notification.addAction(NotificationAction.createSimple("Learn more", () -> {
      ObrolinAnonymousStats.tabnineLearnMore("notification-button", project);
      // The address is the base returned by AssistantConnector plus a fixed path.
      BrowserUtils.openBrowserAtURL(AssistantBridge.AssistantConnector.getBaseTabnine() + "/blog/obrolin-is-now-tabnine/");
    }));
    notification.addAction(NotificationAction.createSimple("Don't show again", () -> {
      ObrolinAnonymousStats.moveToTabnineDontShowAgainClicked(project);
      ObrolinPersistentState.getInstance().setTabnineRecommendationDontShowAgain();
      // expire removes the notification at once, and the persisted flag makes handleEvent return
      // early on all later events.
      notification.expire();
    }));
    return notification;
  }
}
