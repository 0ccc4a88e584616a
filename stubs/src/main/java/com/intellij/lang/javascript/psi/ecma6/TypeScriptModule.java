// Stand-in for IntelliJ IDEA: a TypeScript module declaration.
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

public interface TypeScriptModule extends JSElement {
    String getExternalModuleText();
}
