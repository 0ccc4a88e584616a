/*
 * Drives the login flow: it starts a login session with a callback that validates tokens, and it
 * handles logout and guest login. Validation stores the token in the token handler and asks the
 * handler to check it. The outcome is published on the application message bus. On success it
 * refreshes the heartbeat and fires the login-done request, and if that request throws, it opens
 * the onboarding page in the browser instead.
 */
package com.obrolin.intellij.common.auth;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;

public class LoginState {

  /**
   * Uses the shared bridge and token handler instances, while the two-argument constructor lets
   * other instances be supplied.
   */
  public LoginState() {
    this(AssistantBridge.instance(), AuthTokenHandler.instance());
  }

  public LoginState(
      final AssistantBridge assistantBridge,
      final AuthTokenHandler authTokenHandler) {
    this.assistantBridge = assistantBridge;
    this.authTokenHandler = authTokenHandler;
  }

  public void gotoOnBoarding() {
    BrowserUtils.openBrowserAtURL(AssistantBridge.AssistantConnector.getPublicBase() + "/plugins/on-boarding");
  }

  public ILoginSession startLoginSession(final boolean autoOpenBrowser) {
    // Passes validateToken to the session as its token check.
    return new AutoTokenLoginSession(authTokenHandler, autoOpenBrowser, this::validateToken);
  }

  public void logout() {
    authTokenHandler.clearToken();
    assistantBridge.setPrivateURL(null);
  }

  private void gotoOnBoardingOnSameBrowserTab() {
    try {
      assistantBridge
          .buildLoginDoneEventBuilder(authTokenHandler.getOrCreateTokenCreationIdentifier())
          .fireAsString();
    } catch (Exception e) {
      ObrolinUtils.LOG.warn(
          "Error while trying to autokmatically navigate to onboarding. Recover by showing in another tab. ",
          e);
      gotoOnBoarding();
    }
  }

  /**
   * Stores the given token as the current one and validates it.
   *
   * @return true iff the token was valid
   */
  private boolean validateTokenExternally(final String inputToken) {
    AuthTokenHandler modifyLocalHandler = authTokenHandler;
    modifyLocalHandler.updateToken(inputToken);
    modifyLocalHandler.newTokenState();
    // The token counts as valid exactly when the handler's validation returns a present Optional.
    return modifyLocalHandler.validateToken().isPresent();
  }

  private boolean validateToken(final String token) {
    TokenValidatedNotifier tokenValidatedNotifier =
        ApplicationManager.getApplication()
            .getMessageBus()
            .syncPublisher(TokenValidatedNotifier.TOKEN_VALIDATED_TOPIC);
    // With no connection the token is never sent for validation, and false is still published so
    // listeners learn of the failure.
    if (!assistantBridge.hasInternetConnection()) {
      tokenValidatedNotifier.tokenValidated(false);
      return false;
    }

    if (!validateTokenExternally(token)) {
      tokenValidatedNotifier.tokenValidated(false);
      return false;
    }

    tokenValidatedNotifier.tokenValidated(true);

    // valid
    assistantBridge.updateHeartbeat();

    // Runs only after success has been published; a failure inside it is logged and recovered
    // there, so the result stays true.
    gotoOnBoardingOnSameBrowserTab();

    return true;
  }

  private AssistantBridge assistantBridge;
  private AuthTokenHandler authTokenHandler;

  public void loginAsGuest() {
    this.authTokenHandler.clearToken();
    authTokenHandler.loginAsGuest();
  }
}
