/*
 * Drives sign-in and sign-out: a login session gets validateToken as its callback, which checks
 * connectivity, stores and validates the token through the token handler, broadcasts the outcome
 * on the application message bus, and on success refreshes the heartbeat and signals login
 * completion to the browser. Logout and guest login both clear the stored token first.
 */
package com.obrolin.intellij.lean.assistant.auth;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;

import java.io.IOException;

public class LoginState {

    private AssistantBridge assistantBridge;
    private AuthTokenHandler authTokenHandler;

    public LoginState() {
        this(AssistantBridge.instance(), AuthTokenHandler.instance());
    }

    public LoginState(AssistantBridge bridge, AuthTokenHandler handler) {
        assistantBridge = bridge;
        authTokenHandler = handler;
    }

    public void gotoOnBoarding() {
        final String url = AssistantBridge.AssistantConnector.getPublicBase() + "/plugins/on-boarding";
        BrowserUtils.openBrowserAtURL(url);
    }

    public ILoginSession startLoginSession(boolean shouldIgnoreLogin) {
        // The session calls validateToken with the token it obtains; shouldIgnoreLogin is passed
        // through unchanged.
        return new AutoTokenLoginSession(authTokenHandler, shouldIgnoreLogin, this::validateToken);
    }

    public void logout() {
        authTokenHandler.clearToken();
        assistantBridge.setPrivateURL(null);
    }

    private void gotoOnBoardingOnSameBrowserTab() {
        try {
            // On an I/O error while sending the login-done event, onboarding is opened through the
            // browser instead.
            assistantBridge.buildLoginDoneEventBuilder(authTokenHandler.getOrCreateTokenCreationIdentifier()).fireAsString();
        } catch (IOException e) {
            ObrolinUtils.LOG.warn("Error while trying to autokmatically navigate to onboarding. Recover by showing in another tab. ", e);
            gotoOnBoarding();
        }
    }

    private boolean validateTokenExternally(final String externalId) {

        AuthTokenHandler handler = authTokenHandler;
        // Storing the token and resetting its state before validating makes validation run against
        // this token; the result is true only when validation yields a value.
        handler.updateToken(externalId);
        handler.newTokenState();

        return handler.validateToken().isPresent();
    }

    private boolean validateToken(final String token) {
        TokenValidatedNotifier tokenValidatedNotifier = ApplicationManager.getApplication()
                .getMessageBus().syncPublisher(TokenValidatedNotifier.TOKEN_VALIDATED_TOPIC);

        // Offline, the token is not stored at all, yet listeners still receive false.
        if (!assistantBridge.hasInternetConnection()) {
            tokenValidatedNotifier.tokenValidated(false);

            return false;
        }

        if (!validateTokenExternally(token)) {
            tokenValidatedNotifier.tokenValidated(false);

            return false;
        }

        tokenValidatedNotifier.tokenValidated(true);
        assistantBridge.updateHeartbeat();
        gotoOnBoardingOnSameBrowserTab();

        return true;
    }

    public void loginAsGuest() {
        authTokenHandler.clearToken();
        authTokenHandler.loginAsGuest();
    }
}
