package com.obrolin.scala;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.plugins.scala.lang.psi.ScalaPsiElement;

/**
 * Resolves a Scala element to the method or class around it. Scala functions and type definitions
 * are also Java PSI methods and classes.
 */
public class ScalaResolver {

    /**
     * Null when the element is in no named class.
     */
    public InternalScalaXRefItem resolve(ScalaPsiElement element) {
        PsiMethod method = element instanceof PsiMethod ? (PsiMethod) element : PsiTreeUtil.getParentOfType(element, PsiMethod.class);
        if (method != null && method.getContainingClass() != null && method.getContainingClass().getQualifiedName() != null) {
            return new InternalScalaXRefItem(method.getContainingClass().getQualifiedName(),
                    method.isConstructor() ? "<init>" : method.getName(), method.getSignature(PsiSubstitutor.EMPTY));
        }
        PsiClass aClass = element instanceof PsiClass ? (PsiClass) element : PsiTreeUtil.getParentOfType(element, PsiClass.class);
        if (aClass != null && aClass.getQualifiedName() != null) {
            return new InternalScalaXRefItem(aClass.getQualifiedName(), null, null);
        }
        return null;
    }
}
