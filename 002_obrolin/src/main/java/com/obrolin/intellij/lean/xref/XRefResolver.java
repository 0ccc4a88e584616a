/*
 * Sends an element to a language-specific resolver: Java is matched by its language instance and
 * Scala by the language ID "Scala". A null element or any other language returns null.
 */
package com.obrolin.intellij.lean.xref;

import com.obrolin.intellij.lean.xref.java.JavaXRefResolver;
import com.obrolin.intellij.lean.xref.scala.ScalaXRefResolver;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.psi.PsiElement;

public interface XRefResolver {
    static XRefItem resolve(PsiElement elem) {
        if (elem == null) {
            return null;
        }
        if (elem.getLanguage() == JavaLanguage.INSTANCE) {
            return JavaXRefResolver.resolve(elem);
        } else if (elem.getLanguage().getID().equals("Scala")) {
            return ScalaXRefResolver.resolve(elem);
        }
        return null;
    }
}
