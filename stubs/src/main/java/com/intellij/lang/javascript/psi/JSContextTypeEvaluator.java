// Stand-in for IntelliJ IDEA: evaluates types from the context of an element.
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;

public class JSContextTypeEvaluator {
    public static JSType getParameterType(JSParameter parameter, JSEvaluateContext context, JSExpectedTypeKind kind) {
        return null;
    }
}
