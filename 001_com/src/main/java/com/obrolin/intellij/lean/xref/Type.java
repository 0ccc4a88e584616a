/*
 * Serializable description of a Java type built from IntelliJ PSI: a name passed through
 * PsiUtils.eraseGenerics, a tree of child Types for type arguments, an array dimension count and a
 * primitive flag. makeFrom dispatches a PsiType to TypeMakerVisitor, which recurses through type
 * arguments and array component types. makeFromResolved builds the same shape from a PsiClass's
 * declared type parameters. equals and hashCode compare all four fields, so a null list and an
 * empty list differ, and so do a null flag and false.
 */
package com.obrolin.intellij.lean.xref;

import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameterList;
import com.intellij.psi.PsiTypeVisitor;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Type implements Serializable {
    private static final long serialVersionUID = -2165420772877280102L;
    /**
     * Type arguments are kept in parameters, not in this name.
     */
    public String fullyQualifiedName;
    /**
     * Child types in declaration order. Null when a class type has no arguments or a class has no
     * type parameter list.
     */
    @Nullable
    public List<Type> parameters;
    /**
     * Array depth; null for non-arrays, and getDimensions reads that as 0.
     */
    @Nullable
    public Integer dimensions;
    /**
     * Only visitPrimitiveType sets this, to true; every other path leaves it null.
     */
    @Nullable
    public Boolean isPrimitive;

    public Type(String fullyQualifiedName) {
        this(fullyQualifiedName, null, null);
    }

    public Type(String fullyQualifiedName, List<Type> parameters) {
        this(fullyQualifiedName, parameters, null);
    }

    public Type(String fullyQualifiedName, List<Type> parameters, @Nullable Integer dimensions) {
        this(fullyQualifiedName, parameters, dimensions, null);
    }

    public Type(String fullyQualifiedName, @Nullable List<Type> parameters, @Nullable Integer dimensions, @Nullable Boolean isPrimitive) {
        this.fullyQualifiedName = fullyQualifiedName;
        this.parameters = parameters;
        this.dimensions = dimensions;
        this.isPrimitive = isPrimitive;
    }

    /**
     * Recurses through the class's own type parameters, since each PsiTypeParameter is itself a
     * PsiClass. For example, a class declaring one parameter T gets one child Type built from T.
     */
    public static Type makeFromResolved(@NotNull PsiClass psiClass) {
        String name = PsiUtils.eraseGenerics(psiClass.getQualifiedName());
        List<Type> parameters = makeParameterTree(psiClass);
        return new Type(name, parameters);
    }

    @Nullable
    private static List<Type> makeParameterTree(@NotNull PsiClass psiClass) {
        PsiTypeParameterList typeParameterList = psiClass.getTypeParameterList();
        // A missing list gives null, but a present list with no parameters gives an empty List,
        // which equals does not treat as null.
        if (typeParameterList == null) {
            return null;
        }
        return Arrays.stream(typeParameterList.getTypeParameters())
                     .map(Type::makeFromResolved)
                     .collect(Collectors.toList());
    }

    /**
     * PSI type kinds the visitor does not override fall to PsiTypeVisitor's default and produce
     * null.
     */
    public static Type makeFrom(PsiType type) {
        return type.accept(new TypeMakerVisitor());
    }

    static class TypeMakerVisitor extends PsiTypeVisitor<Type> {
        /**
         * Private, so only code inside Type creates the visitor.
         */
        private TypeMakerVisitor() {
        }

        @Nullable
        private static List<Type> makeParameterTree(PsiClassType type) {
            PsiType[] parameters = type.getParameters();
            // Non-generic or raw class types have no arguments and get null, not an empty list.
            if (parameters.length == 0) {
                return null;
            }
            return Arrays.stream(parameters)
                         .map(Type::makeFrom)
                         .collect(Collectors.toList());
        }

        @Override
        public Type visitPrimitiveType(PsiPrimitiveType primitiveType) {
            // Primitives get no parameters or dimensions.
            Type type = new Type(primitiveType.getInternalCanonicalText(), null, null);
            type.isPrimitive = true;
            return type;
        }

        @Nullable
        @Override
        public Type visitArrayType(PsiArrayType arrayType) {
            // Peels nested arrays while counting levels. For int[][] the loop stops at int with
            // dims 2, giving a primitive Type named by int's internal canonical text with
            // dimensions 2.
            int dims = 1;
            PsiType componentType = arrayType.getComponentType();
            while (componentType instanceof PsiArrayType) {
                dims++;
                componentType = ((PsiArrayType) componentType).getComponentType();
            }
            // componentType is now the resolved element (class or primitive)
            if (componentType instanceof PsiClassType) {
                // The element type is built first and then given the array depth. So an array of
                // List<String> keeps String as its single parameter and gets dimensions 1.
                Type pivot = Type.makeFrom(((PsiClassType) componentType));
                pivot.dimensions = dims;
                return pivot;
            } else if (componentType instanceof PsiPrimitiveType) {
                Type pivot = Type.makeFrom(((PsiPrimitiveType) componentType));
                pivot.dimensions = dims;
                return pivot;
            }
            // Any other component kind yields no Type.
            return null;
        }

        @Nullable
        @Override
        public Type visitClassType(PsiClassType type) {
            // The name comes from the canonical text passed through PsiUtils.eraseGenerics; the
            // arguments are rebuilt separately by makeParameterTree.
            String name = PsiUtils.eraseGenerics(type.getCanonicalText());
            List<Type> parameters = makeParameterTree(type);
            return new Type(name, parameters);
        }
    }

    @Override
    public String toString() {
        return "Type{" +
                "fullyQualifiedName='" + fullyQualifiedName + '\'' +
                ", parameters=" + parameters +
                ", dimensions=" + dimensions +
                ", isPrimitive=" + isPrimitive +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Type type = (Type) o;
        return Objects.equals(fullyQualifiedName, type.fullyQualifiedName) &&
                Objects.equals(parameters, type.parameters) &&
                Objects.equals(dimensions, type.dimensions) &&
                Objects.equals(isPrimitive, type.isPrimitive);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fullyQualifiedName, parameters, dimensions, isPrimitive);
    }

    public int getDimensions() {
        // Maps an unset dimension count to 0, so non-array types read as depth 0.
        return dimensions == null? 0 : dimensions;
    }

    public boolean isPrimitive() {
        // Null reads as not primitive.
        return isPrimitive == null ? false : isPrimitive ;
    }
}
