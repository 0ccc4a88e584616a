// Stand-in for IntelliJ IDEA: a resolve result in Java.
package com.intellij.psi;

public interface JavaResolveResult extends ResolveResult {

    boolean isValidResult();
}
