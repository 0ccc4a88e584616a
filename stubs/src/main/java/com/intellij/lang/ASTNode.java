// Stand-in for IntelliJ IDEA: a node of the syntax tree.
package com.intellij.lang;

public interface ASTNode {
}
