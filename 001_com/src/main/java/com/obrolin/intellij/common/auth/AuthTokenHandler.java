package com.obrolin.intellij.common.auth;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.MachineId;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinProperties;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.okhttp3.Response;
import com.google.gson.Gson;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the auth token through NO_TOKEN, NEW_TOKEN, INVALID_TOKEN and VALID_TOKEN, and stores it
 * (in ObrolinProperties) once the server accepts it, or at once when it is set by updateToken. The
 * server answers a token with the user's info, or with 401/403 when it rejects it.
 */
public class AuthTokenHandler {

    private static final String USER_INFO_ENDPOINT = "/api/auth/user_info";
    private static final String GUEST_TOKEN_PREFIX = "guest-";
    private static final Gson gson = new Gson();

    @NotNull
    private final TokenHolder holder;
    private State state;
    /**
     * UNKNOWN until the server answered, INVALID after it rejected the token; neither is verified,
     * so getUserInfo stays empty for both.
     */
    private UserInfo userInfo = UserInfo.UNKNOWN;
    private String tokenCreationIdentifier;
    private final Map<TokenStateEvent, List<Consumer<Boolean>>> listeners = new EnumMap<>(TokenStateEvent.class);

    private AuthTokenHandler() {
        state = State.NO_TOKEN;
        for (TokenStateEvent event : TokenStateEvent.values()) {
            listeners.put(event, new CopyOnWriteArrayList<>());
        }
        holder = new TokenHolder();
        // A stored token starts as NEW_TOKEN, not VALID_TOKEN, so hasValidToken stays false until
        // validateToken accepts it again.
        String storedToken = ObrolinProperties.getToken();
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
        ApplicationManager.getApplication().invokeAndWait(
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

    public boolean hasNoToken() {
        return (state == State.NO_TOKEN);
    }

    @Nullable
    public String getToken() {
        // A stored token takes precedence, so a token that was typed but not yet validated is
        // returned only when nothing is stored.
        if (ObrolinProperties.getToken() != null) {
            ObrolinUtils.LOG.info("AuthTokenHandler: Getting token");
            return ObrolinProperties.getToken();
        } else  {
            ObrolinUtils.LOG.info("AuthTokenHandler:getToken got from holder");
            return holder.getToken();
        }
    }

    /**
     * Asks the server for the user info of the current token. Without an answer (no connection,
     * server error) the state is left as it was and the result is empty; the validation listeners
     * hear only of an accepted or a rejected token.
     */
    public Optional<UserInfo> validateToken() {
        if (state != State.NEW_TOKEN) {
            ObrolinUtils.LOG.info("AuthTokenHandler: you are validating a token that is not in NEW_TOKEN state, are you sure you know what you're doing?");
        }
        String token = holder.getToken();
        // A missing token fails without a server call. A rejected token is dropped from the
        // holder, and the stored token is left as it was.
        UserInfo info = token == null ? UserInfo.INVALID : fetchUserInfo(token);
        if (info == UserInfo.UNKNOWN) {
            return Optional.empty();
        }
        if (info == UserInfo.INVALID) {
            ObrolinUtils.LOG.info("AuthTokenHandler: token was invalid clearing token");
            holder.clearToken();
            state = State.INVALID_TOKEN;
        }
        else {
            ObrolinUtils.LOG.info("AuthTokenHandler: [Token Valid] Setting token");
            // Only a token the server accepted is written to the store.
            ObrolinProperties.setToken(token);
            state = State.VALID_TOKEN;
            // A guest has neither a display name nor an email.
            if (StringUtil.isNotEmpty(info.displayName) || StringUtil.isNotEmpty(info.email)) {
                ObrolinPersistentState.getInstance().getState().markUserLogin();
            }
        }
        userInfo = info;
        fire(TokenStateEvent.VALIDATION, hasValidToken());
        return getUserInfo();
    }

    /**
     * INVALID when the server rejects the token, UNKNOWN when there is no usable answer.
     */
    private static UserInfo fetchUserInfo(String token) {
        try {
            EventBuilder<?> request = AssistantBridge.instance().authEvent(USER_INFO_ENDPOINT, false);
            request.header("Authorization", "bearer " + token);
            return request.fireAndBuild(AuthTokenHandler::readUserInfo);
        } catch (Exception e) {
            ObrolinUtils.LOG.debug("AuthTokenHandler: token validation request failed: " + e);
            return UserInfo.UNKNOWN;
        }
    }

    @SneakyThrows
    private static UserInfo readUserInfo(Response response) {
        if (response.code() == 401 || response.code() == 403) {
            return UserInfo.INVALID;
        }
        if (!response.isSuccessful()) {
            return UserInfo.UNKNOWN;
        }
        UserInfo info = gson.fromJson(response.body().string(), UserInfo.class);
        return info != null ? info : UserInfo.UNKNOWN;
    }

    /**
     * Present only while the server has verified the current token.
     */
    public Optional<UserInfo> getUserInfo() {
        return Optional.of(userInfo).filter(UserInfo::isVerified);
    }

    /**
     * Stores the token at once, before it is validated.
     */
    public void updateToken(String token) {
        holder.setToken(token);
        ObrolinProperties.setToken(token);
        fire(TokenStateEvent.MODIFICATION, token != null);
    }

    /**
     * Marks the current token as not validated yet.
     */
    public void newTokenState() {
        state = State.NEW_TOKEN;
    }

    /**
     * Signs in as this machine's guest: the guest token is "guest-" and the machine id, and the
     * server answers it with a user info that has no email or display name.
     *
     * @return true iff the guest token was accepted
     */
    public boolean loginAsGuest() {
        updateToken(GUEST_TOKEN_PREFIX + MachineId.getOrCreate());
        newTokenState();
        return validateToken().isPresent();
    }

    /**
     * Identifies this run's browser login: the browser page publishes the created token under it.
     */
    public synchronized String getOrCreateTokenCreationIdentifier() {
        if (tokenCreationIdentifier == null) {
            tokenCreationIdentifier = UUID.randomUUID().toString();
        }
        return tokenCreationIdentifier;
    }

    /**
     * VALIDATION listeners get whether the token is valid after each server answer; MODIFICATION
     * listeners get whether a token is set after each change of it.
     */
    public void register(TokenStateEvent event, Consumer<Boolean> listener) {
        listeners.get(event).add(listener);
    }

    public void unregister(TokenStateEvent event, Consumer<Boolean> listener) {
        listeners.get(event).remove(listener);
    }

    private void fire(TokenStateEvent event, boolean value) {
        // A failing listener is logged and the rest still run.
        listeners.get(event).forEach(listener -> {
            try {
                listener.accept(value);
            } catch (Throwable t) {
                ObrolinUtils.LOG.warn("Failed to notify token " + event + " listener", t);
            }
        });
    }

    @NotNull
    static String getTokenGenerationUrl() {
        final String obrolinBase = AssistantBridge.AssistantConnector.getBase();
        String clientName = ObrolinUtils.getVersionName();
        // The client name tells the token page which client asked for it.
        String authUrl = obrolinBase + "/user/tokens/new?client=" + URLEncoder.encode(clientName, StandardCharsets.UTF_8);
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
        userInfo = UserInfo.UNKNOWN;
        ObrolinProperties.unsetToken();
        fire(TokenStateEvent.MODIFICATION, false);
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

    public enum TokenStateEvent {
        VALIDATION,
        MODIFICATION
    }

    private enum State{
        NO_TOKEN,
        NEW_TOKEN,
        INVALID_TOKEN,
        VALID_TOKEN
    }

}
