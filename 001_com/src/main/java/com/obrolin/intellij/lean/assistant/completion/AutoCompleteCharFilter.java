/*
 * Lets a typed space join the completion prefix, so the lookup stays open, when the element at the
 * lookup is directly followed by a new-expression. Otherwise it returns null and leaves the
 * decision to other filters.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.intellij.codeInsight.lookup.CharFilter;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNewExpression;

import org.jetbrains.annotations.Nullable;

public class AutoCompleteCharFilter extends CharFilter {

    private static final boolean disabled;

    static
    {
        // The setting is read once, when the class loads, so changing it later does not affect
        // this filter.
        disabled = !ObrolinPersistentState.getInstance().getState().isAssignmentCompletionAfterNewActive();
    }


    @Nullable
    @Override
    public Result acceptChar(char c, int prefixLength, final Lookup lookup) {
        if(disabled)
        {
            return null;
        }

        if(c == ' ')
        {
            PsiElement focal = lookup.getPsiElement();
            if(focal != null && focal.getNextSibling() instanceof PsiNewExpression)
                return Result.ADD_TO_PREFIX;
        }

        return null;
    }
}
