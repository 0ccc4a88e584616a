package com.obrolin.intellij.common.ui;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.about.AboutPopup;
import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.auth.TokenValidatedNotifier;
import com.obrolin.intellij.common.configuration.ObrolinConfigurable;
import com.obrolin.intellij.common.core.ObrolinIntellijProject;
import com.obrolin.intellij.common.javascript.JavaScriptBetaManager;
import com.obrolin.intellij.common.javascript.JavaScriptConfigurationBetaStateNotifier;
import com.obrolin.intellij.common.local.LocalLearningEventsNotifier;
import com.obrolin.intellij.common.local.LocalLearningManagerService;
import com.obrolin.intellij.common.local.RunningStatus;
import com.obrolin.intellij.common.notifier.IObrolinAssistantStatusListener;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDE;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.common.utils.UIUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.google.common.base.Strings;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindow;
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
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.jetbrains.annotations.NotNull;

public class ObrolinWelcomePane implements INotifiableContent {

    public final static String OBROLIN_SEARCH_ACTION_ID = "OpenObrolinSearch";
    public final static String LOCAL_LEARNING_ACTION_ID = "LocalLearningAction";
    public final static String ADD_CRITERIA = "ADD_CRITERIA";
    public final static String SEARCH_FROM_SCRATCH = "SEARCH_FROM_SCRATCH";
    public final static String CODE_SEARCH_SHORTCUT = KeymapUtil.getFirstKeyboardShortcutText(OBROLIN_SEARCH_ACTION_ID);
    public final static String LOGOUT = "Sign out";
    public final static String LOGIN = "Sign up";
    @NotNull
    private final ToolWindow toolWindow;
    @NotNull
    private final Project project;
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
    private JLabel tryObrolinLabelContent;
    private JLabel suggestionsLabelContent;
    private LinkLabel showSettingsLinkLabel;
    private IconActionComponent iconActionComponent;
    private StringBuilder hiMessageString;
    private MessageBusConnection messageBusConnection;
    private MessageBusConnection projectMessageBusConnection;
    private CompletableFuture<Boolean> checkHasInternetConnection;
    private boolean hasInternetConnection = true;
    private LinkLabel joinOurSlackChannelLinkLabel;
    private JButton runLocallyButton;
    private JLabel lastRunLabel;
    private JPanel centerPartPane;
    private JLabel obrolinIsTabNineLabel;
    private JPanel buttonsPane;
    private LinkLabel learnMoreButton;
    private LinkLabel installTabnineButton;
    // One object for register and unregister: a new method reference would not be found to remove.
    private final Consumer<Boolean> tokenStateListener = this::tokenStateEventHandler;

