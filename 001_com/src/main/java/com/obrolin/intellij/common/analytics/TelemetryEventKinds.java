/*
 * Supplies the fixed names of the telemetry event kinds. Each call builds a new fixed-size list
 * backed by an array, so callers cannot add or remove entries but can replace them.
 */
package com.obrolin.intellij.common.analytics;

import java.util.Arrays;
import java.util.List;

public class TelemetryEventKinds {
    public static List<String> list() {
        return Arrays.asList("autoCompletePopupStatistics", "completionsMenuTimeout", "localCompletionsResult", "localCompletionMenuSelection",
                "completionsStoryQueryTimeout", "completionsQueryTimeout", "preInsertionHint", "missedOpportunity", "hover-story", "query",
                "hover-stories", "searchbox_opened", "story-text-mark", "searchbox_query", "copy-story-content", "openCompletionsMenuWithPrefix",
                "sidepanel_search_java_code","openCompletionsMenu","open-story-source");
    }
}
