/*
 * Answers the search pop-up's element query by asking the server for completions of the typed
 * pattern and handing each returned class or method value to the pop-up's consumer. The trimmed
 * pattern is URL-encoded as UTF-8 into the query string. Names are passed through unfiltered.
 */
package com.obrolin.intellij.lean.assistant.search;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.intellij.common.requests.GsonResponseBuilder;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.model.AutoComplete;
import com.obrolin.intellij.lean.assistant.model.AutoCompleteResults;
import com.intellij.ide.util.gotoByName.ChooseByNameBase;
import com.intellij.ide.util.gotoByName.ChooseByNameItemProvider;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Processor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the search pop-up's items on the server: the classes and methods whose names complete
 * the typed pattern (GET /api/assistant/autocomplete?query=pattern).
 */
public class ObrolinSearchItemProvider implements ChooseByNameItemProvider {
  public static final String AUTOCOMPLETE_ENDPOINT = "/api/assistant/autocomplete";

  @Override
  public List<String> filterNames(ChooseByNameBase base, String[] names, String pattern) {
    // Returns every name as given. The list is a fixed-size view backed by the array.
    return Arrays.asList(names);
  }

  @Override
  public boolean filterElements(ChooseByNameBase base, String pattern, boolean everywhere, ProgressIndicator indicator, Processor<Object> consumer) {
    // A null, empty or blank pattern ends the search at once with no items. Returning true tells
    // the caller that the consumer did not cut the walk short.
    if (StringUtil.isEmpty(pattern == null ? null : pattern.trim())) {
      return true;
    }
    AutoCompleteResults results;
    // Any exception from the request or from parsing its answer is logged as a warning and yields
    // no items, so the pop-up simply shows nothing.
    try {
      results = new EventBuilder<>(AssistantBridge.instance().client(), AssistantBridge.AssistantConnector.getBase() + AUTOCOMPLETE_ENDPOINT
              + "?query=" + URLEncoder.encode(pattern.trim(), StandardCharsets.UTF_8), false, true)
              .fireAndBuild(new GsonResponseBuilder<>(() -> new AutoCompleteResults(Result.EMPTY), AutoCompleteResults.class));
    } catch (Exception e) {
      ObrolinUtils.LOG.warn("Failed getting search suggestions for " + pattern, e);
      return true;
    }
    if (results == null || results.getCompletions() == null) {
      return true;
    }
    for (AutoComplete completion : results.getCompletions()) {
      // Throws ProcessCanceledException once the pop-up has cancelled this search, which ends the
      // loop between items.
      indicator.checkCanceled();
      // Entries without a completion value are skipped. If the consumer returns false because it
      // wants no more items, false is returned at once.
      if (completion.getCompletionValue() != null && !consumer.process(completion.getCompletionValue())) {
        return false;
      }
    }
    return true;
  }
}
