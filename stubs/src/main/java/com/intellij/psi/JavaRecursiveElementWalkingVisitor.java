// Stand-in for IntelliJ IDEA: a visitor walking a Java PSI tree.
package com.intellij.psi;

public abstract class JavaRecursiveElementWalkingVisitor extends JavaElementVisitor {
    public void stopWalking() {
    }
}
