/*
 * Builds a method-parameter query from the call expression around a position and fetches
 * suggestions in advance, so the basic completion popup can be opened once results come back.
 * handleMethodCompletion does cheap checks on the calling thread, including matching the
 * contributor's argument-list pattern. It then rebuilds the PSI element inside a read action on a
 * pooled thread and passes it to makeQuery. The resulting builder goes to executePrefetchQuery,
 * which asks MethodParameterCompletionGetter for results on another pooled thread and schedules
 * the popup on the event thread. The provider reuses both makeQuery and executePrefetchQuery.
 */
package com.obrolin.intellij.lean.assistant.completion.local.methodParameter;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodParameterCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.MethodParameterQueryEventBuilder;
import com.obrolin.intellij.lean.xref.Type;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.java.JavaXRefResolver;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodParameterCompletion {

    /**
     * Read from the persistent settings once, when the class is initialized; later changes to the
     * setting are not seen by handleMethodCompletion.
     */
    private static boolean DISABLED = !ObrolinPersistentState.getInstance().getState().isLiteralMethodParameterCompletionActive();
    /**
     * Upper bound passed to the getter for prefetch queries, and also the waiting time reported in
     * the timeout event.
     */
    private static final long MAX_WAITING_TIME_MILLIS = 5000;

    /**
     * Returns null when no builder can be created, the element is not inside a call, the call
     * cannot be resolved, there is no argument list, or an argument type cannot be turned into a
     * Type. Otherwise the builder carries the resolved call, the invocation context, a passive
     * flag equal to autoPopup, and each argument's type and source text in order. For foo(1,
     * bar(), "s") where bar() has no type, only 1 is added and the query is still returned.
     */
    @Nullable
    public MethodParameterQueryEventBuilder makeQuery(@NotNull PsiElement element, boolean autoPopup) {
        PsiExpressionList args;
        MethodParameterQueryEventBuilder methodParameterQueryEventBuilder = JavaEventBuilders.buildMethodParameterQuery();
        if (methodParameterQueryEventBuilder == null) {
            return null;
        }
        PsiCallExpression call = PsiTreeUtil.getParentOfType(element, PsiCallExpression.class);
        if (call == null) {
            return null;
        }
        XRefItem item = JavaXRefResolver.resolve(call);
        if (item == null) {
            ObrolinUtils.LOG.debug("Failed to resolve method call element.");
            return null;
        }
        InvocationContext invocationContext = InvocationContextHelper.getContext(element);
        methodParameterQueryEventBuilder.withCrossRefParameters(item);
        methodParameterQueryEventBuilder.withInvocationContext(invocationContext);
        methodParameterQueryEventBuilder.setPassive(autoPopup);
        args = call.getArgumentList();
        if (args == null) {
            return null;
        }
        for (PsiExpression argument : args.getExpressions()) {
            PsiType argType = argument.getType();
            // arguments are collected only up to the first one with an unknown type
            if (argType == null) {
                break;
            }
            Type type = Type.makeFrom(argType);
            // Unlike a null PsiType, which only ends collection, a type that Type.makeFrom cannot
            // represent discards the whole query.
            if (type == null) {
                return null;
            }
            methodParameterQueryEventBuilder.addParameter(type, argument.getText());
        }
        return methodParameterQueryEventBuilder;
    }

    /**
     * Does nothing for a null builder. The query runs on a pooled thread so the caller is not
     * blocked for up to MAX_WAITING_TIME_MILLIS. A timeout is logged and reported as a "Query"
     * event for the literal-parameter provider; no other exception is caught here.
     */
    public void executePrefetchQuery(MethodParameterQueryEventBuilder methodParameterQueryEventBuilder,
                              String triggeredElement, long start, @NotNull Editor editor, @NotNull Project project) {
        if (methodParameterQueryEventBuilder != null) {
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                try {
                    Completions<MethodParameterCompletionBean> completions = MethodParameterCompletionGetter
                            .getCompletions(methodParameterQueryEventBuilder, MAX_WAITING_TIME_MILLIS);
                    if (completions.hasCompletions()) {
                        // UI work has to happen on the event thread, so opening the basic member
                        // lookup is queued with invokeLater instead of being done on the pooled
                        // thread.
                        ApplicationManager.getApplication().invokeLater(() ->
                                AutoPopupController.getInstance(project).autoPopupMemberLookup(editor, CompletionType.BASIC, null));
                    }
                } catch (QueryTimeoutException e) {
                    ObrolinUtils.LOG.warn("Timeout in getting methods completions for popup");
                    CompletionEvents.gotTimeout(project, ProviderKind.LITERAL_PARAMETER, "Query",
                            methodParameterQueryEventBuilder.getOrCreatePayload(), triggeredElement, MAX_WAITING_TIME_MILLIS, e.isCacheHit(), Language.JAVA);
                }
            });
        }
    }

    /**
     * The offset is one before the caret, so the check looks at the character just typed. For
     * example, a caret at offset 10 after typing "(" inspects the element at offset 9.
     */
    public void handleMethodCompletion(Editor editor, @NotNull Project project, LogicalPosition logicalPosition) {
        if (DISABLED) return;
        long start = System.currentTimeMillis();
        int offset = editor.logicalPositionToOffset(logicalPosition) - 1;
        CharSequence charsSequence = editor.getDocument().getCharsSequence();
        // A caret at the document start gives -1, and an offset equal to the length has no
        // character, so both cases are rejected before charAt is used below.
        if (offset < 0 || offset >= charsSequence.length()) {
            return;
        }
        Optional<PsiFile> fileOptional = CommonPsiUtils.getPsiFile(project, editor);
        if (!fileOptional.isPresent()) {
            return;
        }
        PsiElement e = fileOptional.get().findElementAt(offset);
        if (e == null) {
            return;
        }
        // Reuses the contributor's pattern, so prefetching only starts where the completion
        // provider is registered.
        boolean isCallSite = MethodParameterCompletionContributor.IN_CALL_ARGUMENT_PATTERN.accepts(e);
        if (!isCallSite) {
            return;
        }
        // Stops when the element found is a closing parenthesis, unless the character at that
        // offset is a comma.
        if (Objects.equals(e.getText(), ")") && editor.getDocument().getCharsSequence().charAt(offset) != ',') {
            return;
        }

        // Captured here so that the timeout event can name the element that triggered the query.
        String triggeredElementString = e.toString();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // The file and element are looked up again inside a read action, because the
                // document can change after the checks above. Dumb mode returns null because
                // resolving the call in makeQuery needs the indexes.
                MethodParameterQueryEventBuilder methodParameterQueryEventBuilder = IDEUtils.runReadAction(this, () -> {
                    if (DumbService.isDumb(project)) {
                        return null;
                    }
                    Optional<PsiFile> psiFileOptional = CommonPsiUtils.getPsiFile(project, editor);
                    if (!psiFileOptional.isPresent()) {
                        return null;
                    }
                    final PsiElement element = psiFileOptional.get().findElementAt(offset);
                    if (element == null) {
                        return null;
                    }
                    return makeQuery(element, true);
                });
                if (methodParameterQueryEventBuilder == null) return;
                executePrefetchQuery(methodParameterQueryEventBuilder, triggeredElementString, start, editor, project);
            } catch (Throwable e1) {
                ObrolinUtils.handleException(e1, "Error prefetching method parameter completions.");
            }
        });
    }
}
