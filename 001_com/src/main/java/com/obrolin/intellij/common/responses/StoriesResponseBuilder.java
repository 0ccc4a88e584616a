/*
 * Parses a stories response in two passes: into typed Stories, and into a generic map used to
 * attach each raw entry's "meta" object to the matching story.
 */
package com.obrolin.intellij.common.responses;

import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.model.Stories;
import com.obrolin.intellij.common.model.Story;
import com.obrolin.intellij.common.requests.GsonResponseBuilder;
import com.google.common.collect.Iterables;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StoriesResponseBuilder extends GsonResponseBuilder<Stories> {

  public static final Type JSON_DICT_TYPE = new TypeToken<HashMap<String, Object>>(){}.getType();

  public StoriesResponseBuilder() {
    super(() -> new Stories(Result.EMPTY), Stories.class);
  }

  @Override
  protected Stories innerBuild(String possibleJson) {
    Gson gson = getGson();
    Stories stories = gson.fromJson(possibleJson, Stories.class);
    if (stories == null) {
      stories = new Stories(Result.EMPTY);
    } else {
      stories.setResult(Result.SUCCESS);
      Map<String, Object> map = gson.fromJson(possibleJson, JSON_DICT_TYPE);

      List<Story> oldStories = stories.getStories();
      populateStoriesMeta(oldStories, map, "stories");
      stories.setStories(oldStories);

      List<Story> manualStories = stories.getManualStories();
      populateStoriesMeta(manualStories, map, "manualStories");
      stories.setManualStories(manualStories);
    }
    return stories;
  }

  /**
   * Copies the nested "meta" object of each raw JSON entry under the given key into the vote data
   * of the story at the same position.
   */
  private void populateStoriesMeta(List<Story> stories, Map<String, Object> map, String key) {
    List<Object> storiesMeta;
    if ((storiesMeta = (List<Object>) map.get(key)) != null) {
      // Stories and raw entries are paired by position, and the limit stops at the shorter list.
      // With 3 stories and 2 raw entries, only the first two stories get meta. An entry without
      // "meta" passes an empty map.
      Iterator<Object> metaIterator = Iterables.limit(storiesMeta, stories.size()).iterator();
      Iterator<Story> storiesIterator = stories.iterator();
      while (metaIterator.hasNext() && storiesIterator.hasNext()) {
        Map<String, Object> data = (Map<String, Object>) metaIterator.next();
        storiesIterator.next().populateMetaVoteData((Map<String, Object>) data.getOrDefault("meta", new HashMap<>()));
      }
    }
  }
}
