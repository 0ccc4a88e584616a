package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.completion.NonBlockingQueryBuilder;
import com.obrolin.intellij.lean.assistant.completion.local.stories.StoriesCompletionGetter;
import com.obrolin.intellij.lean.assistant.completion.local.stories.StoriesCompletionHelper;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.CrossRefByDeclaration;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiResourceList;
import com.intellij.psi.PsiResourceVariable;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.PooledThreadExecutor;

public enum SentenceCompletion {

    /**
     * The single shared instance, so docLastModified is one value shared by every editor and
     * project that calls in.
     */
    INSTANCE;

    /**
     * Timeout in milliseconds given to every completion getter and reported in timeout events; in
     * the concurrent assignment case the local and story waits run side by side, each bounded by
     * this value.
     */
    private static final long MAX_WAITING_TIME = 5000L;
    /**
     * Cap on how many elements debugDump prints: the starting element plus up to 15 earlier
     * siblings.
     */
    private static final int MAX_DEBUG_DUMP_SIZE = 16;
    /**
     * Document modification stamp recorded at the end of each successful handleSentenceCompletion
     * call; when the next call sees the same stamp, it does not raise the auto-popup flag.
     */
    private long docLastModified;

    /**
     * Prints the element and then walks left through previous siblings, stopping at the first null
     * sibling or after MAX_DEBUG_DUMP_SIZE lines.
     */
    private void debugDump(PsiElement current)
    {
        PsiElement prev = current;
        int counter = 0;
        while(prev != null && counter < MAX_DEBUG_DUMP_SIZE)
        {
            System.out.println("X-> " + prev);
            prev = prev.getPrevSibling();
            counter++;
        }
    }

