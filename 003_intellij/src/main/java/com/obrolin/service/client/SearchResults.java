package com.obrolin.service.client;

import com.obrolin.service.model.Scenario;
import com.obrolin.service.model.Snippet;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own snippets and the scenarios found for a search.
 */
public class SearchResults {
    public static final SearchResults EMPTY = new SearchResults();

    public List<Snippet> userSnippets = new ArrayList<>();
    public List<Scenario> scenarios = new ArrayList<>();
}
