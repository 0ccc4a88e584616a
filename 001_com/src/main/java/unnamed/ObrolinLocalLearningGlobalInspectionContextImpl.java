/*
 * Runs a global inspection pass for local learning, cancels it when the IDE UI freezes, and
 * reports how the run ended through an optional callback. The constructor opens an application
 * message-bus connection. doInspections subscribes a freeze listener on that connection and then
 * hands off to the platform's inspection run. The run ends either in notifyInspectionsFinished,
 * which passes true, or on the second cleanup call, which passes false. Both paths disconnect the
 * listener before calling back, and a ReentrantLock keeps the two paths from running at the same
 * time.
 */
package unnamed;

import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.intellij.diagnostic.IdePerformanceListener;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.messages.MessageBusConnection;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObrolinLocalLearningGlobalInspectionContextImpl extends GlobalInspectionContextImpl {

    /**
     * A single sticky-balloon group is created when the class loads and is shared by every
     * context.
     */
    private final static NotificationGroup localNotificationGroup = new NotificationGroup(
            "Obrolin Local",
            NotificationDisplayType.STICKY_BALLOON,
            true,
            null,
            ObrolinIcons.OBROLIN_GREEN);

    /**
     * May be null. It receives true when inspections finish and false when the run is ended by
     * cleanup.
     */
    private final Consumer<Boolean> onFinished;
    /**
     * Counts cleanup calls over this context's whole life. Only the second call ends the run.
     */
    private AtomicInteger cleanupCount = new AtomicInteger(0);
    private final ReentrantLock lock = new ReentrantLock();
    private MessageBusConnection connection;

    public ObrolinLocalLearningGlobalInspectionContextImpl(Project project,
                                                          NotNullLazyValue<ContentManager> contentManager,
                                                          @Nullable Consumer<Boolean> onFinished) {
        super(project, contentManager);
        this.onFinished = onFinished;
        // The connection is opened in the constructor, so both end paths can disconnect it even if
        // subscribing in doInspections failed.
        connection = ApplicationManager.getApplication().getMessageBus().connect();
    }

    private void disconnectAndNotify(boolean finished) {
        // Disconnecting first stops freeze events from reaching the listener before the callback's
        // code runs.
        connection.disconnect();
        if (onFinished != null) {
            onFinished.accept(finished);
        }
    }


    @Override
    public void doInspections(@NotNull AnalysisScope scope) {
        // This alias lets the anonymous listener reach the outer context's progress indicator.
        final ObrolinLocalLearningGlobalInspectionContextImpl context = this;

        try {
            connection.subscribe(IdePerformanceListener.TOPIC, new IdePerformanceListener() {
                @Override
                public void uiFreezeStarted() {
                    // Cancelling happens only when an indicator exists, but the freeze stat below
                    // is recorded on every freeze either way.
                    if (context.myProgressIndicator != null) {
                        context.myProgressIndicator.cancel();

                        // The alert is built and shown later on the application's event thread,
                        // and any failure there is only logged.
                        ApplicationManager.getApplication().invokeLater(() -> {
                            try {
                                Notification notification = localNotificationGroup.createNotification(
                                        "Obrolin Local alert: Learning stopped",
                                        "Obrolin learning was stopped to preserve IDE responsiveness.<br>" +
                                                "Please try to run \"Learn Project Code\" action again later, when your IDE is idle.<br>" +
                                                "If this issue persists, please <a href=\"mailto:support@vendor.example\">contact us</a>.",
                                        NotificationType.INFORMATION,
                                        (n, event) -> {
                                            // Clicking a link opens it in the browser. A failure
                                            // to open it is logged and does not propagate.
                                            if (event.getURL() != null) {
                                                try {
                                                    BrowserUtils.openBrowserAtURL(event.getURL().toString());
                                                } catch (Throwable e) {
                                                    ObrolinUtils.LOG.warn("Failed to Obrolin Local link in popup", e);
                                                }
                                            }

                                        }).setIcon(ObrolinIcons.OBROLIN_GREEN);
                                notification.notify(getProject());
                            } catch (Throwable e) {
                                ObrolinUtils.LOG.warn("Failed to open Obrolin Local freeze popup", e);
                            }
                        });
                    }
                    ObrolinAnonymousStats.uiFreeze(getProject(), "local-learning", new HashMap<>());
                }
            });
        } catch (Throwable e) {
            // If subscribing fails, the inspections still run below, just without freeze
            // cancellation.
            ObrolinUtils.LOG.warn("Failed to register freeze listener in local learning", e);
        }
        super.doInspections(scope);
    }

    /**
     * Signals a finished run with true. Errors from the disconnect or the callback are logged, so
     * the lock is always released in finally.
     */
    protected void notifyInspectionsFinished(@NotNull AnalysisScope scope) {
        lock.lock();
        try {
            disconnectAndNotify(true);
        } catch (Throwable e) {
            ObrolinUtils.LOG.warn("Error while notifying inspection finished. ", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void cleanup() {
        // For a disposed project super.cleanup is skipped, but the count and callback still run.
        lock.lock();
        try {
            if (!getProject().isDisposed()) {
                super.cleanup();
            }

            // The second cleanup ends the run; any further call is reported as unexpected.
            if (cleanupCount.incrementAndGet() == 2) {
                // The run ended without a finish signal, so the callback receives false. For
                // example, the first call makes the count 1 and does nothing, the second makes it
                // 2 and ends the run, and the third makes it 3 and warns.
                disconnectAndNotify(false);
            } else if (cleanupCount.get() > 2) {
                String s = "Cleanup called more than twice on the same GlobalInspectionContext. " +
                        "This can get the user into a situation in which he can't invoke analyze anymore. ";
                // The RuntimeException is logged only to capture the stack trace of the extra
                // cleanup caller. It is never thrown.
                ObrolinUtils.LOG.warn(s, new RuntimeException(s));
            }
        } catch (Throwable e) {
            // Errors are logged rather than thrown, so cleanup never fails outward and the lock is
            // still released.
            ObrolinUtils.LOG.warn("Error while cleaning up global inspection context. ", e);
        } finally {
            lock.unlock();
        }
    }
}
