/*
 * Holds the code context around a completion point as nullable collections and strings:
 * invocations, fields, variables, method parameters, the enclosing class and method names,
 * annotations, declared arguments, class fields and supertype names. Callers fill it through
 * with-setters that store the given objects themselves; some of these return this for chaining and
 * some return void. The copy constructor rebuilds each collection through
 * ObjectCommonUtils.doIfNotNull with a collection constructor. equals and hashCode cover the same
 * fields, leave out declaredAtCurrent and allVariablesByType, and skip invocations when
 * ignoreInvocationsInEquals is set. allVariablesByType is built up per type by addVariablesByType.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.obrolin.intellij.lean.xref.Type;
import com.obrolin.intellij.lean.xref.XRefItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class InvocationContext {
    /**
     * This is a shared instance with every field unset. The with-setters modify their receiver, so
     * calling one on this instance would change it for every user.
     */
    public static final transient InvocationContext EMPTY_CONTEXT = new InvocationContext();
    @Nullable
    Set<XRefItem> invocations;
    @Nullable
    Collection<XRefItem> fields;
    @Nullable
    List<XRefItem> variables;
    @Nullable
    Collection<String> declaredAtCurrent;
    @Nullable
    Collection<String> methodParameterTypes;
    @Nullable
    Collection<String> methodParameterNames;
    @Nullable
    String className;
    @Nullable
    String methodName;
    @Nullable
    Collection<String> classAnnotations;
    @Nullable
    Collection<String> methodAnnotations;
    @Nullable
    Collection<String> declaredArguments;
    @Nullable
    private Collection<XRefItem> classFields;
    /**
     * This index from type to variables is filled only by addVariablesByType. Because it is marked
     * transient, serializers that honor the modifier leave it out.
     */
    private transient Map<Type, List<XRefItem>> allVariablesByType = new HashMap<>();
    /**
     * When true, equals and hashCode ignore invocations, so two contexts that differ only in
     * invocations compare equal.
     */
    private transient boolean ignoreInvocationsInEquals;
    @Nullable
    private Collection<String> extendsAndImplementsNames;

    InvocationContext() {
    }

    /**
     * allVariablesByType gets a new map, but that map holds the same list objects as other's.
     * Calling addVariablesByType for a type already present therefore appends to a list that both
     * contexts share.
     */
    InvocationContext(InvocationContext other) {
        invocations = ObjectCommonUtils.doIfNotNull(other.invocations, HashSet::new);
        fields = ObjectCommonUtils.doIfNotNull(other.fields, ArrayList::new);
        variables = ObjectCommonUtils.doIfNotNull(other.variables, ArrayList::new);
        declaredAtCurrent = ObjectCommonUtils.doIfNotNull(other.declaredAtCurrent, ArrayList::new);
        methodParameterTypes = ObjectCommonUtils.doIfNotNull(other.methodParameterTypes, ArrayList::new);
        methodParameterNames = ObjectCommonUtils.doIfNotNull(other.methodParameterNames, ArrayList::new);
        className = other.className;
        methodName = other.methodName;
        classAnnotations = ObjectCommonUtils.doIfNotNull(other.classAnnotations, ArrayList::new);
        methodAnnotations = ObjectCommonUtils.doIfNotNull(other.methodAnnotations, ArrayList::new);
        declaredArguments = ObjectCommonUtils.doIfNotNull(other.declaredArguments, ArrayList::new);
        classFields = ObjectCommonUtils.doIfNotNull(other.classFields, ArrayList::new);
        allVariablesByType = new HashMap<>(other.allVariablesByType);
        ignoreInvocationsInEquals = other.ignoreInvocationsInEquals;
        extendsAndImplementsNames = ObjectCommonUtils.doIfNotNull(other.extendsAndImplementsNames, HashSet::new);
    }

    /**
     * Stores the given set itself rather than a copy, and returns this so calls can be chained.
     * The other setters that return this work the same way.
     */
    public InvocationContext withInvocations(Set<XRefItem> invocations) {
        this.invocations = invocations;
        return this;
    }

    public InvocationContext withMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public InvocationContext withClassName(String className) {
        this.className = className;
        return this;
    }

    public InvocationContext withClassAnnotations(Collection<String> classAnnotations) {
        this.classAnnotations = classAnnotations;
        return this;
    }

    public InvocationContext withMethodAnnotations(Collection<String> methodAnnotations) {
        this.methodAnnotations = methodAnnotations;
        return this;
    }

    public InvocationContext withDeclaredArguments(Collection<String> declaredArguments) {
        this.declaredArguments = declaredArguments;
        return this;
    }

    public InvocationContext withParameterNames(Collection<String> parameterNames) {
        this.methodParameterNames = parameterNames;
        return this;
    }

    public InvocationContext withParameterTypes(Collection<String> parameters) {
        this.methodParameterTypes = parameters;
        return this;
    }

    @Nullable
    public Collection<XRefItem> getInvocations() {
        return invocations;
    }

    @Nullable
    public String getMethodName() {
        return methodName;
    }

    @Nullable
    public String getClassName() {
        return className;
    }

    @Nullable
    public Collection<String> getClassAnnotations() {
        return classAnnotations;
    }

    @Nullable
    public Collection<String> getMethodAnnotations() {
        return methodAnnotations;
    }

    @Nullable
    public Collection<String> getDeclaredArguments() {
        return declaredArguments;
    }

    @Nullable
    public Collection<XRefItem> getFields() {
        return fields;
    }

    @Nullable
    public Collection<XRefItem> getVariables() {
        return variables;
    }

    @Nullable
    public Collection<String> getMethodParameterTypes() {
        return methodParameterTypes;
    }

    @Nullable
    public Collection<String> getMethodParameterNames() {
        return methodParameterNames;
    }

    @Nullable
    public Collection<XRefItem> getClassFields() {
        return classFields;
    }

    @Nullable
    public Collection<String> getExtendsAndImplementsNames() {
        return extendsAndImplementsNames;
    }

    /**
     * Unlike the setters above, this one and the following setters return void, so they cannot be
     * chained.
     */
    public void withFields(Collection<XRefItem> fields) {
        this.fields = fields;
    }

    public void withVariables(List<XRefItem> variables) {
        this.variables = variables;
    }

    public void withClassFields(Collection<XRefItem> classFields) {
        this.classFields = classFields;
    }

    public void withIgnoreInvocationsInEquals(boolean ignoreInvocationsInEquals) {
        this.ignoreInvocationsInEquals = ignoreInvocationsInEquals;
    }

    public void withExtendsAndImplementsList(Collection<String> extendsAndImplementsNames) {
        this.extendsAndImplementsNames = extendsAndImplementsNames;
    }

    /**
     * Merges type by type. A type already present has the new items appended to its stored list. A
     * new type stores the caller's own list, so later merges into that type append to the caller's
     * list. Example: an existing {A:[x]} merged with {A:[y], B:[z]} gives {A:[x,y], B:[z]}.
     */
    public void addVariablesByType(Map<Type, List<XRefItem>> variables) {
        List<XRefItem> currentTypeVariables;
        for (Map.Entry<Type, List<XRefItem>> typeEntry : variables.entrySet()) {
            currentTypeVariables = allVariablesByType.get(typeEntry.getKey());
            if (currentTypeVariables != null) {
                currentTypeVariables.addAll(typeEntry.getValue());
            } else {
                allVariablesByType.put(typeEntry.getKey(), typeEntry.getValue());
            }
        }
    }

    /**
     * Returns the live map, so changes made by the caller show up in this context and in its
     * equals-neutral state.
     */
    public Map<Type, List<XRefItem>> getAllVariablesByType() {
        return allVariablesByType;
    }

    /**
     * Replaces variables with a new list that drops every item whose identifier is in the set. A
     * null list stays null. Example: variables [a, b, c] with the set {b} becomes [a, c].
     */
    public void removeVariablesDeclaredAt(Set<String> variablesIdentifiers) {
        if (variables == null) return;
        variables = variables.stream().filter(xItem -> !variablesIdentifiers.contains(xItem.identifier)).collect(Collectors.toList());
    }

    @SuppressWarnings("EqualsBetweenInconvertibleTypes")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InvocationContext that = (InvocationContext) o;

        return (ignoreInvocationsInEquals || Objects.equals(invocations, that.invocations))
                && Objects.equals(fields, that.fields)
                && Objects.equals(variables, that.variables)
                && Objects.equals(methodParameterTypes, that.methodParameterTypes)
                && Objects.equals(methodParameterNames, that.methodParameterNames)
                && Objects.equals(className, that.className)
                && Objects.equals(methodName, that.methodName)
                && Objects.equals(classAnnotations, that.classAnnotations)
                && Objects.equals(methodAnnotations, that.methodAnnotations)
                && Objects.equals(declaredArguments, that.declaredArguments)
                && Objects.equals(extendsAndImplementsNames, that.extendsAndImplementsNames)
                && Objects.equals(classFields, that.classFields);
    }

    @Override
    public int hashCode() {
        int result = invocations != null && !ignoreInvocationsInEquals ? invocations.hashCode() : 0;
        result = 31 * result + (fields != null ? fields.hashCode() : 0);
        result = 31 * result + (variables != null ? variables.hashCode() : 0);
        result = 31 * result + (methodParameterTypes != null ? methodParameterTypes.hashCode() : 0);
        result = 31 * result + (methodParameterNames != null ? methodParameterNames.hashCode() : 0);
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (classFields != null ? classFields.hashCode() : 0);
        result = 31 * result + (classAnnotations != null ? classAnnotations.hashCode() : 0);
        result = 31 * result + (methodAnnotations != null ? methodAnnotations.hashCode() : 0);
        result = 31 * result + (declaredArguments != null ? declaredArguments.hashCode() : 0);
        result = 31 * result + (extendsAndImplementsNames != null ? extendsAndImplementsNames.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "InvocationContext{" +
                "invocations=" + invocations +
                ", fields=" + fields +
                ", variables=" + variables +
                ", declaredAtCurrent=" + declaredAtCurrent +
                ", methodParameterTypes=" + methodParameterTypes +
                ", methodParameterNames=" + methodParameterNames +
                ", className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", classAnnotations=" + classAnnotations +
                ", methodAnnotations=" + methodAnnotations +
                ", declaredArguments=" + declaredArguments +
                ", classFields=" + classFields +
                ", ignoreInvocationsInEquals=" + ignoreInvocationsInEquals +
                ", extendsAndImplementsNames=" + extendsAndImplementsNames +
                '}';
    }
}
