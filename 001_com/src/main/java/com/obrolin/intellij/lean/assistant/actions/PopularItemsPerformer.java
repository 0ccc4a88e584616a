/*
 * Listens on the project message bus for story searches and, for each search that has at least one
 * criterion, requests popular items keyed by the first criterion. It announces that the request
 * started on one topic, fires the request asynchronously through a Gson-based response builder
 * whose fallback is an empty PopularItems, and announces completion on another topic. The
 * subscription is made in the constructor, so creating an instance through createInstance is
 * enough to start listening.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.requests.GsonResponseBuilder;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.obrolin.intellij.common.search.SearchInitiatedNotifier;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.model.PopularItems;
import com.obrolin.intellij.lean.assistant.search.PopularItemsRequestCompletedNotifier;
import com.obrolin.intellij.lean.assistant.search.PopularItemsRequestInitiatedNotifier;
import com.intellij.openapi.project.Project;

import java.util.Arrays;

public class PopularItemsPerformer {
    private Project project;
    /**
     * Shared by every request this instance fires; its supplier produces the empty PopularItems
     * used as the fallback.
     */
    private final GsonResponseBuilder<PopularItems> popularItemsResponseBuilder;

    private PopularItemsPerformer(Project project) {
        this.project = project;
        popularItemsResponseBuilder = new GsonResponseBuilder<>(()-> new PopularItems(Result.EMPTY), PopularItems.class);
        // Listening starts as soon as the constructor runs; the connection opened here is not kept
        // in a field, so nothing on this class disconnects it.
        project.getMessageBus()
                .connect()
                .subscribe(SearchInitiatedNotifier.SEARCH_STORIES_INITIATED, this::searchInitiated);
    }

    public static PopularItemsPerformer createInstance(Project project) {
        return new PopularItemsPerformer(project);
    }

    private void searchInitiated(StoriesEventBuilder builder) {
        // Only the first criterion is used; an empty criteria array publishes nothing, not even
        // the initiated event.
        Arrays.stream(builder.getPayload().getCriteria()).findFirst().ifPresent(criterion -> {
            // Published synchronously before the request is fired, so listeners see the start
            // before any completion.
            project.getMessageBus().syncPublisher(PopularItemsRequestInitiatedNotifier.POPULAR_ITEMS_REQUEST_INITIATED)
                    .popularItemsRequestInitiated();
            JavaEventBuilders.popularItemsEventBuilder(criterion.getKey())
                    .fireAndBuildAsync(popularItemsResponseBuilder, (items, throwable) -> {
                        // Failed or null responses publish an empty result, so listeners always get
                        // a completion event.
                        PopularItems completed = (throwable == null && items != null) ? items : new PopularItems(Result.EMPTY);
                        project.getMessageBus().syncPublisher(PopularItemsRequestCompletedNotifier.POPULAR_ITEMS_REQUEST_COMPLETED)
                                .popularItemsRequestCompleted(completed);
                    });
        });
    }
}
