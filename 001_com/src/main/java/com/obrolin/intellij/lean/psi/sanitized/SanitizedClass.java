/*
 * Builds a mutable record of one class. Its name and modifiers are fixed at construction, while
 * supertypes, annotations, nested and anonymous classes, fields, methods, method calls and local
 * variables are appended one at a time through the add methods. Nested and anonymous classes are
 * themselves SanitizedClass objects, so a class forms a tree that toString prints recursively.
 * Each getter returns the live backing list, so callers see later additions and can change its
 * contents directly.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.ArrayList;
import java.util.List;

public class SanitizedClass extends AbstractSanitizedElement {

    /**
     * Stored as the plain string given, with no check that it is qualified or non-null.
     */
    private final String fullyQualifiedName;
    private final SanitizedModifiersList modifiers;
    /**
     * Every list field starts empty, so getters never return null and a class with no members
     * prints [] for each list.
     */
    private List<SanitizedType> extendedTypes = new ArrayList<>();
    private List<SanitizedType> implementedTypes = new ArrayList<>();
    private List<SanitizedAnnotation> annotations = new ArrayList<>();
    private List<SanitizedClass> innerClasses = new ArrayList<>();
    private List<SanitizedVariable> fields = new ArrayList<>();
    private List<SanitizedMethod> methods = new ArrayList<>();
    private List<SanitizedClass> anonymousClasses = new ArrayList<>();
    /**
     * Calls use SanitizedMethod, the same type as declared methods, so only the list an entry sits
     * in tells a call from a declaration.
     */
    private List<SanitizedMethod> methodCalls = new ArrayList<>();
    private List<SanitizedVariable> localVariables = new ArrayList<>();

    public SanitizedClass(String fullyQualifiedName, SanitizedModifiersList modifiers) {
        this.fullyQualifiedName = fullyQualifiedName;
        this.modifiers = modifiers;
    }

    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    public SanitizedModifiersList getModifiers() {
        return modifiers;
    }

    /**
     * Appends without checking for duplicates and keeps insertion order, so adding the same type
     * twice lists it twice.
     */
    public void addExtendedType(SanitizedType type) {
        extendedTypes.add(type);
    }

    public List<SanitizedType> getExtendedTypes() {
        return extendedTypes;
    }

    public void addImplementedType(SanitizedType type) {
        implementedTypes.add(type);
    }

    public List<SanitizedType> getImplementedTypes() {
        return implementedTypes;
    }

    public void addAnnotation(SanitizedAnnotation annotation) {
        annotations.add(annotation);
    }

    public List<SanitizedAnnotation> getAnnotations() {
        return annotations;
    }

    public void addInnerClass(SanitizedClass sanitizedClass) {
        innerClasses.add(sanitizedClass);
    }

    public List<SanitizedClass> getInnerClasses() {
        return innerClasses;
    }

    public void addField(SanitizedVariable sanitizedVariable) {
        fields.add(sanitizedVariable);
    }

    public List<SanitizedVariable> getFields() {
        return fields;
    }

    public void addMethod(SanitizedMethod method) {
        methods.add(method);
    }

    public List<SanitizedMethod> getMethods() {
        return methods;
    }

    public void addAnonymousClass(SanitizedClass sanitizedClass) {
        anonymousClasses.add(sanitizedClass);
    }

    public List<SanitizedClass> getAnonymousClasses() {
        return anonymousClasses;
    }

    public void addMethodCall(SanitizedMethod method) {
        methodCalls.add(method);
    }

    public List<SanitizedMethod> getMethodCalls() {
        return methodCalls;
    }

    public void addLocalVariable(SanitizedVariable variable) {
        localVariables.add(variable);
    }

    public List<SanitizedVariable> getLocalVariables() {
        return localVariables;
    }

    /**
     * Prints every list, nested and anonymous classes in full, so the output grows with the depth
     * of the class tree.
     */
    @Override
    public String toString() {
        return "SanitizedClass{" +
               "fullyQualifiedName='" + fullyQualifiedName + '\'' +
               ", modifiers=" + modifiers +
               ", extendedTypes=" + extendedTypes +
               ", implementedTypes=" + implementedTypes +
               ", annotations=" + annotations +
               ", innerClasses=" + innerClasses +
               ", fields=" + fields +
               ", methods=" + methods +
               ", anonymousClasses=" + anonymousClasses +
               ", methodCalls=" + methodCalls +
               ", localVariables=" + localVariables +
               '}';
    }
}
