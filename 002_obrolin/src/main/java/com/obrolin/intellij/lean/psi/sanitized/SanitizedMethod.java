/*
 * Models one method or constructor. Its identity, return type, parameters and declared throws are
 * fixed at construction, while annotations, calls made, try statements, thrown types, anonymous
 * classes and locals are appended later. Nested SanitizedMethod and SanitizedClass entries make it
 * a node in the same tree as SanitizedClass. Getters return the stored lists themselves, so
 * additions made later stay visible to callers already holding them.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.ArrayList;
import java.util.List;

public class SanitizedMethod extends AbstractSanitizedElement {
  /**
   * The shorter constructor calls its argument name, but both constructors store it in this field.
   */
  private final SanitizedIdentifer fullyQualifiedName;
  private final SanitizedType returnType;
  private final boolean isConstructor;
  private final List<SanitizedType> parameters;
  /**
   * Null when the four-argument constructor was used, so readers of getThrowsDeclarations must
   * handle null rather than expect an empty list.
   */
  private final List<SanitizedType> throwsDeclarations;
  private List<SanitizedAnnotation> annotations = new ArrayList<>();
  private List<SanitizedMethod> methodCalls = new ArrayList<>();
  private List<SanitizedTryStatement> tryStatements = new ArrayList<>();
  /**
   * Separate from throwsDeclarations, which the constructor sets once, while this list grows
   * through addThrownType.
   */
  private List<SanitizedType> thrownTypes = new ArrayList<>();
  private List<SanitizedClass> anonymousClasses = new ArrayList<>();
  private List<SanitizedVariable> localVariables = new ArrayList<>();

  public SanitizedMethod(SanitizedIdentifer name,
                         SanitizedType returnType,
                         boolean isConstructor,
                         List<SanitizedType> parameters) {
    // Passes null for the throws list, so a method built as new SanitizedMethod(id, type, false,
    // params) later returns null from getThrowsDeclarations().
    this(name, returnType, isConstructor, parameters, null);
  }

  public SanitizedMethod(SanitizedIdentifer fullyQualifiedName,
                         SanitizedType returnType,
                         boolean isConstructor,
                         List<SanitizedType> parameters,
                         List<SanitizedType> throwsDeclarations) {
    this.fullyQualifiedName = fullyQualifiedName;
    this.returnType = returnType;
    this.isConstructor = isConstructor;
    this.parameters = parameters;
    this.throwsDeclarations = throwsDeclarations;
  }

  public SanitizedIdentifer getFullyQualifiedName() {
    return fullyQualifiedName;
  }

  public SanitizedType getReturnType() {
    return returnType;
  }

  public boolean isConstructor() {
    return isConstructor;
  }

  public List<SanitizedType> getParameters() {
    return parameters;
  }

  public List<SanitizedType> getThrowsDeclarations() {
    return throwsDeclarations;
  }

  public void addAnnotation(SanitizedAnnotation annotation) {
    annotations.add(annotation);
  }

  public List<SanitizedAnnotation> getAnnotations() {
    return annotations;
  }

  public void addMethodCall(SanitizedMethod methodCall) {
    methodCalls.add(methodCall);
  }

  public List<SanitizedMethod> getMethodCalls() {
    return methodCalls;
  }

  public void addTryStatement(SanitizedTryStatement tryStatement) {
    tryStatements.add(tryStatement);
  }

  public List<SanitizedTryStatement> getTryStatements() {
    return tryStatements;
  }

  public void addThrownType(SanitizedType thrownType) {
    thrownTypes.add(thrownType);
  }

  public List<SanitizedType> getThrownTypes() {
    return thrownTypes;
  }

  public void addAnonymousClass(SanitizedClass anonymousClass) {
    anonymousClasses.add(anonymousClass);
  }

  public List<SanitizedClass> getAnonymousClasses() {
    return anonymousClasses;
  }

  public void addLocalVariable(SanitizedVariable variable) {
    localVariables.add(variable);
  }

  public List<SanitizedVariable> getLocalVariables() {
    return localVariables;
  }


  @Override
  public String toString() {
    // Recurses into nested calls and anonymous classes, and prints a missing throws list as null.
    return "SanitizedMethod{" + "fullyQualifiedName=" + fullyQualifiedName + ", returnType=" +
            returnType + ", isConstructor=" + isConstructor + ", parameters=" + parameters +
            ", throwsDeclarations=" + throwsDeclarations + ", annotations=" + annotations +
            ", methodCalls=" + methodCalls + ", tryStatements=" + tryStatements + ", thrownTypes=" +
            thrownTypes + ", anonymousClasses=" + anonymousClasses + ", localVariables=" +
            localVariables + '}';
  }
}
