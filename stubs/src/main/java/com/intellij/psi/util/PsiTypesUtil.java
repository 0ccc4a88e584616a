// Stand-in for IntelliJ IDEA: PSI type helpers.
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiType;

/**
 * getClassType and getExpectedTypeByParent give null here, where IntelliJ's build or infer a type.
 */
public class PsiTypesUtil {
    public static PsiClass getPsiClass(PsiType type) {
        return type instanceof PsiClassType ? ((PsiClassType) type).resolve() : null;
    }

    public static String boxIfPossible(String typeName) {
        switch (typeName) {
            case "int": return "java.lang.Integer";
            case "char": return "java.lang.Character";
            case "boolean": case "byte": case "short": case "long": case "float": case "double": case "void":
                return "java.lang." + Character.toUpperCase(typeName.charAt(0)) + typeName.substring(1);
            default: return typeName;
        }
    }

    public static String unboxIfPossible(String typeName) {
        switch (typeName) {
            case "java.lang.Integer": return "int";
            case "java.lang.Character": return "char";
            case "java.lang.Boolean": case "java.lang.Byte": case "java.lang.Short": case "java.lang.Long": case "java.lang.Float": case "java.lang.Double": case "java.lang.Void":
                return typeName.substring("java.lang.".length()).toLowerCase();
            default: return typeName;
        }
    }

    public static com.intellij.psi.PsiClassType getClassType(com.intellij.psi.PsiClass psiClass) {
        return null;
    }

    public static com.intellij.psi.PsiType getExpectedTypeByParent(com.intellij.psi.PsiElement element) {
        return null;
    }

    /**
     * Ignores varargs: past the end it gives null, where IntelliJ's uses the last parameter's
     * element type.
     */
    public static com.intellij.psi.PsiType getParameterType(com.intellij.psi.PsiParameter[] parameters, int i, boolean varargs) {
        return i < parameters.length ? parameters[i].getType() : null;
    }
}
