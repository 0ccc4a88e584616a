/*
 * A message bus topic and listener interface; setIsInBeta uses it to broadcast each new JavaScript
 * beta value to subscribers.
 */
package com.obrolin.intellij.common.javascript;

import com.intellij.util.messages.Topic;

public interface JavaScriptConfigurationBetaStateNotifier {

  Topic<JavaScriptConfigurationBetaStateNotifier> BETA_STATUS_CHANGES = new Topic<>("Beta status changed", JavaScriptConfigurationBetaStateNotifier.class);

  void betaStatusChanged(boolean isInBeta);
}
