// Stand-in for IntelliJ IDEA: the maker of Java PSI types.
package com.intellij.psi;

public interface PsiElementFactory {
    PsiPrimitiveType createPrimitiveType(String text);

    PsiClassType createTypeByFQClassName(String qualifiedName);

    PsiType createTypeFromText(String text, PsiElement context);

    PsiField createFieldFromText(String text, PsiElement context);

    PsiMethod createConstructor(String name);

    PsiExpression createExpressionFromText(String text, PsiElement context);

    com.intellij.psi.javadoc.PsiDocComment createDocCommentFromText(String text);
}
