/*
 * Defines the results a context collector exposes once collect has walked a root element, and
 * derives an int key from them. generateHashKey reads every getter, so its value changes when
 * later collect calls add elements.
 */
package com.obrolin.intellij.lean.psi;

import com.obrolin.intellij.lean.xref.XRefItem;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiVariable;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public interface ContextCollector {
    void collect(@NotNull PsiElement element);

    boolean ignoreScope();

    boolean isBeforeFocal(PsiElement element);

    @NotNull
    Set<PsiElement> getElementsBeforeFocal();

    @NotNull
    Collection<PsiCallExpression> getCollectedInvocations();

    @NotNull
    Set<XRefItem> getResolvedInvocations();

    @NotNull
    Collection<PsiField> getCollectedFields();

    @NotNull
    Collection<PsiVariable> getCollectedVariables();

    @NotNull
    Collection<PsiAnnotation> getContainerAnnotations();

    @NotNull
    Collection<PsiParameter> getMethodParameters();

    /**
     * Folds seven parts with the usual 31-multiplier scheme, and int overflow wraps. Fields,
     * variables, before-focal elements and parameters are wrapped in PsiElementInternalWrapper, so
     * variables count by type, name and field-ness rather than identity, while calls and
     * annotations use their own hashCode. The before-focal part goes through a set, so its order
     * is irrelevant. The lists make order matter: two fields in swapped order give different keys.
     */
    default int generateHashKey(){
        return (
                31 *
                        (31 * (
                                31 * (31 * (31 * (31 * Boolean.hashCode(ignoreScope()) + getCollectedInvocations().hashCode())
                                        + getCollectedFields().stream().map(PsiElementInternalWrapper::new).collect(Collectors.toList()).hashCode())
                                        + getCollectedVariables().stream().map(PsiElementInternalWrapper::new).collect(Collectors.toList()).hashCode())
                                        + getElementsBeforeFocal().stream().map(PsiElementInternalWrapper::new).collect(Collectors.toSet()).hashCode())
                                + getContainerAnnotations().hashCode())
                        + getMethodParameters().stream().map(PsiElementInternalWrapper::new).collect(Collectors.toList()).hashCode()
        );
    }
}
