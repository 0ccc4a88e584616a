package com.obrolin.intellij.auth;

import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.intellij.utils.BrowserUtils;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.service.client.SearchClient;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the auth token through NO_TOKEN, NEW_TOKEN, INVALID_TOKEN and VALID_TOKEN, and stores it
 * once the server accepts it.
 */
public class AuthTokenHandler {

    private static final String TOKEN_KEY = "OBROLIN_TOKEN_BASED_AUTH";
    private static final SearchClient sc = ObrolinMain.getSearchClient();

    @NotNull
    private final TokenHolder holder;
    private State state;
    private ITokenSafe safe;
    private AuthTokenHandler() {
        try {
            safe = new ObrolinTokenSafe(TOKEN_KEY);
            state = State.NO_TOKEN;
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder = new TokenHolder();
        // A stored token starts as NEW_TOKEN, not VALID_TOKEN, so hasValidToken stays false until
        // validateToken accepts it again.
        String storedToken = safe.getSafeToken();
        if (storedToken != null) {
            state = State.NEW_TOKEN;
            holder.setToken(storedToken);
        }
    }

    @NotNull
    public static AuthTokenHandler instance() {
        // Creates the handler on first use and returns that same instance afterwards.
        if (instance == null) {
            instance = new AuthTokenHandler();
        }
        return instance;
    }

    private static AuthTokenHandler instance;

    public void promptUserForToken(final Project project) {
        ApplicationManager.getApplication().runWriteAction(
                new Runnable() {
                    @Override
                    public void run() {
                        Component parent = WindowManager.getInstance()
                                .suggestParentWindow(project);
                        // showInputDialog returns null when the dialog is cancelled, and
                        // StringUtils.isEmpty treats that the same as empty input.
                        String input = JOptionPane.showInputDialog(parent, "" +
                                "Enter the Obrolin authentication token obtained from your browser window. \n" +
                                "If your browser did not open automatically, visit " + getTokenGenerationUrl() +
                                " to obtain a token.", "Obrolin Authentication", JOptionPane.QUESTION_MESSAGE);
                        ObrolinUtils.LOG.info("String from dialog received");
                        if (StringUtils.isEmpty(input)) {
                            ObrolinUtils.LOG.info("AuthTokenHandler: token was empty");
                            // Cancel or empty input drops only the unvalidated token and leaves
                            // the stored one alone.
                            holder.clearToken();
                            state = State.NO_TOKEN;
                        } else {
                            holder.setToken(input);
                            state = State.NEW_TOKEN;
                        }
                    }
                }
        );
    }

    public static void openBrowserGenerateToken(){
        String tokenUrl = getTokenGenerationUrl();
        BrowserUtils.openBrowserAtURL(tokenUrl);
    }

    /**
     * True both before any token exists and after the server rejected one.
     */
    public boolean shouldPromptUser() {
        return (state == State.NO_TOKEN || state == State.INVALID_TOKEN);
    }

    public boolean hasValidToken() {
        return (state == State.VALID_TOKEN);
    }

    public boolean hasInvalidToken() {
        return (state == State.INVALID_TOKEN);
    }

    public boolean hasNewToken() {
        return (state == State.NEW_TOKEN);
    }

    @Nullable
    public String getToken() {
        // A stored token takes precedence, so a token that was typed but not yet validated is
        // returned only when nothing is stored.
        if (safe.getSafeToken() != null) {
            ObrolinUtils.LOG.info("AuthTokenHandler: Getting token");
            return safe.getSafeToken();
        } else  {
            ObrolinUtils.LOG.info("AuthTokenHandler:getToken got from holder");
            return holder.getToken();
        }
    }

    public void validateToken() {
        if (state != State.NEW_TOKEN) {
            ObrolinUtils.LOG.info("AuthTokenHandler: you are validating a token that is not in NEW_TOKEN state, are you sure you know what you're doing?");
        }
        String token = holder.getToken();
        // A missing token fails without a server call. A rejected token is dropped from the
        // holder, and the stored token is left as it was.
        if (token == null || !sc.isTokenValid(token)) {
            ObrolinUtils.LOG.info("AuthTokenHandler: token was invalid clearing token");
            holder.clearToken();
            state = State.INVALID_TOKEN;
        }
        else {
            ObrolinUtils.LOG.info("AuthTokenHandler: [Token Valid] Setting token");
            // Only a token the server accepted is written to the safe.
            safe.setSafeToken(token);
            state = State.VALID_TOKEN;
        }
    }

    @NotNull
    private static String getTokenGenerationUrl() {
        final String obrolinBase = ObrolinMain.getSearchClient().getBase();
        String clientName = ObrolinUtils.getVersionName();
        // The client name tells the token page which client asked for it.
        String authUrl = obrolinBase + "/user/tokens/new?client=" + clientName;
        if (authUrl == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/obrolin/intellij/auth/AuthTokenHandler", "getTokenGenerationUrl"));
        } else {
            return authUrl;
        }
    }

    /**
     * Clears the in-memory token, the state and the stored token together.
     */
    public void clearToken() {
        ObrolinUtils.LOG.info("AuthTokenHandler: Clearing token");
        holder.clearToken();
        state = State.NO_TOKEN;
        safe.clearToken();
    }

    public static class TokenHolder {
        @Nullable
        String token;

        public void clearToken() {
            token = null;
        }

        @Nullable
        public String getToken(){
            return token;
        }

        public void setToken(@Nullable String t) {
            token = t;
        }
    }

    private enum State{
        NO_TOKEN,
        NEW_TOKEN,
        INVALID_TOKEN,
        VALID_TOKEN
    }

}
