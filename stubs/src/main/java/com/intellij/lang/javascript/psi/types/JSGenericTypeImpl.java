// Stand-in for IntelliJ IDEA: a generic type with its arguments.
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

public abstract class JSGenericTypeImpl implements JSType {
    public abstract JSType getType();
}
