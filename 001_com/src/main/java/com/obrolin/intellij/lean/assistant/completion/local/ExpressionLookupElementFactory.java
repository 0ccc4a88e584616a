/*
 * Builds IntelliJ lookup elements for predicted Java expressions held in a LocalCompletion, and
 * installs the insert handlers that run once the user picks one. Each public creator passes
 * through innerCreateLookupElement, which builds the lookup string and the presentable item and
 * attaches the prediction data as copyable user data. The insert handlers first call
 * handleCompletionInsert, which writes the prolog text at the start of the line and then, once the
 * document is committed, prefetches the next-line and method completions. The assignment handler
 * also places parameter-info popups on the method calls inside the prediction, and on Tab it
 * removes leftover text after the insertion. The method variant then prefetches method-parameter
 * completions.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.local.method.MethodCompletion;
import com.obrolin.intellij.lean.assistant.completion.local.methodParameter.MethodParameterCompletion;
import com.obrolin.intellij.lean.assistant.completion.local.newline.NewLineCompletion;
import com.obrolin.intellij.lean.assistant.requests.MethodParameterQueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.MethodParameterQueryPayload;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionMemory;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.JavaMethodCallElement;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.hint.ParameterInfoController;
import com.intellij.codeInsight.hint.ShowParameterInfoContext;
import com.intellij.codeInsight.hint.api.impls.MethodParameterInfoHandler;
import com.intellij.codeInsight.hints.ParameterHintsPass;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.injected.editor.EditorWindow;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.ui.JBColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpressionLookupElementFactory {
    /**
     * Completion services that handleCompletionInsert queries with the element just before the
     * caret, so suggestions for the next position are requested right after an insertion.
     */
    private final NewLineCompletion newLineCompletion;
    private final MethodCompletion methodCompletion;
    /**
     * Sends the method-parameter query built in methodParameterCompletionsPrefetchingHandleInsert.
     */
    private final MethodParameterCompletion methodParameterCompletionsPrefetcher;

    public ExpressionLookupElementFactory() {
        newLineCompletion = new NewLineCompletion();
        methodCompletion = new MethodCompletion(Language.JAVA);
        methodParameterCompletionsPrefetcher = new MethodParameterCompletion();
    }

    /**
     * The prediction serves as both the presentable text and the inserted value.
     * locationInPrediction is used twice: as the PrioritizedLookupElement priority and, through
     * innerCreateLookupElement, as the stored priority user data.
     */
    public LookupElement createNewLineAssignmentLookupElement(@NotNull Editor editor, @NotNull Project project, @NotNull PsiFile file, LocalCompletion autoCompletion, String prediction, int locationInPrediction, Icon icon, boolean predictionContainsSemicolon, boolean precalculatedIsInClasspath) {
        return PrioritizedLookupElement.withPriority(
                innerCreateLookupElement(prediction, project, autoCompletion, prediction, locationInPrediction, getNewLineAssignmentCompletionIcon(icon, project, autoCompletion), predictionContainsSemicolon, "",
                        (insertionContext, lookupElement) -> {
                            // Imports the expression type before the prolog is inserted, so that
                            // the inserted text can refer to the type by its simple name.
                            CompletionEditorUtils.autoImport(file, project, Collections.singleton(autoCompletion.getExpressionType()), false);
                            // The auto-import changes the PSI, and the document must be unblocked
                            // before handleCompletionInsert edits it directly.
                            PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
                            handleCompletionInsert(insertionContext, editor, project, file, autoCompletion);
                        },
                        null
                        , precalculatedIsInClasspath)
                , locationInPrediction);
    }

    /**
     * The bound-completion icon is used only when the expression type resolves to a class in the
     * project's full scope. Otherwise the caller's icon is returned unchanged.
     */
    private Icon getNewLineAssignmentCompletionIcon(Icon icon, Project project, LocalCompletion autoCompletion) {
        PsiClass psiClass = JavaPsiFacade.getInstance(project).findClass(autoCompletion.getExpressionType(),
                GlobalSearchScope.allScope(project));

        if (psiClass != null) {
            icon = CompletionUtils.buildSpecialCompletionIcon(icon, ObrolinIcons.BOUND_COMPLETION, psiClass);
        }

        return icon;
    }

    /**
     * Returns null when the method has no containing class, because the later parameter prefetch
     * needs the class names. The lookup item shows the unqualified expression type as its type
     * text.
     */
    @Nullable
    public ObrolinLookupElement<LookupElement> createMethodAssignmentLookupElement(@NotNull Editor editor, @NotNull Project project, @NotNull PsiFile file, LocalCompletion autoCompletion, String completion, String insertText,
                                                                                  double locationInPrediction, Icon icon, boolean predictionContainsSemicolon, String obrolinToken, QueryEventBuilder builder,
                                                                                  @NotNull PsiMethod psiMethod, boolean precalculatedIsInClasspath) {
        final String methodName = psiMethod.getName();
        final PsiClass psiClass = psiMethod.getContainingClass();

        if (psiClass == null) {
            return null;
        }

        final String packageName = psiClass.getQualifiedName();
        final String className = psiClass.getName();

        // insertText is the presentable text and completion is the value that is actually
        // inserted. See innerCreateLookupElement.
        LookupElement lookupElement = innerCreateLookupElement(insertText, project, autoCompletion, completion, locationInPrediction, icon, predictionContainsSemicolon, obrolinToken,
                (insertionContext, lookupElement1) -> {
                    handleCompletionInsert(insertionContext, editor, project, file, autoCompletion);
                    // Runs after the prolog insertion and passes the qualified name and the simple
                    // name of the method's class, so the parameter query can identify the method.
                    methodParameterCompletionsPrefetchingHandleInsert(builder, packageName, className, methodName, editor, project);
                },
                PsiUtils.unqualifyDottedName(autoCompletion.getExpressionType()), precalculatedIsInClasspath);

        return new ObrolinLookupElement<>(lookupElement, autoCompletion.isPrivate());
    }

    /**
     * The display text starts with obrolinToken, and the same text is stored as the analytics
     * string.
     */
    public ObrolinLookupElement<LookupElement> createAssignmentLookupElement(@NotNull Editor editor, @NotNull Project project, @NotNull PsiFile file, LocalCompletion autoCompletion, String prediction, int locationInPrediction,
                                                                            double score, Icon icon, boolean predictionContainsSemicolon, String obrolinToken, PsiType expectedType, boolean inClasspath) {
        String displayText = obrolinToken + getPresentableText(autoCompletion, prediction, locationInPrediction);
        ObrolinLookupElement lookupElement = new ObrolinLookupElement<>(
                innerCreateLookupElement(displayText, project, autoCompletion, prediction, score, icon, predictionContainsSemicolon, obrolinToken,
                        (insertionContext, lookupElement1) -> {
                            handleCompletionInsert(insertionContext, editor, project, file, autoCompletion);
                            // The token length is passed because the inserted text starts with
                            // obrolinToken, so every offset into the prediction has to be shifted
                            // by it.
                            handleOpenVariables(editor, project, autoCompletion, prediction, expectedType, insertionContext, obrolinToken.length());
                            // Only a Tab completion (replace mode) can leave old text after the
                            // tail, so only that case is cleaned up.
                            if ('\t' == insertionContext.getCompletionChar()) {
                                int insertionTail = insertionContext.getTailOffset();
                                // When no '<' starts at the tail, findClosingDiamondBracket
                                // returns -1 and idx2 falls back to the tail itself.
                                int idx2 = Math.max(insertionTail, findClosingDiamondBracket(insertionContext.getDocument().getCharsSequence(), insertionTail));
                                // Example: the prediction ends in "()" and "<String>(x)" follows
                                // the tail. idx2 is tail + 8 and removal starts at the inserted
                                // "()" (before an appended ';'), so the inserted "()" and
                                // "<String>" both go and the existing "(x)" stays.
                                int toRemove = prediction.endsWith("()") && hasOpeningParenthesis(insertionContext.getDocument().getCharsSequence(), idx2) ? insertionTail - (predictionContainsSemicolon ? 2 : 3) : insertionTail;
                                // With no "()" match, toRemove is the tail, so only a following
                                // "<...>" is deleted. When idx2 equals toRemove, nothing is
                                // deleted.
                                if (idx2 > toRemove) {
                                    insertionContext.getDocument().deleteString(toRemove, idx2);
                                    insertionContext.commitDocument();
                                }
                            }
                        },
                        null
                        , inClasspath), autoCompletion.isPrivate(), expectedType);
        lookupElement.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_COMPLETION_ANALYTIC_STRING, displayText);
        return lookupElement;
    }

    /**
     * Skips whitespace starting at idx and reports whether the first non-whitespace character is
     * '('. For example, "  (x)" gives true.
     */
    public static boolean hasOpeningParenthesis(CharSequence sequence, int idx) {
        while (Character.isWhitespace(sequence.charAt(idx))) {
            idx++;
        }
        return sequence.charAt(idx) == '(';
    }

    /**
     * If a string at the given offset starts with angle brackets, finds the end of them, supporting nested angle brackets.
     *
     * @return the offset where angle brackets end, or -1 if this fragment doesn't begin with a correctly balanced pair of angle brackets
     */
    public static int findClosingDiamondBracket(CharSequence sequence, int idx) {
        // For example, with "<List<String>> x" at idx, the balance goes 1, 2, 1, 0, and the result
        // is idx + 14, the offset just past the second '>'. A '\n', ';' or '{' met before the
        // brackets balance gives -1.
        if (sequence.charAt(idx) != '<') return -1;

        int balance = 1;
        int curOffset = idx + 1;
        while (balance > 0) {
            switch (sequence.charAt(curOffset++)) {
                case '\n':
                case ';':
                case '{':
                    return -1;
                case '<':
                    balance++;
                    break;
                case '>':
                    balance--;
                    break;
            }
        }
        return balance == 0 ? curOffset : -1;
    }

    /**
     * Does nothing unless the completion has open variables and a call expression lies at the
     * inserted text (start offset plus token length). For each used method signature found in the
     * prediction, it opens a parameter-info popup at that call's '('.
     */
    private void handleOpenVariables(@NotNull Editor editor, @NotNull Project project, LocalCompletion autoCompletion, String prediction, PsiType expectedType, InsertionContext insertionContext, int storedTokenLength) {
        int elementStartOffset = insertionContext.getStartOffset();
        if (autoCompletion.getOpenVariables().isEmpty()) {
            return;
        }
        // Found before the loop below rewrites START_OFFSET, so this call is the one reset from
        // completion mode when the group is disposed.
        PsiCallExpression argumentsOwner = PsiTreeUtil.findElementOfClassAtOffset(
                insertionContext.getFile(), insertionContext.getStartOffset() + storedTokenLength, PsiCallExpression.class, false);
        if (argumentsOwner == null) {
            return;
        }
        // Ties every popup created below to the editor's lifetime. Disposing the group closes the
        // popups and turns completion mode off on argumentsOwner.
        ParameterInfoControllerGroup group = new ParameterInfoControllerGroup();
        Disposer.register(group, () -> JavaMethodCallElement.setCompletionMode(argumentsOwner, false));
        EditorUtil.disposeWithEditor(editor, group);
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);

        // Starting at -1 makes the first search begin at index 0. Each later signature is searched
        // from the previous match, so repeated names are matched in order.
        int position = -1;
        Map<String, Integer> foundMethods = new HashMap<>();
        for (MethodSignature methodSignature : autoCompletion.getUsedMethodsSignatures()) {
            int methodCallPosition = getMethodCallPosition(methodSignature, prediction, position);
            // A signature whose name is not in the prediction is logged and skipped, and the
            // popups for the other signatures are still shown.
            if (methodCallPosition == -1) {
                String message = "Error finding index of method call in prediction. locationInPrediction = " + position
                        + ", prediction = " + prediction + ", methodName = " + methodSignature.getMethodName()
                        + ", found methods = " + foundMethods;
                ObrolinUtils.LOG.warn(message, new IllegalArgumentException(message));
                continue;
            }
            position = methodCallPosition;
            foundMethods.put(methodSignature.getMethodName(), position);
            // position is the index just past the name, which is the '(' of the call, so offset
            // points just after that '(' in the document.
            int offset = elementStartOffset + position + 1;

            PsiClass psiClass;
            // When the target type is the expected type, its class comes straight from the
            // expected PsiType, with no lookup by name.
            if (methodSignature.getTargetType().getFullyQualifiedName().equals(expectedType.getCanonicalText())) {
                psiClass = PsiTypesUtil.getPsiClass(expectedType);
            } else {
                psiClass = JavaPsiFacade.getInstance(project).findClass(methodSignature.getTargetType().getFullyQualifiedName(), scope);
            }

            if (psiClass != null) {
                Optional<PsiMethod> optionalPsiMethod = PsiUtils.methodSignatureToPsiMethod(project, psiClass, methodSignature);
                if (optionalPsiMethod.isPresent()) {
                    // addHints and showParameterHints read the start offset from this map, so
                    // rewriting START_OFFSET points them at this call instead of at the start of
                    // the element.
                    insertionContext.getOffsetMap().addOffset(CompletionInitializationContext.START_OFFSET, offset + storedTokenLength);
                    addHints(insertionContext, optionalPsiMethod.get(), group);
                }
            }
        }

        // Only the first open variable marked for hint display is used, and only its first
        // location.
        Optional<LocalCompletion.OpenVariable> reversed = autoCompletion.getOpenVariables().stream().filter(ov -> ov.isDisplayAsHint()).findFirst();
        if (reversed.isPresent() && reversed.get().getLocations().length > 0) {
            // For example, with the caret at 100, a prediction of length 20 and a first location
            // of 5, the caret moves to 100 - 20 + 5 - 1 = 84.
            editor.getCaretModel().moveToOffset(editor.getCaretModel().getOffset() - prediction.length() + reversed.get().getLocations()[0] - 1);
        }
    }

    /**
     * Returns the index just past the call name in the prediction, or -1 if it is absent. For
     * example, in "new Foo(a).bar(b)" a signature targeting x.Foo gives 7. Searching from 7, a
     * later signature for bar gives 14, which is the '(' before b.
     */
    private static int getMethodCallPosition(MethodSignature methodSignature, String prediction, int position) {
        String newConstructor = "new " + PsiUtils.unqualifyDottedName(methodSignature.getTargetType().getFullyQualifiedName());
        int foundNewPosition = prediction.indexOf(newConstructor, position);
        String methodName;
        // The constructor form wins only when it occurs after position. Otherwise the plain method
        // name is searched from position.
        if (foundNewPosition > position) {
            methodName = newConstructor;
            position = foundNewPosition;
        } else {
            position = prediction.indexOf(methodSignature.getMethodName(), position);
            if (position < 0) {
                return -1;
            }
            methodName =  methodSignature.getMethodName();
        }
        position += methodName.length();
        return position;
    }


    /**
     * Does nothing when no call expression covers the current start offset, or when the editor is
     * an injected-language window.
     */
    private void addHints(InsertionContext insertionContext, PsiMethod selectedMethod, ParameterInfoControllerGroup group) {
        PsiCallExpression call = PsiTreeUtil.findElementOfClassAtOffset(insertionContext.getFile(), insertionContext.getStartOffset(), PsiCallExpression.class, false);
        if (call == null) return;
        Editor editor = insertionContext.getEditor();
        if (editor instanceof EditorWindow) {
            return;
        }
        showParameterHints(insertionContext, selectedMethod, call, group);
    }

    private void showParameterHints(InsertionContext context, PsiMethod selectedMethod, PsiCallExpression call, ParameterInfoControllerGroup group) {
        Editor editor = context.getEditor();
        Project project = context.getProject();
        Document document = editor.getDocument();
        // Postponed PSI operations are flushed first, because the parameter-info lookup below
        // reads the PSI at these offsets.
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);

        int lbraceOffset = context.getStartOffset();
        int offset = lbraceOffset - 1;

        MethodParameterInfoHandler handler = new MethodParameterInfoHandler();
        ShowParameterInfoContext infoContext = new ShowParameterInfoContext(editor, project, context.getFile(), lbraceOffset, offset);
        // Stops when the call has become invalid or the handler cannot find an argument list at
        // the brace offset.
        if (!call.isValid() || !(handler.findElementForParameterInfo(infoContext) != null)) return;

        // Completion mode is switched back off by the disposer registered in handleOpenVariables.
        JavaMethodCallElement.setCompletionMode(call, true);
        group.addController(new ParameterInfoController(project, editor, lbraceOffset, infoContext.getItemsToShow(), null, call.getArgumentList(), handler, false, false));

        // If the editor, and with it the group, is already disposed, the method choice and the
        // hint update are skipped.
        if (!Disposer.isDisposed(group)) {
            CompletionMemory.registerChosenMethod(selectedMethod, call);
            ParameterHintsPass.syncUpdate(call, editor);
        }
    }

    /**
     * Owns the popups created for one insertion, so a single dispose closes all of them.
     */
    static class ParameterInfoControllerGroup implements Disposable {
        private final List<ParameterInfoController> myControllers = new ArrayList<>();

        private ParameterInfoControllerGroup() {
        }

        public void addController(ParameterInfoController controller) {
            myControllers.add(controller);
        }

        @Override
        public void dispose() {
            for (ParameterInfoController controller : myControllers) {
                controller.dispose();
            }
        }
    }

    /**
     * The first argument is only the presentable text. The inserted text is obrolinToken +
     * stringValue, with ';' appended unless the prediction already has one.
     */
    private LookupElement innerCreateLookupElement(String prediction, @NotNull Project project, LocalCompletion autoCompletion, String stringValue, double locationInPrediction, Icon icon, boolean predictionContainsSemicolon, String obrolinToken,
                                                   InsertHandler<LookupElement> handler, @Nullable String typeText, boolean inClasspath) {
        // For example, with token "T", value "a = b" and no semicolon in the prediction, the
        // lookup string is "Ta = b;".
        String lookupString = obrolinToken + stringValue + (predictionContainsSemicolon ? "" : ";");
        PsiElement psiElement = createElementWithJavaDoc(project, autoCompletion);
        // The lookup item is backed by a PSI element only when there are artifact names to show in
        // a doc comment.
        LookupElementBuilder lookupElementBuilder = psiElement == null ? LookupElementBuilder.create(lookupString) : LookupElementBuilder.create(psiElement, lookupString);
        lookupElementBuilder = lookupElementBuilder
                .withInsertHandler(handler)
                .withPresentableText(prediction)
                .withIcon(icon);

        if (typeText != null) {
            lookupElementBuilder = lookupElementBuilder.withTypeText(typeText);
        }
        // Items outside the classpath are shown in red, and their type text is replaced with "Not
        // in classpath". Their stored priority is lowered by 20, so a priority of 3.0 becomes
        // -17.0.
        if (!inClasspath) {
            lookupElementBuilder = lookupElementBuilder.withItemTextForeground(JBColor.RED).withTypeText("Not in classpath");
            locationInPrediction -= 20.0;
            lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_NON_CLASSPATH_COMPLETION, true);
        }
        // The completion's search query, the completion object itself and the priority travel with
        // the item as copyable user data, for use after it is chosen.
        lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY, autoCompletion.getSearchQuery());
        lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY_DATA_PROVIDER, autoCompletion);
        lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY, locationInPrediction);
        lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_COMPLETION_ANALYTICS, autoCompletion);
        return lookupElementBuilder;
    }

    /**
     * Returns null when there is no javadoc. Otherwise it returns a synthetic field whose doc
     * comment lists the source artifacts.
     */
    private PsiElement createElementWithJavaDoc(Project project, LocalCompletion autoCompletion) {
        Optional<String> javadoc = buildLookupElementJavaDoc(autoCompletion);
        if (!javadoc.isPresent()) {
            return null;
        }

        PsiElementFactory psiElementFactory = JavaPsiFacade.getElementFactory(project);
        PsiDocComment comment = psiElementFactory.createDocCommentFromText(javadoc.get());

        // For example, an expression type a.b.Foo gives the field text "Foo assignment".
        String fieldText = new StringBuilder(PsiUtils.unqualifyDottedName(autoCompletion.getExpressionType())).append(" assignment").toString();
        PsiClass psiClass = JavaPsiFacade.getInstance(project).findClass(autoCompletion.getExpressionType(),
                GlobalSearchScope.allScope(project));

        // The resolved class, which may be null, serves only as the context for parsing the field
        // text.
        PsiField field = psiElementFactory.createFieldFromText(fieldText, psiClass);
        if (field != null) {
            field.addBefore(comment, field.getFirstChild());
        }

        return field;
    }

    /**
     * An empty result, when the artifact names are null or empty, makes the lookup element carry
     * no PSI element.
     */
    private Optional<String> buildLookupElementJavaDoc(LocalCompletion autoCompletion) {
        String[] artifactNames = autoCompletion.getArtifactNames();

        if (artifactNames == null || artifactNames.length == 0) {
            return Optional.empty();
        }

        StringBuilder sb = new StringBuilder()
                .append("/**")
                .append("Taken from:").append("<ul>");
        for (String artifactName : autoCompletion.getArtifactNames()) {
            sb.append("<li>").append(artifactName);
        }
        sb.append("*/");

        return Optional.of(sb.toString());
    }

    /**
     * Any exception, both here and in the deferred prefetch, is logged and not rethrown, so a
     * failure never aborts the insertion.
     */
    private void handleCompletionInsert(InsertionContext insertionContext, @NotNull Editor editor, @NotNull Project project, @NotNull PsiFile file, LocalCompletion autoCompletion) {
        try {
            Document document = editor.getDocument();
            int elementStartOffset = insertionContext.getStartOffset();
            // The prolog goes at the start of the line that holds the inserted element, not at the
            // caret.
            int startLineOffset = document.getLineStartOffset(document.getLineNumber(elementStartOffset));
            CompletionEditorUtils.insertPrologText(editor, startLineOffset, autoCompletion.getPrologWithoutOpenVariables(), autoCompletion.getPrologTypes(), autoCompletion.getUsedTypes(), file);
            // Waits for the PSI to be committed, because the prolog insertion just changed the
            // document and the element lookup below needs the up-to-date PSI.
            PsiDocumentManager.getInstance(project).performForCommittedDocument(editor.getDocument(), () -> {
                try {
                    // The offset minus 1 selects the element that ends at the caret, which is the
                    // last inserted character.
                    PsiElement caretElement = file.findElementAt(editor.getCaretModel().getOffset() - 1);
                    if (caretElement != null) {
                        newLineCompletion.queryAndNotify(editor, project, caretElement, System.currentTimeMillis());
                        methodCompletion.queryByCaretElement(editor, project, caretElement);
                    }
                } catch (Exception e) {
                    ObrolinUtils.LOG.warn("Error prefetching from expression completion insert handler", e);
                }
            });
        } catch (Exception e) {
            ObrolinUtils.LOG.warn("Error in expression completion insert handler", e);
        }
    }

    /**
     * Prefixes "..." when the prolog contains the method target. It uses the display string at
     * index when that array is long enough, and otherwise the prediction. For example, two display
     * strings with index 2 give the prediction.
     */
    private String getPresentableText(LocalCompletion autoCompletion, String prediction, int index) {
        return (autoCompletion.isPrologContainsMethodTarget() ? "..." : "") +
                ((autoCompletion.getIjDisplayStrings() != null && autoCompletion.getIjDisplayStrings().length > index) ?
                        autoCompletion.getIjDisplayStrings()[index]
                        : prediction);
    }

    /**
     * Runs only when literal method-parameter completion is active in the persisted state. A null
     * builder ends it silently, and runtime failures are logged.
     */
    public void methodParameterCompletionsPrefetchingHandleInsert(QueryEventBuilder queryEventBuilder, String qualifiedClassName, String className, String methodName, @NotNull Editor editor, @NotNull Project project) {
        try {
            if (ObrolinPersistentState.getInstance().getState().isLiteralMethodParameterCompletionActive()) {
                MethodParameterQueryEventBuilder methodParameterQueryEventBuilder = JavaEventBuilders.buildMethodParameterQuery();
                if (methodParameterQueryEventBuilder == null) return;
                MethodParameterQueryPayload methodParameterQueryPayload = methodParameterQueryEventBuilder.getOrCreatePayload();
                // The invocation context is copied from the query that produced the chosen
                // completion, so the parameter query refers to the same request.
                methodParameterQueryEventBuilder.withInvocationContext(queryEventBuilder.getPayload().getContext());
                methodParameterQueryPayload.setQualifiedClassName(qualifiedClassName);
                methodParameterQueryPayload.setClassName(className);
                methodParameterQueryPayload.setMethodName(methodName);
                methodParameterCompletionsPrefetcher.executePrefetchQuery(methodParameterQueryEventBuilder, methodName, System.currentTimeMillis(), editor, project);
            }
        } catch (RuntimeException e) {
            ObrolinUtils.LOG.warn("Error in method parameter completions prefetching insert handler.", e);
        }
    }
}
