// Stand-in for IntelliJ IDEA: an operation that may not be done.
package com.intellij.util;

public class IncorrectOperationException extends RuntimeException {
}
