// Stand-in for IntelliJ IDEA: JavaScript type helpers.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import java.util.stream.Stream;

public class JSTypeUtils {
    // The call signatures of the type, as function types (none without a type checker).
    public static Stream<JSType> getFunctionType(JSType type, boolean isNewExpression, PsiElement context) {
        return Stream.empty();
    }
}
