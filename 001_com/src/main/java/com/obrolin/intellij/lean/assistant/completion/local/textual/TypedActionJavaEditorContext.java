/*
 * Decides, for a character just typed, which kind of Java construct the caret may be starting, by
 * matching platform PSI patterns against the `focal` element held by the base class. The
 * constructor hands the offset, editor, typed character and element to `AbstractJavaEditorContext`
 * with a fixed `true` flag. Each predicate then pairs a test on `typedChar` with a pattern test on
 * `focal`. The predicates share no state beyond those inherited fields and may be called in any
 * order.
 */
package com.obrolin.intellij.lean.assistant.completion.local.textual;

import com.intellij.openapi.editor.Editor;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiTypeElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.intellij.patterns.PsiJavaPatterns.psiAnnotation;
import static com.intellij.patterns.StandardPatterns.or;

public class TypedActionJavaEditorContext extends AbstractJavaEditorContext {

    public TypedActionJavaEditorContext(int offset, char typedChar, Editor editor, @Nullable PsiElement element) {
        super(offset, editor, typedChar, element, true);
    }

    @Override
    public boolean isPossiblyAnnotationStart() {
        // Also true when the typed character is something else but `focal` is already an `@`
        // token, so the caret can sit just after an existing `@`.
        return typedChar == '@' || (focal instanceof PsiJavaToken && ((PsiJavaToken) focal).getTokenType() == JavaTokenType.AT);
    }

    @Override
    public boolean isPossiblyName() {
        // Needs an identifier character, then any one of four patterns. The first is `focal`
        // following a type element, a reference expression, or a declaration that ends in an
        // "Identifier expected" error, skipping whitespace, comments, empty and error elements.
        // The second is following an enum constant, with commas also skipped. The third is
        // following an opening brace whose parent is an enum class. The fourth is being the
        // identifier of an enum constant. For example, typing `c` after `String ` matches the
        // first pattern through the preceding type element.
        return Character.isJavaIdentifierPart(typedChar) && StandardPatterns
                .or(psiElement().afterSiblingSkipping(
                        psiElement().whitespaceCommentEmptyOrError(),
                        or(
                                psiElement(PsiTypeElement.class),
                                psiElement(PsiReferenceExpression.class),
                                psiElement(PsiDeclarationStatement.class).withLastChild(psiElement(PsiErrorElement.class)).with(new PatternCondition<PsiDeclarationStatement>("missingIdentifier") {
                                    @Override
                                    public boolean accepts(@NotNull PsiDeclarationStatement psiDeclarationStatement, ProcessingContext processingContext) {
                                        final PsiElement lastChild;
                                        // The error text must match exactly, so only a declaration
                                        // still waiting for its variable name qualifies, such as
                                        // `int ` followed by nothing.
                                        return (lastChild = psiDeclarationStatement.getLastChild()) instanceof PsiErrorElement && "Identifier expected".equals(((PsiErrorElement) lastChild).getErrorDescription());
                                    }
                                }))),
                        psiElement().afterSiblingSkipping(or(psiElement().whitespaceCommentEmptyOrError(), psiElement(JavaTokenType.COMMA)), psiElement(PsiEnumConstant.class)),
                        psiElement().afterLeafSkipping(psiElement().whitespaceCommentEmptyOrError(), psiElement(JavaTokenType.LBRACE)).with(new PatternCondition<PsiElement>("enumClassType") {
                            @Override
                            public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext processingContext) {
                                final PsiElement parent;
                                // Only an enum body counts, so the first name typed after `{` in
                                // an enum is treated as a constant name, while the same position
                                // in a plain class is rejected.
                                return (parent = psiElement.getParent()) instanceof PsiClass && ((PsiClass) parent).isEnum();
                            }
                        }), psiElement(PsiIdentifier.class).withParent(PsiEnumConstant.class)
                ).accepts(focal);
    }

    @Override
    public boolean isPossiblyAssignment() {
        // All three tests must hold: the typed character is whitespace or `=`, `focal` lies inside
        // a method, and `focal` either is `=` or follows one past whitespace, comments or errors.
        // Typing a space after `x =` in a method body passes, but the same text in a field
        // initializer fails the method check.
        return (Character.isWhitespace(typedChar) || typedChar == '=')
                && psiElement().inside(PsiMethod.class).accepts(focal)
                && or(psiElement().afterLeafSkipping(psiElement().whitespaceCommentEmptyOrError(), psiElement().withText("=")), psiElement().withText("=")).accepts(focal);
    }

    public boolean isAnnotation() {
        // Unlike the predicates above, this ignores the typed character and tests only whether
        // `focal` matches the annotation pattern.
        return psiAnnotation().accepts(focal);
    }
}
