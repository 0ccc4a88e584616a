/*
 * Builds request event builders for the stories endpoint. It covers per-position queries, which
 * use the assignment helper for ASSIGNMENT or the invocation context otherwise, queries copied
 * from an existing query's payload, and the position-independent all-stories request. Builders get
 * an endPattern property of "$END$", except when makeFromQuery receives a null query. A null
 * builder from JavaEventBuilders is returned unchanged.
 */
package com.obrolin.intellij.lean.assistant.completion.local.stories;

import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.completion.local.assignment.AssignmentCompletionHelper;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.openapi.project.Project;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StoriesCompletionHelper {

    private static final String COMPLETION_END_POINT = "/api/completions/stories";

    // Regex and patterns for the story completions template
    static final String OPEN_VAR_REGEX = "(__\\w+_\\d)";
    static final Pattern OPEN_VAR_PATTERN = Pattern.compile(OPEN_VAR_REGEX);

    /**
     * Leaves after which StoriesCompletionContributor's pattern allows story completion.
     */
    static final String[] PATTERN_CHARS_ARRAY = { ";", "{", "}" };

    @Nullable
    private static QueryEventBuilder makeQuery(@NotNull CompletionParameters parameters) {
        final QueryEventBuilder builder = JavaEventBuilders.postQuery(COMPLETION_END_POINT);
        // A null builder from postQuery is returned as is, and the caller's null check stops
        // there.
        if (builder == null) {
            return builder;
        }

        final InvocationContext invocationContext = InvocationContextHelper.getContext(parameters.getPosition());
        // Invocations inside equals are excluded from the context sent with the query.
        invocationContext.withIgnoreInvocationsInEquals(true);

        builder.withInvocationContext(invocationContext);
        // Automatic popups mark the query as passive; explicit invocations do not.
        if (parameters.isAutoPopup()) {
            builder.isPassive();
        }

        return builder;
    }

    @Nullable
    static QueryEventBuilder makeQuery(@NotNull CompletionParameters parameters, ProviderKind providerKind) {
        // Assignment positions use the assignment helper's query at this endpoint, and every other
        // kind uses the invocation-context query.
        final QueryEventBuilder builder = providerKind == ProviderKind.ASSIGNMENT ?
                AssignmentCompletionHelper.makeQueryAtEndpoint(COMPLETION_END_POINT, parameters) :
                makeQuery(parameters);
        if (builder == null) {
            return builder;
        }

        attachEndPatternProperty(builder);

        return builder;
    }

    @Nullable
    public static QueryEventBuilder makeFromQuery(@NotNull Project project, @Nullable QueryEventBuilder qeb) {
        final QueryEventBuilder newBuilder = JavaEventBuilders.postQuery(COMPLETION_END_POINT);
        // When the source query is null, the fresh builder comes back without payload or
        // endPattern.
        if (newBuilder == null || qeb == null) {
            return newBuilder;
        }

        // The new payload is a QueryPayload built from the old query's payload and the project.
        attachEndPatternProperty(newBuilder.withPayload(new QueryPayload(qeb.getPayload(), project)));

        return newBuilder;
    }

    private static void attachEndPatternProperty(EventBuilder<?> builder) {
        builder
                .withNonNullProperty("endPattern","$END$");
    }

    static EventBuilder<?> createAllStoriesEventBuilder() {
        // Uses the separate all-stories endpoint and the story completions builder instead of
        // postQuery.
        EventBuilder<?> builder = JavaEventBuilders.storyCompletionsEventBuilder("/api/completions/stories/all");
        attachEndPatternProperty(builder);
        return builder;
    }
}
