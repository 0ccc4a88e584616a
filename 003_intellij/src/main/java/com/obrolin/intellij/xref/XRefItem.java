/*
 * Describes one cross-reference target: a class and, optionally, a method with its signature and
 * parameter lists, plus an identifier, an editor offset, a primitive flag and a before-focal flag.
 * The short constructors chain to the full one, which substitutes an empty collection when no
 * parameters are given, so construction never leaves that collection null. Equality and hashing
 * cover the identifier, both class names, the method name, the parameter lists and the
 * before-focal flag, but not the signature, offset or primitive flag.
 */
package com.obrolin.intellij.xref;

import com.intellij.psi.util.MethodSignature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XRefItem {
    /**
     * identifier and beforeFocal are mutable yet take part in equals and hashCode, so changing
     * either after the item is stored in a hash-based collection leaves it filed under its old
     * hash.
     */
    @Nullable
    public String identifier;

    @Nullable
    protected final String className;

    @Nullable
    private String qualifiedClassName;

    @Nullable
    protected final String methodName;

    @Nullable
    protected final MethodSignature methodSignature;

    @Nullable
    protected Integer offset;

    protected final boolean isPrimitive;

    @NotNull
    protected Collection<MethodParameters> methodParameters;

    private boolean beforeFocal;

    /**
     * Only the class name is set: qualified name, method, signature and identifier stay null, the
     * parameter collection starts empty and both flags are false.
     */
    public XRefItem(@NotNull String c) {
        this(c, null, null);
    }

    public XRefItem(@NotNull String c, @Nullable String m) {
        this(c, m, null);
    }

    public XRefItem(@NotNull String c, @Nullable String m, @Nullable MethodSignature sig) {
        this(c, null, m, sig, null, null, false, false);
    }

    /**
     * Shared item whose class and qualified names are both "Z", the JVM descriptor letter for
     * boolean, with the primitive flag set.
     */
    public static final XRefItem PRIMITIVE_BOOLEAN = new XRefItem("Z", "Z", null, null, null, null, true, false);

    public XRefItem(@Nullable String className, @Nullable String qualifiedClassName, @Nullable String methodName,
                    @Nullable MethodSignature methodSignature, @Nullable String identifier,
                    @Nullable Collection<MethodParameters> methodParameters, boolean isPrimitive, boolean beforeFocal) {
        this.className = className;
        this.qualifiedClassName = qualifiedClassName;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        if (methodParameters != null) {
            this.methodParameters = methodParameters;
        } else {
            this.methodParameters = new ArrayList<>();
        }
        this.identifier = identifier;
        this.isPrimitive = isPrimitive;
        this.beforeFocal = beforeFocal;
    }

    /**
     * Example: class Foo with method bar gives "Foo.bar"; with no method only "Foo" is returned,
     * and a null class name prints as "null".
     */
    public String niceString() {
        return className + (methodName != null ? "." + methodName : "");
    }

    @Override
    public String toString() {
        // Only the class and method names are shown, so two unequal items can print the same.
        final StringBuilder sb = new StringBuilder("XRefItem{");
        sb.append("className='").append(className).append('\'');
        sb.append(", methodName='").append(methodName).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Holds one parameter list as a list of types and a list of names, either of which may be
     * null.
     */
    public static final class MethodParameters {
        @Nullable protected final List<String> types;
        @Nullable protected final List<String> names;

        public MethodParameters(@Nullable List<String> types, @Nullable List<String> names) {
            this.types = types;
            this.names = names;
        }

        /**
         * The entry's key becomes the type list and its value the name list.
         */
        public MethodParameters(Map.Entry<List<String>, List<String>> parameters) {
            this.types = parameters.getKey();
            this.names = parameters.getValue();
        }

        @Nullable
        public List<String> getTypes() {
            return types;
        }

        @Nullable
        public List<String> getNames() {
            return names;
        }

        /**
         * Two instances are equal when both the type lists and the name lists match, with null
         * equal only to null. hashCode combines the same two lists with multiplier 31, so it stays
         * consistent with equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MethodParameters that = (MethodParameters) o;

            if (types != null ? !types.equals(that.types) : that.types != null) return false;
            if (names != null ? !names.equals(that.names) : that.names != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = types != null ? types.hashCode() : 0;
            result = 31 * result + (names != null ? names.hashCode() : 0);
            return result;
        }
    }



    @Nullable
    public String getClassName() {
        return className;
    }

    @Nullable
    public String getMethodName() {
        return methodName;
    }

    @Nullable
    public MethodSignature getMethodSignature() {
        return methodSignature;
    }

    @Nullable
    public String getQualifiedClassName() {
        return qualifiedClassName;
    }

    public boolean isPrimitive() {
        return isPrimitive;
    }

    /**
     * -1 is stored as null, like a missing offset, so setOffset(-1) clears the offset while
     * setOffset(5) stores 5.
     */
    public void setOffset(@Nullable Integer offset) {
        if (offset == null) {
            this.offset = null;
        } else {
            this.offset = offset != -1 ? offset : null;
        }
    }

    public boolean isBeforeFocal() {
        return beforeFocal;
    }

    public void setBeforeFocal(boolean beforeFocal) {
        this.beforeFocal = beforeFocal;
    }

    @NotNull
    public Collection<MethodParameters> getMethodParameters() {
        return methodParameters;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XRefItem xRefItem = (XRefItem) o;

        if (identifier != null ? !identifier.equals(xRefItem.identifier) : xRefItem.identifier != null) return false;

        if (className != null ? !className.equals(xRefItem.className) : xRefItem.className != null) return false;
        if (qualifiedClassName != null ? !qualifiedClassName.equals(xRefItem.qualifiedClassName) : xRefItem.qualifiedClassName != null)
            return false;
        if (methodName != null ? !methodName.equals(xRefItem.methodName) : xRefItem.methodName != null) return false;
        if (methodParameters != null ? !methodParameters.equals(xRefItem.methodParameters) : xRefItem.methodParameters != null)
            return false;
        if (beforeFocal != xRefItem.beforeFocal) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (qualifiedClassName != null ? qualifiedClassName.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (methodParameters != null ? methodParameters.hashCode() : 0);
        result = 31 * result + (beforeFocal ? 1 : 0);
        return result;
    }
}
