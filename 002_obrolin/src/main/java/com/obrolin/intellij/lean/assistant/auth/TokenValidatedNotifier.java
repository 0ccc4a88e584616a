/*
 * Message-bus topic and listener interface carrying whether a token validation succeeded or
 * failed.
 */
package com.obrolin.intellij.lean.assistant.auth;

import com.intellij.util.messages.Topic;

public interface TokenValidatedNotifier {

    Topic<TokenValidatedNotifier> TOKEN_VALIDATED_TOPIC = Topic.create(
            "Token Validated Notifier", TokenValidatedNotifier.class);

    void tokenValidated(boolean valid);
}
