/*
 * Static entry point that sends a method-parameter query through a shared helper and reads the
 * reply as Completions of MethodParameterCompletionBean.
 */
package com.obrolin.intellij.lean.assistant.completion.local.methodParameter;

import com.obrolin.intellij.common.completion.CompletionGetterHelper;
import com.obrolin.intellij.lean.assistant.completion.JavaCompletionGetterHelper;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodParameterCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.MethodParameterQueryEventBuilder;
import com.google.gson.reflect.TypeToken;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodParameterCompletionGetter {

    /**
     * The anonymous TypeToken subclass keeps the nested generic type at runtime, so the helper can
     * deserialize the response into that exact type.
     */
    private static final CompletionGetterHelper<MethodParameterQueryEventBuilder, MethodParameterQueryEventBuilder, Completions<MethodParameterCompletionBean>> helper
            = JavaCompletionGetterHelper.createForEB(new TypeToken<Completions<MethodParameterCompletionBean>>() {
    });

    /**
     * Waits at most maxWaitingTimeMillis; callers in this package catch QueryTimeoutException to
     * handle a reply that arrives too late.
     */
    @NotNull
    public static Completions<MethodParameterCompletionBean> getCompletions(@Nullable MethodParameterQueryEventBuilder query, long maxWaitingTimeMillis) {
        Completions<MethodParameterCompletionBean> response = helper.getCompletions(query, maxWaitingTimeMillis);
        return response;
    }
}
