// Stand-in for IntelliJ IDEA: a method-call completion item.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiMethod;

public class JavaMethodCallElement extends LookupItem<PsiMethod> {
    public static final ClassConditionKey<JavaMethodCallElement> CLASS_CONDITION_KEY = ClassConditionKey.create(JavaMethodCallElement.class);

    public JavaMethodCallElement(PsiMethod method) {
        super(method, method.getName());
    }

    public static void setCompletionMode(PsiCall call, boolean completionMode) {
    }

    public com.intellij.psi.PsiSubstitutor getSubstitutor() {
        // Always EMPTY here, even after setQualifierSubstitutor, unlike the platform, which
        // returns the method's substitutor.
        return com.intellij.psi.PsiSubstitutor.EMPTY;
    }

    public com.intellij.psi.PsiType getType() {
        return getObject().getReturnType();
    }

    private com.intellij.psi.PsiSubstitutor qualifierSubstitutor = com.intellij.psi.PsiSubstitutor.EMPTY;

    public void setQualifierSubstitutor(com.intellij.psi.PsiSubstitutor qualifierSubstitutor) {
        this.qualifierSubstitutor = qualifierSubstitutor;
    }
}
