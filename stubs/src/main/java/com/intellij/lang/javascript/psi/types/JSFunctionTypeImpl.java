// Stand-in for IntelliJ IDEA: a function type.
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFunctionType;

public abstract class JSFunctionTypeImpl implements JSFunctionType {
}
