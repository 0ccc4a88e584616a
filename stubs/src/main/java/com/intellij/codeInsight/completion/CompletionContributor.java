// Stand-in for IntelliJ IDEA: a contributor of completion variants; runs the providers whose place matches.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import com.intellij.patterns.ElementPattern;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

public abstract class CompletionContributor {
    private final List<Object[]> providers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
        for (Object[] registered : providers) {
            ProcessingContext context = new ProcessingContext();
            // A null type matches only null here; IntelliJ runs null-type providers for any
            // completion type.
            if (registered[0] == parameters.getCompletionType() && ((ElementPattern<?>) registered[1]).accepts(parameters.getPosition(), context)) {
                ((CompletionProvider<CompletionParameters>) registered[2]).addCompletions(parameters, context, result);
                if (result.isStopped()) return;
            }
        }
    }

    public void extend(CompletionType type, ElementPattern<? extends PsiElement> place, CompletionProvider<CompletionParameters> provider) {
        providers.add(new Object[]{type, place, provider});
    }
}
