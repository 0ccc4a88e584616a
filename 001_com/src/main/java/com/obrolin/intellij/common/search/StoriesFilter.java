/*
 * Builds the list of stories to show. Manually added stories come first, followed by either the
 * short stories or, when fewer than two qualify, every story.
 */
package com.obrolin.intellij.common.search;

import com.obrolin.intellij.common.model.Stories;
import com.obrolin.intellij.common.model.Story;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class StoriesFilter {
  private static final int SHORT_STORY_MAX_LENGTH = 20;
  private Stories stories;

  public StoriesFilter(Stories stories) {
    this.stories = stories;
  }

  @NotNull
  public List<Story> getFilteredStories() {
    List<Story> shortStories = stories.getStories().stream().filter(StoriesFilter::isShortStory).collect(Collectors.toList());
    ArrayList<Story> allStories = new ArrayList<>(stories.getManualStories());
    // For example, with one short story among five, all five are appended; with three short ones,
    // only those three are appended.
    allStories.addAll(shortStories.size() < 2 ? stories.getStories() : shortStories);
    return allStories;
  }

  private static boolean isShortStory(Story story) {
    return story.getCode().getLength() <= SHORT_STORY_MAX_LENGTH;
  }
}
