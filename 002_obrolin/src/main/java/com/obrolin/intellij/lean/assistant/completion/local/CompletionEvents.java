/*
 * Sends anonymous usage statistics about local completions through AssistantBridge. Every sending
 * method first checks that the bridge is alive, and when it is not, nothing is sent. Callers build
 * an AnonymousEventData with the provider kind, query and suggestions, set flags through its
 * chained with-methods, then pass it to menuOpened, menuSelected or menuCanceled, which copy its
 * fields onto the request. Requests are fired with asStringAsync, so no method waits for or
 * returns a reply.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.model.ICompletion;
import com.obrolin.intellij.lean.assistant.requests.AnonymousStatisticsEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.AutoCompletePopupStatisticsEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.AutoCompletePopupStatisticsPayload;
import com.obrolin.intellij.lean.assistant.requests.EventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class CompletionEvents {
    /**
     * Shorthand that reports usedCustomMenu as false.
     */
    public static void reportEvent(String kind, ProviderKind subKind, int suggestionSelected, String selected) {
        reportEvent(kind, subKind, suggestionSelected, selected, false);
    }

    /**
     * Sends only the event kind and the string form of the provider kind.
     */
    public static void reportEvent(String kind, ProviderKind subKind) {
        if (AssistantBridge.instance().isAlive()) {
            AssistantBridge.instance().buildStatisticsRequest(kind, subKind.toString()).asStringAsync();
        }
    }

    public static void reportEvent(String kind, ProviderKind subKind, int suggestionSelected,String selected, boolean usedCustomMenu) {
        if (AssistantBridge.instance().isAlive()) {
            AssistantBridge.instance().buildStatisticsRequest(kind, subKind.toString())
                .withSuggestionSelected(suggestionSelected)
                .withDisplayedSuggestion(selected)
                .withUsedCustomMenu(usedCustomMenu)
                .asStringAsync();
        }
    }

    /**
     * Acts as the gate for the private builders below. The Optional is empty whenever the bridge
     * is not alive, which turns every ifPresent chain in this class into a no-op.
     */
    private static Optional<AnonymousStatisticsEventBuilder> getEventBuilder(String kind, ProviderKind subKind) {
        if (AssistantBridge.instance().isAlive()) {
            return Optional.of(AssistantBridge.instance().buildStatisticsRequest(kind, subKind.toString()));
        }
        return Optional.empty();
    }

    /**
     * Adds the query and the suggestion list to the base request.
     */
    private static Optional<AnonymousStatisticsEventBuilder> getEventBuilder(String kind, ProviderKind subKind, QueryPayload query, @NotNull List<? extends ICompletion> suggestions) {
        return getEventBuilder(kind, subKind).map(e -> {
            return e.withQuery(query).withSuggestions(suggestions);
        });
    }

    /**
     * Takes the sub kind, query and suggestions from the event data, and leaves the other fields
     * for each caller to add.
     */
    private static Optional<AnonymousStatisticsEventBuilder> getEventBuilder(String kind, AnonymousEventData LCVEventData) {
        return getEventBuilder(kind, LCVEventData.subKind).map(e -> e.withQuery(LCVEventData.queryPayload).withSuggestions(LCVEventData.suggestions));
    }

    /**
     * Sent as localCompletionMenuSelection with the chosen index, its displayed text, whether it
     * came from a prolog and whether the return type was used.
     */
    public static void menuSelected(AnonymousEventData LCVEventData, int index, String selected, boolean isProlog) {
        getEventBuilder("localCompletionMenuSelection", LCVEventData)
            .ifPresent(e -> e
                .withTriggeredElement(LCVEventData.triggeredElement)
                .withDisplayedSuggestion(selected)
                .withSuggestionSelected(index)
                .withPrologSelection(isProlog)
                .withUsedCustomMenu(LCVEventData.usedCustomMenu)
                .withReturnTypeUsed(LCVEventData.isReturnTypeUsed())
                .asStringAsync()
            );
    }


    /**
     * Uses the same event name as the overload above, but carries the selected qualified name and
     * the manual-completions action instead of the return-type flag.
     */
    public static void menuSelected(AnonymousEventData LCVEventData, int index, String selected, boolean isProlog, String fqn, String action) {
        getEventBuilder("localCompletionMenuSelection", LCVEventData)
            .ifPresent(e -> e
                .withTriggeredElement(LCVEventData.triggeredElement)
                .withDisplayedSuggestion(selected)
                .withSuggestionSelected(index)
                .withPrologSelection(isProlog)
                .withUsedCustomMenu(LCVEventData.usedCustomMenu)
                .withSelectedQualifiedName(fqn)
                .withManualCompletionsAction(action)
                .asStringAsync()
            );
    }

    /**
     * The event kind is openCompletionsMenu, or openCompletionsMenuWithPrefix when withPrefix is
     * true.
     */
    public static void menuOpened(AnonymousEventData LCVEventData, boolean withPrefix) {
        getEventBuilder("openCompletionsMenu" + (withPrefix ? "WithPrefix" : ""), LCVEventData)
                .ifPresent(e -> e
                        .withTriggeredElement(LCVEventData.triggeredElement)
                        .withUsedCustomMenu(LCVEventData.usedCustomMenu)
                        .withReturnTypeUsed(LCVEventData.returnTypeUsed)
                        .asStringAsync()
                );
    }


    /**
     * Sends initialCacheTime as the evaluation time.
     */
    public static void menuCanceled(AnonymousEventData LCVEventData, long initialCacheTime) {
        getEventBuilder("cancelCompletionsMenu", LCVEventData)
                .ifPresent(e -> e
                        .withTriggeredElement(LCVEventData.triggeredElement)
                        .withUsedCustomMenu(LCVEventData.usedCustomMenu)
                        .withEvalTime(initialCacheTime)
                        .asStringAsync()
                );
    }

    /**
     * Takes the sub kind, query and suggestions directly instead of through AnonymousEventData. It
     * sends cache time as the evaluation time and resource time as the request time.
     */
    public static void gotResult(ProviderKind subKind, QueryPayload query, @NotNull List<? extends ICompletion> suggestions, String triggeredElement, long initialCacheTime, long initialResourceTime) {
        getEventBuilder("localCompletionsResult", subKind, query, suggestions).ifPresent(e -> e
                .withTriggeredElement(triggeredElement)
                .withEvalTime(initialCacheTime)
                .withRequestTime(initialResourceTime)
                .asStringAsync());
    }

    /**
     * The event kind wraps kind, so a kind of Cache gives completionsCacheTimeout. The hit flag is
     * sent as the cache-hit field.
     */
    public static void gotTimeout(ProviderKind subKind, String kind, QueryPayload query, String triggeredElement, long initialCacheTime, boolean hit) {
        getEventBuilder("completions" + kind + "Timeout", subKind).ifPresent(e -> e
                .withQuery(query)
                .withTriggeredElement(triggeredElement)
                .withEvalTime(initialCacheTime)
                .withCacheHit(hit)
                .asStringAsync());
    }

    /**
     * Builds a separate popup statistics request from the payload, under the same alive check.
     */
    public static void menuClosed(final AutoCompletePopupStatisticsPayload payload) {
        if (AssistantBridge.instance().isAlive()) {
            final EventBuilder<AutoCompletePopupStatisticsEventBuilder> request = AssistantBridge.instance().buildAutoCompletePopupStatisticsRequest(payload);
            request.asStringAsync();
        }
    }

    /**
     * A mutable holder filled by the constructor and by chained with-methods that each return
     * this. Fields that are never set stay null or false.
     */
    public static class AnonymousEventData {
        private ProviderKind subKind;
        private QueryPayload queryPayload;
        private List<? extends ICompletion> suggestions;
        private String triggeredElement;
        private boolean usedCustomMenu;
        private boolean returnTypeUsed;

        public AnonymousEventData(ProviderKind subKind, QueryPayload queryPayload, List<? extends ICompletion> suggestions) {
            this.subKind = subKind;
            this.queryPayload = queryPayload;
            this.suggestions = suggestions;
        }

        public AnonymousEventData withTriggeredElement(String triggeredElement) {
            this.triggeredElement = triggeredElement;
            return this;
        }

        public AnonymousEventData withCustomMenu(boolean customMenu) {
            this.usedCustomMenu = customMenu;
            return this;
        }

        public AnonymousEventData withReturnTypeUsed(boolean isReturnTypeUsed) {
            this.returnTypeUsed = isReturnTypeUsed;
            return this;
        }

        public ProviderKind getSubKind() {
            return subKind;
        }

        public QueryPayload getQueryPayload() {
            return queryPayload;
        }

        public List<? extends ICompletion> getSuggestions() {
            return suggestions;
        }

        public String getTriggeredElement() {
            return triggeredElement;
        }

        public boolean isUsedCustomMenu() {
            return usedCustomMenu;
        }

        public boolean isReturnTypeUsed() {
            return returnTypeUsed;
        }
    }
}
