// Stand-in for IntelliJ IDEA: thrown when an index is needed while indexing.
package com.intellij.openapi.project;

public class IndexNotReadyException extends RuntimeException {
}
