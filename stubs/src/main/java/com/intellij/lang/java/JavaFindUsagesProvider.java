// Stand-in for IntelliJ IDEA: Java's find-usages support.
package com.intellij.lang.java;

public class JavaFindUsagesProvider {
}
