/*
 * Limits completion to the condition of an if or while statement, and uses that whole statement
 * for the query.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Optional;

public class ConditionCompletionProvider extends BaseCompletionProvider {

	/**
	 * Matches a leaf right after "(" and before ")" whose grandparent is an if or while statement,
	 * which means an element that fills the whole condition.
	 */
	private static final PsiElementPattern.Capture<PsiElement> IN_CONDITION_EXPRESSION =
			PlatformPatterns.psiElement().beforeLeaf(PlatformPatterns.psiElement(JavaTokenType.RPARENTH)).afterLeaf("(")
					.withSuperParent(2, PsiJavaPatterns.or(PlatformPatterns.psiElement(PsiIfStatement.class), PlatformPatterns.psiElement(PsiWhileStatement.class)));


	@Override
	protected ElementPattern<? extends PsiElement> getPlacePattern() {
		return IN_CONDITION_EXPRESSION;
	}

	@Override
	protected Optional<PsiElement> getElementForQuery(CompletionParameters parameters) {
		// Walks up from the completion position to the nearest enclosing if or while statement,
		// and gives an empty result outside one.
		return Optional.ofNullable(PsiTreeUtil.getParentOfType(parameters.getPosition(), PsiIfStatement.class, PsiWhileStatement.class));
	}

	@Override
	protected boolean appendSemicolon() {
		// A condition sits inside parentheses, so this provider answers false.
		return false;
	}

}
