/*
 * Holds the code context around a completion invocation: resolved cross-reference items for
 * invocations, fields, variables and class fields, plus names such as class, method, annotations,
 * parameter types and names, declared arguments and supertypes. Instances are filled in through
 * with-methods after construction and read back through getters. The statistics listener counts
 * variables, fields, parameter types and invocations from it. Equality and hashing cover every
 * field except declaredAtCurrent, and they skip invocations when a flag is set, so contexts that
 * differ only in invocations can compare equal.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.lean.xref.XRefItem;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class InvocationContext {
  /**
   * Each collection and name field may be null; getters return them as stored, and the listener
   * counts a null collection as zero.
   */
  @Nullable
  Collection<XRefItem> invocations;

  @Nullable
  Collection<XRefItem> fields;

  @Nullable
  List<XRefItem> variables;

  /**
   * Left out of equals and hashCode; only toString reads it.
   */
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
   * When true, equals and hashCode leave invocations out. It starts false, and because it is
   * transient, serializers that honor that modifier skip it.
   */
  private transient boolean ignoreInvocationsInEquals;

  @Nullable
  private Collection<String> extendsAndImplementsNames;

  /**
   * Only invocations is set; every other field stays null until a with-method fills it.
   */
  public InvocationContext(@Nullable Collection<XRefItem> resolvedInvocations) {
    this.invocations = resolvedInvocations;
  }

  public InvocationContext() { }

  /**
   * Stores the given reference and returns this so calls can be chained, as in new
   * InvocationContext().withClassName(c).withMethodName(m).
   */
  public InvocationContext withInvocations(Collection<XRefItem> invocations) {
    this.invocations = invocations;
    return this;
  }

  public InvocationContext withMethodName(String name) {
    this.methodName = name;
    return this;
  }

  public InvocationContext withClassName(String name) {
    this.className = name;
    return this;
  }

  public InvocationContext withClassAnnotations(Collection<String> annotations) {
    this.classAnnotations = annotations;
    return this;
  }

  public InvocationContext withMethodAnnotations(Collection<String> annotations) {
    this.methodAnnotations = annotations;
    return this;
  }

  public InvocationContext withDeclaredArguments(Collection<String> arguments) {
    this.declaredArguments = arguments;
    return this;
  }

  public InvocationContext withParameterNames(Collection<String> names) {
    this.methodParameterNames = names;
    return this;
  }

  public InvocationContext withParameterTypes(Collection<String> typeNames) {
    this.methodParameterTypes = typeNames;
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

  /**
   * Unlike the with-methods above, this one and those below return nothing, so they cannot be
   * chained.
   */
  public void withFields(Collection<XRefItem> resolvedFields) {
    this.fields = resolvedFields;
  }

  public void withVariables(List<XRefItem> vars) {
    this.variables = vars;
  }

  public void withClassFields(Collection<XRefItem> resolvedClassFields) {
    this.classFields = resolvedClassFields;
  }

  public void withIgnoreInvocationsInEquals(boolean value) {
    this.ignoreInvocationsInEquals = value;
  }

  public void withExtendsAndImplementsList(Collection<String> extendsAndImplementsNames) {
    this.extendsAndImplementsNames = extendsAndImplementsNames;
  }

  /**
   * Replaces variables with a new list that keeps only items whose identifier is not in
   * declaredNames. For example, variables a, b, c with names {b} leave a, c. Null variables are
   * left unchanged, and declaredNames must not be null when variables is set.
   */
  public void removeVariablesDeclaredAt(Set<String> declaredNames) {
    if (variables == null) return;
    variables = variables.stream().filter(v -> !declaredNames.contains(v.identifier)).collect(Collectors.toList());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    InvocationContext that = (InvocationContext) o;

    // Only this object's flag is consulted. Each comparison below treats two nulls as equal and
    // otherwise uses the field's own equals.
    if (!ignoreInvocationsInEquals && (invocations != null ? !invocations.equals(that.invocations) : that.invocations != null)) {
      return false;
    }
    if (fields != null ? !fields.equals(that.fields) : that.fields != null) return false;
    if (variables != null ? !variables.equals(that.variables) : that.variables != null) return false;
    if (methodParameterTypes != null ? !methodParameterTypes.equals(that.methodParameterTypes) : that.methodParameterTypes != null)
      return false;
    if (methodParameterNames != null ? !methodParameterNames.equals(that.methodParameterNames) : that.methodParameterNames != null)
      return false;
    if (className != null ? !className.equals(that.className) : that.className != null) return false;
    if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) return false;
    if (classAnnotations != null ? !classAnnotations.equals(that.classAnnotations) : that.classAnnotations != null)
      return false;
    if (methodAnnotations != null ? !methodAnnotations.equals(that.methodAnnotations) : that.methodAnnotations != null)
      return false;
      if (declaredArguments != null ? !declaredArguments.equals(that.declaredArguments) : that.declaredArguments != null)
      return false;
      if (extendsAndImplementsNames != null ? !extendsAndImplementsNames.equals(that.extendsAndImplementsNames) : that.extendsAndImplementsNames != null)
        return false;
    return classFields != null ? classFields.equals(that.classFields) : that.classFields == null;

  }

  @Override
  public int hashCode() {
    // Combines field hashes with the usual 31 multiplier and uses 0 for null, so a context with
    // every field null hashes to 0. Invocations also give 0 when this object's flag is set,
    // mirroring equals.
    int result = !ignoreInvocationsInEquals && invocations != null ? invocations.hashCode() : 0;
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
    // Lists every field, including declaredAtCurrent and the invocations flag.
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
