// Stand-in for IntelliJ IDEA: applies generic arguments.
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;

public class TypeScriptGenericTypesEvaluator {
    /**
     * Always null, unlike IntelliJ, which applies the arguments.
     */
    public static JSType applyTypeScriptGenericArguments(JSFunctionTypeImpl functionType, JSCallExpression call) {
        return null;
    }
}
