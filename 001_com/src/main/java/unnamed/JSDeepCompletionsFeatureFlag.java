/*
 * Defines the "js-deep-completions" feature flag and the sticky notification that asks the user to
 * turn it on. notifyForProject is the entry point. When the flag is relevant for the project, it
 * shows the popup through ifFirstTime. Otherwise, while activation is still awaited, it subscribes
 * to the project's JavaScript-active topic and shows the popup when that topic reports true. The
 * popup's enable action switches the flag on, and every shown, enable or dismiss step is reported
 * through reportPopupEvent. All instances share one static notification group.
 */
package unnamed;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.configuration.FeatureFlagImpl;
import com.obrolin.intellij.common.core.ObrolinIntellijProject;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.javascript.ObrolinJavaScriptActiveNotifier;
import com.obrolin.intellij.javascript.JavaScriptProjectService;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class JSDeepCompletionsFeatureFlag extends FeatureFlagImpl {
    private static NotificationGroup notificationGroup;

    /**
     * Starts true only when textual completions are disabled. It gates the listener path in
     * notifyForProject and is cleared once that listener sees an active event.
     */
    private boolean awaitingActivation = !ObrolinUtils.isEnableJavaTextualCompletions();

    static {
        // Reuses a group already registered under this id rather than constructing a second group
        // with the same id.
        final NotificationGroup group = NotificationGroup.findRegisteredGroup("Obrolin Deep Completions");
        if (group != null) {
            notificationGroup = group;
        } else {
            notificationGroup = new NotificationGroup(
                    "Obrolin Deep Completions",
                    NotificationDisplayType.STICKY_BALLOON,
                    true,
                    null,
                    ObrolinIcons.OBROLIN_GREEN);
        }
    }

    public JSDeepCompletionsFeatureFlag() {
        super("js-deep-completions");
    }

    @Override
    public boolean isRelevant() {
        // Both relevance checks require textual completions to be off. This one also checks global
        // JavaScript permission, while isRelevantFor checks whether the project's JavaScript
        // service is active.
        return !ObrolinUtils.isEnableJavaTextualCompletions() && ObrolinUtils.isJavaScriptPermitted();
    }

    @Override
    public boolean isRelevantFor(Project project) {
        return !ObrolinUtils.isEnableJavaTextualCompletions() && JavaScriptProjectService.getForProject(project).isJSActive();
    }

    private void showPopup(@NotNull final Project project) {
        // No popup is shown when the generation is below 74.
        if (ObrolinUtils.getGeneration() < 74) {
            return;
        }

        Notification notification = notificationGroup.createNotification(
                "Enable deep completions (beta) ?",
                "This requires sending additional info. <a href=\"" + AssistantBridge.AssistantConnector.getBase() + "/code-privacy#deep-completions\">Learn more</a>",
                NotificationType.INFORMATION,
                (n, event) -> {
                    // Only hyperlink events that carry a URL open the browser. The privacy stat is
                    // recorded only after the browser opened without throwing, and failures are
                    // logged instead of propagating.
                    if (event.getURL() != null) {
                        try {
                            BrowserUtils.openBrowserAtURL(event.getURL().toString());
                            ObrolinAnonymousStats.codePrivacy("popup", "deepCompletions");
                        } catch (Throwable e) {
                            ObrolinUtils.LOG.warn("Failed to open deep privacy link in popup", e);
                        }
                    }
                }

        ).setIcon(ObrolinIcons.OBROLIN_GREEN);
        // The label is set afterwards with mnemonic parsing off, so the "&" in "Agree & Enable"
        // shows literally instead of marking a mnemonic.
        NotificationAction enableAction = new NotificationAction("") {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                JSDeepCompletionsFeatureFlag.this.setIsOn(true);
                // Expiring the notification removes it, so the action cannot be taken twice from
                // the same notification.
                notification.expire();
                JSDeepCompletionsFeatureFlag.reportPopupEvent("enableAction", project);
            }
        };
        enableAction.getTemplatePresentation().setText("Agree & Enable", false);
        notification.addAction(enableAction);
        notification.addAction(new NotificationAction("Not Now") {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                notification.expire();
                JSDeepCompletionsFeatureFlag.reportPopupEvent("dismissAction", project);
            }
        });

        notification.notify(project);
        // The "shown" event is reported only after notify has been called.
        reportPopupEvent("shown", project);
    }

    static void reportPopupEvent(@NotNull String kind, @NotNull Project project) {
        // The event name becomes, for example, "deepCompletionsPopup-shown" or
        // "deepCompletionsPopup-dismissAction". The async result is not waited on.
        AssistantBridge.instance()
                .getIdeMessageEventBuilder("deepCompletionsPopup-" + kind)
                .withClient(ObrolinIntellijProject.getObrolinProject(project))
                .asStringAsync();
    }

    public final void notifyForProject(@NotNull final Project project) {
        if (isRelevantFor(project)) {
            ifFirstTime(() -> showPopup(project));
        } else if (awaitingActivation) {
            // Each call while awaiting activation opens a new message-bus connection for this
            // project.
            project.getMessageBus().connect().subscribe(
                    ObrolinJavaScriptActiveNotifier.JAVASCRIPT_ACTIVE,
                    active -> {
                        if (active) {
                            ifFirstTime(() -> showPopup(project));
                            // Cleared only after an active=true event, so inactive events leave
                            // the flag waiting for a later activation.
                            awaitingActivation = false;
                        }
                    }
            );
        }
    }
}
