/*
 * Builds IntelliJ PSI types from the plugin's Type model or from a fully qualified name. Primitive
 * names become primitive types, any other name becomes a class type, and each array dimension
 * wraps the result once more.
 */
package com.obrolin.intellij.common.utils;

import com.obrolin.intellij.common.model.Type;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.TypeConversionUtil;

import org.jetbrains.annotations.Nullable;

public class PsiUtils {

    public static PsiType getPsiTypeFromType(Project p, Type type) {
        return getPsiTypeFromQualifiedClassName(p, type.getFullyQualifiedName(), type.getArrayDimensions());
    }

    @Nullable
    public static PsiType getPsiTypeFromQualifiedClassName(Project p, @Nullable String fqn, int arrayDimensions) {
        if (fqn == null) return null;

        PsiType psiType = isPrimitveTypeName(fqn) ? JavaPsiFacade.getElementFactory(p).createPrimitiveType(fqn) :
            JavaPsiFacade.getElementFactory(p).createTypeByFQClassName(fqn);

        // Each pass wraps the previous type, so "int" with 2 dimensions becomes int[][]. Zero or
        // negative dimensions leave the element type unchanged.
        for (int i = 0; i < arrayDimensions; i++) {
            psiType = psiType.createArrayType();
        }

        return psiType;
    }

    public static boolean isPrimitveTypeName(String name) {
        return TypeConversionUtil.isPrimitive(name);
    }
}
