package com.obrolin.service.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Number of search hits per queried name.
 */
public class SearchStats {
    public Map<String, Integer> hits = new HashMap<>();

    @Override
    public String toString() {
        return "SearchStats" + hits;
    }
}
