/*
 * Exercises the plug-in's common features through the launcher-hosted IDE that all test classes
 * share. Each test acts the way a user or the host would, through a launcher command, a Swing
 * click or a direct call. It then waits for a visible effect, either a line in the captured output
 * or an event the plug-in posts to the test server. Because the IDE and its persistent state are
 * shared, several tests restore what they change, such as the telemetry checkbox, the guest
 * session or the handshake. The helpers at the end find and click labelled Swing components on the
 * event thread, polling until they appear.
 */
package com.obrolin.intellij.common.core;

import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.updateSettings.impl.UpdateChecker;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.components.labels.LinkLabel;
import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.analytics.TelemetryEventKinds;
import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.auth.UserInfo;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.configuration.ObrolinConfigurable;
import com.obrolin.intellij.common.javascript.JavaScriptBetaManager;
import com.obrolin.intellij.common.javascript.JavaScriptConfigurationBetaStateNotifier;
import com.obrolin.intellij.common.notifier.ObrolinStatusWidget;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUpdater;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.ThreeState;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.TextualCompletionsFeatureFlag;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import static com.obrolin.intellij.common.core.TestIde.awaitEvent;
import static com.obrolin.intellij.common.core.TestIde.awaitOutput;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The common part's jobs, each through the plug-in as plugin.xml joins it to the stand-in IDE. */
public class CommonJobsTest {
    /**
     * Upper bound in milliseconds for each wait; the waits return as soon as their condition
     * holds.
     */
    private static final long WAIT = 10_000;

    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
    }

    @Test
    public void connectivityHandshakeAndHeartbeat() {
        assertTrue(AssistantBridge.instance().hasInternetConnection());
        // The heartbeat must report telemetry on and exactly one open project, the temp folder
        // that TestIde opened.
        assertNotNull("no heartbeat", awaitEvent("heartbeat", WAIT, "\"telemetryEnabled\":true", "\"numberOfOpenedProjects\":1"));
        assertTrue("guest token not valid", AssistantBridge.instance().isAlive());
    }

    @Test
    public void firstRunOnboardingIsShownAndSaved() throws Exception {
        // The welcome dialog being printed shows that the first-run path was taken before the
        // saved flag is checked.
        assertTrue(awaitOutput("[dialog] ObrolinWelcomeDialog", WAIT));
        assertNotNull(awaitEvent("first-heartbeat", WAIT));
        // saved in the state service itself, not in a fallback
        assertTrue(ServiceManager.getService(ObrolinPersistentState.class).getState().wasRunBefore());
    }

    @Test
    public void signInThroughTheBrowserAndSignOut() throws Exception {
        JComponent welcome = welcomeTab();
        click(awaitLink(welcome, "Sign up"));
        // Read after the click; the sign-in below is made for this identifier, and the server is
        // then awaited for the publish request about the same one.
        String uuid = AuthTokenHandler.instance().getOrCreateTokenCreationIdentifier();
        assertTrue(awaitOutput("[browser] " + TestIde.base + "/user/tokens/new", WAIT));
        // the user signs in on the browser page
        new URL(TestIde.base + "/standin/sign_in/" + uuid + "?email=ada@example.com").openStream().close();
        assertNotNull(TestIde.server.await("/api/auth/done/publish/" + uuid, WAIT));
        assertEquals("ada@example.com", AuthTokenHandler.instance().getUserInfo().map(UserInfo::getEmail).orElse(null));
        assertNotNull("first user login not reported", awaitEvent("first_user_login", WAIT));
        assertTrue(ObrolinPersistentState.getInstance().getState().wasLoggedInAsUser());
        // the login session the welcome dialog started polls the same sign-in: let it finish too
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                && TestIde.server.requests().stream().filter(r -> r.startsWith("GET /api/auth/done/publish/" + uuid)).count() < 2; ) {
            Thread.sleep(50);
        }

        click(awaitLink(welcome, "Sign out"));
        assertNotNull(awaitEvent("logout", WAIT));
        // Keeps polling while user info is absent or still carries an email; orElse(true) treats
        // absent info as not yet back to guest.
        for (long end = System.currentTimeMillis() + WAIT; AuthTokenHandler.instance().getUserInfo().map(u -> u.email != null).orElse(true)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Back to guest means user info is present with no email, and orElse(false) makes absent
        // info fail here.
        assertTrue("not back to guest", AuthTokenHandler.instance().getUserInfo().map(u -> u.email == null).orElse(false));
        assertNotNull(awaitLink(welcome, "Sign up"));
    }

    @Test
    public void statusBarWidgetAndItsClick() throws Exception {
        String id = ObrolinStatusWidget.class.getName();
        // earlier tests sign in and out: shake hands again (a failed validation signs in as guest)
        AssistantBridge.instance().handShake();
        // The launcher clicks the widget by its id, which is the widget's class name.
        TestIde.launcher.command("click " + id);
        assertNotNull(awaitEvent("icon_clicked", WAIT));
        assertTrue(ToolWindowManager.getInstance(TestIde.project).getToolWindow("Obrolin").isVisible());
        // the click refreshes the tooltip: connected, blue
        assertTrue(awaitOutput("[status bar] " + id + ": icon obrolin-color-icon.png tooltip \"Use IntelliJ IDEA basic completion to get Obrolin suggestions\"", WAIT));
    }

    @Test
    public void welcomeTabAndItsLinks() throws Exception {
        TestIde.launcher.command("toolwindow Obrolin");
        assertTrue(awaitOutput("[tool window Obrolin] tab: Welcome", WAIT));
        click(awaitLink(welcomeTab(), "Join the community on Slack"));
        assertNotNull(awaitEvent("join_slack_channel", WAIT, "\"source\":\"sidepanel\""));
        assertTrue(awaitOutput("[browser] " + TestIde.base + "/redirect/obrolin-public-slack", WAIT));
    }

    @Test
    public void settingsPageTelemetryOffDropsListedEvents() throws Exception {
        TestIde.launcher.command("settings");
        assertTrue(awaitOutput("[host] settings page: Obrolin", WAIT));
        // A fresh settings component is built and searched for the checkbox, and each click runs
        // on the event thread through invokeAndWait so that the change is applied before the
        // checks that follow.
        JCheckBox telemetry = find(new ObrolinConfigurable().createComponent(), JCheckBox.class, "Telemetry");
        assertTrue(telemetry.isSelected());
        SwingUtilities.invokeAndWait(telemetry::doClick);
        try {
            assertFalse(ObrolinPersistentState.getInstance().getState().isTelemetryEnabled());
            // Confirms the kind is on the list first, so the missing event later shows filtering
            // rather than an unknown kind.
            assertTrue(TelemetryEventKinds.list().contains("sidepanel_search_java_code"));
            ObrolinAnonymousStats.searchJavaCode(TestIde.project);
            ObrolinAnonymousStats.support();
            // An unlisted event still goes out; waiting for it first gives the listed event time
            // to arrive if it had been sent, and the 500 ms wait then expects none.
            assertNotNull(awaitEvent("sidepanel_support", WAIT));
            assertNull("a listed event was sent with telemetry off", awaitEvent("sidepanel_search_java_code", 500));
        } finally {
            // Clicked again in finally so that the tests after this one run with telemetry on even
            // when an assertion failed.
            SwingUtilities.invokeAndWait(telemetry::doClick);
        }
        assertTrue(ObrolinPersistentState.getInstance().getState().isTelemetryEnabled());
    }

    @Test
    public void featureFlagsArePersistedByName() {
        TextualCompletionsFeatureFlag flag = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
        // Turning the flag on must be saved under its name and must appear in the payload of the
        // next event sent.
        flag.setIsOn(true);
        assertEquals(Optional.of(true), ObrolinPersistentState.getInstance().isFeatureFlagOn("deep-completions"));
        ObrolinAnonymousStats.help();
        assertNotNull(awaitEvent("sidepanel_help", WAIT, "\"deep-completions\":true"));
    }

    @Test
    public void updateCheckDecidesTheInstall() throws Exception {
        String id = ObrolinUtils.getPluginId().getIdString();
        // Version 0.1 is expected to reach the update-check request but never be installed, while
        // 9.0 is expected to be installed and reported; the last assertion checks that 0.1 was not
        // installed.
        UpdateChecker.offer(new PluginDownloader(id, "0.1"));
        ObrolinUpdater.update();
        assertNotNull(TestIde.server.await(r -> r.startsWith("POST /api/ide/update_check") && r.contains("\"newPluginVersion\":\"0.1\""), WAIT));
        UpdateChecker.offer(new PluginDownloader(id, "9.0"));
        ObrolinUpdater.update();
        assertNotNull(awaitEvent("obrolinUpdater", WAIT, "Obrolin Plugin updated"));
        assertTrue(TestIde.output().contains("[host] plug-in update installed: " + id + " 9.0"));
        assertFalse("an older version was installed", TestIde.output().contains("[host] plug-in update installed: " + id + " 0.1"));
    }

    @Test
    public void uninstallSendsFeedback() throws Exception {
        // Preparing the uninstall is expected to post the uninstall event and open the feedback
        // page in the browser.
        PluginInstaller.prepareToUninstall(PluginManagerCore.getPlugin(ObrolinUtils.getPluginId()));
        assertNotNull(awaitEvent("uninstall", WAIT));
        assertTrue(awaitOutput("[browser] " + TestIde.base + "/uninstall?queryData=", WAIT));
    }

    @Test
    public void disableSendsFeedback() throws Exception {
        TestIde.launcher.command("disable");
        assertNotNull(awaitEvent("disable", WAIT));
        assertTrue(awaitOutput("[browser] " + TestIde.base + "/uninstall?queryData=", WAIT));
    }

    @Test
    public void languageStatisticsAndTheWeeklyTabnineNotice() throws Exception {
        assertNotNull(awaitEvent("heartbeat", WAIT));
        // Opening a .kt file is expected to record kotlin among the used languages and to show the
        // weekly notice; choosing its don't-show-again action must be persisted.
        File file = new File(TestIde.project.getBasePath(), "Main.kt");
        Files.writeString(file.toPath(), "fun main() {}\n");
        TestIde.launcher.command("open Main.kt");
        assertTrue(ObrolinPersistentState.getInstance().getUsedLanguages().contains("kotlin"));
        assertTrue(awaitOutput("[notification] Great news, Obrolin is now Tabnine!", WAIT));
        assertNotNull(awaitEvent("move_to_tabnine_shown", WAIT));
        TestIde.launcher.command("notification Don't show again");
        assertNotNull(awaitEvent("move_to_tabnine_dont_show_again", WAIT));
        assertTrue(ObrolinPersistentState.getInstance().isTabnineRecommendationDontShowAgain());
    }

    @Test
    public void ownUncaughtErrorsAreReported() throws Exception {
        RuntimeException error = new IllegalStateException("broken");
        // The single frame names the plug-in's main class, and the test expects both the event and
        // an error report to the server's store endpoint.
        error.setStackTrace(new StackTraceElement[]{new StackTraceElement(ObrolinMain.class.getName(), "appStarting", "ObrolinMain.java", 1)});
        // Thrown on a separate thread so that it reaches the uncaught-exception handling instead
        // of failing the test.
        Thread thread = new Thread(() -> {
            throw error;
        });
        thread.start();
        thread.join();
        assertNotNull(awaitEvent("uncaught_exception", WAIT, "\"exceptionClass\":\"java.lang.IllegalStateException\"", "\"message\":\"broken\""));
        assertNotNull("no error report", TestIde.server.await(r -> r.startsWith("POST /api/1/store/") && r.contains("broken"), WAIT));
    }

    @Test
    public void pasteStatistics() throws Exception {
        // The backslash-n reaches the launcher as two characters, and the later event must count 2
        // lines; the outside paste then counts 1.
        TestIde.launcher.command("copy int a;\\nint b;");
        TestIde.launcher.command("paste");
        assertNotNull(awaitEvent("global-paste", WAIT, "internal", "\"lines\":2"));
        TestIde.launcher.command("paste from elsewhere");
        assertNotNull(awaitEvent("global-paste", WAIT, "external", "\"lines\":1"));
    }

    @Test
    public void javaScriptBetaState() {
        AtomicReference<Boolean> heard = new AtomicReference<>();
        ApplicationManager.getApplication().getMessageBus().connect().subscribe(JavaScriptConfigurationBetaStateNotifier.BETA_STATUS_CHANGES, heard::set);
        // Checked right after the call with no wait: turning beta off must persist NO and publish
        // false on the message bus. Turning it on again restores YES for later tests.
        JavaScriptBetaManager.setIsInBeta(false, "test");
        assertEquals(ThreeState.NO, ObrolinPersistentState.getInstance().getState().getIsInJSBeta());
        assertEquals(false, heard.get());
        assertNotNull(awaitEvent("not_in_beta", WAIT));
        JavaScriptBetaManager.setIsInBeta(true, "test");
        assertEquals(ThreeState.YES, ObrolinPersistentState.getInstance().getState().getIsInJSBeta());
    }

    /**
     * Shows the tool window on the event thread and returns the component of the content named
     * Welcome, or null if there is no such tab.
     */
    private static JComponent welcomeTab() throws Exception {
        AtomicReference<JComponent> tab = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            var window = ToolWindowManager.getInstance(TestIde.project).getToolWindow("Obrolin");
            window.show(null);
            for (var content : window.getContentManager().getContents()) {
                if ("Welcome".equals(content.getDisplayName())) tab.set(content.getComponent());
            }
        });
        return tab.get();
    }

    private static LinkLabel<?> awaitLink(JComponent root, String text) throws InterruptedException {
        // Polls every 50 ms until WAIT has passed, since labels can appear after an asynchronous
        // update.
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(50)) {
            LinkLabel<?> link = find(root, LinkLabel.class, text);
            if (link != null) return link;
        }
        throw new AssertionError("no link " + text);
    }

    private static void click(LinkLabel<?> link) throws Exception {
        SwingUtilities.invokeAndWait(link::doClick);
    }

    /** The first visible component of the type whose text starts with the given text. */
    private static <T extends Component> T find(Component c, Class<T> type, String text) {
        // Skips invisible components together with their children. Only labels and buttons carry
        // text here, so no other type matches, but containers are still searched. The match is by
        // prefix: "Sign" would match both "Sign up" and "Sign out", which is why callers pass full
        // texts.
        if (c == null || !c.isVisible()) return null;
        String own = c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
        if (type.isInstance(c) && own != null && own.startsWith(text)) return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
