/*
 * Message-bus topic and listener for a finished popular methods request. Each subscriber is handed
 * the PopularMethods answer.
 */
package com.obrolin.intellij.lean.assistant.search;

import com.obrolin.intellij.lean.assistant.model.PopularMethods;
import com.intellij.util.messages.Topic;

public interface PopularMethodsRequestCompletedNotifier {
  Topic<PopularMethodsRequestCompletedNotifier> POPULAR_METHODS_REQUEST_COMPLETED =
          Topic.create("Popular Methods Request Completed", PopularMethodsRequestCompletedNotifier.class);

  void popularMethodsRequestCompleted(PopularMethods popularMethods);
}
