// Stand-in for IntelliJ IDEA: the JavaScript type JSResolvableType.
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

public interface JSResolvableType extends JSType {
    JSResolvedTypeInfo resolveType();
}
