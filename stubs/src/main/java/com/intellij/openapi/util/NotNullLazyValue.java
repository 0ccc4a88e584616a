// Stand-in for IntelliJ IDEA: a value computed on first use.
package com.intellij.openapi.util;

public class NotNullLazyValue<T> {
}
