/*
 * Lookup element that reports, through TypedLookupItem, the expression type given at construction.
 * The two-argument constructor leaves that type null.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.TypedLookupItem;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

/**
 * Obrolin lookup element that can report the expression type it produces through TypedLookupItem.
 */
public class ObrolinLookupElement<T extends LookupElement> extends ObrolinLookupElementBase<T> implements TypedLookupItem {
    private final PsiType expressionType;

    public ObrolinLookupElement(T delegate, boolean isObrolinTarget) {
        super(delegate, isObrolinTarget);
        this.expressionType = null;
    }


    public ObrolinLookupElement(T delegate, boolean isObrolinTarget, PsiType expressionType) {
        super(delegate, isObrolinTarget);
        this.expressionType = expressionType;
    }

    @Nullable
    @Override
    public PsiType getType() {
        // Returns null for elements built with the two-argument constructor.
        return this.expressionType;
    }
}
