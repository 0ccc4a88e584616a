// Stand-in for IntelliJ IDEA: settings that cannot be read.
package com.intellij.openapi.util;

public class InvalidDataException extends RuntimeException {
}
