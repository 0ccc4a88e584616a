/*
 * Toolbar button that logs the user in to or out of Obrolin and shows the matching icon and
 * labels. actionPerformed asks AuthTokenHandler whether a prompt is needed. If so, it runs the
 * login flow; otherwise it offers the logout dialog. The loggedIn flag and the search client's
 * user info together decide the presentation. attemptLogin refreshes the template presentation
 * from a token check.
 */
package com.obrolin.intellij.actions;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.connector.AsyncRequest;
import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.intellij.core.Login;
import com.obrolin.intellij.view.ObrolinCodeFragmentView;
import com.obrolin.intellij.view.ObrolinIcons;
import com.obrolin.service.client.BoxClient;
import com.obrolin.service.client.SearchClient;
import com.obrolin.service.model.UserInfo;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.ui.AnActionButton;
import com.intellij.util.ui.UIUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinLoginToggle extends AnActionButton implements DumbAware {
    private static final String LOGIN_LONG = "login to Obrolin";
    private static final String LOGOUT_LONG = "logout from Obrolin";

    private static final String LOGIN = "login";
    private static final String LOGOUT = "logout";
    /**
     * The clients are fetched from ObrolinMain once, when the class loads, and shared by all
     * instances.
     */
    private static final SearchClient sc = ObrolinMain.getSearchClient();
    private static final BoxClient bc = ObrolinMain.getBoxClient();
    private final ObrolinCodeFragmentView cv;
    private boolean loggedIn;
    /**
     * Set only in the login branch of actionPerformed and reused by the logout branch, so it is
     * null if this instance has not gone through login.
     */
    @Nullable private Project project;

    public ObrolinLoginToggle(ObrolinCodeFragmentView ccfv) {
        super(LOGIN_LONG, LOGIN, ObrolinIcons.LOGGED_OUT);
        this.cv = ccfv;
    }

    /*
        attempts to login
     */
    public void attemptLogin()
    {
        // The first runnable stores the token check in loggedIn and the second redraws from it.
        // The redraw therefore shows the check's result only once the first has finished.
        AsyncRequest ar =
                new AsyncRequest(new Runnable() {
                    @Override
                    public void run() {
                        loggedIn = Login.validateRequestToken();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        ApplicationManager.getApplication().runWriteAction(new Runnable() {
                                public void run() {
                                    // The template presentation is updated here, since no event
                                    // presentation is at hand.
                                    updateActionPresentation(getTemplatePresentation());
                                }
                            });
                    }
                });
        ar.run();
    }

    private boolean isValidAvatar(Icon avatarIcon) {
        try {
            int height = avatarIcon.getIconHeight();
            int width = avatarIcon.getIconWidth();
            return (height < 50 && height > 0 && width < 50 && width > 0);
        } catch (Exception e) {
            return false;
        }
    }

    private void updateActionPresentation(@NotNull Presentation presentation)
    {
        Icon icon = ObrolinIcons.LOGGED_OUT;
        String shortText = LOGIN;
        String longText = LOGIN_LONG;
        final UserInfo userInfo = sc.userInfo();
        // Both conditions must hold to show the logged-in state. For example, loggedIn true with
        // the UNKNOWN user info still shows "login". The user info is compared to UNKNOWN by
        // reference.
        if (loggedIn && !(userInfo == UserInfo.UNKNOWN)) {
            shortText = LOGOUT;
            longText = LOGOUT_LONG;
            icon = ObrolinIcons.LOGGED_IN;
        }

        presentation.setIcon(icon);
        presentation.setText(shortText);
        presentation.setDescription(longText);
    }

    private void messageValidationFailed() {
        // Runs on the UI thread, blocking the caller until the message step completes, or runs
        // inline if already on that thread.
        UIUtil.invokeAndWaitIfNeeded(new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                    public void run() {
                        cv.invalidTokenMessage();
                    }
                });
            }
        });
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        // when the user isn't logged in show a prompt asking the user to log in
        if (AuthTokenHandler.instance().shouldPromptUser()) {
            project = e.getData(PlatformDataKeys.PROJECT);
            // Login.attemptLogin receives the project from this event, which may be null.
            loggedIn = Login.attemptLogin(project);
            if (!loggedIn) {
                messageValidationFailed();
            }
            updateActionPresentation(presentation);
        }
        // and when the user is logged in ask whether to log out
        else {
            boolean shouldLogOut = Login.logoutDialog(project);
            if (shouldLogOut) {
                Login.logout();
                loggedIn = false;
                updateActionPresentation(presentation);
            } else {
                // Declining the dialog keeps the logged-in state without redrawing the
                // presentation.
                loggedIn = true;
            }
        }
    }
}
