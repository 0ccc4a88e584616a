// Stand-in for IntelliJ IDEA: the signal that a process was cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
