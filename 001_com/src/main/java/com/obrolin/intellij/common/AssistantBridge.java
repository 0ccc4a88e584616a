/*
 * Acts as the plugin's single gateway to the backend service. A process-wide instance is built by
 * a static initializer and rebuilt by startup(). It owns three HTTP clients that share proxy and
 * certificate setup but differ in timeouts, along with the login state, the token handler and a
 * watchdog. Request builders for notifications, statistics, login polling, completions and update
 * checks each get one of these clients and a URL formed from the current base address. The
 * handshake validates the stored token, falls back to first-run setup or guest login on failure,
 * and then publishes a heartbeat on the application message bus. The watchdog calls back into
 * updateHeartbeat and authenticate, and token validation re-enables it.
 */
package com.obrolin.intellij.common;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.auth.LoginEventBuilder;
import com.obrolin.intellij.common.auth.LoginState;
import com.obrolin.intellij.common.auth.TokenValidatedNotifier;
import com.obrolin.intellij.common.auth.UserInfo;
import com.obrolin.intellij.common.core.ObrolinIntellijProject;
import com.obrolin.intellij.common.notifier.IObrolinAssistantStatusListener;
import com.obrolin.intellij.common.requests.AnonymousStatisticsEventBuilder;
import com.obrolin.intellij.common.requests.AutoCompletePopupStatisticsEventBuilder;
import com.obrolin.intellij.common.requests.AutoCompletePopupStatisticsPayload;
import com.obrolin.intellij.common.requests.CommonPayloadProperties;
import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.common.requests.SidePanelToggleEventBuilder;
import com.obrolin.intellij.common.requests.SidePanelTogglePayload;
import com.obrolin.intellij.common.requests.UninstallInfoEventBuilder;
import com.obrolin.intellij.common.requests.UninstallInfoPayload;
import com.obrolin.intellij.common.requests.UpdateCheckEventBuilder;
import com.obrolin.intellij.common.responses.HandshakeResult;
import com.obrolin.intellij.common.responses.UpdateCheckResponseBuilder;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.ErrorReporter;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.common.utils.LetsEncrypt;
import com.obrolin.intellij.common.utils.StatsCollectorBridge;
import com.obrolin.okhttp3.Credentials;
import com.obrolin.okhttp3.OkHttpClient;
import com.obrolin.okhttp3.Request;
import com.obrolin.okhttp3.Response;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.net.HttpConfigurable;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssistantBridge {

    /**
     * Holds the base address every request URL is built from. A private URL set through the outer
     * class overrides the address resolved at class load, while getPublicBase ignores that
     * override.
     */
    public static class AssistantConnector {
         /**
          * Resolved once when the class loads: the obrolin.url system property wins, then the
          * OBROLIN_URL environment variable, then the default. Later changes to either are not
          * seen.
          */
         private static final String baseString = getObrolinUrl();
         /**
          * Fixed address returned by getBaseTabnine; neither the private URL nor the property and
          * environment lookup affects it.
          */
         private static final String baseTabnineString = "https://www.tabnine.com";

        private static String getObrolinUrl(){
            String res = System.getProperty("obrolin.url");
            if (res != null){
                return res;
            }
            res = System.getenv("OBROLIN_URL");
            if (res != null){
                return res;
            }
            return "https://www.obrolin.com";
        }

        /**
         * Null until setPrivateURL is called; being static, the override applies to every caller
         * of getBase in the process.
         */
        private static String privateURL =  null;

        public static String getBase(){
            if (privateURL != null){
                return privateURL;
            }
            return baseString;
        }

        public static String getBaseTabnine(){
            return baseTabnineString;
        }

        /**
         * A plain suffix test on the current base, private override included, so any host ending
         * in that domain counts, while a base with a trailing slash or a path returns false.
         */
        public static boolean isObrolinDomain(){
            return getBase().endsWith("obrolin.com");
        }

         public static String getPublicBase() {
             return baseString;
         }

        /**
         * Reachable only through the outer class's setPrivateURL, which also rebuilds the clients;
         * passing null makes getBase return the public base again.
         */
        static private void setPrivateURL(String url){
            privateURL = url;
        }
    }

    /**
     * General client with a two-minute read timeout, handed to most event builders.
     */
    @Nullable
    private OkHttpClient client;
    /**
     * Has a 500 ms connect timeout so hasInternetConnection answers quickly when the host is
     * unreachable.
     */
    @Nullable
    private OkHttpClient internetClient;

    /**
     * Has a 25 s read timeout and is used only for the login long-poll notify request.
     */
    @Nullable
    private OkHttpClient longPollClient;
    /**
     * Set after construction by the static initializer or startup; handleFailedValidation, isAlive
     * and onFailedRequest dereference it without a null check.
     */
    @Nullable
    private AssistantWatchDog watchDog;
    @NotNull
    private final AuthTokenHandler tokenHandler;
    private LoginState loginState;
    /**
     * Lets firstTimeLogin run at most once per bridge instance, even when several failed
     * validations race before wasRunBefore is saved.
     */
    private AtomicBoolean wasRunBeforeSynchronizer = new AtomicBoolean(false);

    /**
     * With a null project, the event is sent without a client wrapper attached.
     */
    public void attachProjectToEvent(EventBuilder<?> ev, @Nullable Project project) {
        if (project != null) {
            ev.withClient(ObrolinIntellijProject.getObrolinProject(project));
        }
    }

    /**
     * Publishes current liveness; calling isAlive may also start the watchdog's check task as a
     * side effect.
     */
    public void updateHeartbeat(){
        updateHeartbeat(isAlive());
    }

    public boolean hasValidToken() {
        return tokenHandler.hasValidToken();
    }

    public String getToken() {
        return tokenHandler.getToken();
    }


    /**
     * Builds a client builder that uses the system proxy selector and answers proxy 407 challenges
     * with basic credentials from the IDE's HTTP settings.
     */
    private OkHttpClient.Builder makeClientBuilderWithProxy(){
        try {
            // fails for a malformed base URL, falling back to a plain builder
            new URL(AssistantConnector.getBase());


            OkHttpClient.Builder builder = new OkHttpClient.Builder().proxySelector(ProxySelector.getDefault());

            final HttpConfigurable instance = HttpConfigurable.getInstance();


            builder.proxyAuthenticator((route, response) -> {
                // The request already carried credentials and was still rejected, so returning
                // null tells OkHttp to give up instead of retrying the same credentials forever.
                if (response.request().header("Proxy-Authorization") != null) {
                    return null;
                }
                // Proxy authentication is turned off in the IDE settings, so the challenge is not
                // answered.
                if (!instance.PROXY_AUTHENTICATION) {
                    return null;
                }
                final String credential = Credentials.basic(instance.getProxyLogin(), instance.getPlainProxyPassword());
                return response.request().newBuilder()
                        .header("Proxy-Authorization", credential)
                        .build();

            });

            LetsEncrypt.trust(builder);
            return builder;
        }catch (Exception e){
            return new OkHttpClient.Builder();
        }

    }

    public OkHttpClient client() {
        return client;
    }

    /**
     * Only the static initializer and startup call this, and both wire the login state and the
     * watchdog after it returns.
     */
    private AssistantBridge() {
        this.tokenHandler = AuthTokenHandler.instance();
        createClients();
    }

    /**
     * Rebuilds all three clients against the new base; event builders created earlier keep the old
     * client and URL.
     */
    public void setPrivateURL(String url){
        AssistantConnector.setPrivateURL(url);
        createClients();
    }

    /**
     * Each client gets its own builder so one client's timeout settings don't carry over into
     * another's.
     */
    private void createClients() {
        OkHttpClient.Builder builder = makeClientBuilderWithProxy();
        builder.readTimeout(2, TimeUnit.MINUTES);
        client = builder.build();

        OkHttpClient.Builder builderInternet = makeClientBuilderWithProxy();
        builderInternet.connectTimeout(500, TimeUnit.MILLISECONDS);
        internetClient = builderInternet.build();


        OkHttpClient.Builder longPollClientBuilder = makeClientBuilderWithProxy();
        longPollClientBuilder.readTimeout(25, TimeUnit.SECONDS);
        longPollClient = longPollClientBuilder.build();
    }

    /**
     * Returns null between shutdown and the next startup.
     */
    public static AssistantBridge instance() {
        return instance;
    }

    public LoginState getLoginState() {
        return loginState;
    }

    /**
     * Only a 2xx answer from the base address counts as connected; an I/O error, including hitting
     * the 500 ms connect timeout, gives false.
     */
    public boolean hasInternetConnection() {
        Request req = new Request.Builder().url(AssistantConnector.getBase()).build();
        try (Response response = internetClient.newCall(req).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
           return false;
        }
    }

    public IdeMessageEventBuilder getIdeMessageEventBuilder(String name, @Nullable Project project) {
        IdeMessageEventBuilder res = new IdeMessageEventBuilder(client, getNotifyUrl(), name);
        attachProjectToEvent(res, project);
        return res;
    }
    public IdeMessageEventBuilder getIdeMessageEventBuilder(String name) {
        return getIdeMessageEventBuilder(name,null);
    }

    public void postIdeMessage(String name, @Nullable Project project) {
        getIdeMessageEventBuilder(name,project).asStringAsync();
    }

    /**
     * Adds whether any ML sorting is enabled before the payload is posted.
     */
    public UninstallInfoPayload getUninstallInfoPayload(UninstallInfoPayload.Kind kind){
        UninstallInfoPayload res = UninstallInfoPayload.create(kind);
        res.setProperty("isMLSortingEnabled", StatsCollectorBridge.isAnyMLSortEnabled());
        return res;
    }

    public void postUninstallMessage(UninstallInfoPayload payload) {
        new UninstallInfoEventBuilder(client,getNotifyUrl(),payload).asStringAsync();
    }

    public void postSidePanelToggleMessage(SidePanelTogglePayload.Kind state){
        SidePanelTogglePayload payload = SidePanelTogglePayload.create(state);
        new SidePanelToggleEventBuilder(client,getNotifyUrl(),payload).asStringAsync();
    }



    // TODO:: - return HTTP status to differentiate between network error and server answer.
    public boolean shouldUpdatePlugin(String version) {
        // Starts as true, so a network failure or any other error reports that an update is
        // needed; only a completed check can return false.
        boolean shouldUpdate = true;
        try {
            shouldUpdate = UpdateCheckResponseBuilder.postUpdateCheckRequest(new UpdateCheckEventBuilder(client,getUpdateCheckerUrl(),version));
        } catch (IOException e){
            ObrolinUtils.LOG.debug("Update check request failed");
        } catch (Throwable t){
            ObrolinUtils.LOG.debug("Update check failed");
            ErrorReporter.instance.reportError(t);
        }

        return shouldUpdate;
    }

    /**
     * TODO:: check how to remove auto compilation.
     *
     * @param relativeEndPoint the URL postFix
     * @return request object builder
     */

    public EventBuilder authEvent(@NotNull String relativeEndPoint, boolean isObrolinToken) {
        // isObrolinToken is passed straight through; the other flag is always false here.
        return new EventBuilder(client, AssistantConnector.getBase() + relativeEndPoint, false, isObrolinToken);
    }

    public EventBuilder autoCompleteEvent(String queryString) {
        // queryString is concatenated as given, so the caller must URL-encode it.
        return new EventBuilder(client, AssistantConnector.getBase() + "/api/assistant/completions/v2?q=" + queryString, false, true);
    }

    /**
     * Records the user for error reports and returns success; used both for a validated token and
     * for user info recovered after a failed validation.
     */
    private HandshakeResult registerUser(UserInfo userInfo) {
        ErrorReporter.instance.setUserDetails(userInfo.identifier,userInfo.email);
        return HandshakeResult.successOf(userInfo.identifier, userInfo.email);
    }

    private HandshakeResult handleFailedValidation() {
        // For an invalid or missing token, it runs first-run setup or guest login and still
        // succeeds if user info is available. Otherwise the token exists but could not be checked,
        // so the watchdog starts probing and the result is unverified.
        if (tokenHandler.hasInvalidToken() || tokenHandler.hasNoToken()) {
            ObrolinPersistentState.State state = ObrolinPersistentState.getInstance().getState();
            // compareAndSet lets only the first caller on this bridge take the first-run path; any
            // later or concurrent caller falls through to guest login.
            if (!state.wasRunBefore() && wasRunBeforeSynchronizer.compareAndSet(false, true)) {
                firstTimeLogin(state);
            } else {
                recoverFailedValidation();
            }
            return tokenHandler.getUserInfo().map(this::registerUser).orElse(HandshakeResult.INVALID_TOKEN);
        } else {
            watchDog.startIsAliveTask();
            return HandshakeResult.UNVERIFIED_TOKEN;
        }
    }

    private void recoverFailedValidation() {
        getLoginState().loginAsGuest();
        updateHeartbeat(isAlive());
    }

    private void firstTimeLogin(ObrolinPersistentState.State state) {
        // When more than one plugin of this kind is installed, nothing here runs: the first-run
        // flag and ID stay unset and no guest login happens.
        boolean singlePluginCheck = !ObrolinUtils.hasMultiplePlugins();
        if (singlePluginCheck) {
            state.setWasRunBefore(true);
            state.getOrCreateID();
            ObrolinAnonymousStats.firstHeartbeat();
        }
        // The token prompt and guest login happen only when a project is open; with none, the
        // first-run flag is still saved, so a later run won't repeat this path.
        if (ProjectManager.getInstance().getOpenProjects().length > 0 && singlePluginCheck) {
            ObrolinAnonymousStats.promptedForToken(true);
            if (!ObrolinPersistentState.getInstance().getState().wasLoggedInAsUser()) {
                // The connection stays open until a valid-token event arrives while the state says
                // the user logged in; it then records the first user login and disconnects itself.
                MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect();
                connection.subscribe(TokenValidatedNotifier.TOKEN_VALIDATED_TOPIC, (boolean isValid) -> {
                    if (isValid && ObrolinPersistentState.getInstance().getState().wasLoggedInAsUser()) {
                        ObrolinAnonymousStats.firstUserLogin();
                        connection.disconnect();
                    }
                });
            }
            getLoginState().loginAsGuest();
        }
    }

    public HandshakeResult handShake() {
        // A present result from validateToken means success; an empty one goes to
        // handleFailedValidation. The heartbeat is published after either branch.
        HandshakeResult result = tokenHandler.validateToken().map(this::registerUser).orElseGet(this::handleFailedValidation);
        updateHeartbeat();
        return result;
    }

    /**
     * Called by the watchdog with its connectivity result. It does nothing when offline or when
     * the token is known to be invalid, and it revalidates an existing token. It registers the
     * user only if the token wasn't valid before this call, so an already valid session isn't
     * registered again. Exceptions are reported rather than thrown, so they never reach the
     * watchdog.
     */
    void authenticate(boolean isConnected) {
        try {
            if (isConnected) {
                boolean hasTokenBefore = tokenHandler.hasValidToken();
                if (!tokenHandler.hasInvalidToken()) {
                    if (!tokenHandler.hasNoToken()) {
                        tokenHandler.validateToken();
                    }
                    if (!hasTokenBefore) {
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
     * Reports the failing URL and starts the watchdog's liveness check, so later isAlive calls
     * reflect the outage.
     */
    public void onFailedRequest(@NotNull IOException exception, Request req) {
        String url = req.url().toString();
        ErrorReporter.instance.reportError("onFailedRequest "+url,exception);
        watchDog.startIsAliveTask();
    }

    /**
     * Liveness needs both a live watchdog and a valid token; when the watchdog isn't live, this
     * call also starts its check task.
     */
    public boolean isAlive() {
        if (watchDog.isAlive()) {
            return hasValidToken();
        } else {
            watchDog.startIsAliveTask();
            return false;
        }
    }

    private String getNotifyUrl() {
        return AssistantConnector.getBase() + "/api/ide/notify";
    }

    private String getUpdateCheckerUrl(){
        return AssistantConnector.getBase() + "/api/ide/update_check";
    }

    public AnonymousStatisticsEventBuilder buildStatisticsRequest(String eventName, String eventKey, @Nullable Project project) {
        AnonymousStatisticsEventBuilder res = new AnonymousStatisticsEventBuilder(client,getNotifyUrl(),eventName,eventKey);
        attachProjectToEvent(res,project);
        return res;
    }

    public AnonymousStatisticsEventBuilder buildStatisticsRequest(String eventName, String eventKey) {
        return buildStatisticsRequest(eventName,eventKey,null);
    }


    public AutoCompletePopupStatisticsEventBuilder buildAutoCompletePopupStatisticsRequest(AutoCompletePopupStatisticsPayload payload, @NotNull Project project) {
        IDEUtils.getProjectJdk(project).ifPresent(projectSdk -> payload.setProperty(CommonPayloadProperties.CURRENT_PROJECT_SDK.getName(), projectSdk));
        AutoCompletePopupStatisticsEventBuilder res = new AutoCompletePopupStatisticsEventBuilder(client, getNotifyUrl(), payload);
        attachProjectToEvent(res, project);
        return res;
    }

    public LoginEventBuilder buildLoginNotifyEventBuilder(String eventIdentifier) {
        // The long-poll client's 25 s read timeout bounds each wait, while the done notice below
        // uses the general client.
        return new LoginEventBuilder(longPollClient, LoginEventBuilder.Endpoint.LONG_POLL_NOTIFY, eventIdentifier);
    }

    public LoginEventBuilder buildLoginDoneEventBuilder(String eventIdentifier) {
        return new LoginEventBuilder(client, LoginEventBuilder.Endpoint.PUBLISH_DONE, eventIdentifier);
    }

    /**
     * @param project - is ignored in this method.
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

    private void updateHeartbeat(boolean isAlive) {
        // syncPublisher delivers to every subscriber on the calling thread before heartbeat
        // returns.
        IObrolinAssistantStatusListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(IObrolinAssistantStatusListener.TOPIC);
        publisher.heartbeat(isAlive);
    }

    /**
     * Stops the dispatcher executors so no new async calls run, and evicts pooled connections. The
     * bridge can't be reused afterwards, and instance() returns null until startup.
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


    public static void startup() {
        // Replaces the instance with a fresh bridge wired as in the static initializer: token
        // validation enables the watchdog, and the watchdog reports back through updateHeartbeat
        // and authenticate.
        instance = new AssistantBridge();
        AssistantBridge _this_ = instance;
        _this_.loginState = new LoginState();
        _this_.watchDog = new AssistantWatchDog(_this_);
        _this_.tokenHandler.register(AuthTokenHandler.TokenStateEvent.VALIDATION, _this_.watchDog::enable);
        _this_.watchDog.register(_this_::updateHeartbeat);
        _this_.watchDog.register(_this_::authenticate);
    }

    private static AssistantBridge instance;

    static {
        // Runs at class load, so instance() returns a wired bridge even if startup is never
        // called; loginState and watchDog are set after the constructor returns, which is why they
        // aren't final.
        instance = new AssistantBridge();
        AssistantBridge _this_ = instance;
        _this_.loginState = new LoginState();
        _this_.watchDog = new AssistantWatchDog(_this_);
        _this_.tokenHandler.register(AuthTokenHandler.TokenStateEvent.VALIDATION, _this_.watchDog::enable);
        _this_.watchDog.register(_this_::updateHeartbeat);
        _this_.watchDog.register(_this_::authenticate);
    }
}
