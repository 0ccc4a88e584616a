// Stand-in for IntelliJ IDEA: keeps the last evaluated type.
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSType;

public class JSSimpleTypeProcessor implements JSTypeProcessor {
    private JSType type;

    public JSType getType() {
        return type;
    }
}
