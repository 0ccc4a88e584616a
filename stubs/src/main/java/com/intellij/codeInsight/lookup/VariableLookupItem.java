// Stand-in for IntelliJ IDEA: a variable completion item.
package com.intellij.codeInsight.lookup;

import com.intellij.psi.PsiVariable;

public class VariableLookupItem extends LookupItem<PsiVariable> {
    public VariableLookupItem(PsiVariable variable) {
        super(variable, variable.getName());
    }
}
