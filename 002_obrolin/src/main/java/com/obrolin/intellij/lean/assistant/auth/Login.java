/*
 * Static login helpers built around the AuthTokenHandler singleton. attemptLogin prompts the user
 * for a token and then calls validateRequestToken, which validates only when the handler reports a
 * new token. That order matters, since a validation made before the prompt would find no new token
 * and report success. logout and logoutDialog are separate, so callers confirm with the dialog
 * before clearing.
 */
package com.obrolin.intellij.lean.assistant.auth;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class Login {
    private static final boolean OPEN_BROWSER_FOR_TOKEN = false;

    /**
     * No pending new token returns true, so an unchanged token counts as success. A new token
     * returns true only if it validates, and false if it is invalid or ends neither valid nor
     * invalid.
     */
    public static boolean validateRequestToken() {
        if (AuthTokenHandler.instance().hasNewToken()) {
            AuthTokenHandler.instance().validateToken();
            if (AuthTokenHandler.instance().hasValidToken()) {
                String token = AuthTokenHandler.instance().getToken();
                assert token != null;
                return true;
            } else if (AuthTokenHandler.instance().hasInvalidToken()) {
               ObrolinUtils.LOG.info("Token was invalid");
                return false;
            }
            return false;
        }

        return true;
    }

    public static boolean attemptLogin(Project project) {
        return attemptLogin(project, true);
    }

    /**
     * With multiple plugins present the user is notified and false is returned before any prompt.
     * Otherwise firstTime is passed to the prompt, and the one-argument overload always passes
     * true.
     */
    public static boolean attemptLogin(Project project, boolean firstTime) {
        ObrolinUtils.LOG.info("ObrolinLoginAction: No existing token, or invalid token, prompting user for token");

        if (ObrolinUtils.hasMultiplePlugins()) {
            ObrolinUtils.notifyOnMultiplePlugins(project);
            return false;
        }

        AuthTokenHandler.instance().promptUserForToken(project, firstTime);
        return validateRequestToken();
    }


    public static boolean logoutDialog(Project project) {
        DialogBuilder builder = new DialogBuilder(project);
        builder.setDimensionServiceKey("Obrolin.LogoutDialog");
        builder.setTitle("Logout?");
        JPanel panel = new JPanel();
        panel.add(new JLabel("You are currently logged in to Obrolin, would you like to logout?"));
        builder.setCenterPanel(panel);
        // Default actions are removed first so the dialog offers exactly OK and Cancel.
        builder.removeAllActions();
        builder.addOkAction();
        builder.addCancelAction();
        // Only OK yields true; Cancel or closing the window yields false.
        return (builder.show() == DialogWrapper.OK_EXIT_CODE);
    }

    public static void logout() {
        AuthTokenHandler.instance().clearToken();
        // Besides clearing the token, the bridge's private URL is reset to null.
        AssistantBridge.instance().setPrivateURL(null);
    }

    public static boolean loginAsGuest() {
        return AuthTokenHandler.instance().loginAsGuest();
    }
}
