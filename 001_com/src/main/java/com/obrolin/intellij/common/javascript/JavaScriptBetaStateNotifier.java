/*
 * Declares a message-bus topic and callback that report when the JavaScript beta state turns on or
 * off.
 */
package com.obrolin.intellij.common.javascript;

import com.intellij.util.messages.Topic;

public interface JavaScriptBetaStateNotifier {
    Topic<JavaScriptBetaStateNotifier> BETA_STATUS_CHANGES = new Topic<>("Beta status changed", JavaScriptBetaStateNotifier.class);
    void betaStatusChanged(boolean inBeta);
}
