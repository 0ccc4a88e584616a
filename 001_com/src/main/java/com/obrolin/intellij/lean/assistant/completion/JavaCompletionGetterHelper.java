/*
 * Creates CompletionGetterHelper instances whose loader runs
 * QueryFromPosition.executeCompletionQuery on an event builder and wraps the response as
 * Completions. The QueryEventBuilder variants give the builder a unique key before each query and
 * may pass the result to a processor first. The EventBuilder variant sends the builder unchanged.
 * Every variant passes, as its last argument, a supplier of Completions wrapping Result.EMPTY.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.common.completion.CompletionGetterHelper;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.intellij.lean.assistant.actions.QueryFromPosition;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class JavaCompletionGetterHelper {

    /**
     * Same as the full overload, without a completion processor.
     */
    public static <TKey, TCompletionBean extends ICompletion> CompletionGetterHelper<TKey, QueryEventBuilder, Completions<TCompletionBean>>
    createForQEB(Function<QueryEventBuilder, TKey> keyBuilder, TypeToken<Completions<TCompletionBean>> type) {
        return createForQEB(keyBuilder, type, null);
    }

    /**
     * The builder itself serves as the key, and no processor is used.
     */
    public static <TCompletionBean extends ICompletion> CompletionGetterHelper<QueryEventBuilder, QueryEventBuilder, Completions<TCompletionBean>>
    createForQEB(TypeToken<Completions<TCompletionBean>> type) {
        return createForQEB(builder -> builder, type, null);
    }

    /**
     * The builder itself serves as the key, and each fetched Completions goes through the
     * processor before being returned.
     */
    public static <TCompletionBean extends ICompletion> CompletionGetterHelper<QueryEventBuilder, QueryEventBuilder, Completions<TCompletionBean>>
    createForQEB(TypeToken<Completions<TCompletionBean>> type, Consumer<Completions<TCompletionBean>> completionProcessor) {
        return createForQEB(builder -> builder, type, completionProcessor);
    }

    /**
     * The key function, the loader and the empty-result supplier are handed to
     * CompletionGetterHelper.newInstance. withUniqueKey is applied inside the loader, so each
     * query gets its own key, and the processor, when non-null, sees the completions before the
     * caller does.
     */
    public static <TKey, TCompletionBean extends ICompletion> CompletionGetterHelper<TKey, QueryEventBuilder, Completions<TCompletionBean>>
    createForQEB(Function<QueryEventBuilder, TKey> keyBuilder, TypeToken<Completions<TCompletionBean>> type, @Nullable Consumer<Completions<TCompletionBean>> completionProcessor) {
        return CompletionGetterHelper.newInstance(keyBuilder,
                builder -> {
                    Completions<TCompletionBean> completion = QueryFromPosition.executeCompletionQuery(builder.withUniqueKey(), type, Completions::new);
                    if (completionProcessor != null) {
                        completionProcessor.accept(completion);
                    }
                    return completion;
                },
                () -> new Completions<>(Result.EMPTY));
    }

    /**
     * Works for any self-typed EventBuilder. The builder is the key and is queried unchanged, with
     * no unique key and no processor.
     */
    public static <TEventBuilder extends EventBuilder<TEventBuilder>, TCompletionBean extends ICompletion> CompletionGetterHelper<TEventBuilder, TEventBuilder, Completions<TCompletionBean>>
    createForEB(TypeToken<Completions<TCompletionBean>> type) {
        return CompletionGetterHelper.newInstance(builder -> builder,
                builder -> QueryFromPosition.executeCompletionQuery(builder, type, Completions::new),
                () -> new Completions<>(Result.EMPTY));
    }
}
