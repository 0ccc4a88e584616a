/*
 * Supplies completion for call arguments: it matches a reference expression standing alone in an
 * argument slot of a call and queries with the enclosing call instead of the token itself.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Optional;

public class MethodParametersCompletionProvider extends BaseCompletionProvider {

    /**
     * Example: in foo(a, <caret>) the placeholder reference follows a comma and precedes ")", its
     * parent is a reference inside the call's expression list, so it matches. Text such as
     * foo(a.b<caret>) does not match, because the leaf before the caret is ".".
     */
    private static final PsiElementPattern.Capture<PsiElement> IN_CALL_ARGUMENT = PlatformPatterns.psiElement()
            .andOr(
                    PlatformPatterns.psiElement().beforeLeaf(PlatformPatterns.psiElement(JavaTokenType.RPARENTH)),
                    PlatformPatterns.psiElement().beforeLeaf(PlatformPatterns.psiElement(JavaTokenType.COMMA)))
            .afterLeaf("(", ",")
            .withParent(PlatformPatterns.psiElement(PsiReferenceExpression.class)
                    .withParent(PlatformPatterns.psiElement(PsiExpressionList.class).withParent(PsiCall.class)));

    @Override
    protected ElementPattern<? extends PsiElement> getPlacePattern() {
        return IN_CALL_ARGUMENT;
    }

    @Override
    protected Optional<PsiElement> getElementForQuery(CompletionParameters parameters) {
        // Climbs from the caret to the nearest enclosing call, so the query sees the whole
        // argument list. The result is empty when there is no enclosing call.
        return Optional.ofNullable(PsiTreeUtil.getParentOfType(parameters.getPosition(), PsiCall.class));
    }

    @Override
    protected boolean appendSemicolon() {
        // The inserted text sits inside an argument list, where a semicolon would break the call
        // syntax.
        return false;
    }

}