    public ObrolinWelcomePane(@NotNull ToolWindow toolWindow, @NotNull Project project) {
        this.project = project;
        this.toolWindow = toolWindow;
        $$$setupUI$$$(); // initialize Form object
        addActionListeners();
        updateUI();
        connectivityErrorLinkLabel.setIcon(null);
        loginLogoutLabel.setIcon(null);
        topLoginLogoutLinkLabel.setIcon(null);
        usingObrolinLabel.setIcon(null);
        showSettingsLinkLabel.setIcon(null);

        // Hide the search label when the search action isn't available.
        AnAction searchAction = ActionManager.getInstance().getAction(OBROLIN_SEARCH_ACTION_ID);
        searchJavaCodeLabel.setVisible(searchAction != null);

        searchJavaCodeLabel.setIcon(null);
        String searchKeyboardShortcut = CODE_SEARCH_SHORTCUT;
        String searchActionPrefix = Strings.isNullOrEmpty(searchKeyboardShortcut) ? "" :
                " (" + searchKeyboardShortcut + ")";
        searchJavaCodeLabel.setText(searchJavaCodeLabel.getText() + searchActionPrefix);
        supportLabel.setIcon(null);
        aboutObrolinLabel.setIcon(null);
        shareObrolinLinkLabel.setIcon(ObrolinIcons.HEART);
        joinOurSlackChannelLinkLabel.setIcon(ObrolinIcons.SLACK_MARK);
        learnMoreButton.setIcon(null);
        installTabnineButton.setIcon(null);
        runLocallyButton.setVisible(false);
        if (ObrolinUtils.isShowObrolinIsTabnineText())
            addRecommendTabnineText();

        // JavaScript project: add special screenshots, update label and move on.
        if (JavaScriptBetaManager.isJavaScriptProject(project) && ObrolinUtils.isJavaScriptPermitted()) {
            tryObrolinImageViewLabel.setIcon(ObrolinIcons.JS.SCREENSHOT_START);
            searchJavaCodeLabel.setVisible(false);
            supportLabel.setText("Feedback");
            return;
        }

        // Handle local learning.
        boolean hasLocalLearningManager = LocalLearningManagerService.doWithManagerIfExists(project, service -> {
            String localLearningTitle = UIUtils.htmlWrap("Obrolin Local", "", "b");
            String tabObrolinLocalFirstLabel = UIUtils.htmlWrap(localLearningTitle, "align='center'", "div");
            tryObrolinLabelContent.setText(UIUtils.htmlWrap(tabObrolinLocalFirstLabel, "", "html"));
            runLocallyButton.setVisible(true);
        });

        // Java project: possibly add special screenshots, update label and move on.
        if (!hasLocalLearningManager && ObrolinUtils.isStoriesFeaturePermitted()) {
            String tryObrolinLabelFirstPart = UIUtils.htmlWrap("Search for code faster and more conveniently.", "", "b");
            String emptyLines = "<br/><br/><br/>";
            if (!ObrolinUtils.isStoriesFeatureNew()) {
                String tryObrolinLabelFirstLine =
                        tryObrolinLabelFirstPart +
                                emptyLines +
                                "Obrolin's java search in the IDE, now with <b>multi-term</b> support. " +
                                emptyLines +
                                "Start by selecting any class or method in your code, and <br/> right click \"Get Relevant Examples\".";
                //Setting all alignment to be at the center.
                tryObrolinLabelFirstLine = UIUtils.htmlWrap(tryObrolinLabelFirstLine, "align='center'", "div");
                tryObrolinLabelContent.setText(UIUtils.htmlWrap(tryObrolinLabelFirstLine, "", "html"));
            } else {
                String tryObrolinLabelFirstLine =
                        tryObrolinLabelFirstPart +
                                emptyLines +
                                "Try Obrolin's java code search <b>in the IDE.</b>" +
                                emptyLines +
                                "Start by selecting any class or method in your code, and <br/> right click \"Get Relevant Examples\".";
                //Setting all alignment to be at the center.
                tryObrolinLabelFirstLine = UIUtils.htmlWrap(tryObrolinLabelFirstLine, "align='center'", "div");
                tryObrolinLabelContent.setText(UIUtils.htmlWrap(tryObrolinLabelFirstLine, "", "html"));
            }

            tryObrolinImageViewLabel.setIcon(ObrolinIcons.SCREENSHOT_SEARCH);
            String spanPattern = "You can also click %s anywhere to search <br/>Obrolin for any open source class or method. ";
            String suggestionLabelContent = "";
            if (StringUtil.isNotEmpty(CODE_SEARCH_SHORTCUT))
                suggestionLabelContent = UIUtils.htmlWrap(UIUtils.htmlWrap(String.format(spanPattern, CODE_SEARCH_SHORTCUT), "align='center'", "div"), "", "html");
            suggestionsLabelContent.setText(suggestionLabelContent);
        } else if (!hasLocalLearningManager){
            tryObrolinImageViewLabel.setIcon(ObrolinIcons.SCREENSHOT_START);
        }
    }

