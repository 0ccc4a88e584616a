// Stand-in for IntelliJ IDEA: sets of JavaScript keyword tokens.
package com.intellij.lang.javascript;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import java.util.stream.Stream;

public class JSKeywordSets {
    public static final TokenSet IDENTIFIER_NAMES = TokenSet.create(Stream.of("break", "case", "catch", "class", "const", "continue",
            "default", "delete", "do", "else", "export", "extends", "false", "finally", "for", "function", "if", "import", "in",
            "instanceof", "let", "new", "null", "return", "super", "switch", "this", "throw", "true", "try", "typeof", "var",
            "void", "while", "yield").map(JSKeywordElementType::new).toArray(IElementType[]::new));
}
