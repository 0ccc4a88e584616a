// Stand-in for IntelliJ IDEA: the maker of Java PSI types.
package com.intellij.psi;

public interface PsiElementFactory {
    PsiPrimitiveType createPrimitiveType(String text);

    PsiClassType createTypeByFQClassName(String qualifiedName);
}
