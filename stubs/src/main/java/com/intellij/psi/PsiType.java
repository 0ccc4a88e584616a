// Stand-in for IntelliJ IDEA: a type in Java PSI.
package com.intellij.psi;

public abstract class PsiType {
    public static final PsiPrimitiveType NULL = new PsiPrimitiveType("null");

    public abstract String getCanonicalText();

    public abstract String getPresentableText();

    public abstract boolean isValid();

    public abstract <A> A accept(PsiTypeVisitor<A> visitor);

    public int getArrayDimensions() {
        return 0;
    }

    public PsiType getDeepComponentType() {
        return this;
    }

    public PsiArrayType createArrayType() {
        return new PsiArrayType(this);
    }

    public static final PsiPrimitiveType VOID = new PsiPrimitiveType("void");

    /**
     * Needs equal canonical texts, so long is not assignable from int, unlike in IntelliJ.
     */
    public boolean isAssignableFrom(PsiType type) {
        return getCanonicalText().equals(type.getCanonicalText());
    }

    public boolean isConvertibleFrom(PsiType type) {
        return isAssignableFrom(type);
    }

    public PsiType[] getSuperTypes() {
        return new PsiType[0];
    }
}
