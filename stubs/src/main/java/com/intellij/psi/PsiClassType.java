// Stand-in for IntelliJ IDEA: a class type in Java PSI.
package com.intellij.psi;

public abstract class PsiClassType extends PsiType {
    public abstract PsiClass resolve();

    public abstract PsiType[] getParameters();

    @Override
    public <A> A accept(PsiTypeVisitor<A> visitor) {
        return visitor.visitClassType(this);
    }
}
