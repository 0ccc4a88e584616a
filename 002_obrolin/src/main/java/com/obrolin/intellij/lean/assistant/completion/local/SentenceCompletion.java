/*
 * Decides, after a caret move in a Java editor, whether the code just typed leaves a gap that a
 * local completion query could fill. handleSentenceCompletion finds the last non-whitespace
 * character before the caret and maps it to a PSI element through getElement. It then checks, for
 * each kind of element, whether a value is still missing. queryAndNotify builds the query under a
 * read action on a pooled thread, fetches completions with a time limit, reports the result or the
 * timeout, and posts a lookup popup or a hint to the UI thread. The single enum instance keeps the
 * document's modification stamp between calls.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.LocalCompletion;
import com.obrolin.intellij.lean.assistant.model.Result;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.lean.xref.CrossRefByDeclaration;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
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
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public enum SentenceCompletion {
    INSTANCE;
    /**
     * Limit in milliseconds passed to LocalCompletionGetter.getCompletions and reported when a
     * timeout occurs.
     */
    private static final long MAX_WAITING_TIME = 5000L;
    /**
     * Stamp stored at the end of the previous handleSentenceCompletion call. A popup is allowed
     * only when the current stamp differs, so caret moves without edits do not request one.
     */
    private long docLastModified;

    /**
     * Prints the element and up to 15 of its preceding siblings, stopping early at a null sibling.
     */
    private void debugDump(PsiElement elem) {
        int count = 0;
        PsiElement x = elem;
        while (x != null && count < 16) {
            System.out.println("X-> " + x);
            x = x.getPrevSibling();
            count++;
        }
    }

    /**
     * The element string, provider kind and suggestion type are computed on the calling thread.
     * Everything else runs on a pooled thread, where PSI reads happen inside a read action.
     */
    public void queryAndNotify(final Editor editor, final Project project, @Nullable PsiElement element, long startTime, boolean shouldInvoke) {

        if (element == null)
            return;

        String elementStr = element.toString();
        ProviderKind elementSubKind = ProviderKind.valueOf(element);
        // The suggestion type depends on shouldInvoke, and it later chooses between a popup, a
        // hint, or nothing.
        ProviderKind.SuggestionType suggestionType = elementSubKind.toSuggestionType(shouldInvoke);

        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // Building the query reads PSI, so it runs inside a read action; a disposed editor
                // gives a null builder.
                QueryEventBuilder qeb = ApplicationManager.getApplication().runReadAction(new Computable<QueryEventBuilder>() {
                    @Override
                    public QueryEventBuilder compute() {
                        if (editor.isDisposed()) {
                            ObrolinUtils.LOG.warn("Editor was disposed. Not building query.");
                            return null;
                        }
                        return LocalCompletionGetter.makeQuery(editor, element, true);
                    }
                });

                // Checked again because the editor can be disposed while the read action runs, in
                // which case nothing is fetched or shown.
                if (editor.isDisposed())
                    return;
                // Starts empty, so after a timeout the hasCompletions check below fails and
                // nothing is shown.
                Completions<LocalCompletion> localCompletions = new Completions<LocalCompletion>(Result.EMPTY);

                try {
                    localCompletions = LocalCompletionGetter.getCompletions(qeb, MAX_WAITING_TIME);
                    long totalTime = System.currentTimeMillis() - startTime;
                    // A result event is sent only for invoked queries that have a builder, because
                    // the payload comes from the builder.
                    if (shouldInvoke && qeb != null) {
                        CompletionEvents.gotResult(elementSubKind, qeb.getPayload(),
                                localCompletions.getCompletions(), elementStr, totalTime,
                                localCompletions.getMeasurementValue());
                    }
                } catch (QueryTimeoutException e) {
                    ObrolinUtils.LOG.warn("Timeout in getting completions for popup");
                    // Timeouts are reported for every query, with a null payload when no builder
                    // was made.
                    CompletionEvents.gotTimeout(elementSubKind, "Query",
                            qeb == null ? null : qeb.getPayload(), elementStr, MAX_WAITING_TIME, e.isCacheHit());
                }

                // Method-parameter kinds never get a popup or a hint here, even when completions
                // exist.
                if (localCompletions.hasCompletions() && elementSubKind != ProviderKind.METHOD_PARAMETER) {

                    if (suggestionType == ProviderKind.SuggestionType.POPUP) {
                        // UI work is posted with invokeLater because this code runs on a pooled
                        // thread.
                        ApplicationManager.getApplication().
                                invokeLater(() -> AutoPopupController.
                                        getInstance(project).
                                        autoPopupMemberLookup(editor, elementSubKind.getCompletionType(), null));
                    } else if (suggestionType == ProviderKind.SuggestionType.HINT) {

                        // Hints also need the completions' own shouldNotify flag.
                        if (localCompletions.shouldNotify())
                            ApplicationManager.getApplication().invokeLater(
                                    () -> CompletionHints.showPreInsertionHint(editor, elementSubKind)
                            );
                    }
                }
            } catch (PsiInvalidElementAccessException invalidElementAccessException) {
                // Edits can invalidate PSI elements while the query runs; this error and any other
                // runtime error are only logged, so the pooled task ends without rethrowing.
                ObrolinUtils.LOG.warn("Error in sentence completion: failed handling PSI element.", invalidElementAccessException);
            } catch (RuntimeException re) {
                ObrolinUtils.LOG.warn("Error in sentence completion.", re);
            }
        });
    }

    /**
     * Adds the qualified class name to the message only when the builder, its payload and that
     * name are all non-null.
     */
    public void notifyOnCompletionError(Exception e, QueryEventBuilder qeb) {
        String msg = "Failed to query completions ";
        if (qeb != null && qeb.getPayload() != null && qeb.getPayload().getQualifiedClassName() != null) {
            msg += " for " + qeb.getPayload().getQualifiedClassName();
        }
        ObrolinUtils.LOG.warn(msg, e);
    }

    /**
     * Scans backward over whitespace and returns the index of the first non-whitespace character.
     * For "a = " and offset 3, the scan starts on the trailing space and returns 2, the '='. The
     * scan never goes below index 0, so for "  x" and offset 1 it returns 0 even though that
     * character is a space. An offset at or past the end gives empty.
     */
    static Optional<Integer> getLastNonWhitespaceOffset(CharSequence documentChars, int offset) {

        if (offset >= documentChars.length()) {
            return Optional.empty();
        }

        int charOffset = offset;
        while (charOffset > 0 && Character.isWhitespace(documentChars.charAt(charOffset))) {
            charOffset--;
        }

        // Only a negative starting offset reaches the empty branch. For example, a caret at the
        // start of the document gives offset -1, which skips the loop and yields empty.
        return Optional.ofNullable(charOffset < 0 ? null : charOffset);
    }


    /**
     * oldPosition is not read. Runtime errors are logged rather than thrown, and the stamp is
     * stored only when the call completes normally.
     */
    public void handleSentenceCompletion(Editor editor, Project project, LogicalPosition newPosition, LogicalPosition oldPosition) {
        try {

            long startTime = System.currentTimeMillis();
            Document document = editor.getDocument();
            // offset of the character just before the caret
            int offset = editor.logicalPositionToOffset(newPosition) - 1;
            PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
            CharSequence chars = document.getCharsSequence();
            // Skipping trailing whitespace lets the trigger character still be found when the
            // caret follows a space, as with '=' in "x = ".
            Optional<Integer> opt = getLastNonWhitespaceOffset(chars, offset);

            if (file != null && opt.isPresent()) {

                // The leaf is taken one character before the typed character. A popup also
                // requires the document to have changed since the last call.
                boolean shouldInvokePopup = shouldInvokePopup(file.findElementAt(offset - 1), chars.charAt(offset))
                        && docLastModified != document.getModificationStamp();

                int nonWhitespaceOffset = opt.get();
                PsiElement current = getElement(file, chars, nonWhitespaceOffset);

                // A declaration needs a value when any local variable in it has no initializer,
                // has an initializer without a type, or has one whose type is not assignable to
                // the declared type; `int x = "a";` qualifies. The popup flag also needs some
                // variable to have an '=' token among its children.
                if (current instanceof PsiDeclarationStatement) {
                    PsiElement[] declaredElements = ((PsiDeclarationStatement) current).getDeclaredElements();
                    boolean needInitializer = false;
                    boolean hasAssignToken = false;
                    for (PsiElement declared : declaredElements) {
                        if (declared instanceof PsiLocalVariable) {
                            PsiLocalVariable plv = (PsiLocalVariable) declared;
                            PsiExpression initializer = plv.getInitializer();
                            needInitializer = needInitializer || initializer == null || initializer.getType() == null
                                    || plv.getType() == null
                                    || !plv.getType().isAssignableFrom(initializer.getType());

                            hasAssignToken = hasAssignToken || PsiUtils.hasAssignmentTokenAsChild(plv);
                        }
                    }
                    if (needInitializer) {
                        queryAndNotify(editor, project, current, startTime, shouldInvokePopup && hasAssignToken);
                    }
                } else if (current instanceof PsiAssignmentExpression) {

                    // An assignment is queried whatever its right-hand side holds.
                    queryAndNotify(editor, project, current, startTime, shouldInvokePopup);

                } else if (current instanceof PsiResourceVariable) {
                    PsiResourceVariable prv = (PsiResourceVariable) current;
                    PsiExpression initializer = prv.getInitializer();
                    // Uses the same initializer test as declarations, applied to the single
                    // resource variable.
                    boolean needInitializer = initializer == null || initializer.getType() == null
                            || prv.getType() == null
                            || !prv.getType().isAssignableFrom(initializer.getType());

                    if (needInitializer) {
                        queryAndNotify(editor, project, prv, startTime, shouldInvokePopup && PsiUtils.hasAssignmentTokenAsChild(prv));
                    }

                } else if (current instanceof PsiIfStatement) {
                    PsiIfStatement statement = (PsiIfStatement) current;

                    // Only an if statement without a condition is queried. Its popup flag is true
                    // exactly when the found character is '('.
                    if (statement.getCondition() == null) {
                        queryAndNotify(editor, project, statement, startTime, chars.charAt(nonWhitespaceOffset) == '(');
                    }

                } else if (current instanceof PsiWhileStatement) {
                    PsiWhileStatement statement = (PsiWhileStatement) current;
                    if (statement.getCondition() == null) {
                        queryAndNotify(editor, project, statement, startTime, chars.charAt(nonWhitespaceOffset) == '(');

                    }
                } else if (current instanceof PsiReturnStatement) {
                    PsiReturnStatement statement = (PsiReturnStatement) current;
                    // A bare return is queried with the invoke flag always set, whether or not the
                    // document changed.
                    if (statement.getReturnValue() == null) {
                        queryAndNotify(editor, project, statement, startTime, true);
                    }

                } else if (current instanceof PsiField) {
                    PsiField field = (PsiField) current;
                    queryAndNotify(editor, project, field, startTime, shouldInvokePopup);
                } else if (current instanceof PsiIdentifier) {
                    // An identifier inside a call queries that call. Otherwise the identifier
                    // itself is queried only when it resolves to a non-primitive cross-reference.
                    // Neither case sets the invoke flag.
                    PsiElement triggerElement = null;
                    PsiCallExpression parentCall = getCallExpressionParent(current);
                    if (parentCall != null) {
                        triggerElement = parentCall;
                    } else {
                        // this might trigger a call completion
                        XRefItem xref = CrossRefByDeclaration.resolveElementAt(current, nonWhitespaceOffset, editor, project);
                        if (xref != null && !xref.isPrimitive()) {
                            ObrolinUtils.LOG.debug("===== potential local completion query on: " + xref.getClassName());
                            triggerElement = current;
                        }
                    }

                    if (triggerElement != null) {
                        queryAndNotify(editor, project, triggerElement, startTime, false);
                    }
                } else if (current instanceof PsiCallExpression) {
                    PsiCallExpression call = (PsiCallExpression) current;
                    // A call reached through '(' or ',' is always queried with the invoke flag
                    // set.
                    queryAndNotify(editor, project, call, startTime, true);
                }
            }

            // Stored whether or not a query was issued, so the next call compares against this
            // edit.
            docLastModified = document.getModificationStamp();

        } catch (RuntimeException e) {
            ObrolinUtils.LOG.warn("Unexpected error while handling sentence completion", e);
        }

    }

    /**
     * Maps the trigger character to the element to query. For '=' it is the owner of the EQ token;
     * for '(' it is the if/while statement or the call of the token before it; for ',' it is the
     * enclosing call; otherwise it is the leaf itself. The result is null when nothing matches.
     */
    private PsiElement getElement(PsiFile file, CharSequence chars, int charOffset) {
        PsiElement element = null;
        char offsetChar = chars.charAt(charOffset);
        if (offsetChar == '=') {

            PsiElement elem = file.findElementAt(charOffset);

            if (elem instanceof PsiJavaToken) {
                IElementType tokenType = ((PsiJavaToken) elem).getTokenType();
                if (tokenType == JavaTokenType.EQ) {
                    PsiElement parent = elem.getParent();
                    if (parent instanceof PsiResourceVariable) {
                        element = parent;
                    } else if (parent instanceof PsiLocalVariable) {
                        // Moves up to the local variable's enclosing statement, which the check
                        // below selects only if it is a declaration statement.
                        parent = parent.getParent();
                    } else if (parent instanceof PsiField) {
                        element = parent;
                    }

                    // An assignment, a declaration statement or a resource list reached here
                    // replaces the earlier choice.
                    if (parent instanceof PsiAssignmentExpression ||
                            parent instanceof PsiDeclarationStatement ||
                            parent instanceof PsiResourceList) {
                        element = parent;
                    }
                }
            }

        } else if (offsetChar == '(') {

            // Looks at the token before '('. For `if (` that token is the keyword, whose parent is
            // the if statement; for `foo(` it is the name, whose enclosing call is the method
            // call.
            element = (PsiElement) getLastNonWhitespaceOffset(chars, charOffset - 1).map(prevNonWSOffset -> {
                PsiElement prevElement = file.findElementAt(prevNonWSOffset);
                PsiElement prevParent = (prevElement != null) ? prevElement.getParent() : null;
                PsiElement match = null;
                if (prevParent instanceof PsiIfStatement || prevParent instanceof PsiWhileStatement) {
                    match = prevParent;
                } else {
                    match = getCallExpressionParent(prevElement);
                }

                return match;
            }).orElse(null);

        } else if (offsetChar == ',') {

            element = getCallExpressionParent(file.findElementAt(charOffset));
        } else {
            element = file.findElementAt(charOffset);
            // A leaf accepted by the keyword pattern is replaced by its parent, so the statement
            // branches in handleSentenceCompletion see the statement rather than the keyword
            // token.
            if (ExpressionsCompletionContributor.KEYWORDS_PATTERN.accepts(element) && element != null) {
                element = element.getParent();
            }
        }
        return element;
    }

    /**
     * Finds the nearest strict ancestor that is a call expression, stopping at a lambda, method or
     * class boundary. An identifier inside a lambda body therefore does not pick up the call the
     * lambda is passed to.
     */
    private PsiCallExpression getCallExpressionParent(PsiElement element) {
        return (PsiCallExpression) PsiTreeUtil.getParentOfType(element, PsiCallExpression.class, true, PsiLambdaExpression.class, PsiMethod.class, PsiClass.class);
    }

    boolean isElementWithCondition(PsiElement element) {
        return element instanceof PsiIfStatement || element instanceof PsiWhileStatement;
    }

    /**
     * There are three trigger shapes. The first is whitespace typed right after an '=' token. The
     * second is '=' typed after whitespace or an identifier, as in `x =` or `x=`. The third is '('
     * typed inside an if/while statement, or after whitespace whose previous sibling is one. A
     * null position never triggers.
     */
    private boolean shouldInvokePopup(PsiElement position, char typeChar) {

        if (position == null)
            return false;

        boolean shouldInvoke = false;

        if (Character.isWhitespace(typeChar) && position instanceof PsiJavaToken &&
                ((PsiJavaToken) position).getTokenType() == JavaTokenType.EQ) {
            shouldInvoke = true;
        } else if (typeChar == '=' && (position instanceof PsiWhiteSpace || position instanceof PsiIdentifier)) {
            shouldInvoke = true;
        } else if (typeChar == '(' && (position instanceof PsiWhiteSpace && isElementWithCondition(position.getPrevSibling())
                || isElementWithCondition(position.getParent()))) {
            shouldInvoke = true;
        }

        return shouldInvoke;
    }

}
