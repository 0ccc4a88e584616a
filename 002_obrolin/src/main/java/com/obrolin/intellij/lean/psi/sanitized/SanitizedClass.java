/*
 * Models one class as a tree node that is filled in piece by piece. The name and modifiers are
 * fixed by the constructor, while supertypes, annotations, members, nested and anonymous classes,
 * called methods and local variables are appended later through the add methods. Inner and
 * anonymous classes are themselves SanitizedClass objects, so a class can nest to any depth. Each
 * getter hands back the live list, so elements added later, or changes made through a returned
 * list, show up for every holder of it.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.ArrayList;
import java.util.List;

public class SanitizedClass extends AbstractSanitizedElement {
  private final String fullyQualifiedName;
  private final SanitizedModifiersList modifiers;
  /**
   * Extended types are kept as a list rather than a single value, and the class only appends to
   * it, so it accepts any count of entries, several included.
   */
  private List<SanitizedType> extendedTypes = new ArrayList<>();
  private List<SanitizedType> implementedTypes = new ArrayList<>();
  private List<SanitizedAnnotation> annotations = new ArrayList<>();
  private List<SanitizedClass> innerClasses = new ArrayList<>();
  private List<SanitizedVariable> fields = new ArrayList<>();
  private List<SanitizedMethod> methods = new ArrayList<>();
  private List<SanitizedClass> anonymousClasses = new ArrayList<>();
  /**
   * SanitizedMethod keeps call and local-variable lists of its own, and entries added here belong
   * to the class node, not to any of its methods.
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

  public void addExtendedType(SanitizedType extendedType) {
    extendedTypes.add(extendedType);
  }

  public List<SanitizedType> getExtendedTypes() {
    return extendedTypes;
  }

  public void addImplementedType(SanitizedType implementedType) {
    implementedTypes.add(implementedType);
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

  public void addInnerClass(SanitizedClass innerClass) {
    innerClasses.add(innerClass);
  }

  public List<SanitizedClass> getInnerClasses() {
    return innerClasses;
  }

  public void addField(SanitizedVariable field) {
    fields.add(field);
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

  public void addAnonymousClass(SanitizedClass anonymousClass) {
    anonymousClasses.add(anonymousClass);
  }

  public List<SanitizedClass> getAnonymousClasses() {
    return anonymousClasses;
  }

  public void addMethodCall(SanitizedMethod calledMethod) {
    methodCalls.add(calledMethod);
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

  @Override
  public String toString() {
    // Prints every list, and through their own toString the nested classes and methods, so the
    // output grows with the whole subtree.
    return "SanitizedClass{" + "fullyQualifiedName='" + fullyQualifiedName + '\'' + ", modifiers=" +
            modifiers + ", extendedTypes=" + extendedTypes + ", implementedTypes=" +
            implementedTypes + ", annotations=" + annotations + ", innerClasses=" + innerClasses +
            ", fields=" + fields + ", methods=" + methods + ", anonymousClasses=" +
            anonymousClasses + ", methodCalls=" + methodCalls + ", localVariables=" + localVariables +
            '}';
  }
}
