// Stand-in for IntelliJ IDEA: a TypeScript type reference.
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

public interface TypeScriptSingleType extends JSElement {
    String getQualifiedTypeName();
}
