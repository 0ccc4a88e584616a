// Stand-in for IntelliJ IDEA: the void type.
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;

public interface JSVoidType extends JSType {
}
