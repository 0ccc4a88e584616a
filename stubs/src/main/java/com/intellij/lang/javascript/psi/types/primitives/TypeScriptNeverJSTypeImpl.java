// Stand-in for IntelliJ IDEA: the never type.
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;

public abstract class TypeScriptNeverJSTypeImpl implements JSType {
}
