/*
 * Message-bus topic and listener fired when a popular items request starts. The callback carries
 * no data, only the event.
 */
package com.obrolin.intellij.lean.assistant.search;

import com.intellij.util.messages.Topic;

public interface PopularItemsRequestInitiatedNotifier {
  Topic<PopularItemsRequestInitiatedNotifier> POPULAR_ITEMS_REQUEST_INITIATED =
          Topic.create("Popular Items Request Initiated", PopularItemsRequestInitiatedNotifier.class);

  void popularItemsRequestInitiated();
}
