/*
 * Builds a tool-window panel with three areas. The top area switches between a greeting card and a
 * connectivity-error card, the middle holds onboarding text, and the bottom holds links. Each link
 * records an anonymous stat, then opens a browser URL, the support mail link or the About popup.
 * The constructor builds the components, attaches the link listeners and runs a first refresh.
 * subscribeToEvents and unsubscribeFromEvents work as a pair: they register and remove the same
 * listener objects with the status notifier, the token handler and an application message-bus
 * connection. Every event ends in updateUI, which works out the greeting and login state and then
 * applies card, icon and label changes on the event dispatch thread.
 */
package com.obrolin.intellij.lean.assistant.ui;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.about.AboutPopup;
import com.obrolin.intellij.lean.assistant.auth.AuthTokenHandler;
import com.obrolin.intellij.lean.assistant.auth.TokenValidatedNotifier;
import com.obrolin.intellij.lean.assistant.notifier.ObrolinAssistantStatus;
import com.obrolin.intellij.lean.assistant.notifier.IObrolinAssistantStatusListener;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.ui.roots.IconActionComponent;
import com.intellij.ui.roots.ScalableIconComponent;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.messages.MessageBusConnection;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class ObrolinToolWindow implements IObrolinAssistantStatusListener {

    /**
     * showToolWindow looks the window up under this id in the project's ToolWindowManager; if no
     * window has this id, the lookup gives null and showToolWindow returns false.
     */
    public static final String TOOL_WINDOW_ID = "Obrolin";
    private static final String MAILTO_LINK = "mailto:support@helpdesk.example";
    /**
     * Texts shared by both login/logout link labels: updateUI picks LOGIN while no display name or
     * email is known, and LOGOUT otherwise.
     */
    public static final String LOGOUT = "Sign out";
    public static final String LOGIN = "Sign up";
    private final ToolWindow toolWindow;
    private final Project project;

    /**
     * Returns false and does nothing else when no window with TOOL_WINDOW_ID exists for the
     * project; show(null) passes no callback to run once the window is shown.
     */
    public static boolean showToolWindow(Project project) {
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
        ToolWindow toolWindow = toolWindowManager.getToolWindow(TOOL_WINDOW_ID);

        if (toolWindow != null) {
            toolWindow.show(null);
            return true;
        }
        return false;
    }

    /**
     * Opens its own application-wide connection. The handler ignores false validations and stays
     * subscribed through them. On the first true validation it queues the show with
     * ModalityState.any(), so the show can run even while a modal dialog is open. It then
     * disconnects, so later validations do nothing.
     */
    public static void showToolWindowOnceValidated(Project project) {
        MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect();
        connection.subscribe(TokenValidatedNotifier.TOKEN_VALIDATED_TOPIC, (TokenValidatedNotifier) isValid -> {
            if (isValid) {
                ApplicationManager.getApplication().invokeLater(() -> showToolWindow(project), ModalityState.any());
                connection.disconnect();
            }
        });
    }

    /**
     * Keys under which setupUI adds the two top cards to the CardLayout; chooseCard passes
     * toString(), so the text values, not the enum names, are what must match in both places.
     */
    public enum CardNames {
        SIGNED_IN("signedin"),
        CONNECTIVITY_ERROR("connectivityError");

        private final String text;

        CardNames(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * setupUI must run before addActionListeners and updateUI, because both use the label fields
     * it creates. Event subscription is not done here; it waits for subscribeToEvents.
     */
    public ObrolinToolWindow(ToolWindow toolWindow, Project project) {
        this.project = project;
        this.toolWindow = toolWindow;

        setupUI();
        addActionListeners();

        updateUI();
        // Clears any icon on the link labels so they show text only; the try-it label is the one
        // that gets an image, the start screenshot.
        connectivityErrorLinkLabel.setIcon(null);
        loginLogoutLabel.setIcon(null);
        topLoginLogoutLinkLabel.setIcon(null);
        usingObrolinLabel.setIcon(null);
        searchJavaCodeLabel.setIcon(null);
        supportLabel.setIcon(null);
        aboutObrolinLabel.setIcon(null);
        shareObrolinLinkLabel.setIcon(null);
        tryObrolinImageViewLabel.setIcon(ObrolinIcons.SCREENSHOT_START);
    }

    /**
     * setupUI calls this first so the error icon exists before the connectivity grid adds it.
     */
    private void createUIComponents() {
        connectivityErrorIcon = new ScalableIconComponent(ObrolinIcons.ERROR);
    }

    /**
     * Each listener records its anonymous stat before acting. The help and share links build on
     * getPublicBase(), while the code-search link builds on getBase(). None of these lambdas reads
     * aLinkData, so null link data is passed.
     */
    private void addActionListeners() {
        this.usingObrolinLabel.setListener((aSource, aLinkData) -> {
            ObrolinAnonymousStats.help();
            BrowserUtils.openBrowserAtURL(AssistantBridge.AssistantConnector.getPublicBase() + "/plugins/help");
        }, null);

        this.shareObrolinLinkLabel.setListener((aSource, aLinkData) -> {
            ObrolinAnonymousStats.share();
            BrowserUtils.openBrowserAtURL(AssistantBridge.AssistantConnector.getPublicBase() + "/plugins/share");
        }, null);

        this.searchJavaCodeLabel.setListener((aSource, aLinkData) -> {
            ObrolinAnonymousStats.searchJavaCode();
            String url = AssistantBridge.AssistantConnector.getBase() + "/code";
            BrowserUtils.openBrowserAtURL(url);
        }, null);

        // One listener instance serves both the connectivity-error link and the bottom Support
        // link.
        final LinkListener supportLinkListener = (aSource, aLinkData) -> {
            ObrolinAnonymousStats.support();
            BrowserUtils.openBrowserAtURL(this.getSupportUrl());
        };
        connectivityErrorLinkLabel.setListener(supportLinkListener, null);
        supportLabel.setListener(supportLinkListener, null);

        this.aboutObrolinLabel.setListener((aSource, aLinkData) -> {
            ObrolinAnonymousStats.about();
            AboutPopup.show(null, false, this.project);
        }, null);
    }

    /**
     * Must follow subscribeToEvents: it removes the same tokenStateListener object from both token
     * events, and messageBusConnection is only assigned there, so calling this first would throw
     * NullPointerException.
     */
    public void unsubscribeFromEvents() {
        ObrolinAssistantStatus.unsubscribe(this);
        AuthTokenHandler.instance().unregister(AuthTokenHandler.TokenStateEvent.MODIFICATION, tokenStateListener);
        AuthTokenHandler.instance().unregister(AuthTokenHandler.TokenStateEvent.VALIDATION, tokenStateListener);
        messageBusConnection.disconnect();
    }

    /**
     * Replaced on each subscribeToEvents call; unsubscribeFromEvents disconnects the most recently
     * opened connection.
     */
    private MessageBusConnection messageBusConnection;
    // One object for register and unregister: a new method reference would not be found to remove.
    private final Consumer<Boolean> tokenStateListener = this::tokenStateEventHandler;

    /**
     * Heartbeats, token modification, token validation and the validation topic on the bus all
     * lead to updateUI. The final updateUI catches up on any change that happened while
     * unsubscribed.
     */
    public void subscribeToEvents() {
        ObrolinAssistantStatus.subscribe(this);
        AuthTokenHandler.instance().register(AuthTokenHandler.TokenStateEvent.MODIFICATION, tokenStateListener);
        AuthTokenHandler.instance().register(AuthTokenHandler.TokenStateEvent.VALIDATION, tokenStateListener);

        messageBusConnection = ApplicationManager.getApplication().getMessageBus().connect();
        messageBusConnection.subscribe(TokenValidatedNotifier.TOKEN_VALIDATED_TOPIC, (TokenValidatedNotifier) this::tokenStateEventHandler);

        updateUI();
    }

    /**
     * The loggedIn flag is not used; updateUI reads the current user info itself.
     */
    private void tokenStateEventHandler(boolean loggedIn) {
        updateUI();
    }

    @NotNull
    private String getSupportUrl() {
        return MAILTO_LINK;
    }

    /**
     * isLogin comes from the AtomicBoolean attached as link data, which is true while the labels
     * read Sign up. Logout signs out at once, then starts a guest login on the common pool without
     * waiting. So the updateUI at the end reflects the state right after logout, not after the
     * guest login.
     */
    private void loginOrLogout(boolean isLogin) {
         if (isLogin) {
            ObrolinAnonymousStats.promptedForToken(false);
            AssistantBridge.instance().getLoginState().startLoginSession(true).gotoLogin();
        } else {
            ObrolinAnonymousStats.logout();
            AssistantBridge.instance().getLoginState().logout();
            CompletableFuture.runAsync(() -> AssistantBridge.instance().getLoginState().loginAsGuest());
        }

         this.updateUI();
    }

    /**
     * Work is split across threads. The greeting and useLogin are computed on the calling thread,
     * card, icon and label changes are queued to the event dispatch thread, and the login
     * listeners are re-attached at once with the same useLogin object that the queued task reads.
     * If the bridge is alive, the signed-in card and blue icon are shown. If it is not alive and
     * there is no internet connection, the error card and gray icon are shown. If it is not alive
     * but a connection is reported, the card and icon stay as they were.
     */
    private void updateUI() {
        // A holder that the user-info lambda in buildHiMessageString can clear and that the queued
        // task and the link listener read later; it stays true when no display name or email was
        // found.
        AtomicBoolean useLogin = new AtomicBoolean(true);
        buildHiMessageString(useLogin);

        ApplicationManager.getApplication().invokeLater(() -> {
            if (AssistantBridge.instance().isAlive()) {
                this.chooseCard(CardNames.SIGNED_IN);
                this.setOnboardingPanesVisibility(true);
                this.toolWindow.setIcon(ObrolinIcons.OBROLIN_BLUE);
            } else if (!AssistantBridge.instance().hasInternetConnection()) {
                this.chooseCard(CardNames.CONNECTIVITY_ERROR);
                this.setOnboardingPanesVisibility(false);
                this.toolWindow.setIcon(ObrolinIcons.OBROLIN_GRAY);
            }

            this.userNameLabel.setText(hiMessageString.toString());

            // For a guest, the top row shows Sign up between parentheses. For a named user, the
            // top link and its parentheses are hidden, and the bottom label reads Sign out.
            if (useLogin.get()) {
                setLoginLabelsText(LOGIN);
                leftParanthesesLabel.setVisible(true);
                topLoginLogoutLinkLabel.setVisible(true);
                userLabelRightParenthesesLabel.setVisible(true);
            } else {
                setLoginLabelsText(LOGOUT);
                leftParanthesesLabel.setVisible(false);
                topLoginLogoutLinkLabel.setVisible(false);
                userLabelRightParenthesesLabel.setVisible(false);
            }
        });

        this.setLoginLabelsListener(useLogin);
    }

    private void setOnboardingPanesVisibility(boolean isVisible) {
        this.suggestionsLabelPane.setVisible(isVisible);
        this.suggestionsImagePane.setVisible(isVisible);
        this.tryObrolinImagePane.setVisible(isVisible);
        this.tryObrolinLabelPane.setVisible(isVisible);
    }

    /**
     * Replaces the listener on both labels at each refresh and stores useLogin as link data; the
     * lambda reads it back from aLinkData on click, so a click acts on the latest refresh's state.
     */
    private void setLoginLabelsListener(AtomicBoolean useLogin) {
        final LinkListener linkListener = (aSource, aLinkData) -> this.loginOrLogout(((AtomicBoolean) aLinkData).get());
        this.loginLogoutLabel.setListener(linkListener, useLogin);
        this.topLoginLogoutLinkLabel.setListener(linkListener, useLogin);
    }

    private void setLoginLabelsText(String text) {
        this.loginLogoutLabel.setText(text);
        this.topLoginLogoutLinkLabel.setText(text);
    }

    private StringBuilder hiMessageString;

    /**
     * Starts a new builder on each call. A display name is chosen over an email, and either one
     * clears useLogin. Example: display name "X" with account name "Y" gives "Hi X (Y)". With no
     * user info, or with neither a name nor an email, it gives "Hi Guest", and the right label
     * becomes ", it's free )", so the row reads Hi Guest ( Sign up , it's free ).
     */
    private void buildHiMessageString(AtomicBoolean useLogin) {
        this.hiMessageString = new StringBuilder("Hi");

        AuthTokenHandler.instance().getUserInfo().ifPresent(userInfo -> {
            if (StringUtil.isNotEmpty(userInfo.displayName)) {
                this.hiMessageString.append(" ").append(userInfo.displayName);
                useLogin.set(false);
            } else if (StringUtil.isNotEmpty(userInfo.email)) {
                this.hiMessageString.append(" ").append(userInfo.email);
                useLogin.set(false);
            }

            // The account name is added only when a display name or email was found, because
            // useLogin is still true otherwise.
            if (!useLogin.get() && StringUtil.isNotEmpty(userInfo.getAccountName())) {
                this.hiMessageString.append(" (").append(userInfo.getAccountName() + ")");
            }

            // Reset to a bare parenthesis whenever user info exists; the guest branch below
            // overwrites it when no name or email was found.
            this.userLabelRightParenthesesLabel.setText(")");
        });

        if (useLogin.get()) {
            this.hiMessageString.append(" ").append("Guest");
            this.userLabelRightParenthesesLabel.setText(", it's free )");
        }
    }

    @Override
    public void heartbeat(boolean isAlive) {
        updateUI();
    }

    /**
     * Assumes upperPartPane uses the CardLayout set in setupUI; CardLayout.show leaves the current
     * card in place for a name that was never added.
     */
    public void chooseCard(CardNames cardName) {
        CardLayout cl = (CardLayout) upperPartPane.getLayout();
        cl.show(upperPartPane, cardName.toString());
    }

    /**
     * The root panel that the factory wraps as tool-window content; $$$getRootComponent$$$ returns
     * the same panel.
     */
    public JPanel getContent() {
        return contentPane;
    }

    /**
     * Assigned in setupUI, except connectivityErrorIcon, which createUIComponents creates before
     * the tree is built.
     */
    private JPanel contentPane;
    private LinkLabel searchJavaCodeLabel;
    private JPanel upperPartPane;
    private JPanel lowerPartPane;
    private LinkLabel usingObrolinLabel;
    private LinkLabel supportLabel;
    private LinkLabel loginLogoutLabel;
    private JLabel userNameLabel;
    private JPanel signInUserPane;
    private LinkLabel aboutObrolinLabel;
    private JLabel tryObrolinImageViewLabel;
    private JLabel autocompleteImageViewLabel;
    private ScalableIconComponent connectivityErrorIcon;
    private JPanel connectivityErrorPane;
    private JLabel connectivityErrorMessage;
    private LinkLabel topLoginLogoutLinkLabel;
    private JPanel suggestionsLabelPane;
    private LinkLabel connectivityErrorLinkLabel;
    private JPanel tryObrolinLabelPane;
    private JPanel tryObrolinImagePane;
    private JPanel suggestionsImagePane;
    private JPanel onboardingPane;
    private JLabel userLabelRightParenthesesLabel;
    private JLabel leftParanthesesLabel;
    private LinkLabel shareObrolinLinkLabel;
    private IconActionComponent iconActionComponent;

    /**
     * Builds the tool window's component tree.
     *
     * @noinspection ALL
     */
    private void setupUI() {
        createUIComponents();
        contentPane = new JPanel();
        // The root BorderLayout puts the card area at the top (north), the onboarding panes in the
        // middle (center) and the link list at the bottom (south).
        contentPane.setLayout(new BorderLayout(0, 0));
        upperPartPane = new JPanel();
        upperPartPane.setLayout(new CardLayout(0, 0));
        contentPane.add(upperPartPane, BorderLayout.NORTH);
        signInUserPane = new JPanel();
        signInUserPane.setLayout(new BorderLayout(0, 0));
        // Cards are added under CardNames text so chooseCard can switch them by name.
        upperPartPane.add(signInUserPane, CardNames.SIGNED_IN.toString());
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridBagLayout());
        signInUserPane.add(panel1, BorderLayout.CENTER);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        panel1.add(panel2, gbc);
        userNameLabel = new JLabel();
        // Bold at 18 points in the label's current font family; if $$$getFont$$$ returns null
        // because the label has no font, the label keeps its default.
        Font userNameLabelFont = this.$$$getFont$$$(null, Font.BOLD, 18, userNameLabel.getFont());
        if (userNameLabelFont != null) userNameLabel.setFont(userNameLabelFont);
        // A placeholder that updateUI overwrites with the built greeting.
        userNameLabel.setText("Hi Guest");
        panel2.add(userNameLabel);
        panel2.add(new Spacer());
        leftParanthesesLabel = new JLabel();
        leftParanthesesLabel.setText("(");
        panel2.add(leftParanthesesLabel);
        topLoginLogoutLinkLabel = new LinkLabel();
        // 0 is SwingConstants.CENTER for both alignment and text position here and in the labels
        // below.
        topLoginLogoutLinkLabel.setHorizontalAlignment(0);
        topLoginLogoutLinkLabel.setHorizontalTextPosition(0);
        topLoginLogoutLinkLabel.setVerticalAlignment(0);
        topLoginLogoutLinkLabel.setVerticalTextPosition(0);
        panel2.add(topLoginLogoutLinkLabel);
        userLabelRightParenthesesLabel = new JLabel();
        userLabelRightParenthesesLabel.setText(")");
        panel2.add(userLabelRightParenthesesLabel);
        connectivityErrorPane = new JPanel();
        connectivityErrorPane.setLayout(new BorderLayout(0, 0));
        upperPartPane.add(connectivityErrorPane, CardNames.CONNECTIVITY_ERROR.toString());
        final JPanel panel3 = new JPanel();
        // A grid of 2 rows and 3 columns with a 10-pixel top inset and a 10-pixel vertical gap:
        // the error icon spans all of row 0, and the message panel sits in the middle column of
        // row 1.
        panel3.setLayout(new GridLayoutManager(2, 3, new Insets(10, 0, 0, 0), -1, 10, false, false));
        connectivityErrorPane.add(panel3, BorderLayout.CENTER);
        panel3.add(connectivityErrorIcon, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panel4.putClientProperty("html.disable", Boolean.FALSE);
        // The message panel has a minimum height of 100 and a maximum width of 300, which keeps
        // the wrapped HTML message narrow.
        panel3.add(panel4, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 100), null, new Dimension(300, -1)));
        connectivityErrorMessage = new JLabel();
        connectivityErrorMessage.setHorizontalAlignment(0);
        connectivityErrorMessage.setHorizontalTextPosition(0);
        // The text ends with "please", and the "contact support" link that follows it in the same
        // flow panel completes the sentence.
        connectivityErrorMessage.setText("<html><div align='center'>Obrolin is trying to connect to the internet. <br/> If you have an active internet connection <br/>but still see this message it may suggest <br/>a proxy or a network problem, please </div></html>");
        panel4.add(connectivityErrorMessage);
        connectivityErrorLinkLabel = new LinkLabel();
        connectivityErrorLinkLabel.setText("contact support");
        panel4.add(connectivityErrorLinkLabel);
        onboardingPane = new JPanel();
        onboardingPane.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 3));
        onboardingPane.setEnabled(false);
        contentPane.add(onboardingPane, BorderLayout.CENTER);
        tryObrolinLabelPane = new JPanel();
        tryObrolinLabelPane.setLayout(new BorderLayout(0, 0));
        onboardingPane.add(tryObrolinLabelPane);
        final JLabel label1 = new JLabel();
        label1.setHorizontalAlignment(0);
        label1.setHorizontalTextPosition(0);
        label1.setText("<html><div align='center'>Obrolin completions are added to the IDE's autocomplete list <br/> as you code. <br/><br/><br/>Type this code and <br/>look for the Obrolin icon in the autocomplete suggestions: </div></html>");
        label1.setVerticalAlignment(0);
        tryObrolinLabelPane.add(label1, BorderLayout.CENTER);
        tryObrolinImagePane = new JPanel();
        tryObrolinImagePane.setLayout(new BorderLayout(0, 0));
        onboardingPane.add(tryObrolinImagePane);
        tryObrolinImageViewLabel = new JLabel();
        tryObrolinImageViewLabel.setEnabled(true);
        tryObrolinImageViewLabel.setHorizontalAlignment(0);
        tryObrolinImageViewLabel.setHorizontalTextPosition(0);
        // Left empty; the constructor gives this label the start screenshot icon instead.
        tryObrolinImageViewLabel.setText("");
        tryObrolinImagePane.add(tryObrolinImageViewLabel, BorderLayout.CENTER);
        suggestionsLabelPane = new JPanel();
        suggestionsLabelPane.setLayout(new BorderLayout(0, 0));
        suggestionsLabelPane.setEnabled(false);
        onboardingPane.add(suggestionsLabelPane);
        final JLabel label2 = new JLabel();
        label2.setHorizontalAlignment(0);
        label2.setHorizontalTextPosition(0);
        label2.setText("<html><div align='center'>You can also search for relevant code examples by <br/>selecting any class or method and <br/>right clicking \"Get relevant examples\".</div></html>");
        suggestionsLabelPane.add(label2, BorderLayout.CENTER);
        suggestionsImagePane = new JPanel();
        suggestionsImagePane.setLayout(new BorderLayout(0, 0));
        suggestionsImagePane.setEnabled(false);
        // This pane gets no child here; setOnboardingPanesVisibility still shows and hides it
        // along with the other three.
        onboardingPane.add(suggestionsImagePane);
        lowerPartPane = new JPanel();
        // A grid of 8 rows and 1 column with left and bottom insets of 20. Row 0 holds a growing
        // spacer that pushes the links to the bottom. Rows 1 to 6 hold Using, Search, Support,
        // login/logout, About and Share, and row 7 is left empty.
        lowerPartPane.setLayout(new GridLayoutManager(8, 1, new Insets(0, 20, 20, 0), -1, -1, false, false));
        contentPane.add(lowerPartPane, BorderLayout.SOUTH);
        searchJavaCodeLabel = new LinkLabel();
        searchJavaCodeLabel.setText("Search Java code snippets");
        searchJavaCodeLabel.setToolTipText("Search for relevant code snippets, docs and related methods");
        lowerPartPane.add(searchJavaCodeLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        usingObrolinLabel = new LinkLabel();
        usingObrolinLabel.setText("Using Obrolin");
        usingObrolinLabel.setToolTipText("Learn more about how to use the Obrolin plugin");
        lowerPartPane.add(usingObrolinLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        supportLabel = new LinkLabel();
        supportLabel.setText("Support");
        supportLabel.setToolTipText("Contact support via email");
        lowerPartPane.add(supportLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // No text is set here; updateUI gives this label Sign up or Sign out on every refresh.
        loginLogoutLabel = new LinkLabel();
        loginLogoutLabel.setToolTipText("Log in or out of the Obrolin plugin");
        lowerPartPane.add(loginLogoutLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        lowerPartPane.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        aboutObrolinLabel = new LinkLabel();
        aboutObrolinLabel.setText("About");
        aboutObrolinLabel.setToolTipText("Get further technical information about the Obrolin plugin");
        lowerPartPane.add(aboutObrolinLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        shareObrolinLinkLabel = new LinkLabel();
        shareObrolinLinkLabel.setText("♥ Share Obrolin with friends and teammates");
        lowerPartPane.add(shareObrolinLinkLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    /**
     * @noinspection ALL
     */
    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }
}
