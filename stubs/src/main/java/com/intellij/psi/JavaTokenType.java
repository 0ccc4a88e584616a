// Stand-in for IntelliJ IDEA: Java's token types.
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

/**
 * Only sixteen of IntelliJ's Java token types exist here; most keywords are absent.
 */
public interface JavaTokenType {
    IElementType IDENTIFIER = new IElementType("IDENTIFIER");
    IElementType DOT = new IElementType("DOT");
    IElementType COMMA = new IElementType("COMMA");
    IElementType AT = new IElementType("AT");
    IElementType SEMICOLON = new IElementType("SEMICOLON");
    IElementType EQ = new IElementType("EQ");
    IElementType LT = new IElementType("LT");
    IElementType GT = new IElementType("GT");
    IElementType LPARENTH = new IElementType("LPARENTH");
    IElementType RPARENTH = new IElementType("RPARENTH");
    IElementType LBRACE = new IElementType("LBRACE");
    IElementType RBRACE = new IElementType("RBRACE");
    IElementType RETURN_KEYWORD = new IElementType("RETURN_KEYWORD");
    IElementType NEW_KEYWORD = new IElementType("NEW_KEYWORD");
    IElementType IF_KEYWORD = new IElementType("IF_KEYWORD");
    IElementType WHILE_KEYWORD = new IElementType("WHILE_KEYWORD");
}
