// Stand-in for IntelliJ IDEA: a visitor of reference graph nodes.
package com.intellij.codeInspection.reference;

public abstract class RefVisitor {
}
