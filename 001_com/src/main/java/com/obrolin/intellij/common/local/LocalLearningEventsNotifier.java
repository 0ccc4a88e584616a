/*
 * A message bus topic with callbacks announcing when a local learning run starts and when it
 * finishes.
 */
package com.obrolin.intellij.common.local;

import com.intellij.util.messages.Topic;

public interface LocalLearningEventsNotifier {

  Topic<LocalLearningEventsNotifier> LOCAL_LEARNING_EVENTS = new Topic<>("Local learning event", LocalLearningEventsNotifier.class);

  void learningDone();

  void learningStarted();

}
