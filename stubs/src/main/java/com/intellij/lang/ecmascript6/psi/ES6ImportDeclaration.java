// Stand-in for IntelliJ IDEA: an ES6 import declaration.
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

public interface ES6ImportDeclaration extends JSElement {
    ES6FromClause getFromClause();
}
