// Stand-in for IntelliJ IDEA: the context a template expression is computed in.
package com.intellij.codeInsight.template;

public interface ExpressionContext {
}
