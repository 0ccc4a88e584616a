/*
 * Wraps a TypeParameter as a ranked completion whose score is the weight fixed at construction and
 * which is never private.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.common.model.ICompletion;

import java.util.stream.Collectors;

public class TypeParameterCompletionBean implements ICompletion {

    private final TypeParameter typeParameter;
    private final double weight;

    public TypeParameterCompletionBean(TypeParameter typeParameter, double weight) {
        this.typeParameter = typeParameter;
        this.weight = weight;
    }

    @Override
    public String toAnalyticString() {
        // Joins the qualified names with a bare comma, as in java.util.Map,java.lang.String,
        // unlike the ", " in TypeParameter's own lists.
        return typeParameter.getQualifiedClassNames().stream().collect(Collectors.joining(","));
    }

    @Override
    public double getWeightedScore() {
        return weight;
    }

    @Override
    public boolean isPrivate() {
        return false;
    }

    public TypeParameter getTypeParameter() {
        return typeParameter;
    }
}
