/*
 * Defines a feature flag saved under the name "deep-completions" that applies only while Java
 * textual completions are enabled, and offers to turn itself on through a sticky balloon
 * notification. The notification group is resolved once when the class loads and is shared by id
 * with any other code that registered it first. notifyForProject checks relevance and then runs
 * showPopup through the base class's ifFirstTime. In the popup, the agree action switches the flag
 * on and the dismiss action only expires it. Showing, enabling and dismissing are each reported
 * through JSDeepCompletionsFeatureFlag.reportPopupEvent with the project.
 */
package unnamed;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.configuration.FeatureFlagImpl;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Flag for the Java textual (deep) completions, the twin of JSDeepCompletionsFeatureFlag: it is
 * relevant only while Java textual completions are enabled, and offers itself through a one-time
 * popup.
 */
public class TextualCompletionsFeatureFlag extends FeatureFlagImpl {
    /**
     * Set by the static initializer below before any instance exists, so every instance builds its
     * notification from this one group.
     */
    private static NotificationGroup notificationGroup;

    static {
        // Shares the group with JSDeepCompletionsFeatureFlag, whichever registers it first.
        final NotificationGroup group = NotificationGroup.findRegisteredGroup("Obrolin Deep Completions");
        // Reuses a group already registered under this id instead of constructing a second group
        // with the same id.
        if (group != null) {
            notificationGroup = group;
        } else {
            // A sticky balloon stays on screen until the user acts, which suits a yes-or-no
            // prompt; true logs it by default, and null ties it to no tool window.
            notificationGroup = new NotificationGroup(
                    "Obrolin Deep Completions",
                    NotificationDisplayType.STICKY_BALLOON,
                    true,
                    null,
                    ObrolinIcons.OBROLIN_GREEN);
        }
    }

    public TextualCompletionsFeatureFlag() {
        // The base class keeps the flag's on/off state under this string, and the settings test
        // reads the state back by the same name.
        super("deep-completions");
    }

    @Override
    public boolean isRelevant() {
        // Relevance depends on this single setting, so notifyForProject shows nothing while
        // textual completions are off.
        return ObrolinUtils.isEnableJavaTextualCompletions();
    }

    private void showPopup(@NotNull final Project project) {
        // A second gate besides ifFirstTime: when the setting says not to show, the method returns
        // before anything is shown or reported.
        if (!ObrolinUtils.shouldShowTextualCompletionsNotification()) {
            return;
        }

        Notification notification = notificationGroup.createNotification(
                "Enable deep completions (beta) ?",
                "This requires sending additional info. <a href=\"" + AssistantBridge.AssistantConnector.getBase() + "/code-privacy#deep-completions\">Learn more</a>",
                NotificationType.INFORMATION,
                (n, event) -> {
                    // The listener handles the link in the body, and events without a URL are
                    // ignored. A failure to open the browser or to record the stat is only logged,
                    // so the notification stays usable.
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
        // Built with an empty label and given its text through the template presentation below,
        // where false keeps the ampersand from being read as a mnemonic marker.
        NotificationAction enableAction = new NotificationAction("") {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                // The qualified this reaches the enclosing flag, because a plain this here is the
                // anonymous action.
                TextualCompletionsFeatureFlag.this.setIsOn(true);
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

        // The popup is reported as shown only after notify has run.
        notification.notify(project);
        JSDeepCompletionsFeatureFlag.reportPopupEvent("shown", project);
    }

    /**
     * Shows the popup at most once, when the flag is relevant for the project.
     */
    public final void notifyForProject(@NotNull final Project project) {
        if (isRelevantFor(project)) {
            ifFirstTime(() -> showPopup(project));
        }
    }
}
