/*
 * Handles token login and logout, keeping AuthTokenHandler's token in step with the search and box
 * clients. attemptLogin opens the browser, prompts for a token, then validates it.
 * validateRequestToken copies a valid new token into both clients, and logout clears the token
 * from all three.
 */
package com.obrolin.intellij.core;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.service.client.BoxClient;
import com.obrolin.service.client.SearchClient;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class Login {

    /**
     * Both clients are built on ObrolinMain's connector when this class loads, so
     * ObrolinMain.initComponent must have run first.
     */
    private static final SearchClient sc = ObrolinMain.getSearchClient();
    private static final BoxClient bc = ObrolinMain.getBoxClient();

    // Return true if there is no new token, or the new token proved valid.
    public static boolean validateRequestToken() {
        if (AuthTokenHandler.instance().hasNewToken()) {
            // Validation must run before the valid/invalid checks below read its outcome.
            AuthTokenHandler.instance().validateToken();
            if (AuthTokenHandler.instance().hasValidToken()) {
                String token = AuthTokenHandler.instance().getToken();
                assert (token!=null);
                sc.setToken(token);
                bc.setToken(token);
                return true;
            } else {
                // A new token that counts as neither valid nor invalid falls through to the final
                // return, which is false.
                if (AuthTokenHandler.instance().hasInvalidToken()) {
                    ObrolinUtils.LOG.info("Token was invalid");
                    return false;
                }
            }
        } else {
            return true;
        }
        return false;
    }

        public static boolean attemptLogin(Project project)
        {
            ObrolinUtils.LOG.info("ObrolinLoginAction: No existing token, or invalid token, prompting user for token");
            AuthTokenHandler.openBrowserGenerateToken();
            AuthTokenHandler.instance().promptUserForToken(project);
            // Reflects the token entered at the prompt. If no new token was entered, the result is
            // true.
            return validateRequestToken();
        }

    public static boolean logoutDialog(Project project) {
        final DialogBuilder builder = new DialogBuilder(project);
        // This key lets the IDE remember the dialog's size and position between openings.
        builder.setDimensionServiceKey("Obrolin.LogoutDialog");
        builder.setTitle("Logout?");
        JPanel panel = new JPanel();
        panel.add(new JLabel("You are currently logged in to Obrolin, would you like to logout?"));
        builder.setCenterPanel(panel);
        builder.removeAllActions();
        builder.addOkAction();
        builder.addCancelAction();
        // True only when the user presses OK. Cancel or closing the dialog gives false.
        return builder.show() == DialogWrapper.OK_EXIT_CODE;
    }

    public static void logout() {
        AuthTokenHandler.instance().clearToken();
        sc.clearToken();
        bc.clearToken();
    }
}
