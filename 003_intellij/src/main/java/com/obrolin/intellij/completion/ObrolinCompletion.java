/*
 * Registers one provider for basic completion, both inside Javadoc and in ordinary comments. The
 * provider keeps only positions whose text starts with the prefix. It strips the IDE's caret
 * marker and the prefix, then asks the shared search client for typeahead results. Each result
 * becomes a lookup item that shows the result text and carries a TypeaheadElement holding the task
 * id and the query. The shared insert handler then acts on the chosen item.
 */
package com.obrolin.intellij.completion;

import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.intellij.typeahead.TypeaheadElement;
import com.obrolin.service.client.ObrolinConnectionException;
import com.obrolin.service.client.ObrolinHttpException;
import com.obrolin.service.client.SearchClient;
import com.obrolin.service.client.TypeaheadResult;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Offers Obrolin typeahead suggestions when the user types a query inside a comment that starts
 * with "//.".
 */
class ObrolinCompletion extends CompletionContributor {

    private static final String OBROLIN_COMPLETION_PREFIX = "//.";
    /**
     * The IDE puts this dummy identifier at the caret in the copy of the file it completes in, so
     * it shows up in the position text and must be removed before the query is sent.
     */
    private static final String INTELLIJ_TOKEN = "IntellijIdeaRulezzz";
    private static final LookupElementRenderer<LookupElement> OBROLIN_MATCH_RENDERER = new LookupElementRenderer<LookupElement>() {
        @Override
        public void renderElement(LookupElement element, LookupElementPresentation presentation) {

        }
    };
    private static final ObrolinCompletionProvider cp = new ObrolinCompletionProvider();
    /**
     * Fetched once when the class loads and shared by every completion request.
     */
    private static final SearchClient sc = ObrolinMain.getSearchClient();
    private static final ObrolinInsertHandler insertHandler = new ObrolinInsertHandler();

    public ObrolinCompletion() {
        // Two patterns cover elements inside doc comments and positions that are themselves
        // comments; the prefix check in the provider filters both.
        extend(CompletionType.BASIC, PsiJavaPatterns.psiElement().inside(PsiDocComment.class), cp);
        extend(CompletionType.BASIC, PsiJavaPatterns.psiElement(PsiComment.class), cp);
    }


    private static class ObrolinCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        public void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet resultSet) {
            PsiElement position = parameters.getPosition();
            String text = position.getText();
            // For example, "//. sort list" passes, while "// sort list" and Javadoc text return
            // with no suggestions.
            if (!text.startsWith(OBROLIN_COMPLETION_PREFIX)) {
                return;
            }
            if (text.length() < 2)
                return;
            // Traced: "//. sort listIntellijIdeaRulezzz" becomes "//. sort list", then " sort
            // list", then "sort list"; every occurrence of the prefix is removed, not only the
            // leading one.
            text = text.replace(INTELLIJ_TOKEN, "");
            text = text.replace(OBROLIN_COMPLETION_PREFIX, "");
            text = text.trim();
            try {
                List<TypeaheadResult> items = ObrolinCompletion.sc.typeahead(text);
                for (TypeaheadResult thr : items) {
                    // The cleaned query is kept so the insert handler knows how many characters to
                    // delete.
                    TypeaheadElement ce = new TypeaheadElement(thr.taskId, text);
                    // Matching is turned off because the server already chose these suggestions
                    // for the query; the IDE's own prefix would not match the result text.
                    resultSet.withPrefixMatcher(PrefixMatcher.ALWAYS_TRUE)
                            .addElement(LookupElementDecorator.withInsertHandler(
                                            LookupElementBuilder.create(ce, thr.text),
                                            insertHandler)
                            );
                }
            } catch (ObrolinHttpException e) {
                e.printStackTrace();
            } catch (ObrolinConnectionException e) {
                e.printStackTrace();
            }
        }
    }
}
