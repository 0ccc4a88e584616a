/*
 * Declares a message-bus topic and listener callback announcing that a story search has begun,
 * optionally carrying an event builder.
 */
package com.obrolin.intellij.common.search;

import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.Nullable;

public interface SearchInitiatedNotifier {
  Topic<SearchInitiatedNotifier> SEARCH_STORIES_INITIATED =
          Topic.create("Search Stories Initiated", SearchInitiatedNotifier.class);

  void searchInitiated(@Nullable StoriesEventBuilder eventBuilder);
}
