/*
 * Message-bus topic and listener for a finished popular items request. Subscribers receive the
 * PopularItems answer.
 */
package com.obrolin.intellij.lean.assistant.search;

import com.obrolin.intellij.lean.assistant.model.PopularItems;
import com.intellij.util.messages.Topic;

public interface PopularItemsRequestCompletedNotifier {
  Topic<PopularItemsRequestCompletedNotifier> POPULAR_ITEMS_REQUEST_COMPLETED =
          Topic.create("Popular Items Request Completed", PopularItemsRequestCompletedNotifier.class);

  void popularItemsRequestCompleted(PopularItems popularItems);
}
