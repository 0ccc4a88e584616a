/*
 * Supplies expression completions: for each request it builds a query from the grandparent of the
 * caret element, waits a bounded time for local completions, and turns every prediction into a
 * prioritized lookup element. Each element's insert handler reports the selection, inserts the
 * completion's prolog, and then, once the document is committed, prefetches new-line and method
 * completions at the caret. A per-request DataContainer carries the triggering element's kind and
 * text into event reporting, timeouts included. The instance keeps the last lookup listener so it
 * can be detached before a new one is attached.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.lean.assistant.completion.CompletionsLookupListener;
import com.obrolin.intellij.lean.assistant.completion.local.method.MethodCompletion;
import com.obrolin.intellij.lean.assistant.completion.local.newline.NewLineCompletion;
import com.obrolin.intellij.lean.assistant.model.LocalCompletion;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinPersistentState;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.JBColor;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ExpressionsCompletionProvider extends CompletionProvider {
    private final long MAX_REQUEST_WAITING_TIME = 250L;
    private final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 2000L;
    /**
     * 250 ms normally, 2000 ms in unit test mode; this bound is passed to the completion wait and
     * reported on timeout.
     */
    private final long MAX_WAITING_TIME = ApplicationManager.getApplication().isUnitTestMode() ?
            MAX_REQUEST_WAITING_TIME_FOR_TESTS : MAX_REQUEST_WAITING_TIME;
    private CompletionsLookupListener currentListener;
    private final NewLineCompletion newLineCompletion = new NewLineCompletion();
    private final MethodCompletion methodCompletion = new MethodCompletion();

    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
        final PsiFile file = parameters.getOriginalFile();
        final Editor editor = parameters.getEditor();
        final Project project = editor.getProject();
        boolean isAutoPopup = parameters.isAutoPopup();
        if (project == null) {
            return;
        }
        QueryEventBuilder qeb = null;
        DataContainer container = new DataContainer();
        try {

            // Rewraps the typed prefix in a camel-hump matcher with case sensitivity off; all
            // elements are added through this result set.
            final CompletionResultSet resultHolder = result.withPrefixMatcher(new CamelHumpMatcher(
                    result.getPrefixMatcher().getPrefix(), false));
            qeb = getQueryEventBuilder(parameters, editor, isAutoPopup, container);
            // Waits at most MAX_WAITING_TIME; an expired wait throws QueryTimeoutException, which
            // is reported by the catch below instead of showing items.
            List<LocalCompletion> localCompletions = LocalCompletionGetter.getCompletions(qeb, MAX_WAITING_TIME).getCompletions();

            if (qeb == null || localCompletions.isEmpty()) {
                return;
            }

            // The semicolon is left off when anything but whitespace follows the caret on the same
            // line, or when the container flags it.
            boolean shouldSkipSemicolon = container.skipSemicolon || isFollowedByText(editor.getDocument(), parameters.getOffset());
            // len starts at the number of completions, not predictions; each completion's
            // predictions share the current len as priority, and len drops once per prediction
            // added. Three single-prediction completions get priorities 3, 2, 1, so earlier
            // completions rank higher.
            int len = localCompletions.size();
            CompletionEvents.AnonymousEventData eventData = new CompletionEvents.AnonymousEventData(container.elementSubKind, qeb.getPayload(), localCompletions)
                    .withTriggeredElement(container.triggeredElement)
                    .withCustomMenu(isAutoPopup);
            Icon privateIcon = null;

            for (LocalCompletion lc : localCompletions) {
                // The private icon is looked up lazily, at most once per request, and reused for
                // later private completions.
                if (lc.isPrivate() && privateIcon == null) {
                    privateIcon = ObrolinIcons.getPrivateIcon();
                }
                Icon icon = lc.isPrivate() ? privateIcon : ObrolinIcons.OBROLIN_BLUE;
                int priority = len;
                String[] predictions = lc.getPredictions();
                for (int i = 0; i < predictions.length; i++) {
                    try {
                        String prediction = predictions[i];
                        resultHolder.addElement(createLookupElement(eventData, editor, project, file, lc, prediction, i, priority, icon, shouldSkipSemicolon));
                        len--;
                    } catch (Exception e) {
                        ObrolinUtils.LOG.warn("Error creating expression completion lookup element", e);
                    }
                }
            }
            // Checked on the rewrapped result set, so this reflects the prefix the camel-hump
            // matcher was built with.
            boolean noPrefix = resultHolder.getPrefixMatcher().getPrefix().isEmpty();

            CompletionEvents.menuOpened(eventData, !noPrefix);
            LookupEx activeLookup = LookupManager.getActiveLookup(parameters.getEditor());
            if (activeLookup != null) {
                // Detaching the previous listener keeps a lookup from reporting the same selection
                // through listeners from earlier requests.
                if (currentListener != null) {
                    activeLookup.removeLookupListener(currentListener);
                }
                currentListener = new CompletionsLookupListener(eventData);
                activeLookup.addLookupListener(currentListener);
            }

            resultHolder.addLookupAdvertisement("Super completions by Obrolin");
            // With an auto-popup and no typed prefix, stopHere keeps later contributors from
            // adding items, so the menu holds only these completions.
            if (noPrefix && isAutoPopup) {
                resultHolder.stopHere();
            }

        } catch (QueryTimeoutException e) {
            // qeb may still be null here if the timeout came before it was assigned, so the
            // payload is passed only when present.
            CompletionEvents.gotTimeout(container.elementSubKind, "Menu", qeb == null ? null : qeb.getPayload(), container.triggeredElement, MAX_WAITING_TIME, e.isCacheHit());
        } catch (Exception e) {
            SentenceCompletion.INSTANCE.notifyOnCompletionError(e, qeb);
        }
    }

    /**
     * Uses the grandparent of the caret leaf as the focal element, records it in the container for
     * event reporting, then builds the query from it; returns null when the leaf has no
     * grandparent.
     */
    private QueryEventBuilder getQueryEventBuilder(@NotNull CompletionParameters parameters, Editor editor, boolean isAutoPopup, DataContainer dataContainer) {
        PsiElement position = parameters.getPosition();
        if (position.getParent() != null) {
            PsiElement focalElement = position.getParent().getParent();
            if (focalElement != null) {
                dataContainer.setElement(focalElement);
                return LocalCompletionGetter.makeQuery(editor, focalElement, isAutoPopup);
            }
        }
        // The RuntimeException is created only to give the warning a stack trace and the position
        // details; it is not thrown.
        ObrolinUtils.LOG.warn("Missing focal parent.", new RuntimeException("Failed to find focal element for expression completion. Consider re-using old code as fallback. Position = " + parameters.getPosition() +
                ", position parent = " + parameters.getPosition().getParent() +
                ", position grandparent = " + (position.getParent() != null ? position.getParent().getParent() : null)));
        return null;
    }

    private ObrolinLookupElement<LookupElement> createLookupElement(CompletionEvents.AnonymousEventData eventData, @NotNull Editor editor, @NotNull Project project, @NotNull PsiFile file, LocalCompletion lc,
                                                                   String prediction, int predictionIndex, int priority, Icon icon, boolean shouldSkipSemicolon) {
        // Turns priority back into a position: if the event data holds three suggestions,
        // priorities 3, 2, 1 give selection indices 0, 1, 2.
        int selectionIndex = eventData.getSuggestions().size() - priority;
        String lookupString = prediction + (shouldSkipSemicolon ? "" : ";");
        List<String> allRequiredClasses = new ArrayList<>();
        // Collects every type the completion needs (its expression type unless primitive, plus
        // used and prolog types) for the classpath check below.
        if (!PsiUtils.isPrimitiveTypeSignature(lc.getExpressionType())) {
            allRequiredClasses.add(lc.getExpressionType());
        }
        allRequiredClasses.addAll(lc.getUsedTypes());
        allRequiredClasses.addAll(lc.getPrologTypes());

        PsiElement javaDocElement = createElementWithJavaDoc(project, lc);
        // When the completion has artifact names, the element wraps a dummy field carrying a doc
        // comment, so the lookup documentation can list them.
        LookupElementBuilder lookupElementBuilder = javaDocElement == null ? LookupElementBuilder.create(lookupString) : LookupElementBuilder.create(javaDocElement, lookupString);

        // The handler captures selectionIndex and prediction from this call, so each element
        // reports its own position when chosen.
        lookupElementBuilder = lookupElementBuilder.withInsertHandler((insertContext, item) -> {
            handleCompletionInsert(insertContext, eventData, editor, project, file, lc, selectionIndex, prediction);
        });

        lookupElementBuilder = lookupElementBuilder
                .withPresentableText(getPresentableText(lc, prediction, predictionIndex))
                .withIcon(icon);

        // Only after generation 7: items whose types or methods are missing from the classpath are
        // shown in red with a note and lose 20 priority, sinking below the others.
        if (ObrolinPersistentState.getInstance().getState().getGeneration() > 7) {
            boolean areAllInClassPath = CompletionUtils.areAllInClassPath(project, allRequiredClasses, lc.getUsedMethodsSignatures());
            if (!areAllInClassPath) {
                lookupElementBuilder = lookupElementBuilder.withItemTextForeground(JBColor.RED).withTypeText("Not in classpath");
                priority = priority - 20;
            }
        }

        // The completion's search query travels with the element as copyable user data under the
        // plugin's key.
        lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY, lc.getSearchQuery());

        return new ObrolinLookupElement<>(PrioritizedLookupElement.withPriority(lookupElementBuilder, priority));
    }

    private PsiElement createElementWithJavaDoc(Project project, LocalCompletion localCompletion) {
        Optional<String> commentText = buildLookupElementJavaDoc(localCompletion);
        if (!commentText.isPresent()) {
            return null;
        }
        PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(project);

        PsiDocComment comment = elementFactory.createDocCommentFromText(commentText.get());
        // The field text is the unqualified expression type followed by the name "assignment"; the
        // class found for the full type name is passed as context and may be null when not found.
        StringBuilder dummyFieldText = new StringBuilder(PsiUtils.unqualifyDottedName(localCompletion.getExpressionType())).append(" assignment");
        PsiClass realExpressionTypeClass = JavaPsiFacade.getInstance(project).findClass(localCompletion.getExpressionType(), GlobalSearchScope.allScope(project));
        PsiField dummyField = elementFactory.createFieldFromText(dummyFieldText.toString(), realExpressionTypeClass);
        if (dummyField != null) {
            // The doc comment is placed before the field's first child so that it becomes the
            // field's documentation.
            dummyField.addBefore(comment, dummyField.getFirstChild());
        }

        return dummyField;
    }

    private Optional<String> buildLookupElementJavaDoc(LocalCompletion localCompletion) {
        String[] artifactNames = localCompletion.getArtifactNames();
        if (artifactNames == null || artifactNames.length == 0) {
            return Optional.empty();

        }
        StringBuilder sb = new StringBuilder("/**Taken from:<ul>");
        for (String artifactName : localCompletion.getArtifactNames()) {
            sb.append("<li>").append(artifactName);
        }
        sb.append("*/");
        return Optional.of(sb.toString());
    }

    private String getPresentableText(LocalCompletion lc, String prediction, int index) {
        // Uses the display string at the same index as the prediction when one exists, else the
        // raw prediction; with one display string, index 1 falls back to the prediction. A "..."
        // prefix marks a prolog containing the method target.
        return (lc.isPrologContainsMethodTarget() ? "..." : "") + (lc.getIjDisplayStrings() != null && lc.getIjDisplayStrings().length > index ? lc.getIjDisplayStrings()[index] : prediction);
    }

    private void handleCompletionInsert(InsertionContext insertContext, CompletionEvents.AnonymousEventData eventData, @NotNull final Editor editor, @NotNull final Project project, @NotNull final PsiFile file, LocalCompletion lc, int selectionIndex, String prediction) {
        try {
            Editor insertEditor = insertContext.getEditor();
            Document document = insertEditor.getDocument();
            //noinspection ConstantConditions
            int startPrologOffset = document.getLineStartOffset(document.getLineNumber(insertContext.getStartOffset()));
            Collection<String> prolog = lc.getProlog();
            CompletionEvents.menuSelected(eventData, selectionIndex, prediction, !prolog.isEmpty(), lc.getExpressionType(), lc.getManualCompletionsAction());
            CompletionEditorUtils.insertPrologText(insertContext.getEditor(), startPrologOffset, prolog, lc.getPrologTypes(), lc.getUsedTypes(), file);
            //noinspection ConstantConditions
            PsiDocumentManager.getInstance(project).performForCommittedDocument(editor.getDocument(), () -> {
                try {
                    // One character back from the caret gives the element the completion just
                    // ended with, not whatever follows it.
                    int prefetchOffset = editor.getCaretModel().getOffset() - 1;
                    PsiElement elementAtCaret = file.findElementAt(prefetchOffset);
                    if (elementAtCaret != null) {
                        newLineCompletion.queryAndNotify(editor, project, elementAtCaret, System.currentTimeMillis());
                        methodCompletion.queryByCaretElement(elementAtCaret, System.currentTimeMillis());
                    }
                } catch (Exception re) {
                    // Prefetch errors are logged here so they never undo or block the insertion
                    // that already happened.
                    ObrolinUtils.LOG.warn("Error prefetching from expression completion insert handler", re);
                }
            });
        } catch (Exception e) {
            ObrolinUtils.LOG.warn("Error in expression completion insert handler", e);
        }
    }

    private boolean isFollowedByText(@NotNull Document document, int offset) {
        int line = document.getLineNumber(offset);
        int endOffset = document.getLineEndOffset(line);
        // True when non-whitespace remains between the caret and the line end; a caret right
        // before ")" gives true, so no semicolon is added.
        return !document.getText(TextRange.create(offset, endOffset)).trim().isEmpty();
    }

    /**
     * Per-request holder; until setElement runs, the kind stays ASSIGNMENT and the triggered
     * element stays null, which is what timeout events then report.
     */
    private class DataContainer {
        private volatile String triggeredElement;
        private volatile ProviderKind elementSubKind = ProviderKind.ASSIGNMENT;
        private volatile boolean skipSemicolon = false;

        DataContainer() {
        }

        void setElement(@NotNull PsiElement element) {
            // The kind is derived from the focal element itself, and its string form is kept as
            // the triggered-element text for events.
            ProviderKind subKind = ProviderKind.valueOf(element);
            triggeredElement = element.toString();
            elementSubKind = subKind;
        }
    }
}
