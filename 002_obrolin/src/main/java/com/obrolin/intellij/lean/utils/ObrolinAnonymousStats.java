package com.obrolin.intellij.lean.utils;

import com.obrolin.intellij.lean.assistant.AssistantBridge;

/**
 * Each method sends one fixed event name. Renaming a string changes what the receiving side sees.
 */
public class ObrolinAnonymousStats {


    /**
     * Any Exception from the bridge is swallowed, so a stats event can never break the user action
     * that sent it.
     */
    private static void postIdeMessage(String action) {
        try {
            AssistantBridge.instance().postIdeMessage(action);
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
}
