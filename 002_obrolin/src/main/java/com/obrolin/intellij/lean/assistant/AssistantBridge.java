/*
 * Acts as the one client-side gateway between the IDE plugin and the assistant server. It is a
 * singleton that owns three OkHttp clients, the shared token handler, a login state and an
 * AssistantWatchDog. Request builders for notifications, rules, queries and login events are
 * created here against URLs from the nested AssistantConnector, and most attach the first open
 * project when one exists. Liveness flows one way: the watchdog probes the server and pushes the
 * result to its observers, which are the status heartbeat and authenticate. The token handler's
 * validation event in turn enables the watchdog heartbeat. handShake validates the token and falls
 * back to guest or first-run handling, and after shutdown, startup must run before instance()
 * returns a usable bridge again.
 */
package com.obrolin.intellij.lean.assistant;

import com.obrolin.intellij.lean.Config;
import com.obrolin.intellij.lean.assistant.auth.AuthTokenHandler;
import com.obrolin.intellij.lean.assistant.auth.LoginState;
import com.obrolin.intellij.lean.assistant.auth.TokenValidatedNotifier;
import com.obrolin.intellij.lean.assistant.auth.UserInfo;
import com.obrolin.intellij.lean.assistant.notifier.ObrolinAssistantStatus;
import com.obrolin.intellij.lean.assistant.requests.AnonymousStatisticsEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.AutoCompletePopupStatisticsEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.AutoCompletePopupStatisticsPayload;
import com.obrolin.intellij.lean.assistant.requests.EventBuilder;
import com.obrolin.intellij.lean.assistant.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.RuleAnnotationActionEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.RuleAnnotationActionPayload;
import com.obrolin.intellij.lean.assistant.requests.RulesQueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.SidePanelToggleEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.SidePanelTogglePayload;
import com.obrolin.intellij.lean.assistant.requests.UninstallInfoEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.UninstallInfoPayload;
import com.obrolin.intellij.lean.assistant.requests.UpdateCheckEventBuilder;
import com.obrolin.intellij.lean.assistant.responses.HandshakeResult;
import com.obrolin.intellij.lean.assistant.responses.UpdateCheckResponseBuilder;
import com.obrolin.intellij.common.utils.ErrorReporter;
import com.obrolin.intellij.lean.core.ObrolinIntellijProject;
import com.obrolin.intellij.lean.psi.sanitized.SanitizedFile;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.lean.utils.ObrolinPersistentState;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.okhttp3.Authenticator;
import com.obrolin.okhttp3.Credentials;
import com.obrolin.okhttp3.OkHttpClient;
import com.obrolin.okhttp3.Request;
import com.obrolin.okhttp3.Response;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.net.HttpConfigurable;
import com.intellij.util.proxy.CommonProxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class AssistantBridge {

    /**
     * Replaced by startup and set to null by shutdown, so instance() returns null between those
     * two calls.
     */
    private static AssistantBridge instance;

    /**
     * The constructor leaves this null; the static initializer and startup assign it right after
     * construction.
     */
    private LoginState loginState;

    static {
        // The constructor builds the clients first, and the watchdog is attached afterwards
        // because it needs the finished bridge. Observers run in registration order, so each
        // liveness result reaches the status heartbeat before authenticate.
        instance = new AssistantBridge();
        instance.loginState = new LoginState();
        instance.watchDog = new AssistantWatchDog(instance);

        instance.tokenHandler.register(AuthTokenHandler.TokenStateEvent.VALIDATION, instance.watchDog::enable);
        instance.watchDog.register(ObrolinAssistantStatus::updateHeartbeat);
        instance.watchDog.register(instance::authenticate);

    }

    /**
     * Only the first open project is used. The result is empty when no project is open or
     * getObrolinProject returns null.
     */
    private Optional<ObrolinIntellijProject> getProject() {
        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        ObrolinIntellijProject ciProject = null;
        if (openProjects.length > 0) {
            ciProject = ObrolinIntellijProject.getObrolinProject(openProjects[0]);
        }

        return Optional.ofNullable(ciProject);
    }

    /**
     * The reported status is true only when the last watchdog check found the server reachable and
     * the token is valid; otherwise isAlive also queues a new check.
     */
    public void updateHeartbeat() {
        ObrolinAssistantStatus.updateHeartbeat(isAlive());
    }

    public boolean hasValidToken() {
        return tokenHandler.hasValidToken();
    }

    public String getToken() {
        return tokenHandler.getToken();
    }

    /**
     * The method name takes precedence over the class name when building the path. For example,
     * class a.B with method run gives base + "/code/java/methods/a.B/run?openFrom=IDE_plugin_"
     * plus the plugin version, and with neither name the path is just "/code". The browser opens
     * first, and the query event is then sent asynchronously.
     */
    public void executeQuery(QueryEventBuilder queryEventBuilder) {

        String fullyQualifiedName = queryEventBuilder.getPayload().getQualifiedClassName();
        String methodName = queryEventBuilder.getPayload().getMethodName();
        String url = AssistantConnector.getBase() + "/code";
        if (methodName != null) {
            url += "/java/methods/" + fullyQualifiedName + "/" + methodName;
        } else if (fullyQualifiedName != null) {
            url += "/java/classes/" + fullyQualifiedName;
        }
        url += "?openFrom=IDE_plugin_" + ObrolinUtils.getPluginVersion();
        BrowserUtils.openBrowserAtURL(url);
        queryEventBuilder.asStringAsync();
    }

    public void executeQuery(String searchQuery) {
        try {
            IdeMessageEventBuilder e = getIdeMessageEventBuilder("query_suggestion")
                    .withProperty("searchQuery", searchQuery);
            getProject().ifPresent(e::withClient);
            // URLEncoder turns spaces into '+', which is replaced by %20 for the path segment, so
            // "list sort" becomes "/code/query/list%20sort".
            StringBuilder sb = new StringBuilder(AssistantConnector.getBase()).append("/code/query/")
                    .append(URLEncoder.encode(searchQuery, StandardCharsets.UTF_8).replace("+", "%20"))
                    .append("?openFrom=IDE_plugin_").append(ObrolinUtils.getPluginVersion());
            BrowserUtils.openBrowserAtURL(sb.toString());
            e.asStringAsync();
        } catch (RuntimeException re) {
            // Runtime failures while building or opening the search are only logged, so the
            // completion popup is not interrupted.
            ObrolinUtils.LOG.warn("Error in Obrolin search from completions popup", re);
        }
    }

    /**
     * Uses the first proxy the IDE selects for the current base URL. The proxy user and password
     * are read once here and captured by the authenticator, so a change to them only takes effect
     * when the clients are rebuilt. When no proxy is selected or anything throws, a plain builder
     * without a proxy is returned.
     */
    private OkHttpClient.Builder makeClientBuilderWithProxy() {
        try {
            URL url = new URL(AssistantConnector.getBase()); // We have to create the URL object in order to normalize the hostname.
            List<Proxy> proxies = CommonProxy.getInstance().select(url);
            if (!ContainerUtil.isEmpty(proxies)) {
                Proxy theOne = proxies.get(0);
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().proxy(theOne);

                HttpConfigurable ideHttpProxySettings = HttpConfigurable.getInstance();
                if (ideHttpProxySettings.PROXY_AUTHENTICATION) {
                    String user = ideHttpProxySettings.getProxyLogin();
                    String password = ideHttpProxySettings.getPlainProxyPassword();
                    // OkHttp calls this authenticator after a proxy challenge; it retries the same
                    // request with a Basic Proxy-Authorization header.
                    Authenticator proxyAuthenticator = (route, response) -> {
                        String credential = Credentials.basic(user, password);
                        return response.request().newBuilder()
                                .header("Proxy-Authorization", credential)
                                .build();
                    };
                    clientBuilder.proxyAuthenticator(proxyAuthenticator);
                }
                return clientBuilder;
            }

        } catch (Exception ignored) {
        }
        return new OkHttpClient.Builder();
    }

    /**
     * The shared AuthTokenHandler instance, also used directly by the watchdog.
     */
    private final AuthTokenHandler tokenHandler;
    /**
     * Each client has its own timeouts: client has a 2-minute read timeout for ordinary requests,
     * internetClient has a 500 ms connect timeout for the reachability probe, and longPollClient
     * has a 25-second read timeout for the login long-poll.
     */
    private OkHttpClient client;
    private OkHttpClient internetClient;
    private OkHttpClient longPollClient;
    private AssistantWatchDog watchDog;

    /**
     * Ensures that firstTimeLogin runs at most once per bridge instance, even if several failed
     * handshakes overlap.
     */
    private AtomicBoolean wasRunBeforeSynchronizer = new AtomicBoolean(false);

    private AssistantBridge() {
        this.tokenHandler = AuthTokenHandler.instance();

        createClients();
    }

    /**
     * The clients are rebuilt so that proxy selection follows the new base URL. Builders created
     * earlier keep the client and URL they were given.
     */
    public void setPrivateURL(String privateURL) {
        AssistantConnector.setPrivateURL(privateURL);
        createClients();
    }

    /**
     * Each client gets its own builder from makeClientBuilderWithProxy, so the timeout settings of
     * one client do not leak into another.
     */
    private void createClients() {
        OkHttpClient.Builder builder = makeClientBuilderWithProxy();
        builder.readTimeout(2, TimeUnit.MINUTES);
        client = builder.build();

        OkHttpClient.Builder icBuilder = makeClientBuilderWithProxy();
        icBuilder.connectTimeout(500, TimeUnit.MILLISECONDS);
        internetClient = icBuilder.build();

        OkHttpClient.Builder lpBuilder = makeClientBuilderWithProxy();
        lpBuilder.readTimeout(25, TimeUnit.SECONDS);
        longPollClient = lpBuilder.build();
    }

    public static AssistantBridge instance() {
        return instance;
    }

    public LoginState getLoginState() {
        return loginState;
    }

    /**
     * Sends a blocking GET to the base URL. Only a 2xx response counts as reachable; any other
     * status, a connection failure or the 500 ms connect timeout gives false.
     */
    public boolean hasInternetConnection() {

        Request request = new Request.Builder()
                .url(AssistantConnector.getBase())
                .build();

        try (Response response = internetClient.newCall(request).execute()) {

            return response.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Builds the request but does not send it; callers fire it, as postIdeMessage and the watchdog
     * heartbeat do.
     */
    public IdeMessageEventBuilder getIdeMessageEventBuilder(String kind) {
        IdeMessageEventBuilder e = new IdeMessageEventBuilder(client, getNotifyUrl(), kind);
        getProject().ifPresent(e::withClient);
        return e;
    }

    public void postIdeMessage(String kind) {
        IdeMessageEventBuilder e = getIdeMessageEventBuilder(kind);
        e.asStringAsync();
    }

    /**
     * Returns the payload for the caller to complete and then pass to postUninstallMessage.
     */
    public UninstallInfoPayload getUninstallInfoPayload(UninstallInfoPayload.Kind kind) {
        UninstallInfoPayload payload = UninstallInfoPayload.create(kind);
        getProject().ifPresent(payload::setClient);
        return payload;
    }

    public void postUninstallMessage(UninstallInfoPayload payload) {
        new UninstallInfoEventBuilder(client, getNotifyUrl(), payload)
                .asStringAsync();
    }

    public void postSidePanelToggleMessage(SidePanelTogglePayload.Kind kind) {
        SidePanelTogglePayload payload = SidePanelTogglePayload.create(kind);
        getProject().ifPresent(payload::setClient);
        new SidePanelToggleEventBuilder(client, getNotifyUrl(), payload).asStringAsync();
    }

    /**
     * Returns the server's verdict when the request succeeds. Any failure falls through to true,
     * so a failed check still reports that an update is wanted. An IOException is only logged at
     * debug level, while other throwables are also sent to ErrorReporter.
     */
    public boolean shouldUpdatePlugin(String newPluginVersion) {
        try {
            UpdateCheckEventBuilder uceb = new UpdateCheckEventBuilder(client, getUpdateCheckerUrl(), newPluginVersion);
            getProject().ifPresent(uceb::withClient);
            return UpdateCheckResponseBuilder.postUpdateCheckRequest(uceb);
        } catch (IOException e) {
            ObrolinUtils.LOG.debug("Update check request failed");
        } catch (Throwable t) {
            ObrolinUtils.LOG.debug("Update check failed");
            ErrorReporter.instance.reportError(t);
        }
        return true;
    }


    /**
     * Fires the request synchronously before returning, so the returned builder has already been
     * executed. An IOException is reported but not rethrown, so the caller gets the builder either
     * way.
     */
    public EventBuilder authEvent(@NotNull String relativeEndPoint, boolean useToken) {
        EventBuilder e = new EventBuilder(client,
                AssistantConnector.getBase() + relativeEndPoint, false, useToken);
        try {
            e.fireAsString();
        } catch (IOException ioException) {
            ObrolinUtils.LOG.debug("Authentication request failed");
            ErrorReporter.instance.reportError(ioException);
        }
        return e;
    }

    /**
     * Returns null when the server is not alive or the token is not valid, so callers must check
     * for null; postQueryBuilder skips this check.
     */
    public QueryEventBuilder postQuery(@NotNull String relativeEndPoint) {
        ObrolinUtils.LOG.debug("Creating POST for " + relativeEndPoint);
        if (!isAlive()) {
            return null;
        }
        return postQueryBuilder(relativeEndPoint);
    }

    public QueryEventBuilder postQueryBuilder(@NotNull String relativeEndPoint) {
        return new QueryEventBuilder(client, AssistantConnector.getBase() + relativeEndPoint);
    }

    /**
     * Makes no server call; it only records the user with ErrorReporter and wraps the identifier
     * and email in a success result.
     */
    private HandshakeResult registerUser(UserInfo userInfo) {
        ErrorReporter.instance.setUserDetails(userInfo.identifier, userInfo.email);

        return HandshakeResult.successOf(userInfo.identifier, userInfo.email);
    }

    /**
     * When a token exists but is neither valid nor invalid, for example because the server could
     * not be reached, a liveness check starts and no guest login happens. Otherwise the first-run
     * path or guest recovery runs. The result is success whenever the token handler can still
     * supply user info, and INVALID_TOKEN otherwise.
     */
    private HandshakeResult handleFailedValidation() {
        // a token exists but could not be verified yet
        if (!tokenHandler.hasInvalidToken() && !tokenHandler.hasNoToken()) {
            watchDog.startIsAliveTask();
            return HandshakeResult.UNVERIFIED_TOKEN;
        }

        ObrolinPersistentState.State state = ObrolinPersistentState.getInstance().getState();
        // Because of short-circuit evaluation, the flag is only set once persistent state says the
        // plugin never ran; later calls on this instance go to recoverFailedValidation.
        if (!state.wasRunBefore() && wasRunBeforeSynchronizer.compareAndSet(false, true)) { //Protect from being invoked again
            firstTimeLogin(state);
        } else {
            recoverFailedValidation();
        }
        return tokenHandler.getUserInfo().map(this::registerUser).orElse(HandshakeResult.INVALID_TOKEN);
    }

    private void recoverFailedValidation() {
        getLoginState().loginAsGuest();
        ObrolinAssistantStatus.updateHeartbeat(isAlive());
    }

    /**
     * When several plugins are installed, wasRunBefore is not persisted, so a fresh bridge created
     * by startup takes this path again.
     */
    private void firstTimeLogin(ObrolinPersistentState.State state) {
        if (!ObrolinUtils.hasMultiplePlugins()) {
            state.setWasRunBefore(true);
            state.getOrCreateID();
            ObrolinAnonymousStats.firstHeartbeat();
        }

        getProject().ifPresent(obrolinIntellijProject -> {
            if (ObrolinUtils.hasMultiplePlugins()) {
                ObrolinUtils.notifyOnMultiplePlugins(obrolinIntellijProject.getIJProject());
            } else {
                ObrolinAnonymousStats.promptedForToken(true);
                boolean wasLoggedInAsUser = ObrolinPersistentState.getInstance().getState().wasLoggedInAsUser();
                if (!wasLoggedInAsUser) {
                    // The subscription ends only once a valid token arrives and the user has
                    // logged in, so firstUserLogin is reported at most once per subscription.
                    MessageBusConnection connection = ApplicationManager
                            .getApplication()
                            .getMessageBus()
                            .connect();
                    connection.subscribe(
                            TokenValidatedNotifier.TOKEN_VALIDATED_TOPIC,
                            isValid -> {
                                if (isValid && ObrolinPersistentState.getInstance().getState().wasLoggedInAsUser()) {
                                    ObrolinAnonymousStats.firstUserLogin();
                                    connection.disconnect();
                                }
                            });
                }
                // The guest login only happens when a project is open and a single plugin is
                // installed.
                getLoginState().loginAsGuest();
            }
        });
    }

    /**
     * Verify that the provided client token is valid
     *
     * @return the handshake result
     */
    public HandshakeResult handShake() {


        // If validateToken yields user info, the user is registered; an empty result goes through
        // handleFailedValidation. updateHeartbeat then refreshes the status, which may also queue
        // a liveness check.
        HandshakeResult result = tokenHandler.validateToken()
                .map(this::registerUser)
                .orElseGet(this::handleFailedValidation);
        updateHeartbeat();

        return result;
    }

    /**
     * Runs as a watchdog observer after each check. Nothing happens when the server is down or the
     * token is marked invalid. An existing token is re-validated, and user info is registered only
     * if the token was not already valid before this call. Exceptions are reported here and do not
     * reach the watchdog.
     */
    void authenticate(boolean isAlive) {
        try {
            if (isAlive) {
                boolean wasValidated = tokenHandler.hasValidToken();
                if (!tokenHandler.hasInvalidToken()) {
                    if (!tokenHandler.hasNoToken()) {
                        tokenHandler.validateToken();
                    }
                    if (!wasValidated) {
                        tokenHandler.getUserInfo().ifPresent(this::registerUser);
                    }
                }
            }
        } catch (Exception e) {
            ObrolinUtils.LOG.debug("Failed while authenticating Obrolin");
            ErrorReporter.instance.reportError(e);
        }
    }

    /**
     * Reports the error and asks for a new liveness check; the watchdog throttles repeated
     * requests.
     */
    public void onFailedRequest(@NotNull IOException exception) {
        ErrorReporter.instance.reportError(exception);
        watchDog.startIsAliveTask();
    }

    /**
     * Answers from the last watchdog result without waiting. When that result is false, it queues
     * a check and returns false, so the first call after an outage always returns false.
     */
    public boolean isAlive() {
        if (watchDog.isAlive()) {
            return hasValidToken();
        }
        watchDog.startIsAliveTask();
        return false;
    }

    private String getNotifyUrl() {
        return AssistantConnector.getBase() + "/api/ide/notify";
    }

    private String getUpdateCheckerUrl() {
        return AssistantConnector.getBase() + "/api/ide/update_check";
    }

    public AnonymousStatisticsEventBuilder buildStatisticsRequest(String kind, String subKind) {
        AnonymousStatisticsEventBuilder e = new AnonymousStatisticsEventBuilder(client, getNotifyUrl(), kind, subKind);
        getProject().ifPresent(e::withClient);
        return e;
    }

    /**
     * The generic return type lets callers keep using the methods of the concrete builder.
     */
    private <T extends EventBuilder> T setupJsonRequest(T e) {
        e.header("accept", "application/json");
        getProject().ifPresent(e::withClient);
        return e;
    }

    public RuleAnnotationActionEventBuilder buildRuleAnnotationActionRequest(RuleAnnotationActionPayload.Kind kind) {
        RuleAnnotationActionEventBuilder e = new RuleAnnotationActionEventBuilder(client, AssistantConnector.getBase() + "/api/rules/engine", kind);
        return setupJsonRequest(e);
    }

    public RulesQueryEventBuilder buildRulesQueryRequest(SanitizedFile file) {
        RulesQueryEventBuilder e = new RulesQueryEventBuilder(client, AssistantConnector.getBase() + "/api/rules/engine/inspectTree");
        e.withFile(file);
        return setupJsonRequest(e);
    }

    public AutoCompletePopupStatisticsEventBuilder buildAutoCompletePopupStatisticsRequest(AutoCompletePopupStatisticsPayload payload) {
        AutoCompletePopupStatisticsEventBuilder builder = new AutoCompletePopupStatisticsEventBuilder(client, getNotifyUrl(), payload);
        getProject().ifPresent(builder::withClient);
        return builder;
    }

    /**
     * The notify request waits on the long-poll client, which allows a 25-second read; the done
     * request below uses the regular client.
     */
    public LoginEventBuilder buildLoginNotifyEventBuilder(String clientIdentifier) {
        LoginEventBuilder builder = new LoginEventBuilder(longPollClient, LoginEventBuilder.Endpoint.LONG_POLL_NOTIFY, clientIdentifier);
        getProject().ifPresent(builder::withClient);
        return builder;
    }

    public LoginEventBuilder buildLoginDoneEventBuilder(String clientIdentifier) {
        LoginEventBuilder builder = new LoginEventBuilder(client, LoginEventBuilder.Endpoint.PUBLISH_DONE, clientIdentifier);
        getProject().ifPresent(builder::withClient);
        return builder;
    }

    /**
     * Only writes a debug log line.
     */
    @Deprecated
    public void removeListeners(Project project) {
        ObrolinUtils.LOG.debug("--> removeListeners");
    }

    private void stopWatchdog() {
        if (watchDog != null) {
            watchDog.stop();
        }
    }

    /**
     * The watchdog is stopped first, so it schedules no new heartbeats or checks. Then each
     * client's dispatcher executor is shut down, its pooled connections are evicted, and the
     * singleton is cleared.
     */
    public void shutdown() {
        stopWatchdog();

        client.dispatcher().executorService().shutdown();
        internetClient.dispatcher().executorService().shutdown();
        longPollClient.dispatcher().executorService().shutdown();

        client.connectionPool().evictAll();
        internetClient.connectionPool().evictAll();
        longPollClient.connectionPool().evictAll();

        instance = null;
    }

    /**
     * Repeats the wiring of the static initializer on a new instance. The previous instance is not
     * shut down here.
     */
    public static void startup() {
        instance = new AssistantBridge();
        instance.loginState = new LoginState();

        instance.watchDog = new AssistantWatchDog(instance);

        instance.tokenHandler.register(AuthTokenHandler.TokenStateEvent.VALIDATION, instance.watchDog::enable);
        instance.watchDog.register(ObrolinAssistantStatus::updateHeartbeat);
        instance.watchDog.register(instance::authenticate);
    }

    /**
     * Resolves the server base URL. getBase prefers a private URL set through the outer
     * setPrivateURL, while getPublicBase always returns the URL resolved at class load. Setting
     * the private URL to null restores the default.
     */
    public static class AssistantConnector {

        /**
         * Resolved once at class load: the system property obrolin.url first, then the OBROLIN_URL
         * environment variable, then Config.SERVER. Later changes to either are not seen.
         */
        private static final String baseString = getObrolinUrl();

        private static String getObrolinUrl() {
            String obrolinUrlFromProperty = System.getProperty("obrolin.url");
            if (obrolinUrlFromProperty != null) {
                return obrolinUrlFromProperty;
            }
            String obrolinUrlFromEnv = System.getenv("OBROLIN_URL");
            if (obrolinUrlFromEnv != null) {
                return obrolinUrlFromEnv;
            }
            return Config.SERVER;
        }

        private static String privateURL = null;

        public static String getBase() {
            return privateURL != null ? privateURL : baseString;
        }

        public static String getPublicBase() {
            return baseString;
        }

        private static void setPrivateURL(String privateURL) {
            AssistantConnector.privateURL = privateURL;
        }
    }
}
