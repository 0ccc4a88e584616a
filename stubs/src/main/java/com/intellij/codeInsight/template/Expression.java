// Stand-in for IntelliJ IDEA: a live template variable's expression.
package com.intellij.codeInsight.template;

public abstract class Expression {
    public abstract Result calculateResult(ExpressionContext context);

    public abstract Result calculateQuickResult(ExpressionContext context);

    public abstract com.intellij.codeInsight.lookup.LookupElement[] calculateLookupItems(ExpressionContext context);
}
