// Stand-in for IntelliJ IDEA: the type of an implicitly typed lambda parameter.
package com.intellij.psi;

public class PsiLambdaParameterType extends PsiType {
    @Override
    public String getCanonicalText() {
        return "Object";
    }

    @Override
    public String getPresentableText() {
        return getCanonicalText();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public <A> A accept(PsiTypeVisitor<A> visitor) {
        return visitor.visitType(this);
    }
}
