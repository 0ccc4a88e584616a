// Stand-in for IntelliJ IDEA: a primitive type in Java PSI.
package com.intellij.psi;

public class PsiPrimitiveType extends PsiType {
    private final String name;

    /**
     * Each call makes a new instance; IntelliJ's primitives are singletons.
     */
    public PsiPrimitiveType(String name) {
        this.name = name;
    }

    public String getInternalCanonicalText() {
        return name;
    }

    @Override
    public String getCanonicalText() {
        return name;
    }

    @Override
    public String getPresentableText() {
        return name;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public <A> A accept(PsiTypeVisitor<A> visitor) {
        return visitor.visitPrimitiveType(this);
    }
}
