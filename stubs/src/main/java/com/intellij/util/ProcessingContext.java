// Stand-in for IntelliJ IDEA: a context passed through pattern matching.
package com.intellij.util;

public class ProcessingContext {
}