    private void addRecommendTabnineText() {
        final String tabnine3 =
                        "<h3><b><u>" +
               "Important: Obrolin is now Tabnine!" +
               "</u></b></h3>" +
               "<br/>" +
               "Great news, we\u2019ve released our next generation AI Code Completion - <b>Tabnine</b>.<p>" +
               "Tabnine supports all languages and uses a stronger Machine Learning model to give you much better code completions.</p>" +
               "<br/>" +
               "<span><font color='#f29d38'><b><u>We recommend installing the Tabnine plugin instead of Obrolin</u></b></font></span>.";


        //Setting all alignment to be at the center.
        String tabnineText = UIUtils.htmlWrap(tabnine3, "align='center'", "div");
        obrolinIsTabNineLabel.setText(UIUtils.htmlWrap(tabnineText, "", "html"));
        installTabnineButton.setForeground(new Color(242, 157, 56));
        centerPartPane.setVisible(true);
    }

    private void createUIComponents() {
        connectivityErrorIcon = new ScalableIconComponent(ObrolinIcons.ERROR);
    }

    private void addActionListeners() {
        usingObrolinLabel.setListener((x, y) -> {
            ObrolinAnonymousStats.help();
            BrowserUtils.openBrowserAtURL(AssistantBridge.AssistantConnector.getPublicBase() + "/plugins/help");
        }, null);

        shareObrolinLinkLabel.setListener((__, y) -> {
            ObrolinAnonymousStats.share();
            BrowserUtils.openBrowserAtURL(AssistantBridge.AssistantConnector.getPublicBase() + "/plugins/share");
        }, null);

        searchJavaCodeLabel.setListener((x, y) -> {
            ObrolinAnonymousStats.searchJavaCode(project);

            // Perform Obrolin search via action, supplying search from scratch parameter.
            AnAction searchAction = ActionManager.getInstance().getAction(OBROLIN_SEARCH_ACTION_ID);
            if (searchAction != null) {
                AnActionEvent anActionEvent = AnActionEvent.createFromAnAction(searchAction,
                        null, SEARCH_FROM_SCRATCH, DataManager.getInstance().getDataContext(getContent()));
                searchAction.beforeActionPerformedUpdate(anActionEvent);
                searchAction.update(anActionEvent);
                searchAction.actionPerformed(anActionEvent);
            } else {
                StringBuilder codeAssistantForSearch = new StringBuilder(AssistantBridge.AssistantConnector.getBase());
                String version = ObrolinUtils.getPluginVersion();
                codeAssistantForSearch.append("/code?openFrom=" +
                                              "IDE_plugin_" + version);
                BrowserUtils.openBrowserAtURL(codeAssistantForSearch.toString());
            }
        }, null);

        LinkListener supportListener = (x, y) -> {
            ObrolinAnonymousStats.support();
            BrowserUtils.openBrowserAtURL(getSupportUrl());
        };
        connectivityErrorLinkLabel.setListener(supportListener, null);
        supportLabel.setListener(supportListener, null);
        aboutObrolinLabel.setListener((x, y) -> {
            ObrolinAnonymousStats.about();
            AboutPopup.show(null, false, project);
        }, null);
        joinOurSlackChannelLinkLabel.setListener((x, y) -> {
            ObrolinAnonymousStats.joinOurSlackChannel("sidepanel");
            BrowserUtils.openBrowserAtURL(getJoinOurSlackChannelUrl());
        }, null);
        showSettingsLinkLabel.setListener((x, y) -> {
            ObrolinAnonymousStats.showSettings();
            ObrolinConfigurable.show(project);
        }, null);
        runLocallyButton.addActionListener(event -> {
            ObrolinAnonymousStats.runLocalLearning("sidepanel-button", project);
            LocalLearningManagerService.doWithManagerIfExists(project,  LocalLearningManagerService::runLocalLearning);
        });
        learnMoreButton.setListener((x, y) -> {
            ObrolinAnonymousStats.tabnineLearnMore("sidepanel-button", null);
            BrowserUtils.openBrowserAtURL(AssistantBridge.AssistantConnector.getBaseTabnine()+ "/blog/obrolin-is-now-tabnine/");
        }, null);
        installTabnineButton.setListener((x, y) -> {
            ObrolinAnonymousStats.installTabnine();
            BrowserUtils.openBrowserAtURL(getInstallTabnineUrl());
        }, null);
    }

