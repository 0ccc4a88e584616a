/*
 * Static front end for the method-completion endpoint. Fetching and caching go through one shared
 * CompletionGetterHelper keyed by the payload's qualified class name. makeQuery builds the request
 * with the element's invocation context, getCompletions waits for the answer, and isAlreadyQueried
 * with addToCache let prefetching check and fill the same cache.
 */
package com.obrolin.intellij.lean.assistant.completion.local.method;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.completion.CompletionGetterHelper;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.local.QueryTimeoutException;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.google.gson.reflect.TypeToken;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodCompletionGetter {

  static final String LOCAL_COMPLETION_ENDPOINT = "/api/assistant/localcompletion/method";

  /**
   * The key is read from the payload, so the qualified class must be set on a builder before it is
   * cached or fetched.
   */
  private static final CompletionGetterHelper<String, MethodCompletionBean> helper =
      new CompletionGetterHelper<>(
          Completions::new,
          new TypeToken<Completions<MethodCompletionBean>>() {},
          qeb -> qeb.getPayload().getQualifiedClassName());

  @NotNull
  public static Completions<MethodCompletionBean> getCompletions(@Nullable QueryEventBuilder qeb, long timeout)
      throws QueryTimeoutException {
    return helper.getCompletions(qeb, timeout);
  }

  /**
   * Returns null when the bridge yields no builder. The class is not set here, so the caller must
   * add it.
   */
  @Nullable
  public static QueryEventBuilder makeQuery(@NotNull PsiElement element, boolean passive) {
    QueryEventBuilder qeb =
        AssistantBridge.instance().postQuery(MethodCompletionGetter.LOCAL_COMPLETION_ENDPOINT);
    if (qeb != null) {
      // The context is computed from the PSI here, so the caller must hold read access.
      InvocationContext ic = PsiUtils.getInvocationContext(element);
      qeb.withInvocationContext(ic);
      if (passive) {
        qeb.isPassive();
      }
    }
    return qeb;
  }

  public static boolean isAlreadyQueried(String fullyQualifiedClassName) {
    return helper.isInCache(fullyQualifiedClassName);
  }

  public static void addToCache(@NotNull QueryEventBuilder qeb) {
    helper.addToCache(qeb);
  }
}
