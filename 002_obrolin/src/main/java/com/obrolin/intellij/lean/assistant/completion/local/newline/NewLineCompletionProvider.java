/*
 * Supplies basic-completion items inside a method. It builds a non-passive query for the element
 * at the caret, waits up to 100 ms and turns each result into a lookup item that shows the class
 * name and package. Selecting an item records the choice and auto-imports its fully qualified
 * name. After filling the menu, it reports that the menu opened and replaces its listener on the
 * active lookup. Failures are logged together with the query's variables and fields when those are
 * available.
 */
package com.obrolin.intellij.lean.assistant.completion.local.newline;

import com.obrolin.intellij.lean.assistant.completion.CompletionsLookupListener;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.CompletionEditorUtils;
import com.obrolin.intellij.lean.assistant.completion.local.CompletionEvents;
import com.obrolin.intellij.lean.assistant.completion.local.ProviderKind;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.NewLineCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.JavaCompletionSorting;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class NewLineCompletionProvider extends CompletionProvider<CompletionParameters> {

    private final NewLineCompletion newLineCompletion = new NewLineCompletion();
    /**
     * Kept between invocations so that the previous listener can be removed from the active lookup
     * before a new one is added.
     */
    private CompletionsLookupListener currentListener;
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
        PsiFile file = parameters.getOriginalFile();
        Editor editor = parameters.getEditor();
        Project project = editor.getProject();
        Document document = editor.getDocument();
        // Unlike the caret path, this one does not wait for a commit, and the action runs only if
        // the offset lies inside a method.
        newLineCompletion.executeNewLineAction(project, document, parameters.getOffset(), psiElement -> {
            QueryEventBuilder qeb = null;
            try {
                qeb = NewLineCompletionGetter.makeQuery(psiElement, false);
                // The 100 ms limit keeps the wait short on the completion path; qeb may be null
                // here, which the check below handles.
                Completions<NewLineCompletionBean> newLineCompletions = NewLineCompletionGetter.getCompletions(qeb, 100);
                if (qeb != null && newLineCompletions.hasCompletions()) {
                    // Adds Java sorting and replaces the matcher with a case-insensitive
                    // CamelHumpMatcher on the current prefix.
                    CompletionResultSet resultHolder = JavaCompletionSorting.addJavaSorting(parameters, result)
                            .withPrefixMatcher(new CamelHumpMatcher(result.getPrefixMatcher().getPrefix(), false));
                    // len counts down as items are added, so with three completions the items
                    // receive priorities 3, 2 and 1.
                    int len = newLineCompletions.getCompletions().size();
                    CompletionEvents.AnonymousEventData eventData = new CompletionEvents.AnonymousEventData(ProviderKind.NEW_LINE,
                            qeb.getPayload(),
                            newLineCompletions.getCompletions()).withTriggeredElement(psiElement.toString()).withCustomMenu(false);
                    Icon privateIcon = null;
                    for (NewLineCompletionBean completion : newLineCompletions.getCompletions()) {
                        // The private icon is loaded once, and only if some completion is private,
                        // then reused for later private items.
                        if (completion.isPrivate() && privateIcon == null) privateIcon = ObrolinIcons.getPrivateIcon();
                        Icon icon = completion.isPrivate() ? privateIcon : ObrolinIcons.OBROLIN_BLUE;
                        // len changes inside the loop, so the insert handler captures this item's
                        // value through the fixed copy priority instead.
                        int priority = len;
                        LookupElement lookupElement = new ObrolinLookupElement<>(LookupElementBuilder.create(completion.getClassName())
                                .withInsertHandler((insertContext, item) -> {
                                    try {
                                        // position of this completion in the original list
                                        int selectionIndex = newLineCompletions.getCompletions().size() - priority;
                                        CompletionEvents.menuSelected(eventData, selectionIndex, completion.getClassName() + " (" + completion.getPackageName() + ")",
                                                false);
                                        Collection<String> singletonForAutoImportOfType = Collections.singleton(completion.getFullyQualifiedName());
                                        // Imports the selected type into the original file; any
                                        // failure in this handler is logged and does not affect
                                        // the insertion.
                                        CompletionEditorUtils.autoImport(file, project, singletonForAutoImportOfType, false);
                                    } catch (Exception e1) {
                                        ObrolinUtils.LOG.warn("Error in new line completion insert handler", e1);
                                    }
                                }).withPresentableText(completion.getClassName()).withTailText(" (" + completion.getPackageName() + ")", true).withIcon(icon));
                        // The search query is attached as copyable user data only when
                        // CompletionUtils yields one.
                        Optional<String> searchQuery = CompletionUtils.getSearchQuery(completion.getFullyQualifiedName(), false);
                        if (searchQuery.isPresent()) {
                            lookupElement.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY, searchQuery.get());
                        }
                        resultHolder.addElement(lookupElement);
                        len--;
                    }
                    // The flag is true when the user had already typed a prefix when the menu
                    // opened.
                    CompletionEvents.menuOpened(eventData, !resultHolder.getPrefixMatcher().getPrefix().isEmpty());
                    // When no lookup is active, no listener is attached and currentListener is
                    // left as it was.
                    LookupEx activeLookup = LookupManager.getActiveLookup(parameters.getEditor());
                    if (activeLookup != null) {
                        if (currentListener != null) {
                            activeLookup.removeLookupListener(currentListener);
                        }
                        currentListener = new CompletionsLookupListener(eventData);
                        activeLookup.addLookupListener(currentListener);
                    }
                    resultHolder.addLookupAdvertisement("Super newLineCompletions by Obrolin");
                }
            } catch (Exception e) {
                // When both the builder and its payload exist, the message adds the context's
                // variables and fields.
                StringBuilder sb = new StringBuilder("Failed to query new line completions");
                if (qeb != null) {
                    QueryPayload payload = qeb.getPayload();
                    if (payload != null) {
                        InvocationContext invocationContext = payload.getContext();
                        sb.append(". variables = ").append(invocationContext.getVariables()).append(", fields = ").append(invocationContext.getFields());
                    }
                }
                ObrolinUtils.LOG.warn(sb.toString(), e);
            }
        });
    }
}
