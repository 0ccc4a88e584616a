// Stand-in for IntelliJ IDEA: the token type of a JavaScript keyword.
package com.intellij.lang.javascript;

import com.intellij.psi.tree.IElementType;

public class JSKeywordElementType extends IElementType {
    private final String keyword;

    public JSKeywordElementType(String keyword) {
        super(keyword);
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
