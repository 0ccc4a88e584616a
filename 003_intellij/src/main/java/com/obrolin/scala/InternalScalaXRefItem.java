package com.obrolin.scala;

import com.intellij.psi.util.MethodSignature;

/**
 * A Scala element resolved for cross-reference search: its class and, for a method, the method's
 * name and signature.
 */
public class InternalScalaXRefItem {
    private final String className;
    private final String methodName;
    private final MethodSignature signature;

    public InternalScalaXRefItem(String className, String methodName, MethodSignature signature) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    public String className() {
        return className;
    }

    public String methodName() {
        return methodName;
    }

    public MethodSignature signature() {
        return signature;
    }

    @Override
    public String toString() {
        return "InternalScalaXRefItem(" + className + "," + methodName + ")";
    }
}
