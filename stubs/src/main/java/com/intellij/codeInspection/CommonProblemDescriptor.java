// Stand-in for IntelliJ IDEA: a problem an inspection reports.
package com.intellij.codeInspection;

public interface CommonProblemDescriptor {
}
