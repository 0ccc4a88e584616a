// Stand-in for IntelliJ IDEA: a token or node type.
package com.intellij.psi.tree;

public class IElementType {
    private final String debugName;

    public IElementType(String debugName) {
        this.debugName = debugName;
    }

    @Override
    public String toString() {
        return debugName;
    }
}
