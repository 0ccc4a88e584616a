/*
 * Builds completion query requests from the editor caret or from a given PSI element, and runs
 * them. makeLocalCompletionQuery scans left from the caret to choose an identifier or an enclosing
 * declaration, resolves it to a cross-reference item and passes it to makeQuery, which adds the
 * invocation context minus the variables that declaration introduces.
 * makePrimitiveBooleanExpressionQuery builds a query for a primitive boolean focal tagged with a
 * caller-supplied kind. executeCompletionQuery fires a built request synchronously and maps the
 * HTTP response to a Completions object carrying a Result status and the round-trip time. The
 * builders return null when postQuery gives no builder, the index is not ready, or a runtime error
 * occurs.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.CompletionsSupplier;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.psi.PsiKinds;
import com.obrolin.intellij.lean.xref.CrossRefByDeclaration;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.obrolin.intellij.common.utils.ObrolinUtils.LOG;

public class QueryFromPosition {
    /**
     * Shared by all calls to parse response bodies.
     */
    private static final Gson gson = new Gson();
    /**
     * Maximum number of caret positions the backward scan in makeLocalCompletionQuery inspects.
     */
    private static final int QUERY_WINDOW_SIZE_CHARS = 64;

    /**
     * Walks up to the nearest enclosing statement and returns its kind only if that statement is a
     * while or an if; any other statement, or none, gives null. For example, an element inside the
     * condition of an if statement yields the if statement's kind.
     */
    @Nullable
    public static Integer getParentKind(PsiElement e) {
        // search for first parent which is a Statement
        while (e != null && !(e instanceof PsiStatement)) {
            e = e.getParent();
        }

        if (e instanceof PsiWhileStatement || e instanceof PsiIfStatement) {
            return PsiKinds.getKind(e.getClass());
        }
        return null;
    }

    public static QueryEventBuilder makeLocalCompletionQuery(@NotNull Editor editor, @NotNull Project project, String endpoint) {
        QueryEventBuilder result = null;

        final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            LOG.debug("makeQuery: psiFile is null.");
            return null;
        }

        // Starts at the caret but is moved to the position where the chosen identifier or
        // declaration was found.
        int offset = editor.getCaretModel().getOffset();
        // walk backwards until we find a declaration, the start of the visual line or the step limit
        int currentOffset = offset;
        PsiElement element = null;
        PsiElement tmpElement;
        int stepsCounter = 0;
        // Lower bound of the scan, keeping it on the caret's visual line.
        int minLineOffset = editor.getCaretModel().getVisualLineStart();
        // Each pass inspects the element at currentOffset, then steps one character left. It stops
        // when no element is found, the element lies in a declaration statement, the offset drops
        // below the line start, or 64 passes have run. Example: caret at offset 110 on a line
        // starting at 100 checks positions 110 down to 100, eleven in all, and stops when
        // currentOffset reaches 99.
        do {
            tmpElement = psiFile.findElementAt(currentOffset);
            if (tmpElement instanceof PsiIdentifier) {
                // remember the last identifier found
                element = tmpElement;
                // Since the scan moves left, later hits overwrite earlier ones, so the leftmost
                // identifier reached wins.
                offset = currentOffset;
            }
            currentOffset--;
            stepsCounter++;
        } while (tmpElement != null && PsiTreeUtil.getParentOfType(tmpElement, PsiDeclarationStatement.class, false) == null && currentOffset >= minLineOffset && stepsCounter < QUERY_WINDOW_SIZE_CHARS);

        // if a declaration was reached, use it as the query element
        final PsiDeclarationStatement reachedDeclaration = PsiTreeUtil.getParentOfType(tmpElement, PsiDeclarationStatement.class, false);
        if (reachedDeclaration != null) {
            element = reachedDeclaration;
            offset = currentOffset;
        }

        if (element != null) {
            // The two-argument form is strict, so the search starts at element's parent; for an
            // identifier this finds the declaration containing it, if any.
            final PsiDeclarationStatement declarationStatement = PsiTreeUtil.getParentOfType(element, PsiDeclarationStatement.class);
            final XRefItem xref = CrossRefByDeclaration.resolveJavaElementAt(element, offset, editor, project);
            // An element that cannot be resolved gives no query.
            if (xref == null) {
                LOG.debug("makeLocalCompletionQuery: xref is null.");
                return null;
            }
            result = makeQuery(project, xref, element, declarationStatement, endpoint);

        } else {
            LOG.debug("makeLocalCompletionQuery: element is null.");
        }
        return result;
    }

    /**
     * Uses only the element exactly at the caret, with no scan; anything other than an identifier
     * there gives null. No declaration is passed, so no variables are removed from the context.
     */
    private static QueryEventBuilder makeQuery(@NotNull Editor editor, @NotNull Project project, String endpoint) {
        final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            LOG.debug("makeQuery: psiFile is null.");
            return null;
        }

        final int offset = editor.getCaretModel().getOffset();
        final PsiElement element = psiFile.findElementAt(offset);
        if (element == null || !(element instanceof PsiIdentifier)) {
            LOG.debug("makeQuery: element is null or not a PsiIdentifier.");
            return null;
        }
        final XRefItem resolve = CrossRefByDeclaration.resolveJavaElementAt(element, offset, editor, project);
        return makeQuery(project, resolve, element, null, endpoint);
    }

    /**
     * Uses the fixed PRIMITIVE_BOOLEAN cross-reference and a primitive focal instead of resolving
     * the element; queryElement only supplies the invocation context.
     */
    public static QueryEventBuilder makePrimitiveBooleanExpressionQuery(@NotNull Project project, PsiElement queryElement, int parentKind, @NotNull String endpoint) {
        try {
            LOG.debug("makePrimitiveExpressionQuery start.");

            final QueryEventBuilder result = JavaEventBuilders.postQuery(endpoint);
            // A null builder from postQuery is treated as the server being unreachable, so no
            // request is built.
            if (result == null) {
                LOG.warn("=========== Obrolin is unreachable (not firing events) ==========");
                return null;
            }

            final InvocationContext invocationContext = InvocationContextHelper.getInstance(project).get(queryElement);

            return result.withCrossRefParameters(XRefItem.PRIMITIVE_BOOLEAN).withPrimitiveFocal().withInvocationContext(invocationContext)
                    .withKind(parentKind);

        } catch (IndexNotReadyException e) {
            // Thrown while indexing is in progress; the query is skipped and null returned.
            LOG.warn("index not ready");
        } catch (RuntimeException e) {
            LOG.warn("RuntimeException in makeQuery", e);
        }
        return null;
    }

    @Nullable
    public static QueryEventBuilder makeQuery(@NotNull Project project, XRefItem xref, PsiElement queryElement, PsiDeclarationStatement declarationStatement, @NotNull String endpoint) {
        try {
            LOG.debug("makeQuery start.");
            if (xref != null && !xref.isPrimitive()) {
                final QueryEventBuilder result = JavaEventBuilders.postQuery(endpoint);
                if (result == null) {
                    LOG.warn("=========== Obrolin is unreachable (not firing events) ==========");
                    return null;
                }

                final InvocationContext invocationContext = InvocationContextHelper.getInstance(project).get(queryElement);
                if (declarationStatement != null) {
                    // Declared elements that are not local variables, or have no name identifier,
                    // map to null, so the set can hold one null entry.
                    invocationContext.removeVariablesDeclaredAt(Arrays.stream(declarationStatement.getDeclaredElements()).map(declaredElement -> {
                        String name = null;
                        if (declaredElement instanceof PsiLocalVariable) {
                            final PsiIdentifier nameIdentifier = ((PsiLocalVariable) declaredElement).getNameIdentifier();
                            if (nameIdentifier != null) {
                                name = nameIdentifier.getText();
                            }
                        }
                        return name;
                    }).collect(Collectors.toSet()));
                }

                return result.withCrossRefParameters(xref).withInvocationContext(invocationContext);
            }
        } catch (IndexNotReadyException e) {
            LOG.warn("index not ready");
        } catch (RuntimeException e) {
            LOG.warn("RuntimeException in makeQuery", e);
        }
        return null;
    }

    /**
     * Status mapping: 204 gives IGNORED and any code of 400 or more gives ERROR, both without
     * parsing or a measurement. Otherwise the body is parsed as JSON into the token's type, marked
     * SUCCESS, or replaced by an EMPTY result when it parses to null.
     */
    public static <TCompletionBean extends ICompletion> Completions<TCompletionBean> executeCompletionQuery(@NotNull EventBuilder<? extends EventBuilder> eventBuilder,
                                                                                                           TypeToken<Completions<TCompletionBean>> typeToken,
                                                                                                           CompletionsSupplier<TCompletionBean> completionsBuilder) {
        Completions<TCompletionBean> result;
        try {
            LOG.debug("Request: " + eventBuilder);
            result = eventBuilder.fireAndBuild(response -> {
                if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                    return completionsBuilder.get(Result.IGNORED);
                } else if (response.code() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    return completionsBuilder.get(Result.ERROR);
                }
                String body = response.body().string();
                LOG.debug("Response: " + body);
                Completions<TCompletionBean> serverResult = gson.fromJson(body, typeToken.getType());
                if (serverResult != null) {
                    serverResult.setResult(Result.SUCCESS);
                } else {
                    serverResult = completionsBuilder.get(Result.EMPTY);
                }
                // Round-trip time from the response timestamps; a request sent at 1000 ms and
                // answered at 1180 ms records 180.
                serverResult.setMeasurementValue(response.receivedResponseAtMillis() - response.sentRequestAtMillis());
                return serverResult;
            });
        } catch (Exception e) {
            // fireAndBuild rethrows an IOException undeclared.
            if (!(e instanceof IOException || e instanceof JsonSyntaxException)) throw e;
            // Only IOException and JsonSyntaxException reach here; any other exception was
            // rethrown to the caller.
            result = completionsBuilder.get(Result.ERROR);
        }
        return result;
    }
}
