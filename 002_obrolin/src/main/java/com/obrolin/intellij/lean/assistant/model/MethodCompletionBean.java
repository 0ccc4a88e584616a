/*
 * Method suggestion read from JSON: method name, owning class, return type name, parameter
 * strings, an integer score and a privacy flag stored under the key private.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.google.gson.annotations.SerializedName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiType;

import java.util.Optional;

public class MethodCompletionBean implements ICompletion {

    private String methodName;
    private String fullyQualifiedClassName;
    private String returnTypeFullyQualifiedClassName;
    private String[] parameters = new String[0];
    /**
     * Stored as an int but reported as a double through ICompletion's getWeightedScore.
     */
    private int weightedScore;
    @SerializedName("private")
    private boolean isPrivate;

    public String getMethodName() {
        return methodName;
    }

    public String getFullyQualifiedClassName() {
        return fullyQualifiedClassName;
    }

    public String getReturnTypeFullyQualifiedClassName() {
        return returnTypeFullyQualifiedClassName;
    }

    /**
     * Resolves the return type name to a PsiType through the project's element factory; a null
     * name gives an empty Optional. For a name ending in [], every [] is removed and one array
     * level is added, so java.lang.String[] becomes an array of java.lang.String.
     */
    public Optional<PsiType> getReturnType(Project project) {
        return Optional.ofNullable(returnTypeFullyQualifiedClassName != null ? returnTypeFullyQualifiedClassName.endsWith("[]") ?
                JavaPsiFacade.getElementFactory(project).createTypeByFQClassName(returnTypeFullyQualifiedClassName.replace("[]", "")).createArrayType()
                : JavaPsiFacade.getElementFactory(project).createTypeByFQClassName(returnTypeFullyQualifiedClassName) : null);
    }

    public String[] getParameters() {
        return parameters;
    }

    @Override
    public double getWeightedScore() {
        return weightedScore;
    }

    @Override
    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * Log form; for example, score 5, class a.B and method m give
     * {weightedScore=5completion=a.B.m()}.
     */
    @Override
    public String toSimpleString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{weightedScore=").append(weightedScore)
                .append("completion=").append(fullyQualifiedClassName).append(".")
                .append(methodName).append("()}");
        return sb.toString();
    }
}
