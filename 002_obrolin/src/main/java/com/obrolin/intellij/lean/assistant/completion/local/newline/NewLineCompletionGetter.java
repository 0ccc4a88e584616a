/*
 * Builds query requests for the local new-line completion endpoint and fetches their typed results
 * through a shared CompletionGetterHelper. Both the caret-movement path and the completion-menu
 * path call it.
 */
package com.obrolin.intellij.lean.assistant.completion.local.newline;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.completion.CompletionGetterHelper;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.local.QueryTimeoutException;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.NewLineCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.google.gson.reflect.TypeToken;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewLineCompletionGetter {

    private static final String LOCAL_COMPLETION_ENDPOINT = "/api/assistant/localcompletion/newLine";

    /**
     * The anonymous TypeToken subclass keeps the generic type Completions<NewLineCompletionBean>
     * for Gson at runtime, and qeb -> qeb hands the builder to the helper unchanged.
     */
    private static final CompletionGetterHelper<QueryEventBuilder, NewLineCompletionBean> helper = new CompletionGetterHelper<>(Completions::new,
            new TypeToken<Completions<NewLineCompletionBean>>() {
            }, qeb -> qeb);

    @NotNull
    public static Completions<NewLineCompletionBean> getCompletions(@Nullable QueryEventBuilder qeb, long timeout) throws QueryTimeoutException {
        // Delegates to the helper and lets QueryTimeoutException propagate to the caller.
        return helper.getCompletions(qeb, timeout);
    }

    @Nullable
    public static QueryEventBuilder makeQuery(@NotNull PsiElement element, boolean passive) {
        // When the bridge returns no builder, no context is attached and null is returned.
        QueryEventBuilder qeb = AssistantBridge.instance().postQuery(LOCAL_COMPLETION_ENDPOINT);
        if (qeb != null) {
            // The invocation context is derived from the element and flagged with
            // withIgnoreInvocationsInEquals(true) before it is attached to the builder.
            InvocationContext ic = PsiUtils.getInvocationContext(element);
            ic.withIgnoreInvocationsInEquals(true);
            qeb.withInvocationContext(ic);
            // NewLineCompletion passes true from its caret-movement path, and
            // NewLineCompletionProvider passes false from explicit completion.
            if (passive) {
                qeb.isPassive();
            }
        }
        return qeb;
    }
}
