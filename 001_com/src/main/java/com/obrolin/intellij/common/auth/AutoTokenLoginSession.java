package com.obrolin.intellij.common.auth;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;

import java.time.Duration;
import java.util.function.Predicate;

/**
 * Browser login. The browser page creates a token and publishes it under the handler's token
 * creation identifier; from its start the session long-polls the server for it and hands each
 * token to the validator until one is accepted, another session starts, or the session expires.
 */
public class AutoTokenLoginSession implements ILoginSession {
  private static final Duration SESSION_LENGTH = Duration.ofMinutes(10);
  private static final Duration RETRY_PAUSE = Duration.ofSeconds(1);
  private static volatile AutoTokenLoginSession current;

  private final AuthTokenHandler authTokenHandler;
  private final Predicate<String> validator;
  private boolean browserOpened;

  /**
   * @param autoOpenBrowser opens the login page right away instead of on gotoLogin
   * @param validator       gets each token the browser published; true when it was accepted
   */
  public AutoTokenLoginSession(
      final AuthTokenHandler authTokenHandler,
      final boolean autoOpenBrowser,
      final Predicate<String> validator) {
    this.authTokenHandler = authTokenHandler;
    this.validator = validator;
    current = this;
    ApplicationManager.getApplication().executeOnPooledThread(this::pollForToken);
    if (autoOpenBrowser) {
      gotoLogin();
    }
  }

  /**
   * Opens the login page once per session.
   */
  @Override
  public synchronized void gotoLogin() {
    if (!browserOpened) {
      browserOpened = true;
      BrowserUtils.openBrowserAtURL(AuthTokenHandler.getTokenGenerationUrl()
          + "&tokenCreationIdentifier=" + authTokenHandler.getOrCreateTokenCreationIdentifier());
    }
  }

  private void pollForToken() {
    final String identifier = authTokenHandler.getOrCreateTokenCreationIdentifier();
    final long end = System.currentTimeMillis() + SESSION_LENGTH.toMillis();
    while (current == this && System.currentTimeMillis() < end) {
      TokenNotificationResponse notification = null;
      try {
        notification = AssistantBridge.instance()
            .buildLoginNotifyEventBuilder(identifier)
            .fireAsObject(TokenNotificationResponse.class);
      } catch (Exception e) {
        ObrolinUtils.LOG.debug("Login notification poll failed: " + e);
      }
      if (notification != null && notification.message != null && validator.test(notification.message)) {
        return;
      }
      try {
        Thread.sleep(RETRY_PAUSE.toMillis());
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
