// Stand-in for IntelliJ IDEA: an array type in Java PSI.
package com.intellij.psi;

/**
 * Lacks IntelliJ's equals over component types, so like arrays compare by identity.
 */
public class PsiArrayType extends PsiType {
    private final PsiType componentType;

    public PsiArrayType(PsiType componentType) {
        this.componentType = componentType;
    }

    public PsiType getComponentType() {
        return componentType;
    }

    @Override
    public String getCanonicalText() {
        return componentType.getCanonicalText() + "[]";
    }

    @Override
    public String getPresentableText() {
        return componentType.getPresentableText() + "[]";
    }

    @Override
    public boolean isValid() {
        return componentType.isValid();
    }

    @Override
    public <A> A accept(PsiTypeVisitor<A> visitor) {
        return visitor.visitArrayType(this);
    }

    @Override
    public int getArrayDimensions() {
        return 1 + componentType.getArrayDimensions();
    }

    @Override
    public PsiType getDeepComponentType() {
        return componentType.getDeepComponentType();
    }
}
