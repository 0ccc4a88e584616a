// Stand-in for IntelliJ IDEA: checks identifiers of a language.
package com.intellij.lang.refactoring;

import com.intellij.openapi.project.Project;

public interface NamesValidator {
    boolean isIdentifier(String name, Project project);
}
