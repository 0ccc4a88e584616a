// Stand-in for IntelliJ IDEA: whether a type is used statically or on instances.
package com.intellij.lang.javascript.psi.types;

public enum JSContext {
    STATIC, INSTANCE
}
