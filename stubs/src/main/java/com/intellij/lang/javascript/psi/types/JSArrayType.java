// Stand-in for IntelliJ IDEA: the JavaScript type JSArrayType.
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

public interface JSArrayType extends JSType {
}
