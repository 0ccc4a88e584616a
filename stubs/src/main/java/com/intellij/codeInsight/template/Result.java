// Stand-in for IntelliJ IDEA: a template expression's value.
package com.intellij.codeInsight.template;

public interface Result {
}
