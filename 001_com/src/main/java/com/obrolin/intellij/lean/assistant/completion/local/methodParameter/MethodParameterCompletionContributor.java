/*
 * Registers a basic-completion provider for positions inside the argument list of a call or
 * new-expression, and exposes the same position pattern to MethodParameterCompletion for
 * prefetching. Whether registration happens is decided once, in the constructor.
 */
package com.obrolin.intellij.lean.assistant.completion.local.methodParameter;

import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiNewExpression;

public class MethodParameterCompletionContributor extends CompletionContributor {

    /**
     * <code>
     * foo(|)
     * foo(1, |)
     * foo("text",|)
     * bar(123, "Name", |)
     * bar(123|)
     * </code>
     **/

    private static final PsiElementPattern.Capture<PsiElement> BETWEEN_PARENTHESIS = PlatformPatterns.psiElement()
            .withAncestor(2, PlatformPatterns
                    .psiElement(PsiExpressionList.class).withFirstChild(PlatformPatterns.psiElement(JavaTokenType.LPARENTH))
                    .withLastChild(PlatformPatterns.psiElement(JavaTokenType.RPARENTH))
            );

    /**
     * Combines three conditions. An argument list with "(" and ")" as its first and last children
     * must be among the element's near ancestors. The element must itself be "(", ")" or ",", or
     * must follow "(" or "," when whitespace, comments, empty and error elements are skipped. It
     * must also lie inside a call or a new-expression. In bar(123, |) the position after the comma
     * matches the last alternative.
     */
    public static final PsiElementPattern.Capture<PsiElement> IN_CALL_ARGUMENT_PATTERN = BETWEEN_PARENTHESIS
            .andOr(PlatformPatterns.psiElement(JavaTokenType.LPARENTH),
                    PlatformPatterns.psiElement(JavaTokenType.RPARENTH),
                    PlatformPatterns.psiElement(JavaTokenType.COMMA),
                    PlatformPatterns.psiElement().afterLeafSkipping(
                            PlatformPatterns.psiElement()
                                    .whitespaceCommentEmptyOrError(),
                            PlatformPatterns.psiElement(JavaTokenType.LPARENTH)),
                    PlatformPatterns.psiElement().afterLeafSkipping(
                            PlatformPatterns.psiElement()
                                    .whitespaceCommentEmptyOrError(),
                            PlatformPatterns.psiElement(JavaTokenType.COMMA))
            ).andOr(
                    PlatformPatterns.psiElement().inside(PsiCall.class),
                    PlatformPatterns.psiElement().inside(PsiNewExpression.class)
            );

    /**
     * When several plugins are detected or the setting is off, no provider is registered, so this
     * contributor adds nothing for the rest of its life.
     */
    public MethodParameterCompletionContributor() {
        if (ObrolinUtils.hasMultiplePlugins() || !ObrolinPersistentState.getInstance().getState().isLiteralMethodParameterCompletionActive()) {
            return;
        }
        extend(CompletionType.BASIC, IN_CALL_ARGUMENT_PATTERN, new MethodParameterCompletionProvider());
    }
}
