// Stand-in for IntelliJ IDEA: the JavaScript type JSTupleType.
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

public interface JSTupleType extends JSType {
}