    private String getInstallTabnineUrl(){
        String urlBase = AssistantBridge.AssistantConnector.getBaseTabnine() + "/install/";
        String ideName = IDEUtils.getIdeName().toLowerCase();
        switch (ideName) {
            case "webstorm":
            case "phpstorm":
            case "clion":
            case "goland":
            case "pycharm":
            case "rubymine":
            case "intellij":
                return urlBase + ideName;
            case "android":
                return urlBase + "android-studio";
            default:
                return urlBase;
        }
    }

    private String getJoinOurSlackChannelUrl(){
        String joinOurSlackChannel = AssistantBridge.AssistantConnector.getPublicBase() + "/redirect/obrolin-public-slack";
        return joinOurSlackChannel;
    }
    @Override
    public void onContentRemoved() {
        AuthTokenHandler.instance().unregister(AuthTokenHandler.TokenStateEvent.MODIFICATION, tokenStateListener);
        AuthTokenHandler.instance().unregister(AuthTokenHandler.TokenStateEvent.VALIDATION, tokenStateListener);
        messageBusConnection.disconnect();
        projectMessageBusConnection.disconnect();
    }

    @Override
    public void onContentDisplayed() {
        AuthTokenHandler.instance().register(AuthTokenHandler.TokenStateEvent.MODIFICATION, tokenStateListener);
        AuthTokenHandler.instance().register(AuthTokenHandler.TokenStateEvent.VALIDATION, tokenStateListener);
        messageBusConnection = ApplicationManager.getApplication().getMessageBus().connect();
        messageBusConnection.subscribe(TokenValidatedNotifier.TOKEN_VALIDATED_TOPIC, this::tokenStateEventHandler);
        messageBusConnection.subscribe(JavaScriptConfigurationBetaStateNotifier.BETA_STATUS_CHANGES, (data) -> updateUI());
        messageBusConnection.subscribe(IObrolinAssistantStatusListener.TOPIC, (data) -> updateUI());

        projectMessageBusConnection = project.getMessageBus().connect();
        projectMessageBusConnection.subscribe(LocalLearningEventsNotifier.LOCAL_LEARNING_EVENTS, new LocalLearningEventsNotifier() {
            @Override
            public void learningDone(){
                ObrolinWelcomePane.this.updateUI();
            }

            @Override
            public void learningStarted() {
                ObrolinWelcomePane.this.updateUI();
            }
        });

        DumbService.getInstance(project).makeDumbAware(runLocallyButton, ObrolinIntellijProject.getObrolinProject(project));
        updateUI();
    }

    private void tokenStateEventHandler(boolean validated) {
        updateUI();
    }

    public enum CardNames {
        SIGNED_IN("signedin"),
        CONNECTIVITY_ERROR("connectivityError");

        private final String text;

        CardNames(String text) {
            this.text = text;
        }

        @Override
        public final String toString() {
            return this.text;
        }
    }

    @NotNull
    private String getCodePrivacyUrl() {
        StringBuilder codePrivacy = new StringBuilder(AssistantBridge.AssistantConnector.getPublicBase()).append("/code-privacy");
        return codePrivacy.toString();
    }

    @NotNull
    private String getSupportUrl() {
        StringBuilder supportUrl = null;

        if (JavaScriptBetaManager.isJavaScriptProject(project)) {
            supportUrl = new StringBuilder("mailto:feedback@vendor.example");
        } else {
            supportUrl = new StringBuilder("mailto:support@vendor.example");
        }
        return supportUrl.toString();
    }

    private void loginOrLogout(boolean isGuest) {
        if (isGuest) {
            ObrolinAnonymousStats.promptedForToken(false);
            AssistantBridge.instance().getLoginState().startLoginSession(true).gotoLogin();
        } else {
            ObrolinAnonymousStats.logout();
            AssistantBridge.instance().getLoginState().logout();
            CompletableFuture.runAsync(() -> AssistantBridge.instance().getLoginState().loginAsGuest());
        }

        updateUI();
    }