    /**
     * Runs the completion query for one chosen element and, when results exist and the kind is not
     * METHOD_PARAMETER, asks the UI thread for a popup or hint. A null element means getElement or
     * the caller found nothing to query, so it returns at once.
     */
    private void queryAndNotify(@NotNull final Editor editor, @NotNull final Project project, @Nullable PsiElement element, final long invokeTime, final boolean autoPopup) {
        if (element == null) {
            return;
        }

        // The element's string form goes into result and timeout events as the description of what
        // was queried.
        final String payload = element.toString();

        ProviderKind elementKind = CompletionUtils.getProviderKind(element);
        // The provider kind, combined with the autoPopup flag, decides whether a result is shown
        // as a POPUP, as a HINT, or not at all.
        ProviderKind.SuggestionType suggestionType = elementKind.toSuggestionType(autoPopup);

        // Suppress auto-popups inside return statements unless enabled in the settings.
        final boolean shouldSkipAutoPopup = element instanceof PsiReturnStatement && !ObrolinUtils.isShowAssignmentCompletionsAfterReturn();

        // Non-blocking path: the query is built by the builder; the callback's results are dropped
        // once the element is no longer valid, and requests are coalesced under the
        // SentenceCompletion class key.
        if (ObrolinUtils.useNonBlockingFeature()) {
            NonBlockingQueryBuilder.create(() -> LocalCompletionGetter.makeQuery(editor, element, true), project)
                    .withEditor(editor)
                    .withExpireCondition(() -> !element.isValid())
                    .withCoalesceEquality(SentenceCompletion.class)
                    .buildAndRun(qb -> {
                        Completions completions;
                        // Plain local query unless story assignments are permitted and the element
                        // is an assignment kind; only that combination fans out to both getters.
                        if (!ObrolinUtils.isStoryAssignmentPermitted() || elementKind != ProviderKind.ASSIGNMENT) {
                            try {
                                completions = LocalCompletionGetter.getCompletions(qb, MAX_WAITING_TIME);
                                final long queryTime = System.currentTimeMillis() - invokeTime;
                                // A result event is only sent for auto-popups with a built query,
                                // and never for METHOD_PARAMETER; the last argument false marks it
                                // as the first report for this query.
                                if (autoPopup && qb != null && elementKind != ProviderKind.METHOD_PARAMETER) {
                                    CompletionEvents.gotResult(elementKind, project, qb.getPayload(), completions.getCompletions(), payload, queryTime, completions.getMeasurementValue(), Language.JAVA, false);
                                }
                            } catch (QueryTimeoutException e) {
                                // A timeout is turned into an empty result plus a timeout event
                                // labelled "Query", so the code below sees no completions and
                                // returns.
                                completions = onQueryTimeout(project, elementKind, payload, qb, e,null);
                            }
                        } else {
                            completions = makeAllAssignmentCompletions(project, payload, elementKind, qb, invokeTime, autoPopup);
                        }

                        // METHOD_PARAMETER results are reported nowhere and never shown from here,
                        // even when non-empty.
                        if (!completions.hasCompletions() || elementKind == ProviderKind.METHOD_PARAMETER) {
                            return;
                        }

                        // UI work is posted with invokeLater; a popup is skipped for return
                        // statements unless the after-return setting allows it, and a hint also
                        // needs completions.shouldNotify().
                        if (suggestionType == ProviderKind.SuggestionType.POPUP && !shouldSkipAutoPopup) {
                            ApplicationManager.getApplication().invokeLater(() -> AutoPopupController.getInstance(project).autoPopupMemberLookup(editor, elementKind.getCompletionType(), null));
                        } else if (suggestionType == ProviderKind.SuggestionType.HINT && completions.shouldNotify()) {
                            ApplicationManager.getApplication().invokeLater(() -> CompletionHints.showPreInsertionHint(editor, project, elementKind));
                        }
                    }, e -> {
                        // An invalidated PSI element is expected when the user keeps typing, so it
                        // only logs a warning; all other failures go to handleException.
                        if (e instanceof PsiInvalidElementAccessException) {
                            ObrolinUtils.LOG.warn("Error in sentence completion: failed handling PSI element", e);
                            return;
                        }
                        ObrolinUtils.handleException(e, "Error in sentence completion");
                    });
        } else {
            // Blocking path: the whole build, query and report sequence runs on a pooled thread.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                try {
                    // The supplier returns null when the element was invalidated or the editor
                    // disposed, so qb can be null; the getters are then called with that null
                    // query.
                    QueryEventBuilder qb = CompletionUtils
                            .buildQuerySafely(project,
                                    () -> (element.isValid() && !editor.isDisposed()) ? LocalCompletionGetter.makeQuery(editor, element, true) : null);
                    // The editor may be closed while the query was built; there is nothing left to
                    // show results in.
                    if (editor.isDisposed()) return;
                    // Empty default that stays in place if the concurrent branch throws or both
                    // getters return nothing.
                    Completions completions = new Completions<>(Result.EMPTY);
                    // Concurrently invoke stories and local completions
                    if (ObrolinUtils.isStoryAssignmentPermitted() && elementKind == ProviderKind.ASSIGNMENT) {
                        // Index 0 is the local getter (isStory false) and index 1 the story
                        // getter, and this order decides both which result is reported first and
                        // which one wins.
                        List<Callable<Completions<? extends ICompletion>>> assignmentCompletionsCallables = Stream.of(Boolean.FALSE, Boolean.TRUE)
                                .map(isStory -> assignmentCompletionsGetter(project, payload, qb, isStory))
                                .collect(Collectors.toList());
                        try {
                            // invokeAll blocks until both callables finish, each bounded by its
                            // own MAX_WAITING_TIME.
                            List<Future<Completions<? extends ICompletion>>> assignmentCompletionsFutures = PooledThreadExecutor.INSTANCE.invokeAll(assignmentCompletionsCallables);
                            // Measured after both finish, so both reports carry the same elapsed
                            // time.
                            final long queryTime = System.currentTimeMillis() - invokeTime;
                            List<Completions<? extends ICompletion>> assignmentCompletions = assignmentCompletionsFutures.stream()
                                    .map(completionFuture -> {
                                        try {
                                            return completionFuture.get();
                                        } catch (InterruptedException | ExecutionException e) {
                                            ObrolinUtils.LOG.warn("Failed to get assignment completions", e);
                                            return null;
                                        }
                                    }).collect(Collectors.toList());
                            if (autoPopup && qb != null) {
                                // The flag is set before the null check, so only the first list
                                // entry is reported with false. Example: local result null and
                                // story result present gives one report, for the story, with
                                // isAlreadyReported true.
                                AtomicBoolean alreadyReported = new AtomicBoolean(false);
                                assignmentCompletions.forEach(assignCompletions -> {
                                    boolean isAlreadyReported = alreadyReported.getAndSet(true);
                                    if (assignCompletions == null) {
                                        return;
                                    }
                                    CompletionEvents.gotResult(elementKind, project, qb.getPayload(), assignCompletions.getCompletions(), payload, queryTime, assignCompletions.getMeasurementValue(), Language.JAVA, isAlreadyReported);
                                });
                            }
                            // First non-empty result in list order: local if it has completions,
                            // otherwise story, otherwise the empty default.
                            completions = assignmentCompletions.stream().filter(c -> c != null && c.hasCompletions()).findFirst().orElse(completions);
                        } catch (Throwable throwable) {
                            ObrolinUtils.LOG.warn("Failed to invoke assignment completions", throwable);
                        }
                    } else {
                        try {
                            // Same single local query and reporting rules as the non-blocking
                            // path.
                            completions = LocalCompletionGetter.getCompletions(qb, MAX_WAITING_TIME);
                            final long totalTime = System.currentTimeMillis() - invokeTime;

                            if (autoPopup && qb != null && elementKind != ProviderKind.METHOD_PARAMETER) {
                                CompletionEvents.gotResult(elementKind, project, qb.getPayload(), completions.getCompletions(), payload, totalTime, completions.getMeasurementValue(), Language.JAVA, false);
                            }
                        } catch (QueryTimeoutException e) {
                            completions = onQueryTimeout(project, elementKind, payload, qb, e, null);
                        }
                    }
                    // Same display rules as the non-blocking path: no UI for empty or
                    // METHOD_PARAMETER results.
                    if (!completions.hasCompletions() || elementKind == ProviderKind.METHOD_PARAMETER) {
                        return;
                    }

                    if (suggestionType == ProviderKind.SuggestionType.POPUP && !shouldSkipAutoPopup) {
                        ApplicationManager.getApplication().invokeLater(() -> AutoPopupController.getInstance(project).autoPopupMemberLookup(editor, elementKind.getCompletionType(), null));
                    } else if (suggestionType == ProviderKind.SuggestionType.HINT && completions.shouldNotify()) {
                        ApplicationManager.getApplication().invokeLater(() -> CompletionHints.showPreInsertionHint(editor, project, elementKind));
                    }
                } catch (PsiInvalidElementAccessException e) {
                    ObrolinUtils.LOG.warn("Error in sentence completion: failed handling PSI element.", e);
                } catch (Throwable t) {
                    ObrolinUtils.handleException(t, "Error in sentence completion.");
                }
            });
        }
    }

    /**
     * Runs the local and story getters concurrently for an assignment and returns the first
     * non-empty result, local before story. It reports each non-null result when autoPopup and qb
     * allow, and returns Completions.empty() when both are empty, failed or the invocation threw.
     */
    private Completions<? extends ICompletion> makeAllAssignmentCompletions(@NotNull Project project, @NonNls String payload, @NotNull ProviderKind elementKind, @Nullable QueryEventBuilder qb, long invokeTime, boolean autoPopup) {
        Optional<Completions<? extends ICompletion>> completions = Optional.empty();
        List<Callable<Completions<? extends ICompletion>>> assignmentCompletionsCallables = Stream.of(Boolean.FALSE, Boolean.TRUE)
                .map(isStory -> assignmentCompletionsGetter(project, payload, qb, isStory))
                .collect(Collectors.toList());
        try {
            // Blocks the calling thread until both getters complete.
            List<Future<Completions<? extends ICompletion>>> assignmentCompletionsFutures = PooledThreadExecutor.INSTANCE.invokeAll(assignmentCompletionsCallables);
            final long queryTime = System.currentTimeMillis() - invokeTime;
            // Failed futures become null entries, so the list always keeps two positions in getter
            // order.
            List<Completions<? extends ICompletion>> assignmentCompletions = assignmentCompletionsFutures.stream()
                    .map(completionFuture -> {
                        try {
                            return completionFuture.get();
                        } catch (InterruptedException | ExecutionException e) {
                            ObrolinUtils.LOG.warn("Failed to get assignment completions", e);
                            return null;
                        }
                    }).collect(Collectors.toList());
            if (autoPopup && qb != null) {
                // Only the first list position is reported as not-yet-reported, even when that
                // entry is null and gets skipped.
                AtomicBoolean alreadyReported = new AtomicBoolean(false);
                assignmentCompletions.forEach(assignCompletions -> {
                    boolean isAlreadyReported = alreadyReported.getAndSet(true);
                    if (assignCompletions == null) {
                        return;
                    }
                    CompletionEvents.gotResult(elementKind, project, qb.getPayload(), assignCompletions.getCompletions(), payload, queryTime, assignCompletions.getMeasurementValue(), Language.JAVA, isAlreadyReported);
                });
            }
            // Stays Optional.empty() if the try block throws before this point, which leads to the
            // empty result below.
            completions = assignmentCompletions.stream().filter(c -> c != null && c.hasCompletions()).findFirst();
        } catch (Throwable throwable) {
            ObrolinUtils.LOG.warn("Failed to invoke assignment completions", throwable);
        }
        return completions.orElse(Completions.empty());
    }

    /**
     * Builds one callable for the concurrent assignment query: false queries the local getter with
     * qb, and true builds a stories query from the same qb. A timeout in either becomes an empty
     * result, with the event labelled "Story Query" or "Query".
     */
    private Callable<Completions<? extends ICompletion>> assignmentCompletionsGetter(@NotNull Project project, String payload, @Nullable QueryEventBuilder qb, boolean isStory) {
        return () -> {
            try {
                if (!isStory) {
                    return LocalCompletionGetter.getCompletions(qb, MAX_WAITING_TIME);
                } else {
                    return StoriesCompletionGetter.INSTANCE.getCompletions(StoriesCompletionHelper.makeFromQuery(project, qb), MAX_WAITING_TIME);
                }
            } catch (QueryTimeoutException e) {
                return onQueryTimeout(project, ProviderKind.ASSIGNMENT, payload, qb, e, isStory ? "Story" : null);
            }
        };
    }

    /**
     * Logs the timeout, sends a timeout event and returns a fresh empty result so callers can
     * carry on as if nothing was found. The label is the suffix plus a space plus "Query", e.g.
     * "Story" gives "Story Query" and null gives "Query"; a null qb sends a null query payload.
     */
    private Completions<? extends ICompletion> onQueryTimeout(@NotNull Project project, ProviderKind elementKind, String payload, QueryEventBuilder qb, QueryTimeoutException e, String uiSuffix) {
        ObrolinUtils.LOG.warn("Timeout in getting completions for popup");
        CompletionEvents.gotTimeout(project, elementKind, (uiSuffix == null ? "" : (uiSuffix + " ")) + "Query", qb == null ? null : qb.getPayload(), payload, MAX_WAITING_TIME, e.isCacheHit(), Language.JAVA);
        return new Completions<>(Result.EMPTY);
    }

    /**
     * Routes a query failure to handleException, adding the queried class name to the message when
     * the builder, its payload and that name are all non-null.
     */
    public final void notifyOnCompletionError(Exception e, QueryEventBuilder qb) {
        String msg = "Failed to query completions ";
        if (qb != null && qb.getPayload() != null && qb.getPayload().getQualifiedClassName() != null) {
            msg += " for " + qb.getPayload().getQualifiedClassName();
        }
        ObrolinUtils.handleException(e, msg);
    }

    /**
     * Walks left from offset over whitespace and returns the first non-whitespace index. Offsets
     * at or past the end, and negative offsets, give empty; the walk stops at 0, so index 0 is
     * returned even if it is whitespace. Example: in "int x = " offset 7 (the trailing space)
     * returns 6, the '='.
     */
    static Optional<Integer> getLastNonWhitespaceOffset(final CharSequence text, int offset) {
        if (offset >= text.length()) {
            return Optional.empty();
        }
        while (offset > 0 && Character.isWhitespace(text.charAt(offset))) {
            offset--;
        }
        return Optional.ofNullable(offset < 0 ? null : offset);
    }

    /**
     * Entry point after a keystroke: major is the caret position, so the typed character is the
     * one just before it. It picks the element to query from the last non-whitespace character and
     * calls queryAndNotify with a popup flag chosen per element type.
     */
    public final void handleSentenceCompletion(@NotNull final Editor editor, @NotNull final Project project, final LogicalPosition major, final LogicalPosition minor) {
        try {
            final long invokeTime = System.currentTimeMillis();
            final Document document = editor.getDocument();
            // One before the caret offset, i.e. the typed character; a caret at offset 0 gives -1,
            // which getLastNonWhitespaceOffset turns into empty, so nothing is queried.
            final int startingOffset = editor.logicalPositionToOffset(major) - 1;
            final PsiFile source = PsiDocumentManager.getInstance(project).getPsiFile(document);
            final CharSequence charSequence = document.getCharsSequence();
            // If the typed character is whitespace, this steps back to the real last character,
            // e.g. the '=' in "x = ".
            final Optional<Integer> lastNonWhitespaceOffset = getLastNonWhitespaceOffset(charSequence, startingOffset);

            if (source != null && lastNonWhitespaceOffset.isPresent()) {
                // The token just before the typed character, used only to decide whether the
                // keystroke may raise an auto-popup.
                PsiElement tempElement = source.findElementAt(startingOffset - 1);
                boolean autoPopup=false;
                // The popup flag needs both a matching typed-character and token pair and a
                // document change since the last call, so repeated calls on unchanged text do not
                // pop up again.
                if (shouldInvokePopup(tempElement, charSequence.charAt(startingOffset)))
                {
                    if (docLastModified != document.getModificationStamp())
                    {
                        autoPopup = true;
                    }
                }

                final int lastChar = lastNonWhitespaceOffset.get();
                // May be null when the last character does not match any supported pattern; then
                // none of the branches below run.
                PsiElement element = getElement(source, charSequence, lastChar);

                // A declaration is queried when any local variable has no initializer, has an
                // unresolved variable or initializer type, or has an initializer not assignable to
                // the variable type. Example: "String s =" has no initializer and is queried,
                // while a complete "String s = name" with a String initializer is not. Both flags
                // stay true once set.
                if (element instanceof PsiDeclarationStatement) {
                    PsiDeclarationStatement declaration = (PsiDeclarationStatement) element;
                    boolean shouldQuery = false;
                    boolean allowPopup = false;
                    // With the assignment-before-equals setting on, typing whitespace after the
                    // declaration allows a popup even before '=' is typed.
                    if (ObrolinPersistentState.getInstance().getState().isAssignmentBeforeEqualsActive() &&
                            Character.isWhitespace(charSequence.charAt(startingOffset))) {
                        allowPopup = true;
                    }
                    for (PsiElement declaredElement : declaration.getDeclaredElements()) {
                        if (declaredElement instanceof PsiLocalVariable) {
                            PsiLocalVariable localVariable = (PsiLocalVariable) declaredElement;
                            PsiExpression initializer = localVariable.getInitializer();
                            if (shouldQuery || initializer == null || initializer.getType() == null || localVariable.getType() == null || !localVariable.getType().isAssignableFrom(initializer.getType())) {
                                shouldQuery = true;
                            }
                            // Otherwise a popup is allowed only if some declared local variable
                            // already has an '=' token among its children.
                            if (allowPopup || PsiUtils.hasAssignmentTokenAsChild(localVariable)) {
                                allowPopup = true;
                            }
                        }
                    }
                    if (shouldQuery) {
                        // Needs both the keystroke-based flag and the declaration-based allowance.
                        queryAndNotify(editor, project, element, invokeTime, autoPopup && allowPopup);
                    }
                } else if (element instanceof PsiAssignmentExpression) {
                    queryAndNotify(editor, project, element, invokeTime, autoPopup);
                } else if (element instanceof PsiResourceVariable) {
                    PsiResourceVariable localVariable = (PsiResourceVariable) element;
                    PsiExpression initializer = localVariable.getInitializer();
                    if (initializer == null || initializer.getType() == null || localVariable.getType() == null
                            || !localVariable.getType().isAssignableFrom(initializer.getType())) {
                        // Same type test as a local variable; the popup also needs an '=' token in
                        // the resource variable.
                        queryAndNotify(editor, project, localVariable, invokeTime, autoPopup && PsiUtils.hasAssignmentTokenAsChild(localVariable));
                    }
                } else if (element instanceof PsiIfStatement) {
                    PsiIfStatement ifStatement = (PsiIfStatement) element;
                    if (ifStatement.getCondition() == null) {
                        // Only an if with no condition yet is queried, and it pops up only when
                        // the last real character is '('; a while statement follows the same rule.
                        queryAndNotify(editor, project, ifStatement, invokeTime, charSequence.charAt(lastChar) == '(');
                    }
                } else if (element instanceof PsiWhileStatement) {
                    PsiWhileStatement whileStatement = (PsiWhileStatement) element;
                    if (whileStatement.getCondition() == null) {
                        queryAndNotify(editor, project, whileStatement, invokeTime, charSequence.charAt(lastChar) == '(');
                    }
                } else if (element instanceof PsiReturnStatement) {
                    PsiReturnStatement returnStatement = (PsiReturnStatement) element;
                    if (returnStatement.getReturnValue() == null) {
                        // A return without a value always passes true; queryAndNotify then
                        // suppresses the popup unless the after-return setting is enabled.
                        queryAndNotify(editor, project, returnStatement, invokeTime, true);
                    }
                } else if (element instanceof PsiField) {
                    queryAndNotify(editor, project, (PsiField) element, invokeTime, autoPopup);
                } else if (element instanceof PsiIdentifier) {
                    // An identifier is queried when it sits inside a call expression (within the
                    // same lambda, method or class) or when it resolves through cross-references
                    // to a non-primitive type. The identifier itself is passed and no auto-popup
                    // is requested.
                    PsiElement callExpressionSource = null;
                    PsiCallExpression parentCallExpression = getCallExpressionParent(element);
                    if (parentCallExpression != null) {
                        callExpressionSource = parentCallExpression;
                    } else {
                        XRefItem xRefItem = CrossRefByDeclaration.resolveElementAt(element, lastChar, editor, project);
                        if (xRefItem != null && !xRefItem.isPrimitive()) {
                            ObrolinUtils.LOG.debug("===== potential local completion query on: " + xRefItem.getClassName());
                            callExpressionSource = element;
                        }
                    }
                    if (callExpressionSource != null) {
                        queryAndNotify(editor, project, element, invokeTime, false);
                    }
                } else if (element instanceof PsiCallExpression) {
                    // A call expression found from '(' or ',' is always queried with an auto-popup
                    // request.
                    queryAndNotify(editor, project, (PsiCallExpression) element, invokeTime, true);
                }
            }

            // Recorded even when no query ran; a RuntimeException above skips this, leaving the
            // previous stamp.
            docLastModified = document.getModificationStamp();
        } catch (RuntimeException e) {
            ObrolinUtils.handleException(e, "Unexpected error while handling sentence completion");
        }
    }

    /**
     * Maps the last non-whitespace character to the element worth querying: '=' selects the
     * assignment, declaration, resource or field around an EQ token, '(' selects an if/while
     * statement or call, ',' selects the enclosing call, and any other character selects a
     * keyword's parent or, with the setting on, a declaration or field around an identifier.
     * Returns null when none match.
     */
    private PsiElement getElement(PsiFile source, CharSequence charSequence, int lastChar) {
        PsiElement element;
        final char charAtTyped = charSequence.charAt(lastChar);
        if (charAtTyped == '=') {
            PsiElement prevElement = source.findElementAt(lastChar);
            // The '=' must be a lone EQ token; in "a == b" the character at that offset belongs to
            // a different token type, so nothing is queried.
            if (!(prevElement instanceof PsiJavaToken) || ((PsiJavaToken) prevElement).getTokenType() != JavaTokenType.EQ) {
                element = null;
            } else {
                // A local variable is replaced by its parent, which the check below keeps only if
                // it is a declaration statement; resource variables and fields are kept as they
                // are.
                PsiElement prevParent = prevElement.getParent();
                PsiElement candidate = null;
                if (prevParent instanceof PsiResourceVariable) {
                    candidate = prevParent;
                } else if (prevParent instanceof PsiLocalVariable) {
                    // a local variable is used through its enclosing statement
                    prevParent = prevParent.getParent();
                } else if (prevParent instanceof PsiField) {
                    candidate = prevParent;
                }

                if ((prevParent instanceof PsiAssignmentExpression) ||
                        (prevParent instanceof PsiDeclarationStatement) ||
                        (prevParent instanceof PsiResourceList)) {
                    candidate = prevParent;
                }
                element = candidate;
            }
        } else if (charAtTyped == '(') {
            // Looks at the token before '('; a negative offset or a missing token yields null.
            // Example: in "if (" the token is the if keyword, whose parent is the if statement; in
            // "foo(" the identifier's nearest call ancestor is chosen.
            Optional<Integer> prevNonWhitespace = getLastNonWhitespaceOffset(charSequence, lastChar - 1);
            element = prevNonWhitespace.map((Integer elementOffset) -> {
                PsiElement prevElement = source.findElementAt(elementOffset);
                PsiElement parentOfPrevElement = prevElement != null ? prevElement.getParent() : null;
                if (parentOfPrevElement instanceof PsiIfStatement || parentOfPrevElement instanceof PsiWhileStatement) {
                    return parentOfPrevElement;
                } else {
                    return getCallExpressionParent(prevElement);
                }
            }).orElse(null);
        } else if (charAtTyped == ',') {
            // A comma inside an argument list selects the call it belongs to, or null outside any
            // call.
            PsiElement tempElement = source.findElementAt(lastChar);
            element = getCallExpressionParent(tempElement);
        } else {
            // Any other character: a token accepted by the keyword pattern is replaced by its
            // parent, and an identifier stays as is unless the assignment-before-equals setting
            // maps it to its declaration or field.
            element = source.findElementAt(lastChar);
            if (ExpressionsCompletionContributor.KEYWORDS_PATTERN.accepts(element) && element != null) {
                element = element.getParent();
            } else if (ObrolinPersistentState.getInstance().getState().isAssignmentBeforeEqualsActive() && element instanceof PsiIdentifier) {
                PsiElement parent = element.getParent();
                if (parent instanceof PsiLocalVariable) {
                    element = parent.getParent();
                } else if (parent instanceof PsiField) {
                    element = parent;
                }
            }
        }
        return element;
    }

    /**
     * Nearest strict ancestor that is a call expression, but the search stops at an enclosing
     * lambda, method or class, so a call outside that boundary is never returned.
     */
    private PsiCallExpression getCallExpressionParent(PsiElement element) {
        return PsiTreeUtil.getParentOfType(element, PsiCallExpression.class, true,
                PsiLambdaExpression.class,
                PsiMethod.class,
                PsiClass.class);
    }

    /**
     * Decides from the token before the typed character whether this keystroke may start an
     * auto-popup. Whitespace after an EQ token (or after an identifier with the setting on)
     * qualifies, '=' after whitespace or an identifier qualifies, and '(' next to an if/while-like
     * element qualifies; any other character, or a null token, gives false.
     */
    private boolean shouldInvokePopup(PsiElement element, char charAtTyped) {
        if (element == null)
            return false;

        boolean res = false;
        if (Character.isWhitespace(charAtTyped))
        {
            if (element instanceof PsiJavaToken && ((PsiJavaToken)element).getTokenType() == JavaTokenType.EQ)
            {
                res = true;
            }
            else if (ObrolinPersistentState.getInstance().getState().isAssignmentBeforeEqualsActive() &&
                element instanceof PsiIdentifier)
            {
                // Support IntelliJ Idea missing Assignment Before Equals feature
                res = true;
            }
        }
        else if (charAtTyped == '=')
        {
            // Covers both "x =" and "x=" spellings of a just-typed assignment.
            if ((element instanceof PsiWhiteSpace) ||
                (element instanceof PsiIdentifier))
            {
                // Support IntelliJ Idea missing Assignment Before Equals feature
                res = true;
            }
        }
        else if (charAtTyped == '(')
        {
            // if called with the whitespace token - and the prev sibling is Condition This check is for this: if <caret>
            if (element instanceof PsiWhiteSpace && PsiUtils.isElementWithCondition(element.getPrevSibling()))
                res = true;
            else if (PsiUtils.isElementWithCondition(element.getParent())) // case for "if(<caret>"
                res = true;
        }
        // The caller also requires a document change before turning true into an actual popup.
        return res;
    }
}
