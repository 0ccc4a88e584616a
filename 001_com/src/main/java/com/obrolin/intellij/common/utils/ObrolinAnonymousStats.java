/*
 * Sends usage events named after IDE, login-token and side-panel actions. Every public method
 * picks an event name and calls one of the three postIdeMessage overloads. The shorter overloads
 * fill in a null project and a callback that adds nothing, then pass on to the three-argument
 * form. That form asks the AssistantBridge singleton for a new event builder on each call, lets
 * the callback add properties, and then finishes the builder with asStringAsync. The class keeps
 * no state between calls, so its methods need no set order.
 */
package com.obrolin.intellij.common.utils;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Each method sends one fixed event name. Renaming a string changes what the receiving side sees.
 */
public class ObrolinAnonymousStats {


    private static void postIdeMessage(String action) {
        // A null project sends the event without project-based client details; the cast only makes
        // the chosen overload explicit.
        postIdeMessage(action, (Project) null);
    }

    private static void postIdeMessage(String action, @Nullable Project project) {
        // The empty callback means the event carries no properties of its own.
        postIdeMessage(action, project, event -> {
        });
    }

    /**
     * Any Exception from the bridge is swallowed, so a stats event can never break the user action
     * that sent it. The project, when given, fills in the event's client details; properties adds
     * the event's own properties.
     */
    private static void postIdeMessage(String action, @Nullable Project project, Consumer<IdeMessageEventBuilder> properties) {
        try {
            // A new builder comes from the bridge singleton on every call, so properties from one
            // event never reach another.
            IdeMessageEventBuilder event = AssistantBridge.instance().getIdeMessageEventBuilder(action, project);
            // Properties are added before the builder is finished; anything added after
            // asStringAsync would not be part of this event.
            properties.accept(event);
            // The returned value is dropped, and a failure here is caught by the handler below.
            event.asStringAsync();
        } catch (Exception ex) {
            //ignore any errors shooting ide messages
        }
    }

    public static void startup() {
        postIdeMessage("started");
    }

    /**
     * Sends "prompted_for_token" the first time and "reprompted_for_token" on later prompts.
     */
    public static void promptedForToken(boolean firsttime) {
        postIdeMessage((firsttime ? "" : "re") + "prompted_for_token");
    }

    public static void firstHeartbeat() {
        postIdeMessage("first-heartbeat");
    }

    public static void firstUserLogin() {
        postIdeMessage("first_user_login");;
    }

    public static void logout() {
        postIdeMessage("logout");
    }

    public static void tokenDialogDismissed() {
        postIdeMessage("token_dialog_dismissed");
    }

    public static void skipOnBoarding() {
        postIdeMessage("skip_onboarding");
    }

    public static void iconClicked() {
        postIdeMessage("icon_clicked");
    }

    public static void gotToken() {
        postIdeMessage("got_token");
    }

    public static void validatedToken() {
        postIdeMessage("validated_token");
    }

    public static void tokenBalloon() {
        postIdeMessage("token_balloon");
    }

    public static void gotInvalidToken() {
        postIdeMessage("got_invalid_token");
    }
    public static void unverifiedToken() {
        postIdeMessage("unverified_token");
    }

    public static void gotGuestToken() {
        postIdeMessage("got_guest_token");
    }

    public static void hasMultiplePlugins() {
        postIdeMessage("has_multiple_plugins");
    }

    /**
     * The "sidepanel_" prefix marks events raised from side-panel actions.
     */
    public static void support() {
        postIdeMessage("sidepanel_support");;
    }

    public static void searchJavaCode() {
        postIdeMessage("sidepanel_search_java_code");
    }

    public static void help() {
        postIdeMessage("sidepanel_help");
    }

    public static void about() {
        postIdeMessage("sidepanel_about");
    }

    public static void share() {
        postIdeMessage("sidepanel_share");
    }

    public static void closing(boolean isRestart) {
        postIdeMessage("closing", null, event -> event.withProperty("isRestart", isRestart));
    }

    /**
     * This overload and the one without a project send the same event name and differ only in
     * whether project details are attached.
     */
    public static void iconClicked(@Nullable Project project) {
        postIdeMessage("icon_clicked", project);
    }

    /**
     * As with iconClicked, this shares its event name with the no-argument form.
     */
    public static void searchJavaCode(@Nullable Project project) {
        postIdeMessage("sidepanel_search_java_code", project);
    }

    public static void searchOpened(@Nullable Project project) {
        postIdeMessage("searchbox_opened", project);
    }

    public static void showSettings() {
        postIdeMessage("sidepanel_settings");
    }

    public static void joinOurSlackChannel(String source) {
        postIdeMessage("join_slack_channel", null, event -> event.withProperty("source", source));
    }

    public static void runLocalLearning(String source, @Nullable Project project) {
        postIdeMessage("run_local_learning", project, event -> event.withProperty("source", source));
    }

    public static void installTabnine() {
        postIdeMessage("sidepanel_install_tabnine");
    }

    public static void tabnineLearnMore(String source, @Nullable Project project) {
        postIdeMessage("tabnine_learn_more", project, event -> event.withProperty("source", source));
    }

    public static void moveToTabnineShown(@Nullable Project project) {
        postIdeMessage("move_to_tabnine_shown", project);
    }

    public static void moveToTabnineDismissed(@Nullable Project project) {
        postIdeMessage("move_to_tabnine_dismissed", project);
    }

    public static void moveToTabnineDontShowAgainClicked(@Nullable Project project) {
        postIdeMessage("move_to_tabnine_dont_show_again", project);
    }

    /**
     * source is where the privacy link was clicked ("popup", "settings"); feature is the feature
     * it explains.
     */
    public static void codePrivacy(String source, String feature) {
        // Both properties go on one builder in a chain, so each withProperty call must return the
        // builder.
        postIdeMessage("code_privacy", null, event -> event.withProperty("source", source).withProperty("feature", feature));
    }

    public static void configurationChanged(String configuration, boolean value) {
        // The flag is sent as a boolean property, not as text.
        postIdeMessage("configuration_changed", null, event -> event.withProperty("configuration", configuration).withProperty("value", value));
    }

    public static void uncaughtException(String exceptionClass, @Nullable String message) {
        // message may be null and is passed to withProperty unchanged.
        postIdeMessage("uncaught_exception", null, event -> event.withProperty("exceptionClass", exceptionClass).withProperty("message", message));
    }

    public static void uiFreeze(@Nullable Project project, String source, Map<String, ?> properties) {
        // The source property is set first, and the map entries follow in the map's iteration
        // order.
        postIdeMessage("ui_freeze", project, event -> {
            event.withProperty("source", source);
            // Each key and value pair becomes one property, so an empty map adds only source; a
            // "source" key in the map is applied after the explicit one.
            properties.forEach(event::withProperty);
        });
    }
}
