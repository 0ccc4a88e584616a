// Stand-in for IntelliJ IDEA: resolve helpers.
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;

public class JSResolveUtil {
    // No type checker here: an expression has no evaluated type.
    public static JSType getExpressionJSType(JSExpression expression) {
        return null;
    }
}
