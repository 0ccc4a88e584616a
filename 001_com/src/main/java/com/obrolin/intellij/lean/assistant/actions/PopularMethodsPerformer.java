/*
 * Requests popular methods for the first criterion of each story search and publishes successful
 * results on the project message bus. The constructor only opens a connection; createInstance
 * subscribes it to the search topic and registers the performer as a child of the project's
 * Obrolin disposable. When that parent is disposed, dispose disconnects the connection and
 * listening ends. KEY is a typed key for keeping the instance as user data.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.common.core.ObrolinIntellijProject;
import com.obrolin.intellij.common.requests.GsonResponseBuilder;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.obrolin.intellij.common.search.SearchInitiatedNotifier;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.model.PopularMethods;
import com.obrolin.intellij.lean.assistant.requests.PopularMethodsResponseBuilder;
import com.obrolin.intellij.lean.assistant.search.PopularMethodsRequestCompletedNotifier;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.util.messages.MessageBusConnection;

import org.jetbrains.annotations.NotNull;

public class PopularMethodsPerformer implements Disposable {
    public static final Key<PopularMethodsPerformer> KEY = Key.create("POPULAR_METHODS_PERFORMER");
    @NotNull
    private Project project;
    @NotNull
    private MessageBusConnection connection;
    private final GsonResponseBuilder<PopularMethods> popularMethodsGsonResponseBuilder;

    private PopularMethodsPerformer(@NotNull Project project) {
        popularMethodsGsonResponseBuilder = new PopularMethodsResponseBuilder();
        this.project = project;
        // Opened here but subscribed only in startListening, so an instance that skips
        // createInstance receives no search events.
        this.connection = project.getMessageBus().connect();
    }

    @Override
    public void dispose() {
        stopListening();
    }

    private void startListening() {
        this.connection.subscribe(SearchInitiatedNotifier.SEARCH_STORIES_INITIATED, this::searchInitiated);
    }

    private void stopListening() {
        // Disconnecting drops the search subscription made on this connection, so searchInitiated
        // is not called afterwards.
        this.connection.disconnect();
    }

    public static PopularMethodsPerformer createInstance(@NotNull Project project) {
        PopularMethodsPerformer performer = new PopularMethodsPerformer(project);
        performer.startListening();
        // Disposer calls dispose on this performer when the Obrolin project is disposed, which
        // ties the subscription's lifetime to it.
        Disposer.register(ObrolinIntellijProject.getObrolinProject(project), performer);
        return performer;
    }

    private void searchInitiated(StoriesEventBuilder builder) {
        // Null builders and searches without criteria are ignored; otherwise only the first
        // criterion's key is sent.
        if (builder != null && builder.hasCriteria()) {
            JavaEventBuilders.popularMethodsEventBuilder(builder.getPayload().getCriteria()[0].getKey())
                    .fireAndBuildAsync(popularMethodsGsonResponseBuilder, (methods, throwable) -> {
                        // A failed request or a null result publishes nothing, so completion
                        // listeners hear no event for it.
                        if (throwable == null && methods != null) {
                            project.getMessageBus().syncPublisher(PopularMethodsRequestCompletedNotifier.POPULAR_METHODS_REQUEST_COMPLETED)
                                    .popularMethodsRequestCompleted(methods);
                        }
                    });
        }
    }
}
