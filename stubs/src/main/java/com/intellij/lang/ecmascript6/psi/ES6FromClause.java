// Stand-in for IntelliJ IDEA: the from clause of an import.
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

public interface ES6FromClause extends JSElement {
    String getReferenceText();
}
