// Stand-in for IntelliJ IDEA: a set of token types.
package com.intellij.psi.tree;

public class TokenSet {
    private final IElementType[] types;

    private TokenSet(IElementType[] types) {
        this.types = types;
    }

    public static TokenSet create(IElementType... types) {
        return new TokenSet(types.clone());
    }

    public IElementType[] getTypes() {
        return types.clone();
    }
}
