/*
 * Fetches story completions for the caret position, waits a bounded time for them, and adds each
 * one that has a template to the IDE completion list as a template lookup element.
 * innerAddCompletions builds a query with StoriesCompletionHelper and asks StoriesCompletionGetter
 * for results. For assignment-kind providers it first works out which text on the current line the
 * template will replace. It then wraps the result set with Java sorting, and optionally with
 * StoriesPrefixMatcher, before adding elements. Once the elements are added, startListening
 * registers a lookup listener that gets the completions and the prefix in force. A timeout is
 * reported as a completion event; any other failure is logged and adds nothing.
 */
package com.obrolin.intellij.lean.assistant.completion.local.stories;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsListenerHelper;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionProvider;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.completion.local.CompletionEditorUtils;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.JavaCompletionSorting;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StoriesCompletionProvider extends PerformanceCompletionProvider<CompletionParameters> {
    /**
     * Waits 100 only when waiting for the response in the popup is enabled, otherwise just 1, so
     * completion is hardly delayed.
     */
    private static final long MAX_REQUEST_WAITING_TIME = ObrolinUtils.isWaitForResponseInPopup() ? 100L : 1;
    private static final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 2000;
    /**
     * Unit-test mode gets the longer 2000 wait so that test results do not depend on timing.
     */
    static final long MAX_WAITING_TIME = ApplicationManager.getApplication().isUnitTestMode() ? MAX_REQUEST_WAITING_TIME_FOR_TESTS : MAX_REQUEST_WAITING_TIME;
    private final ProviderKind providerKind;
    /**
     * When true, the result set's matcher is wrapped in StoriesPrefixMatcher before any element is
     * added.
     */
    private final boolean useCustomPrefixMatcher;

    public StoriesCompletionProvider(ProviderKind providerKind) {
        this(providerKind, false);
    }

    public StoriesCompletionProvider(ProviderKind providerKind, boolean useCustomPrefixMatcher) {
        this.providerKind = providerKind;
        this.useCustomPrefixMatcher = useCustomPrefixMatcher;
    }

    @Override
    public void innerAddCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
        if (!ObrolinUtils.isStoryCompletionsPermitted()) {
            return;
        }

        // Declared outside the try so the timeout handler can report it; it is still null if
        // makeQuery fails.
        QueryPayload payload = null;
        final PsiFile psiFile = parameters.getOriginalFile();
        final Editor editor = parameters.getEditor();
        Project project = psiFile.getProject();
        try {
            final QueryEventBuilder query = StoriesCompletionHelper.makeQuery(parameters, providerKind);
            // A null query means there is nothing to ask for, so no items are added.
            if (query == null) {
                return;
            }
            payload = query.getPayload();

            Completions<StoryCompletionBean> completions = StoriesCompletionGetter.INSTANCE.getCompletions(query, MAX_WAITING_TIME);
            if (!completions.hasCompletions()) {
                return;
            }

            ReplacementPart replacementPart = new ReplacementPart();

            // For assignments the replaced text runs from after the line's indentation up to the
            // caret: a line starting at 100 with a 4-space indent and the caret at 110 gives start
            // 104 and the 6 characters in [104, 110).
            if (ObrolinUtils.isStoryAssignmentPermitted() && providerKind == ProviderKind.ASSIGNMENT) {
                Document document = editor.getDocument();
                int currentLine = document.getLineNumber(parameters.getOffset());
                int staringLineOffset = document.getLineStartOffset(currentLine);
                replacementPart.start = staringLineOffset + CompletionEditorUtils.getIndent(document, parameters.getOffset()).length();
                // If the caret sits inside the leading whitespace, the start would pass the caret
                // and the range would be inverted, so a warning is logged and nothing is added.
                if (replacementPart.start > parameters.getOffset()) {
                    int endOffset = document.getLineEndOffset(currentLine);
                    TextRange lineRange = new TextRange(parameters.getOffset(), endOffset);
                    ObrolinUtils.LOG.warn("", new RuntimeException("About assignment stories - current offset is " + parameters.getOffset() + " and line offsets are [" + staringLineOffset + "," + endOffset + "]"));
                    return;
                }
                replacementPart.text = document.getText(new TextRange(replacementPart.start, parameters.getOffset()));
            }

            // The wrapped set is used both for adding elements and for the prefix handed to the
            // listener, so both see the same matcher.
            CompletionResultSet sorted = JavaCompletionSorting.addJavaSorting(parameters, replacePrefixMatcherIfNeeded(result));
            // Completions whose template is null are skipped, since a lookup element needs a
            // template.
            completions.getCompletions().stream()
                    .filter(v -> Objects.nonNull(v.getTemplate()))
                    .map(v -> createLookupElement(v, psiFile, project, replacementPart))
                    .forEach(sorted::addElement);
            // The listener gets the whole completion list, including entries that were filtered
            // out above.
            startListening(parameters, payload, completions.getCompletions(), sorted.getPrefixMatcher().getPrefix());
        } catch (QueryTimeoutException t) {
            // The timeout event records the provider kind, the payload if one was built, the wait
            // used and whether the cache was hit.
            CompletionEvents.gotTimeout(project, providerKind, "Menu", payload, parameters.getPosition().toString(), MAX_WAITING_TIME, t.isCacheHit(), Language.JAVA);
        } catch (Throwable t) {
            ObrolinUtils.LOG.warn("Failed to fill stories completions", t);
        }
    }

    @NotNull
    private CompletionResultSet replacePrefixMatcherIfNeeded(@NotNull CompletionResultSet result) {
        return useCustomPrefixMatcher ? result.withPrefixMatcher(new StoriesPrefixMatcher(result.getPrefixMatcher())) : result;
    }

    /**
     * Overload that uses no replacement, for callers without an assignment context.
     */
    ObrolinTemplateLookupElement createLookupElement(@NotNull StoryCompletionBean storyCompletionBean, @NotNull PsiFile psiFile, @NotNull Project project) {
        return createLookupElement(storyCompletionBean, psiFile, project, ReplacementPart.EMPTY);
    }

    private ObrolinTemplateLookupElement createLookupElement(@NotNull StoryCompletionBean storyCompletionBean, @NotNull PsiFile psiFile,
                                                            @NotNull Project project, @NotNull ReplacementPart replacementPart) {
        // Only templates built from prior code contain the $SELECTION$ placeholder (see
        // makeTemplate), so other completions get the EMPTY part, with null text and start -1.
        if (storyCompletionBean.getPriorCode() == null) {
            replacementPart = ReplacementPart.EMPTY;
        }
        TemplateImpl template = storyCompletionBean.getTemplate();
        // Tells the element whether the completion's used types are covered by the project
        // classpath.
        boolean presentInProject = CompletionUtils.isCoveredInClassPath(project, psiFile, storyCompletionBean.getUsedTypes(), Collections.emptyList());
        // The insert handler runs after insertion and auto-imports the completion's used types.
        ObrolinTemplateLookupElement lookupElement = ObrolinTemplateLookupElement.create(
                template, storyCompletionBean.isPrivate(), storyCompletionBean.getWeightedScore(),
                storyCompletionBean.isOutOfContext(), replacementPart.getText(), replacementPart.getStart(), presentInProject)
                .withQueryTypes(storyCompletionBean.getQueryTypes())
                .withOriginalAssignment(storyCompletionBean.getOriginalAssignment())
                .withSelectedText(replacementPart.getText())
                .withInsertHandler((ctx, item) -> CompletionEditorUtils.autoImport(
                        psiFile, project, new HashSet<>(storyCompletionBean.getUsedTypes()), false));
        // Copyable user-data flag that marks the element as a story completion.
        lookupElement.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_STORY_COMPLETION, true);
        return lookupElement;
    }

    /**
     * Failures here are only logged, so elements already added stay in the list even without a
     * listener.
     */
    void startListening(@NotNull CompletionParameters parameters, @Nullable QueryPayload payload, @NotNull List<StoryCompletionBean> completions, @NotNull String prefix) {
        try {
            final CompletionEvents.AnonymousEventData eventData =
                    new CompletionEvents.AnonymousEventData(providerKind, parameters.getOriginalFile().getProject(), payload, JavaLanguage.INSTANCE, completions);
            final StoryCompletionLookupListener lookupListener = new StoryCompletionLookupListener(eventData, prefix);
            CompletionsListenerHelper.INSTANCE.registerLookupListener(lookupListener, parameters.getEditor());
        } catch (Throwable t) {
            ObrolinUtils.LOG.warn("Failed to set lookup listener for stories", t);
        }
    }

    /**
     * Text and start offset of the part of the line a template replaces; null and -1 mean no
     * replacement. EMPTY is the shared no-replacement value, and innerAddCompletions writes only
     * to its own new instance.
     */
    static class ReplacementPart {
        private static final ReplacementPart EMPTY = new ReplacementPart();
        private String text = null;
        private int start = -1;

        private ReplacementPart() {
        }

        public String getText() {
            return text;
        }

        public int getStart() {
            return start;
        }
    }
}
