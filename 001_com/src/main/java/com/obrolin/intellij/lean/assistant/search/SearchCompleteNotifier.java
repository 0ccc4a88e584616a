/*
 * Message-bus topic and listener for a finished story search. Subscribers get the
 * StoriesEventBuilder passed by the publisher along with the Stories found.
 */
package com.obrolin.intellij.lean.assistant.search;

import com.obrolin.intellij.common.model.Stories;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.intellij.util.messages.Topic;

public interface SearchCompleteNotifier {
  Topic<SearchCompleteNotifier> SEARCH_STORIES_COMPLETE =
          Topic.create("Search Stories Complete", SearchCompleteNotifier.class);

  void searchStoriesComplete(StoriesEventBuilder eventBuilder, Stories stories);
}