    private void updateUI() {
        ApplicationManager.getApplication().invokeLater(() -> {
            // Assume a guest until the user info says otherwise.
            AtomicBoolean isGuest = new AtomicBoolean(true);

            buildHiMessageString(isGuest);

            if (AssistantBridge.instance().isAlive()) {
                chooseCard(CardNames.SIGNED_IN);
                setOnboardingPanesVisibility(true);
                toolWindow.setIcon(ObrolinIcons.OBROLIN_BLUE);
            } else if (!hasInternetConnection && checkHasInternetConnection.isDone()) {
                chooseCard(CardNames.CONNECTIVITY_ERROR);
                setOnboardingPanesVisibility(false);
                toolWindow.setIcon(ObrolinIcons.OBROLIN_GRAY);
            } else if (checkHasInternetConnection == null || checkHasInternetConnection.isDone()) {
                checkHasInternetConnection = CompletableFuture.supplyAsync(() -> AssistantBridge.instance().hasInternetConnection()).whenComplete((connected, ex) -> {
                    hasInternetConnection = connected;
                    updateUI();
                });
            }

            userNameLabel.setText(hiMessageString.toString());

            if (isGuest.get()) {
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

            if (IDEUtils.currentIDE() == IDE.WebStorm) {
                // Not enabled
                if (!ObrolinUtils.isJavaScriptPermitted()) {
                    suggestionsLabelPane.setVisible(true);
                    suggestionsLabelContent
                            .setText("<html><div align='center'>Obrolin JavaScript does not support your IDE version. <br/> Please download and install the latest WebStorm version. </div></html>");
                } else {
                    suggestionsLabelPane.setVisible(false);
                }
            } else if (!JavaScriptBetaManager.isJavaScriptProject(project)) {
                // Handle Local Learning.
                LocalLearningManagerService.doWithManagerIfExists(project, service -> {
                    runLocallyButton.setEnabled(service.getRunningStatus() == RunningStatus.IDLE ? true : false);

                    Date lastRun = service.getLastRun();
                    String runningMessage = "Last Run: ";
                    runningMessage += lastRun != null ?
                            new SimpleDateFormat("dd/MM/yyyy HH:mm").format(lastRun) :
                            "Never";
                    lastRunLabel.setText(runningMessage);
                });
            }
            setLoginLabelsListener(isGuest);
        },project.getDisposed());
    }

    private void setOnboardingPanesVisibility(boolean flag) {
        suggestionsLabelPane.setVisible(flag);
        suggestionsImagePane.setVisible(flag);
        tryObrolinImagePane.setVisible(flag);
        tryObrolinLabelPane.setVisible(flag);
    }

    private void setLoginLabelsListener(AtomicBoolean isGuest) {
        LinkListener<Object> loginOrLogoutListener = (__, linkData) -> {
            loginOrLogout(((AtomicBoolean) linkData).get());
        };
        loginLogoutLabel.setListener(loginOrLogoutListener, isGuest);
        topLoginLogoutLinkLabel.setListener(loginOrLogoutListener, isGuest);
    }

    private void setLoginLabelsText(String label) {
        loginLogoutLabel.setText(label);
        topLoginLogoutLinkLabel.setText(label);
    }

    private void buildHiMessageString(AtomicBoolean isGuest) {
        hiMessageString = new StringBuilder("Hi");
        AuthTokenHandler.instance().getUserInfo().ifPresent(ui -> {
            if (StringUtil.isNotEmpty(ui.displayName)) {
                hiMessageString.append(" ").append(ui.displayName);
                isGuest.set(false);
            } else if (StringUtil.isNotEmpty(ui.email)) {
                hiMessageString.append(" ").append(ui.email);
                isGuest.set(false);
            }

            if (!isGuest.get() && StringUtil.isNotEmpty(ui.getAccountName())) {
                hiMessageString.append(" (").append(ui.getAccountName() + ")");
            }

            userLabelRightParenthesesLabel.setText(")");
        });
        if (isGuest.get()) {
            hiMessageString.append(" Guest");
            userLabelRightParenthesesLabel.setText(", it's free )");
        }
    }

    public void chooseCard(final CardNames cardName) {
        CardLayout layout = (CardLayout) upperPartPane.getLayout();
        layout.show(upperPartPane, cardName.toString());
    }

    public JPanel getContent() {
        return contentPane;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout(0, 0));
        lowerPartPane = new JPanel();
        lowerPartPane.setLayout(new GridLayoutManager(9, 1, new Insets(0, 20, 20, 0), -1, -1, false, false));
        contentPane.add(lowerPartPane, BorderLayout.SOUTH);
        searchJavaCodeLabel = new LinkLabel();
        searchJavaCodeLabel.setText("Search Java code snippets");
        searchJavaCodeLabel.setToolTipText("Search for relevant code snippets, docs and related methods");
        lowerPartPane.add(searchJavaCodeLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2));
        usingObrolinLabel = new LinkLabel();
        usingObrolinLabel.setText("User Guide");
        usingObrolinLabel.setToolTipText("Learn more about how to use the Obrolin plugin");
        lowerPartPane.add(usingObrolinLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2));
        supportLabel = new LinkLabel();
        supportLabel.setText("Support");
        supportLabel.setToolTipText("Contact support via email");
        lowerPartPane.add(supportLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2));
        loginLogoutLabel = new LinkLabel();
        loginLogoutLabel.setToolTipText("Log in or out of the Obrolin plugin");
        lowerPartPane.add(loginLogoutLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2));
        aboutObrolinLabel = new LinkLabel();
        aboutObrolinLabel.setText("About");
        aboutObrolinLabel.setToolTipText("Get further technical information about the Obrolin plugin");
        lowerPartPane.add(aboutObrolinLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 2));
        shareObrolinLinkLabel = new LinkLabel();
        shareObrolinLinkLabel.setText("Share Obrolin with friends and teammates");
        lowerPartPane.add(shareObrolinLinkLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        joinOurSlackChannelLinkLabel = new LinkLabel();
        joinOurSlackChannelLinkLabel.setText("Join the community on Slack");
        lowerPartPane.add(joinOurSlackChannelLinkLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        showSettingsLinkLabel = new LinkLabel();
        showSettingsLinkLabel.setHorizontalTextPosition(11);
        showSettingsLinkLabel.setText("Settings");
        lowerPartPane.add(showSettingsLinkLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 2));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridBagLayout());
        contentPane.add(panel1, BorderLayout.CENTER);
        upperPartPane = new JPanel();
        upperPartPane.setLayout(new CardLayout(0, 0));
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.5;
        gbc.weighty = 0.1;
        gbc.fill = GridBagConstraints.BOTH;
        panel1.add(upperPartPane, gbc);
        signInUserPane = new JPanel();
        signInUserPane.setLayout(new BorderLayout(0, 0));
        upperPartPane.add(signInUserPane, "signedin");
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridBagLayout());
        signInUserPane.add(panel2, BorderLayout.CENTER);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        panel2.add(panel3, gbc);
        userNameLabel = new JLabel();
        Font userNameLabelFont = this.$$$getFont$$$(null, Font.BOLD, 18, userNameLabel.getFont());
        if (userNameLabelFont != null) userNameLabel.setFont(userNameLabelFont);
        userNameLabel.setText("Hi Guest");
        panel3.add(userNameLabel);
        final Spacer spacer1 = new Spacer();
        panel3.add(spacer1);
        leftParanthesesLabel = new JLabel();
        leftParanthesesLabel.setText("(");
        panel3.add(leftParanthesesLabel);
        topLoginLogoutLinkLabel = new LinkLabel();
        topLoginLogoutLinkLabel.setHorizontalAlignment(0);
        topLoginLogoutLinkLabel.setHorizontalTextPosition(0);
        topLoginLogoutLinkLabel.setVerticalAlignment(0);
        topLoginLogoutLinkLabel.setVerticalTextPosition(0);
        panel3.add(topLoginLogoutLinkLabel);
        userLabelRightParenthesesLabel = new JLabel();
        userLabelRightParenthesesLabel.setText(")");
        panel3.add(userLabelRightParenthesesLabel);
        connectivityErrorPane = new JPanel();
        connectivityErrorPane.setLayout(new BorderLayout(0, 0));
        connectivityErrorPane.setAlignmentX(0.0f);
        connectivityErrorPane.setAlignmentY(0.0f);
        connectivityErrorPane.setMinimumSize(new Dimension(229, 100));
        upperPartPane.add(connectivityErrorPane, "connectivityError");
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), 0, 0, false, false));
        panel4.setAlignmentX(0.0f);
        panel4.setAlignmentY(0.0f);
        panel4.setMinimumSize(new Dimension(229, 100));
        panel4.setPreferredSize(new Dimension(427, 105));
        connectivityErrorPane.add(panel4, BorderLayout.CENTER);
        panel4.add(connectivityErrorIcon, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panel5.putClientProperty("html.disable", Boolean.FALSE);
        panel4.add(panel5, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 100), null, new Dimension(300, -1)));
        connectivityErrorMessage = new JLabel();
        connectivityErrorMessage.setHorizontalAlignment(0);
        connectivityErrorMessage.setHorizontalTextPosition(0);
        connectivityErrorMessage.setText("<html><div align='center'>Obrolin is trying to connect to the internet. <br/> If you have an active internet connection <br/>but still see this message it may suggest <br/>a proxy or a network problem, please </div></html>");
        panel5.add(connectivityErrorMessage);
        connectivityErrorLinkLabel = new LinkLabel();
        connectivityErrorLinkLabel.setText("contact support");
        panel5.add(connectivityErrorLinkLabel);
        onboardingPane = new JPanel();
        onboardingPane.setLayout(new FlowLayout(FlowLayout.CENTER, 1000, 0));
        onboardingPane.setEnabled(false);
        onboardingPane.setFocusCycleRoot(false);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0.5;
        gbc.weighty = 0.7;
        gbc.fill = GridBagConstraints.BOTH;
        panel1.add(onboardingPane, gbc);
        tryObrolinLabelPane = new JPanel();
        tryObrolinLabelPane.setLayout(new BorderLayout(0, 0));
        onboardingPane.add(tryObrolinLabelPane);
        tryObrolinLabelContent = new JLabel();
        tryObrolinLabelContent.setHorizontalAlignment(0);
        tryObrolinLabelContent.setHorizontalTextPosition(0);
        tryObrolinLabelContent.setText("<html><div align='center'>Obrolin completions are added to the IDE's autocomplete list <br/> as you code. <br/><br/><br/>Type this code and <br/>look for the Obrolin icon in the autocomplete suggestions: </div></html>");
        tryObrolinLabelContent.setVerticalAlignment(0);
        tryObrolinLabelPane.add(tryObrolinLabelContent, BorderLayout.CENTER);
        tryObrolinImagePane = new JPanel();
        tryObrolinImagePane.setLayout(new BorderLayout(0, 0));
        onboardingPane.add(tryObrolinImagePane);
        tryObrolinImageViewLabel = new JLabel();
        tryObrolinImageViewLabel.setEnabled(true);
        tryObrolinImageViewLabel.setHorizontalAlignment(0);
        tryObrolinImageViewLabel.setHorizontalTextPosition(0);
        tryObrolinImageViewLabel.setText("");
        tryObrolinImagePane.add(tryObrolinImageViewLabel, BorderLayout.CENTER);
        suggestionsLabelPane = new JPanel();
        suggestionsLabelPane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        suggestionsLabelPane.setEnabled(true);
        onboardingPane.add(suggestionsLabelPane);
        suggestionsLabelContent = new JLabel();
        suggestionsLabelContent.setHorizontalAlignment(0);
        suggestionsLabelContent.setHorizontalTextPosition(0);
        suggestionsLabelContent.setText("");
        suggestionsLabelPane.add(suggestionsLabelContent);
        suggestionsImagePane = new JPanel();
        suggestionsImagePane.setLayout(new BorderLayout(0, 0));
        suggestionsImagePane.setEnabled(false);
        onboardingPane.add(suggestionsImagePane);
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        suggestionsImagePane.add(panel6, BorderLayout.NORTH);
        runLocallyButton = new JButton();
        Font runLocallyButtonFont = this.$$$getFont$$$(null, Font.BOLD, -1, runLocallyButton.getFont());
        if (runLocallyButtonFont != null) runLocallyButton.setFont(runLocallyButtonFont);
        runLocallyButton.setText("Learn Project Code");
        runLocallyButton.putClientProperty("hideActionText", Boolean.TRUE);
        panel6.add(runLocallyButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 30), new Dimension(-1, 30), null));
        lastRunLabel = new JLabel();
        Font lastRunLabelFont = this.$$$getFont$$$(null, -1, 10, lastRunLabel.getFont());
        if (lastRunLabelFont != null) lastRunLabel.setFont(lastRunLabelFont);
        lastRunLabel.setForeground(new Color(-7960954));
        lastRunLabel.setHorizontalAlignment(0);
        lastRunLabel.setHorizontalTextPosition(0);
        lastRunLabel.setText("");
        panel6.add(lastRunLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        centerPartPane = new JPanel();
        centerPartPane.setLayout(new BorderLayout(0, 0));
        centerPartPane.setEnabled(false);
        centerPartPane.setVisible(false);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0.5;
        gbc.weighty = 0.2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 20, 0);
        panel1.add(centerPartPane, gbc);
        obrolinIsTabNineLabel = new JLabel();
        obrolinIsTabNineLabel.setHorizontalAlignment(0);
        obrolinIsTabNineLabel.setText("");
        obrolinIsTabNineLabel.setVerticalAlignment(3);
        obrolinIsTabNineLabel.setVerticalTextPosition(3);
        centerPartPane.add(obrolinIsTabNineLabel, BorderLayout.NORTH);
        buttonsPane = new JPanel();
        buttonsPane.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        buttonsPane.setEnabled(false);
        centerPartPane.add(buttonsPane, BorderLayout.CENTER);
        learnMoreButton = new LinkLabel();
        Font learnMoreButtonFont = this.$$$getFont$$$(null, Font.BOLD, -1, learnMoreButton.getFont());
        if (learnMoreButtonFont != null) learnMoreButton.setFont(learnMoreButtonFont);
        learnMoreButton.setHorizontalAlignment(0);
        learnMoreButton.setOpaque(false);
        learnMoreButton.setText("Learn more");
        learnMoreButton.setToolTipText("");
        learnMoreButton.setVerticalAlignment(0);
        learnMoreButton.setVerticalTextPosition(0);
        buttonsPane.add(learnMoreButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 30), new Dimension(102, 30), null));
        installTabnineButton = new LinkLabel();
        installTabnineButton.setEnabled(true);
        Font installTabnineButtonFont = this.$$$getFont$$$(null, Font.BOLD, -1, installTabnineButton.getFont());
        if (installTabnineButtonFont != null) installTabnineButton.setFont(installTabnineButtonFont);
        installTabnineButton.setHorizontalAlignment(0);
        installTabnineButton.setText("Install Tabnine");
        installTabnineButton.setVerticalAlignment(0);
        installTabnineButton.setVerticalTextPosition(0);
        buttonsPane.add(installTabnineButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 30), new Dimension(121, 30), null));
        centerPartPane.add(new JSeparator(), BorderLayout.SOUTH);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    /**
     * @noinspection rawtypes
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
