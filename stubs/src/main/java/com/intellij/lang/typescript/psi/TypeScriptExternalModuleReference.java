// Stand-in for IntelliJ IDEA: a require(...) module reference.
package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.psi.JSElement;

public interface TypeScriptExternalModuleReference extends JSElement {
    String getReferenceText();
}
