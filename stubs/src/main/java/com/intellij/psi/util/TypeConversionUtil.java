// Stand-in for IntelliJ IDEA: Java type conversion helpers.
package com.intellij.psi.util;

import com.intellij.psi.PsiType;

import java.util.Set;

/**
 * Only null or equal canonical text converts here, with no widening, boxing or subtyping, and
 * erasure keeps type arguments, unlike IntelliJ's.
 */
public class TypeConversionUtil {
    private static final Set<String> PRIMITIVES = Set.of("boolean", "byte", "char", "short", "int", "long", "float", "double", "void");

    public static boolean isPrimitive(String typeName) {
        return PRIMITIVES.contains(typeName);
    }

    public static boolean areTypesConvertible(PsiType from, PsiType to) {
        return from == PsiType.NULL || from.getCanonicalText().equals(to.getCanonicalText());
    }

    public static boolean areTypesAssignmentCompatible(PsiType lType, com.intellij.psi.PsiExpression rExpr) {
        return rExpr.getType() != null && areTypesConvertible(rExpr.getType(), lType);
    }

    public static PsiType erasure(PsiType type) {
        return type;
    }

    public static boolean isPrimitiveAndNotNull(com.intellij.psi.PsiType type) {
        return type instanceof com.intellij.psi.PsiPrimitiveType && type != com.intellij.psi.PsiType.NULL;
    }
}
