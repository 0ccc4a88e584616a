// Stand-in for IntelliJ IDEA: a lookup item wrapping another.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.InsertHandler;

/**
 * Here getObject, getAllLookupStrings and isValid are not forwarded, so getObject returns the
 * decorator itself; the platform forwards them to the delegate.
 */
public abstract class LookupElementDecorator<T extends LookupElement> extends LookupElement {
    private final T delegate;

    // Like the platform's, a decorator starts with a copy of its delegate's user data.
    protected LookupElementDecorator(T delegate) {
        this.delegate = delegate;
        delegate.copyUserDataTo(this);
    }

    public T getDelegate() {
        return delegate;
    }

    @Override
    public String getLookupString() {
        return delegate.getLookupString();
    }

    @Override
    public void renderElement(LookupElementPresentation presentation) {
        delegate.renderElement(presentation);
    }

    @Override
    public com.intellij.psi.PsiElement getPsiElement() {
        return delegate.getPsiElement();
    }

    @Override
    public void handleInsert(InsertionContext context) {
        delegate.handleInsert(context);
    }

    @Override
    public <C> C as(com.intellij.openapi.util.ClassConditionKey<C> conditionKey) {
        C self = super.as(conditionKey);
        return self != null ? self : delegate.as(conditionKey);
    }

    public static <T extends LookupElement> LookupElementDecorator<T> withRenderer(T element, LookupElementRenderer<? super LookupElementDecorator<T>> renderer) {
        return new LookupElementDecorator<T>(element) {
            @Override
            public void renderElement(LookupElementPresentation presentation) {
                renderer.renderElement(this, presentation);
            }
        };
    }

    public static <T extends LookupElement> LookupElementDecorator<T> withInsertHandler(T element, InsertHandler<? super LookupElementDecorator<T>> handler) {
        return new LookupElementDecorator<T>(element) {
            @Override
            public void handleInsert(InsertionContext context) {
                handler.handleInsert(context, this);
            }
        };
    }
}
