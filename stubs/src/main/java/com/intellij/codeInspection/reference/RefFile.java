// Stand-in for IntelliJ IDEA: a reference graph node of a file.
package com.intellij.codeInspection.reference;

public interface RefFile extends RefElement {
}
