/*
 * Keeps a static cache of method-completion results keyed by qualified class name, shared by every
 * prefetch and lookup in MethodCompletion. On a miss, the loader sends the query to the local
 * completion endpoint. If results come back, a pooled thread flags those matching the class's
 * public static methods. getCompletions waits a bounded time, addToCache fills without waiting,
 * and isAlreadyQueried and getIfInCache only read the cache.
 */
package com.obrolin.intellij.lean.assistant.completion.local.method;

import com.obrolin.intellij.common.completion.CompletionGetterHelper;
import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.lean.assistant.actions.QueryFromPosition;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodCompletionGetter {

    public static final String LOCAL_COMPLETION_ENDPOINT = "/api/assistant/localcompletion/method";

    /**
     * The key uses only the payload's qualified class name, so queries for the same class share
     * one entry whatever their context or generics. That is also why getIfInCache can pass a null
     * project. The last argument supplies an empty Completions as the helper's fallback value.
     */
    private static final CompletionGetterHelper<String, Pair<QueryEventBuilder, Project>, Completions<MethodCompletionBean>> helper = CompletionGetterHelper.newInstance(p -> p.getFirst().getPayload().getQualifiedClassName(), (pair) -> {

        QueryEventBuilder qeb = pair.getFirst();
        Completions<MethodCompletionBean> currentEntry = QueryFromPosition.executeCompletionQuery(qeb.withUniqueKey(), new TypeToken<Completions<MethodCompletionBean>>() {
        }, Completions::new);//this obj will be ref in thread

        // The entry is returned right away and the static flags are set on the same objects
        // afterwards, so a reader may see them only later.
        if (currentEntry.hasCompletions()) {
            //mark the returned methods that are public static in the class
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                try {
                    Project project = pair.getSecond();
                    IDEUtils.runReadActionInSmartMode("MethodCompletionGetter", project, () -> {
                        final String qualifiedClassName = qeb.getPayload().getQualifiedClassName();
                        final GlobalSearchScope searchScope = GlobalSearchScope.allScope(project);
                        // All-scope search so library classes are found too. A missing class is
                        // logged with a new exception to record the stack.
                        final PsiClass psiClass = JavaPsiFacade.getInstance(project).findClass(qualifiedClassName, searchScope);
                        if (psiClass == null) {
                            String msg = "No PSiClass found for qualified name: " + qualifiedClassName;
                            ObrolinUtils.LOG.warn(msg, new IllegalArgumentException(msg));
                            return;
                        }
                        for (PsiMethod method : psiClass.getMethods()) {
                            if (method.hasModifierProperty(PsiModifier.STATIC) && method.hasModifierProperty(PsiModifier.PUBLIC)) {
                                MethodSignature signature = PsiUtils.psiMethodToMethodSignature(method, qualifiedClassName);
                                // The signature built from PSI is compared with each returned
                                // entry, and only the first equal one is flagged.
                                final Optional<MethodCompletionBean> optional = currentEntry.getCompletions().stream().filter(e -> e.getMethodSignature().equals(signature)).findFirst();
                                if (optional.isPresent()) {
                                    optional.get().getMethodSignature().setStaticMethod();
                                }
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    ObrolinUtils.LOG.warn("Error checking for static methods.", e);
                }
            });
        }

        return currentEntry;
    }, () -> new Completions<>(Result.EMPTY));


    @NotNull
    public static Completions<MethodCompletionBean> getCompletions(@Nullable final QueryEventBuilder queryEventBuilder, Project project, long waiting) {
        final Completions<MethodCompletionBean> completions = helper.getCompletions(new Pair<>(queryEventBuilder, project), waiting);
        return completions;
    }

    public static boolean isAlreadyQueried(String qualifiedClassName) {
        return helper.isInCache(qualifiedClassName);
    }

    /**
     * Fills the cache for the builder's class without waiting for the result.
     */
    public static void addToCache(@NotNull QueryEventBuilder qeb, Project project) {
        helper.addToCache(new Pair<>(qeb, project));
    }

    public static Completions<MethodCompletionBean> getIfInCache(QueryEventBuilder qeb) {
        // No project is needed, because the cache key comes from the builder alone.
        return helper.getIfInCache(new Pair<>(qeb, null));
    }

}
