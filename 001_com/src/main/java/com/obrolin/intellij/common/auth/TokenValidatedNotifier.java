/*
 * Defines the message bus topic and listener interface through which token validation results are
 * broadcast, with true meaning success.
 */
package com.obrolin.intellij.common.auth;

import com.intellij.util.messages.Topic;

public interface TokenValidatedNotifier {

  Topic<TokenValidatedNotifier> TOKEN_VALIDATED_TOPIC =
      Topic.create("Token Validated Notifier", TokenValidatedNotifier.class);

  void tokenValidated(boolean success);
}
