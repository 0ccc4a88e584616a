// Stand-in for IntelliJ IDEA: receives evaluated types.
package com.intellij.lang.javascript.psi.resolve;

public interface JSTypeProcessor {
}
