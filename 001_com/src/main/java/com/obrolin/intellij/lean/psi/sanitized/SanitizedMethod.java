/*
 * Describes one method or constructor. Its identifier, return type, constructor flag, parameter
 * types and declared throws types are fixed at construction, while annotations, calls made from
 * its body, try statements, thrown types, anonymous classes and local variables are appended
 * afterwards. Try statements hold their catch clauses, and anonymous classes are full
 * SanitizedClass trees, so a method is the root of a nested structure. Getters return the live
 * backing lists.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.ArrayList;
import java.util.List;

public class SanitizedMethod extends AbstractSanitizedElement {

    private final SanitizedIdentifer fullyQualifiedName;
    private final SanitizedType returnType;
    private final boolean isConstructor;
    /**
     * Parameters are kept as types only, in the order given, and the list is the caller's own
     * instance.
     */
    private final List<SanitizedType> parameters;
    /**
     * Null when the four-argument constructor is used, unlike the list fields below, which always
     * start empty.
     */
    private final List<SanitizedType> throwsDeclarations;
    private List<SanitizedAnnotation> annotations = new ArrayList<>();
    /**
     * Call targets are stored with the same type used for declarations.
     */
    private List<SanitizedMethod> methodCalls = new ArrayList<>();
    private List<SanitizedTryStatement> tryStatements = new ArrayList<>();
    /**
     * Kept apart from throwsDeclarations: that list is fixed at construction, while this one grows
     * through addThrownType.
     */
    private List<SanitizedType> thrownTypes = new ArrayList<>();
    private List<SanitizedClass> anonymousClasses = new ArrayList<>();
    private List<SanitizedVariable> localVariables = new ArrayList<>();

    /**
     * Delegates with null throws declarations, so getThrowsDeclarations returns null rather than
     * an empty list for methods built this way.
     */
    public SanitizedMethod(SanitizedIdentifer fullyQualifiedName, SanitizedType returnType, boolean isConstructor, List<SanitizedType> parameters) {
        this(fullyQualifiedName, returnType, isConstructor, parameters, null);
    }

    public SanitizedMethod(SanitizedIdentifer fullyQualifiedName, SanitizedType returnType, boolean isConstructor, List<SanitizedType> parameters, List<SanitizedType> throwsDeclarations) {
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

    public void addMethodCall(SanitizedMethod method) {
        methodCalls.add(method);
    }

    public List<SanitizedMethod> getMethodCalls() {
        return methodCalls;
    }

    public void addTryStatement(SanitizedTryStatement statement) {
        tryStatements.add(statement);
    }

    public List<SanitizedTryStatement> getTryStatements() {
        return tryStatements;
    }

    public void addThrownType(SanitizedType type) {
        thrownTypes.add(type);
    }

    public List<SanitizedType> getThrownTypes() {
        return thrownTypes;
    }

    public void addAnonymousClass(SanitizedClass sanitizedClass) {
        anonymousClasses.add(sanitizedClass);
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

    /**
     * Includes throwsDeclarations, which prints as null for objects built with the shorter
     * constructor.
     */
    @Override
    public String toString() {
        return "SanitizedMethod{" +
               "fullyQualifiedName=" + fullyQualifiedName +
               ", returnType=" + returnType +
               ", isConstructor=" + isConstructor +
               ", parameters=" + parameters +
               ", throwsDeclarations=" + throwsDeclarations +
               ", annotations=" + annotations +
               ", methodCalls=" + methodCalls +
               ", tryStatements=" + tryStatements +
               ", thrownTypes=" + thrownTypes +
               ", anonymousClasses=" + anonymousClasses +
               ", localVariables=" + localVariables +
               '}';
    }
}
