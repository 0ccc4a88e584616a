// Stand-in for IntelliJ IDEA: a JavaScript class.
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSType;

public interface JSClass extends JSNamedElement, JSExecutionScope {
    JSType getJSType();
}
