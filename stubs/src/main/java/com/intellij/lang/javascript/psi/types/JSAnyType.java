// Stand-in for IntelliJ IDEA: the JavaScript type JSAnyType.
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

public interface JSAnyType extends JSType {
}
