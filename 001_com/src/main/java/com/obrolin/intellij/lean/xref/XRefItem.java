/*
 * Serializable cross-reference record for a resolved target: class name, optional qualified class
 * name and method name, identifier, source offset, Type, method parameter lists and a beforeFocal
 * flag. Instances come from chained constructors that end in the eight-argument one. After
 * construction they change through setOffset, setBeforeFocal, the public identifier field and the
 * non-final protected fields. Nullable fields are read through getters that substitute defaults
 * where needed. equals and hashCode cover every field, offset and beforeFocal included.
 */
package com.obrolin.intellij.lean.xref;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XRefItem implements Serializable {
    private static final long serialVersionUID = -2934311615009536289L;
    @Nullable
    public String identifier;
    @Nullable
    protected final String className;

    @Nullable
    private String qualifiedClassName;
    @Nullable
    protected final String methodName;
    /**
     * Never holds -1, because setOffset maps it to null.
     */
    @Nullable
    protected Integer offset;
    @Nullable
    protected final Boolean isPrimitive;
    @Nullable
    protected Type type;
    @Nullable
    protected Collection<MethodParameters> methodParameters;

    /**
     * Primitive boolean, so it is false unless set.
     */
    private boolean beforeFocal;

    /**
     * Shared constant with "Z" as both class and qualified class name and flagged primitive.
     * Because it is a single instance, setOffset, setBeforeFocal or identifier writes on it reach
     * every holder.
     */
    public static final XRefItem PRIMITIVE_BOOLEAN = new XRefItem("Z", "Z", null, null, null, null, true, false);

    public XRefItem(@NotNull String className) {
        this(className, null);
    }

    /**
     * Holds only a class and method name; every other reference field stays null and beforeFocal
     * is false.
     */
    public XRefItem(@NotNull String className, @Nullable String methodName) {
        this(className, null, methodName, null, null, null, null, false);
    }

    public XRefItem(@Nullable String className, @Nullable String qualifiedClassName, @Nullable String methodName,
                    @Nullable String identifier, @Nullable Collection<MethodParameters> methodParameters,
                    @Nullable Type type, @Nullable Boolean isPrimitive, boolean beforeFocal) {
        this.className = className;
        this.qualifiedClassName = qualifiedClassName;
        this.methodName = methodName;
        this.type = type;
        // A null collection leaves the field null; getMethodParameters then supplies an empty
        // list.
        if (methodParameters != null) {
            this.methodParameters = methodParameters;
        }
        this.identifier = identifier;
        this.isPrimitive = isPrimitive;
        this.beforeFocal = beforeFocal;
    }

    /**
     * Copies field references, so the Type and the parameter collection are shared with other. The
     * offset goes through setOffset, which keeps null as null.
     */
    XRefItem(@NotNull XRefItem other) {
        this(other.className, other.qualifiedClassName, other.methodName, other.identifier, other.methodParameters, other.type,
                other.isPrimitive, other.beforeFocal);
        setOffset(other.offset);
    }

    public String niceString() {
        // Gives "Cls.method", or just the class name when no method is set. A null class name
        // prints as "null".
        return this.className + (this.methodName != null ? "." + this.methodName : "");
    }

    @Override
    public String toString() {
        return "XRefItem{" +
                "identifier='" + identifier + '\'' +
                ", className='" + className + '\'' +
                ", qualifiedClassName='" + qualifiedClassName + '\'' +
                ", methodName='" + methodName + '\'' +
                ", offset=" + offset +
                ", isPrimitive=" + isPrimitive +
                ", type=" + type +
                ", methodParameters=" + methodParameters +
                ", beforeFocal=" + beforeFocal +
                '}';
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
    public String getQualifiedClassName() {
        return qualifiedClassName;
    }

    public boolean isPrimitive() {
        // Null reads as false.
        return isPrimitive != null && isPrimitive;
    }

    public void setOffset(@Nullable Integer offset) {
        // Both -1 and null mean no offset, so setOffset(-1) and setOffset(null) leave otherwise
        // identical items equal.
        this.offset = offset == null || offset == -1 ? null : offset;
    }

    public boolean isBeforeFocal() {
        return beforeFocal;
    }

    public void setBeforeFocal(boolean beforeFocal) {
        this.beforeFocal = beforeFocal;
    }

    @NotNull
    public Collection<MethodParameters> getMethodParameters() {
        // Never returns null; missing parameters read as an empty list.
        return this.methodParameters != null ? this.methodParameters : Collections.<MethodParameters>emptyList();
    }

    @Nullable
    public Type getType() {
        return type;
    }

    public static final class TypeParameter {
        /**
         * Pairs a short name with a fully qualified one.
         */
        protected final String name;
        protected final String fullyQualifiedName;

        public TypeParameter(String name, String fullyQualifiedName) {
            this.name = name;
            this.fullyQualifiedName = fullyQualifiedName;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XRefItem c = (XRefItem) o;
        // The same target at two different offsets, or with different beforeFocal values, is
        // unequal.
        return beforeFocal == c.beforeFocal &&
                Objects.equals(identifier, c.identifier) &&
                Objects.equals(className, c.className) &&
                Objects.equals(qualifiedClassName, c.qualifiedClassName) &&
                Objects.equals(methodName, c.methodName) &&
                Objects.equals(offset, c.offset) &&
                Objects.equals(isPrimitive, c.isPrimitive) &&
                Objects.equals(type, c.type) &&
                Objects.equals(methodParameters, c.methodParameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, className, qualifiedClassName, methodName, offset, isPrimitive, type, methodParameters, beforeFocal);
    }

    /**
     * A method signature held as two parallel lists, types and names, matched by index.
     */
    public static final class MethodParameters implements Serializable {
        @Nullable
        protected final List<String> types;
        @Nullable
        protected final List<String> names;

        public MethodParameters(@Nullable List<String> types, @Nullable List<String> names) {
            this.types = types;
            this.names = names;
        }

        public MethodParameters(Map.Entry<List<String>, List<String>> methodParameters) {
            // Types come from the entry key and names from its value.
            this.types = methodParameters.getKey();
            this.names = methodParameters.getValue();
        }

        @Nullable
        public final List<String> getTypes() {
            return types;
        }

        @Nullable
        public final List<String> getNames() {
            return names;
        }

        public final String parameterListString() {
            // Pairs entries by index up to the shorter list, so extra entries are dropped. Types
            // [int, String] and names [a, b] give "int a,String b". Both lists must be non-null
            // here.
            Stream<Integer> range = IntStream.range(0, Math.min(types.size(), names.size())).boxed();
            return range.map(i -> types.get(i) + " " + names.get(i)).collect(Collectors.joining(","));
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MethodParameters that = (MethodParameters) o;

            // Null-safe list comparison: two null lists match, a null and a non-null list do not.
            if (types != null ? !types.equals(that.types) : that.types != null) return false;
            return names != null ? names.equals(that.names) : that.names == null;
        }

        @Override
        public final int hashCode() {
            // Null lists count as 0 and results are combined with the multiplier 31, matching
            // equals field for field.
            int result = types != null ? types.hashCode() : 0;
            result = 31 * result + (names != null ? names.hashCode() : 0);
            return result;
        }
    }

}
