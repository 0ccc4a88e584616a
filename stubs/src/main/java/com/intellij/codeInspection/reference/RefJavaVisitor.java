// Stand-in for IntelliJ IDEA: a visitor of Java reference graph nodes.
package com.intellij.codeInspection.reference;

public abstract class RefJavaVisitor extends RefVisitor {
    public void visitMethod(RefMethod method) {
    }
}
