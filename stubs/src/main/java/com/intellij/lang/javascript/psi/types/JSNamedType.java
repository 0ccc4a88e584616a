// Stand-in for IntelliJ IDEA: the JavaScript type JSNamedType.
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

public interface JSNamedType extends JSType {
    JSContext isStaticOrInstance();
}
