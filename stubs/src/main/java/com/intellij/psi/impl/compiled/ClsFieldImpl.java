// Stand-in for IntelliJ IDEA: a field of a compiled class.
package com.intellij.psi.impl.compiled;

import com.intellij.psi.PsiField;

public abstract class ClsFieldImpl implements PsiField {
}
