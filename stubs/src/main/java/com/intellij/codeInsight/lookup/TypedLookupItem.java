// Stand-in for IntelliJ IDEA: a completion item that knows its type.
package com.intellij.codeInsight.lookup;

import com.intellij.psi.PsiType;

public interface TypedLookupItem {
    PsiType getType();
}
